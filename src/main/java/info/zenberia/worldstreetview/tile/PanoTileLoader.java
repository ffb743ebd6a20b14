/*
 * Downloads every tile of one panorama level in parallel and stitches them into a single bitmap.
 * start launches a coordinating thread that picks the level, sizes the tile grid and submits one
 * download task per tile to a thread pool. Tasks append to the shared images list under its lock
 * and report progress. A latch counted down once per task lets the coordinator wait for all of
 * them before it calls TileStitcher and then the listener's onComplete. Both listener callbacks
 * run off the main thread.
 */
package info.zenberia.worldstreetview.tile;

import android.content.Context;
import android.graphics.Bitmap;

import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.TileStitcher;
import info.zenberia.worldstreetview.model.LevelSize;
import info.zenberia.worldstreetview.model.PanoImage;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PanoTileLoader {
	private ThreadPoolExecutor executor;
	private PanoInfo panoInfo;
	private Thread thread;
	private TileListener listener;
	private boolean cancelled = false;
	/**
	 * Filled by pool threads; every access is synchronized on the list, and the stitcher reads it
	 * only after the latch opens.
	 */
	private List<PanoImage> images = new ArrayList<PanoImage>();
	
	public PanoTileLoader(PanoInfo panoInfo,TileListener listener,Context context){
		// 100 core threads, up to 500, with a bounded queue of 50 waiting tasks.
		executor = new ThreadPoolExecutor(100, 500, 100, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
		this.panoInfo = panoInfo;
		this.listener = listener;
	}
	
	public void start(){
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int tileX = 1;
				int tileY = 1;
				int splitSize = 512;
				// type 2 panoramas use zoom level 1, all others level 3
				int zoom = panoInfo.getType() == 2?1:3;
				// If no level matches the chosen zoom, these defaults give a single 512 by 512
				// tile.
				int width = 512;
				int height = 512;
				
				AppState.log("Pano Level Size===>"+panoInfo.getLevelSizes().size());
				for(LevelSize levelSize : panoInfo.getLevelSizes()){
					AppState.log("Level Size===>"+levelSize.getHeight()+","+levelSize.getWidth()+","+levelSize.getHeight());
					if(levelSize.getLevel() == zoom){
						width = levelSize.getWidth();
						height = levelSize.getHeight();
						// Tile counts round up: a width of 1300 gives 1300/512 = 2 with remainder
						// 276, so 3 columns.
						int tX = width/splitSize;
						if(width%splitSize!=0){
							tX = tX+1;
						}
						int tY = height/splitSize;
						if(height%splitSize!=0){
							tY = tY+1;
						}
						tileX = tX;
						tileY = tY;
						break;
					}
				}
				
				AppState.log("Image Size===>"+tileX+","+tileY+","+width+","+height);
				
				final Size imageSize = new Size(tileX, tileY,width,height);
				final CountDownLatch latch = new CountDownLatch(imageSize.x * imageSize.y);
				final int totalProgressCount = imageSize.x * imageSize.y;
				for (int y = 0; y < imageSize.y; y++) {
					for (int x = 0; x < imageSize.x; x++) {
						// On interrupt the loop stops submitting, shuts the pool down and returns
						// without stitching or calling onComplete.
						if (thread.isInterrupted() || cancelled) {
							executor.shutdown();
							return;
						}
						final int tileCol = x;
						final int tileRow = y;
						// The {id}, {x}, {y} and {z} placeholders in the tile URL template are
						// filled with the pano id, column, row and zoom.
						final String url = panoInfo.getTileUrl()
								.replaceAll("\\{id\\}", panoInfo.getPanoId())
								.replaceAll("\\{x\\}", "" + x)
								.replaceAll("\\{y\\}", "" + y)
								.replaceAll("\\{z\\}", "" + zoom);
						Runnable loader = new Runnable() {
							public void run() {
								try{
									int total = 0;
									byte[] bytes = null;
									// up to 5 attempts per tile
									while(bytes == null && total < 5){
										try {
											OkHttpClient client = new OkHttpClient();
											Request request = new Request.Builder()
											.url(url)
											.get()
											.build();
											AppState.writeLog("Pano", "RequestURL:" + url);
											Call call = client.newCall(request);
											Response response = call.execute();
											// An error status is a failed attempt, not tile data.
											if (!response.isSuccessful()) {
												response.close();
												throw new IOException("HTTP " + response.code());
											}
											bytes = response.body().bytes();
											AppState.writeLog("Pano", "RequestURL:" + url+",Bytes:"+bytes.length+",xy:"+tileCol+","+tileRow);
										} catch (Exception e) {
											e.printStackTrace();
											total = total + 1;
										}
									}
									synchronized(images){
										if(bytes == null){
											// A tile that fails all five attempts is still stored
											// at its column and row, with an empty byte array.
											images.add(new PanoImage(tileCol,tileRow,new byte[]{}));
										}else{
											images.add(new PanoImage(tileCol,tileRow,bytes));
										}
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}finally{
									if (listener != null) {
										// Progress is the number of tiles stored so far. It is
										// reported from pool threads, and read under the lock
										// that the adds take.
										int stored;
										synchronized(images){
											stored = images.size();
										}
										listener.onProgress(panoInfo, stored, totalProgressCount);
									}
									// Counting down in finally means the coordinator's await ends
									// even when a task throws.
									latch.countDown();
								}
							}
						};

						executor.execute(loader);
					}
				}
				
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Every tile task has ended, so the pool's threads are let go.
				executor.shutdown();
				// Tiles are added in completion order, so the stitcher receives them unsorted,
				// each carrying its own column and row.
				final Bitmap bitmap = TileStitcher.stitchTiles(panoInfo,images,
						imageSize.x, imageSize.y,zoom,width,height);
				if (listener != null) {
					listener.onComplete(panoInfo, bitmap);
				}
			}
		});
		thread.start();
	}
}
