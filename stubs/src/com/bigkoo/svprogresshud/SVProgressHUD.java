// Working replacement for the SVProgressHUD library, which no registry serves: a dialog that
// shows a status text and hands the keys on to its activity; success and error close themselves
// after a moment. Calls from other threads are carried to the main thread.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType {
        None, Clear, Black, Gradient, ClearCancel, BlackCancel, GradientCancel
    }

    private static final long RESULT_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final TextView statusView;
    private final Runnable closer = this::dismissImmediately;

    public SVProgressHUD(Context context) {
        dialog = new Dialog(context);
        statusView = new TextView(context);
        statusView.setPadding(48, 36, 48, 36);
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(Color.argb(220, 33, 33, 33));
        dialog.setContentView(statusView);
        // The library draws the HUD in the activity's own window, so the activity gets the keys.
        if (context instanceof Activity) {
            dialog.setOnKeyListener((shown, keyCode, event) -> ((Activity) context).dispatchKeyEvent(event));
        }
    }

    public void showWithStatus(String status) {
        show(status, false);
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        show(status, false);
    }

    public void showWithProgress(String status, SVProgressHUDMaskType maskType) {
        show(status, false);
    }

    public void showSuccessWithStatus(String status) {
        show(status, true);
    }

    public void showErrorWithStatus(String status) {
        show(status, true);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dismissImmediately();
    }

    public void dismissImmediately() {
        onMain(() -> {
            handler.removeCallbacks(closer);
            dialog.dismiss();
        });
    }

    private void show(String status, boolean closesItself) {
        onMain(() -> {
            handler.removeCallbacks(closer);
            statusView.setText(status);
            dialog.setCancelable(closesItself);
            dialog.show();
            if (closesItself) {
                handler.postDelayed(closer, RESULT_MILLIS);
            }
        });
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }
}
