/*
 * Stitches decoded panorama tiles into one bitmap, placing each tile by its x and y indices on an
 * xCount by yCount grid. Tiles are looked up by an "x-y" key, so a null, missing or undecodable
 * tile leaves a transparent gap instead of causing a failure.
 */
package info.zenberia.worldstreetview.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import info.zenberia.worldstreetview.model.PanoImage;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.Size;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileStitcher {
	/*
	 * 瓦片拼接，此函数耗时！
	 */
	public static Bitmap stitchTiles(PanoInfo panoInfo,List<PanoImage> tiles,int xCount,int yCount,int targetLevel,int tileWidth,int tileHeight){
		Map<String, PanoImage> allTilemap = new HashMap<String, PanoImage>();
		for(PanoImage item:tiles){
			if(item==null){
				continue;
			}
			// Tiles with duplicate coordinates overwrite each other, so the last such tile in the
			// list wins.
			String k = item.getX()+"-"+item.getY();
			AppState.writeLog("Pano", "Pano KEY========>"+k);
			allTilemap.put(k, item);
		}
		
		Size panoSize = new Size(xCount, yCount, tileWidth, tileHeight);
		Bitmap out = Bitmap.createBitmap(panoSize.width, panoSize.height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(out);
	    for (int i = 0; i < xCount; ++i) {
	        for (int j = 0; j < yCount; ++j) {
	        	PanoImage pImage = allTilemap.get(i+"-"+j);
	        	if(pImage==null || pImage.getData()==null){
	        		AppState.writeLog("Pano", "Image Pano XY:"+i+","+j+" Data IS NULL!!!!!");
	        		continue;
	        	}
	        	byte[] data = pImage.getData();
	        	Bitmap cnBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	        	if(cnBmp==null){
	        		continue;
	        	}
	            // Offsets step by 512 pixels per index, so tile (2,1) starts at pixel (1024, 512).
	            canvas.drawBitmap(cnBmp, 512*i,  512*j, null);
	        }
	    }
	    return out;
	}
}
