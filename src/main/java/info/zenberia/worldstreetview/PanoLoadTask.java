/*
 * Runs on the navigation thread started by flyToPanoId. It fetches the pano by ID off the UI
 * thread, then posts the result, which may be null, to PanoLoadResultTask on the UI thread.
 */
package info.zenberia.worldstreetview;

import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.network.StreetViewApi;

class PanoLoadTask implements Runnable {
    final EarthViewFragment fragment;
    final String panoId;
    final double yaw;
    final double pitch;
    final double zoom;

    PanoLoadTask(EarthViewFragment fragment, String panoId, double yaw, double pitch, double zoom) {
        this.fragment = fragment;
        this.panoId = panoId;
        this.yaw = yaw;
        this.pitch = pitch;
        this.zoom = zoom;
    }

    @Override
    public void run() {

        PanoInfo panoInfo = StreetViewApi.getPanoInfoById(panoId);

        // Passing this task along lets the result step reach the fragment and the requested view
        // settings.
        fragment.getActivity().runOnUiThread(new PanoLoadResultTask(this, panoInfo));
    }
}
