// Working replacement for the ActionSheet library, which no registry serves: a list of choices
// with a cancel entry, reporting the chosen index or the dismissal.
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * Builder collects the titles and the listener; show opens the dialog and reports item clicks and
 * dismissal.
 */
public class ActionSheet {
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static class Builder {
        private final Context context;
        private String cancelButtonTitle = "Cancel";
        private String[] otherButtonTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            boolean[] cancelled = {true};
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setItems(otherButtonTitles, (d, index) -> {
                        cancelled[0] = false;
                        if (listener != null) {
                            listener.onOtherButtonClick(sheet, index);
                        }
                    })
                    .setNegativeButton(cancelButtonTitle, null)
                    .create();
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
            dialog.setOnDismissListener(d -> {
                if (listener != null) {
                    listener.onDismiss(sheet, cancelled[0]);
                }
            });
            dialog.show();
            return sheet;
        }
    }

    /**
     * The fragment manager is ignored and the sheet is an AlertDialog, unlike the library, which
     * shows the sheet as a fragment through that manager.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }
}
