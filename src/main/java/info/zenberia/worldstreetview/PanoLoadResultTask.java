/*
 * Runs on the UI thread with the result of a pano-ID lookup: it dismisses the loading HUD, then
 * shows an error when no pano was found, or otherwise enters the pano with the requested yaw,
 * pitch and zoom.
 */
package info.zenberia.worldstreetview;

import info.zenberia.worldstreetview.model.PanoInfo;

class PanoLoadResultTask implements Runnable {
    final PanoLoadTask loadTask;
    final PanoInfo info;

    PanoLoadResultTask(PanoLoadTask loadTask, PanoInfo info) {
        this.loadTask = loadTask;
        this.info = info;
    }

    @Override
    public void run() {
        loadTask.fragment.progressHud.dismissImmediately();
        if (info == null) {
            loadTask.fragment.progressHud.showErrorWithStatus("没有找到街景");
        } else {
            loadTask.fragment.enterPano(info, loadTask.yaw, loadTask.pitch, loadTask.zoom);
        }

    }
}
