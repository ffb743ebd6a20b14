/*
 * Fetches a static street view image on a worker thread at the chosen size, using the current
 * heading and pitch. It closes the HUD on the UI thread. It then hands the bitmap, the opened
 * pano's info and the current position to MainEarthActivity.
 */
package info.zenberia.worldstreetview.view;

import android.graphics.Bitmap;

import info.zenberia.worldstreetview.MainEarthActivity;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.network.StreetViewApi;

class ResolutionRunnable implements Runnable {
    final ResolutionListener listener;
    final int width;
    final int height;

    ResolutionRunnable(ResolutionListener listener, int width, int height) {
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    private void dismissHud() {
        listener.povCallback.webStreetView.progressHud.dismissImmediately();
    }

    @Override
    public void run() {
        double fov = Math.pow(0.5051, listener.zoom);
        String panoId = listener.povCallback.webStreetView.panoId;
        // Only ids longer than 22 characters that start with CA are resolved by position. If that
        // lookup returns null, or for any other id, the raw id is used.
        if (listener.povCallback.webStreetView.panoId.length() > 22 && listener.povCallback.webStreetView.panoId.startsWith("CA")) {
            PanoInfo pInfo = StreetViewApi.getPanoInfoByLocation(listener.povCallback.webStreetView.panoId, listener.povCallback.webStreetView.lat, listener.povCallback.webStreetView.lng);
            if (pInfo != null) {
                panoId = pInfo.getPanoId();
            }
        }
        Bitmap bitmap = StreetViewApi.fetchPanoImage(panoId, width, height, listener.heading, listener.pitch, 90);
        MainEarthActivity mainEarthActivity = (MainEarthActivity) listener.povCallback.webStreetView.getContext();
        // The dismissal is posted before setSnapshotData runs, and setSnapshotData is called on
        // this worker thread, not on the UI thread.
        listener.povCallback.webStreetView.runOnUi(() -> dismissHud());
        mainEarthActivity.setSnapshotData(bitmap, listener.povCallback.webStreetView.panoInfo, listener.povCallback.webStreetView.lat, listener.povCallback.webStreetView.lng);
    }
}
