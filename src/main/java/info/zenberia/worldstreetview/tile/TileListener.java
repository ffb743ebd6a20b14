/*
 * Callbacks for tile loading: progress as tiles stored out of the total, then the stitched
 * panorama bitmap.
 */
package info.zenberia.worldstreetview.tile;

import android.graphics.Bitmap;

import info.zenberia.worldstreetview.model.PanoInfo;

public interface TileListener {
	void onProgress(PanoInfo panoInfo,int progress,int total);
	void onComplete(PanoInfo panoInfo,Bitmap bitmap);
}
