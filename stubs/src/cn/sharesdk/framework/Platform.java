// Stand-in for ShareSDK, a sign-in service that is not rebuilt: authorizing completes at once, on
// the main thread, with the stand-in's own account on that platform.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return new PlatformDb(name.toLowerCase() + "-account", name + "用户", "");
    }

    public void authorize() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<>()));
    }
}
