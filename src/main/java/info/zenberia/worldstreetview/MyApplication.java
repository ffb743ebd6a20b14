package info.zenberia.worldstreetview;

import android.app.Application;

import aurelienribon.tweenengine.Tween;

public class MyApplication extends Application {
    /**
     * Static, so every MyApplication instance and caller sees the same exit flag.
     */
    private static boolean exiting;
    public static ActivityTracker activityTracker;

    public boolean isExiting() {
        return exiting;
    }

    public void setExiting(boolean value) {
        exiting = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The globe's fly-to tweens five values at once: heading, longitude, latitude, tilt, height.
        Tween.setCombinedAttributesLimit(5);

        // Create the ActivityTracker and register it with the Application
        activityTracker = new ActivityTracker(this);
        // Registration makes the tracker receive lifecycle callbacks for every activity in the
        // app.
        registerActivityLifecycleCallbacks(activityTracker);
    }
}
