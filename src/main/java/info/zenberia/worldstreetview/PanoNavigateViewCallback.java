/*
 * After the fly-to above the pano ends, turns the street view to the yaw, pitch and zoom first
 * requested; the finished flag is ignored, so a stopped fly-to turns it as well.
 */
package info.zenberia.worldstreetview;

import info.zenberia.worldstreetview.view.WebStreetView;

class PanoNavigateViewCallback implements EarthViewFragment.AnimationCallback {
    final PanoNavigateCallback callback;

    PanoNavigateViewCallback(PanoNavigateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(boolean finished) {
        WebStreetView streetView = callback.task.fragment.activity.getStreetView();
        streetView.animateStreetView(callback.task.yaw, callback.task.pitch, callback.task.zoom);
    }

}
