/*
 * Runs once the street view has loaded the pano. It dismisses the HUD, clears navigating, then
 * flies the camera to 40 m above the pano facing its yaw, handing on to PanoNavigateViewCallback.
 */
package info.zenberia.worldstreetview;

class PanoNavigateCallback implements ResultCallback {
    final PanoNavigateTask task;

    PanoNavigateCallback(PanoNavigateTask task) {
        this.task = task;
    }

    @Override
    public void onResult() {
        task.fragment.progressHud.dismiss();
        task.fragment.navigating = false;
        task.fragment.flyToWithCallback((float) task.info.getLat(),
                (float) task.info.getLng(),
                40,
                task.info.getYaw(),
                0,
                0.01f,
                new PanoNavigateViewCallback(this));
    }
}
