/*
 * Drives a single launch of the app under Robolectric and records what it shows. start seeds the
 * config and, if asked, the consent flag, then loops: run advances the main looper, show captures
 * each new activity or dialog once, and print walks its view tree to stdout. Any new capture or
 * newly started activity restarts the quiet timer, and the loop ends once six seconds pass with
 * nothing new.
 */
package info.zenberia.worldstreetview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.network.StreetViewApi;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does: the backend stand-in runs,
 * the app's cached config points at it, StartupActivity is launched, and each activity the app
 * starts is started in turn while the main looper runs. Every screen and dialog is printed (its
 * visible texts) and saved as a PNG under target/screens. No taps are made.
 * Run: mvn -q test -Dtest=StartApp [-Dconsent=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Each loop pass takes at least 1.5 s of real time, so about four passes with nothing new end
     * the run.
     */
    private static final long QUIET_MILLIS = 6000;
    private final File screens = new File("target/screens");
    /**
     * show checks this list with contains, so each activity or dialog object is captured only
     * once.
     */
    private final List<Object> shown = new ArrayList<>();
    /**
     * Numbers the captures in order, giving file names such as 01-StartupActivity.
     */
    private int count;

    @Test
    public void start() throws Exception {
        Backend.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        AppConfig earlier = new AppConfig();
        earlier.setApiUrl("http://127.0.0.1");
        AppConfig.getInstance().setInstance(earlier);
        // The config fetched from the API is serialized with Gson, so the preference holds it as a
        // JSON string.
        Preferences.putPref(app, "SYSTEM_CONFIG_DATA", new Gson().toJson(StreetViewApi.fetchConfig(null)));
        // Boolean.getBoolean reads the system property consent, so -Dconsent=true stores the
        // agreement flag before launch; any other value leaves it unset.
        if (Boolean.getBoolean("consent")) {
            Preferences.putPref(app, "USER_AGREE_PRIV", "true");
        }
        screens.mkdirs();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartupActivity.class));
        // setup takes the activity through create, start, post-create, resume and visible, so its
        // window is laid out before the first capture.
        Activity current = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            run(1500);
            // Once an activity has been captured, its later changes are not captured again,
            // because show skips owners it has already seen.
            boolean changed = show(current, current.getWindow().getDecorView());
            // The isShowing check leaves out dialogs that have been dismissed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    changed |= show(dialog, dialog.getWindow().getDecorView());
                }
            }
            // Robolectric hands back each started intent only once, so each activity is built
            // once. Intents without a component, or for another package, are dropped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The previous activity is neither finished nor destroyed; only the newest one is
                // tracked as current.
                current = Robolectric.buildActivity(type, next).setup().get();
                changed = true;
            }
            if (changed) {
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("The app rests on " + current.getClass().getSimpleName() + "; screens are in " + screens);
    }

    /** Lets the main looper and its clock run along with real time. */
    private static void run(long millis) throws InterruptedException {
        // Advances in 50 ms steps, idling the looper 50 ms on its clock and sleeping 50 ms of real
        // time, so delayed posts and background threads both progress. 1500 ms is 30 steps.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Prints and saves a screen or dialog the first time it is seen; answers whether it was new. */
    private boolean show(Object owner, View root) throws Exception {
        // A zero-width root has not been laid out yet. It is skipped without being marked, so it
        // is tried again on the next pass.
        if (shown.contains(owner) || root.getWidth() == 0) {
            return false;
        }
        shown.add(owner);
        // For example, a dialog of class AlertDialog captured third is named 03-AlertDialog.
        String name = String.format("%02d-%s", ++count, owner.getClass().getSimpleName());
        System.out.println("=== " + name + (owner instanceof Activity ? " \"" + ((Activity) owner).getTitle() + "\"" : ""));
        print(root, "  ");
        // The bitmap is ARGB_8888 at the root's laid-out size. The quality of 100 is ignored,
        // since PNG is lossless.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return true;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view is named only when its id belongs to the app's own resources, whose
            // package byte is 0x7f. Framework ids and NO_ID print nothing.
            if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
                System.out.println(indent + "(hidden: " + view.getResources().getResourceEntryName(view.getId()) + ")");
            }
            // A hidden view's children are not visited, so nothing under it is printed.
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " "));
        } else if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            // Only HTML given through loadDataWithBaseURL is printed as text; a page loaded by URL
            // prints just its last URL.
            String html = page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data : null;
            // Style blocks and tags become spaces, then runs of whitespace collapse and are
            // trimmed. For example, <p>Hi</p> <b>there</b> prints Hi there.
            System.out.println(indent + (html != null ? html.replaceAll("<style.*?</style>|<[^>]+>", " ").replaceAll("\\s+", " ").trim()
                    : "[page " + page.getLastLoadedUrl() + "]"));
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        // Children get the same indent as their parent, so the output is flat rather than nested.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
