// Stand-in for the Umeng analytics SDK, an analytics service that is not rebuilt: events go nowhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public enum PageMode {
        AUTO, MANUAL
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
