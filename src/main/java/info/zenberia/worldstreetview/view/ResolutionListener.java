/*
 * Receives the action sheet choice and maps it to a snapshot size. It then shows a blocking
 * progress HUD and starts ResolutionRunnable on a new thread with that size. Heading, pitch and
 * zoom are carried through unchanged from PovCallback.
 */
package info.zenberia.worldstreetview.view;

import com.baoyz.actionsheet.ActionSheet;
import com.bigkoo.svprogresshud.SVProgressHUD;

class ResolutionListener implements ActionSheet.ActionSheetListener {
    final double heading;
    final double pitch;
    final PovCallback povCallback;
    final double zoom;
    final int width;
    final int height;

    ResolutionListener(PovCallback povCallback, int width, int height, double zoom, double heading, double pitch) {
        this.povCallback = povCallback;
        this.width = width;
        this.height = height;
        this.zoom = zoom;
        this.heading = heading;
        this.pitch = pitch;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Index 0 (the display-size option) and any index other than 1 to 3 keep the screen
        // dimensions.
        int w = width;
        int h = height;
        if (index == 1) {
            w = 1024;
            h = 768;
        }
        if (index == 2) {
            w = 1280;
            h = 720;
        }
        if (index == 3) {
            w = 1920;
            h = 1080;
        }
        // The HUD is stored on the panel because ResolutionRunnable dismisses it through that
        // field, so a later assignment there would replace it.
        povCallback.webStreetView.progressHud = new SVProgressHUD(povCallback.webStreetView.getContext());
        povCallback.webStreetView.progressHud.showWithStatus("请稍候...", SVProgressHUD.SVProgressHUDMaskType.Black);
        new Thread(new ResolutionRunnable(this, w, h)).start();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }
}
