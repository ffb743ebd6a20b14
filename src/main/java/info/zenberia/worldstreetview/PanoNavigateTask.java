/*
 * The UI-thread step of enterPano. It saves the pano's position, the current height in globe units
 * and the heading in radians for flyToSavedPosition, then asks the activity's street view to load
 * the pano, with PanoNavigateCallback continuing the chain.
 */
package info.zenberia.worldstreetview;

import info.zenberia.worldstreetview.model.LatLng;
import info.zenberia.worldstreetview.model.PanoInfo;

class PanoNavigateTask implements Runnable {
    final EarthViewFragment fragment;
    final PanoInfo info;
    final double yaw;
    final double pitch;
    final double zoom;

    PanoNavigateTask(EarthViewFragment fragment, PanoInfo panoInfo, double yaw, double pitch, double zoom) {
        this.fragment = fragment;
        this.info = panoInfo;
        this.yaw = yaw;
        this.pitch = pitch;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        fragment.panoLatLng = new LatLng(info.getLat(), info.getLng());
        fragment.savedHeight = fragment.globeControl.getViewState().height;
        fragment.savedHeading = fragment.globeControl.getViewState().heading;

        // The saved values must be captured first, because the later fly-to changes the camera
        // view state.
        fragment.activity.getStreetView().loadPanoInfo(info, new PanoNavigateCallback(this));
    }
}
