// Stand-in for MobSDK, the base of the ShareSDK and SecVerify sign-in services, which are not
// rebuilt: the privacy grant is taken as given, and it answers the application context.
package com.mob;

import android.app.ActivityThread;
import android.content.Context;

public class MobSDK {
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
