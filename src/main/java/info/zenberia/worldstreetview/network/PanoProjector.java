/*
 * Renders a flat perspective view from an equirectangular panorama, whose columns span 360 degrees
 * of azimuth and whose rows span 180 degrees from top to bottom. projectPanorama does the
 * per-pixel mapping. projectFromInfo and projectByLevel first copy the photo onto a canvas sized
 * from PanoInfo, and projectDefault first trims dark rows with cropDarkRows. If projectPanorama
 * catches an exception it returns null, and the wrappers pass that null on.
 */
package info.zenberia.worldstreetview.network;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import info.zenberia.worldstreetview.model.LevelSize;
import info.zenberia.worldstreetview.model.PanoInfo;

import java.util.List;

public class PanoProjector {
	/**
	 * Angles are in degrees. An is3D above zero turns the output into a square whose side is the
	 * old diagonal, so 300x200 becomes 360x360.
	 */
	public static Bitmap projectPanorama(Bitmap photo,double renderWidth,double renderHeight,double pitch,double heading,double is3D,double fov){
    	// Converts to spherical angles: pitch 0 becomes 90, the polar angle of the horizon, and
    	// heading is mirrored about 90.
    	pitch = 90-pitch;
    	heading = 90-heading;
    	if(is3D>0){
    		renderWidth = (int) Math.sqrt(Math.pow(renderWidth, 2)+Math.pow(renderHeight, 2));
    		renderHeight = (int) renderWidth;
    	}
		System.out.println(renderWidth+","+renderHeight);
		
		try {
			int[] in = new int[photo.getWidth()*photo.getHeight()];
			photo.getPixels(in, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
		    int width = (int) renderWidth,height = (int)renderHeight;
		    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    int[] tmp = new int[width*height];
		    int pReadWidth = photo.getWidth();//原图片宽度
		    int pReadHeight = photo.getHeight();//原图片高度
		    // These are pixels per radian: a polar angle of 0..π maps to rows 0..height, and an
		    // azimuth of 0..2π maps to columns 0..width. A 1024-wide image gives about 163 columns
		    // per radian.
		    double yAngle = pReadHeight / Math.PI;
		    double xAngle = pReadWidth * 0.5 / Math.PI;
		    
		    float scale = (float)renderWidth / (float)renderHeight;
		    
		    // d is the image-plane height at unit distance, 2·tan(fov/2), and e is its width. A
		    // fov of 90 gives d = 2, and at 300x200 it gives e = 3.
		    double d = Math.tan(fov * (Math.PI/180)/2) * 2;
		    double e = scale*d;
			double h = heading*(Math.PI/180); 
			double s = pitch*(Math.PI/180);
			// (f, t, m) is the unit view direction. A, b, B form the plane's vertical edge and E,
			// 0, r its horizontal edge, and (x, M, aa) is the view direction offset by half of
			// each edge.
			double f = Math.sin(h)*Math.sin(s);
			double t = Math.cos(h);
			double m = Math.sin(h)*Math.cos(s);
			
		    double alpha = (heading-90)*(Math.PI/180);
		    double beta = (pitch-90)*(Math.PI/180);
		    
		    double A = d*Math.sin(alpha)*Math.sin(s) ;
		    double b = d*Math.cos(alpha) ;
		    double B = d*Math.sin(alpha)*Math.cos(s) ;
		    
		    double E = e * Math.sin(beta) ;
		    double r = e * Math.cos(beta);
		    
		    double x = f + 0.5*A - 0.5*E;
		    double M = t + 0.5*b - 0.5*0.0;
		    double aa = m + 0.5*B - 0.5*r;

		    for (double y=0; y<renderHeight; y++) {
		        for (double w=0; w<renderWidth; w++) {
		        	double I = w / renderWidth;
		        	double v = y / renderHeight;
		        	double cc = x+I*E-v*A;
		        	double aaa = M+I*0.0-v*b;
		        	double D = aa+I*r-v*B;
		        	// atan2 returns -π..π, so adding π moves the azimuth into 0..2π before it
		        	// becomes a column. The acos of the normalized middle component gives the
		        	// polar angle that becomes the row.
		        	double nn = Math.atan2(D ,cc);
		    	    nn += Math.PI;
		    	    double dd = Math.sqrt(cc*cc+aaa*aaa+D*D);
		    	    double uu = Math.acos(aaa * (1/dd));
		            double i = Math.floor(uu * yAngle);
		            double j = Math.floor(nn * xAngle);
		            double outIndex = w + y* renderWidth;
		            double inIndex = j + i * pReadWidth;
		            // Only upper bounds are checked. Any output pixel skipped here keeps the
		            // array's default of 0, which is fully transparent.
		            if(outIndex<tmp.length && inIndex<in.length){
		            	tmp[(int) outIndex] = in[(int) inIndex];
		            }
		        }
		    }
		    out.setPixels(tmp, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
		    return out;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * For type 1, levelSizes must be non-null, and its first entry, if present, sets the canvas
	 * size; other types use 512x256. The photo is drawn at the top-left, so a smaller photo leaves
	 * the rest transparent and a larger one is clipped.
	 */
	public static Bitmap projectFromInfo(Bitmap photo,PanoInfo info,int width,int height,double pitch,double heading,double is3D,double fov){
		List<LevelSize> levelSizes = info.getLevelSizes();
		int orgWidth = photo.getWidth();
		int orgHeight = photo.getHeight();
		if(info.getType()==1){
			if(levelSizes.size()>0){
				orgWidth = levelSizes.get(0).getWidth();
				orgHeight = levelSizes.get(0).getHeight();
			}
		}else{
			orgWidth = 512;
			orgHeight = 256;
		}
		Bitmap newBitmap = Bitmap.createBitmap(orgWidth, orgHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(photo, 0, 0, null);
		
		return projectPanorama(newBitmap, width, height, pitch, heading, is3D, fov);
	}
	
	public static Bitmap projectDefault(Bitmap photo){
		return projectPanorama(cropDarkRows(photo), 300, 200, 0, 0, 0, 90);
	}
	
	/**
	 * Works like projectFromInfo but uses the levelSizes entry whose level is 0, taking the last
	 * one if there are several, and falls back to 512x256. It always renders 300x200 at pitch 0,
	 * heading 0 and fov 90.
	 */
	public static Bitmap projectByLevel(Bitmap photo,PanoInfo info){
		int orgWidth = 512,orgHeight = 256;
		if(info.getType()==1){
			for(LevelSize level:info.getLevelSizes()){
				if(level.getLevel()==0){
					orgWidth = level.getWidth();
					orgHeight = level.getHeight();
				}
			}
		}
		Bitmap newBitmap = Bitmap.createBitmap(orgWidth, orgHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(photo, 0, 0, null);
		
		return projectPanorama(newBitmap, 300, 200, 0, 0, 0, 90);
	}
	
	/**
	 * Keeps the rows above the first row in which every pixel has r+g+b of at most 100, ignoring
	 * alpha. For example, a 512x256 image whose rows from 200 onward are dark becomes 512x200.
	 */
	public static Bitmap cropDarkRows(Bitmap photo) {
		int width = photo.getWidth();
		int height = photo.getHeight();
		AppState.writeLog("StreetView", "wwww:"+width+" hhhh:"+height);
	    int[] pixels = new int[width * height];
	    int h = height;
	    int idx = 0;
		photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
	    for ( int y=0; y<height; y++ ) {
	        boolean isBlack = true;
	        
	        for ( int w=0; w<width; w++ ) {
	            int c = pixels[idx++];
	            //这样得到的r g b都几乎为0吧~则表示是黑颜色
	            int r = (c&0xff0000) >> 16;
	            int g = (c&0xff00) >> 8;
	            int b = c&0xff;
	            if ( (r+g+b) > 100 ) {
	                isBlack = false;
	            }
	            
	        }
	        
	        // A dark first row is no band below the picture, so the photo is then kept whole.
	        if ( isBlack ) {
	            h = y > 0 ? y : height;
	            break;
	        }
	    }
	    Bitmap out = Bitmap.createBitmap(photo.getWidth(), h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(out);
	    canvas.drawBitmap(photo, 0, 0, null);
	    return out;
	}

}
