/*
 * Counts the app's activities from creation to destruction so other code can ask whether any is
 * still alive. Only the created and destroyed callbacks change the count; the other lifecycle
 * callbacks are empty.
 */
package info.zenberia.worldstreetview;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps count of the app's live activities: the app is running while one of them is.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private int liveCount;

    public ActivityTracker(Application application) {
    }

    public boolean hasActivities() {
        // True only after more creations than destructions have been reported. For example, two
        // created and one destroyed gives 1, so true.
        return liveCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveCount--;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
