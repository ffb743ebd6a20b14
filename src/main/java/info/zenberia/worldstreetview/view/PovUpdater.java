/*
 * Runs on the UI thread to push one tweened view step to the page.
 */
package info.zenberia.worldstreetview.view;

import info.zenberia.worldstreetview.model.StreetViewPov;
import info.zenberia.worldstreetview.network.AppState;

class PovUpdater implements Runnable {
    final PovPoller poller;
    final StreetViewPov pov;

    PovUpdater(PovPoller povPoller, StreetViewPov pov){
        this.poller = povPoller;
        this.pov = pov;
    }

    @Override
    public void run() {

        AppState.writeLog("Globe", "Pitch===>" + pov.getPitch());
        // Only the sign of the requested zoom matters: above 0 the tweened zoom is sent too, while
        // 0 or below sends only heading and pitch.
        if (poller.zoom > 0) {
            poller.webStreetView.evaluateSetPovWithZoom(pov.getHeading(), pov.getPitch(), pov.getZoom());
        } else {
            poller.webStreetView.evaluateSetPovHeadingPitch(pov.getHeading(), pov.getPitch());
        }
    }
}
