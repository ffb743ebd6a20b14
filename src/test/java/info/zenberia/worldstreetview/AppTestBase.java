/*
 * Shared setup and helpers for the Robolectric tests. Before each test, pointAtBackend writes a
 * config aimed at the local backend into both the preferences and the live AppConfig, clears the
 * signed-in user and the exit flag, and initialises the image loader if it is not yet initialised;
 * after each test the log view is dropped. The static helpers move time by idling the main looper
 * while sleeping real time, find dialogs by their text, read private fields by reflection and
 * launch activities through setup.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.model.User;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.DeviceIdHelper;
import info.zenberia.worldstreetview.network.StreetViewApi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, with the app's own config setting
 * pointing at it, as a launch after an earlier one holds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The API URL and both tile URL templates are built on this base.
     */
    static final String BACKEND = "http://127.0.0.1";

    Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.startOnce();
    }

    @Before
    public void pointAtBackend() {
        app = RuntimeEnvironment.getApplication();
        AppConfig config = new AppConfig();
        config.setApiUrl(BACKEND);
        // Only the host is changed; the {z}, {x} and {y} placeholders stay unfilled in the
        // template.
        config.setGoogleStreetTileUrl(BACKEND + "/maps/vt?pb=!1m4!1i{z}!2i{x}!3i{y}!2ssvv");
        config.setQqStreetViewTileUrl(BACKEND + "/maps/vt?lyrs=qqsv&x={x}&y={y}&z={z}");
        // GlobeTest waits for the globe to reach this enter position, 39.9087 and 116.3975, after
        // opening.
        config.setEnterLat(39.9087);
        config.setEnterLng(116.3975);
        // Stored both in the preferences and as the live instance, so code reading either sees the
        // same config.
        Preferences.putPref(app, "SYSTEM_CONFIG_DATA", new Gson().toJson(config));
        AppConfig.getInstance().setInstance(config);
        // The user is set to null so each test starts with no one signed in.
        AppState.deviceId = DeviceIdHelper.getDeviceId(app);
        AppState.currentUser = null;
        ((MyApplication) app).setExiting(false);
        // Initialised only when not yet initialised, so later tests keep the first configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
        }
    }

    /** Threads a test leaves running log to nothing, not to a view of the next test's setup. */
    @After
    public void dropLogView() {
        AppState.statusView = null;
    }

    /** Signs a new platform user in at the backend, as the user center does. */
    User signIn() {
        // A random name per call means each sign-in creates a new user. The returned token then
        // fetches that user, who is saved as the logged-in user.
        String token = StreetViewApi.loginUser(997, "test-" + UUID.randomUUID(), "测试用户", "", "", "{}");
        User user = StreetViewApi.getUserByToken(token);
        AppState.saveLoginUser(app, user);
        return user;
    }

    /** Runs the main looper, with its clock, in step with real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 s of real time, failing the test with the message timed out.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each round idles the looper 20 ms on its clock and sleeps 20 ms, so delayed posts
            // and background threads both advance. The condition is checked first, so one that
            // already holds returns at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** Lets real and looper time pass. */
    static void pass(long millis) {
        // Unlike waitFor, this has no condition and always runs the full time. For example,
        // pass(300) makes roughly 15 rounds of 20 ms.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so callers, lambdas included, need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Walks up from the runtime class through its superclasses, so a private field
            // declared in a parent class is found. The first class that declares the name wins.
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        // The cast is unchecked, so a wrong T shows up as a ClassCastException
                        // where the caller uses the result.
                        return (T) field.get(owner);
                    }
                }
            }
            // Thrown when no class in the chain declares the name.
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        // With no extras, this is an explicit intent to the type itself.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The newest dialog still showing whose texts include the given text. */
    static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the end so the newest match wins, and skips dismissed dialogs. Returns
        // null when none match.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // contains matches any substring of the joined texts, so part of a line is enough.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    static void waitForDialog(String text) {
        waitFor(() -> dialogWith(text) != null);
    }

    /** Every text the view and its children show, one after another. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Each TextView adds its text plus a newline, in depth-first order, with hidden views
        // included. For example, a title and two buttons give title, OK and Cancel, each followed
        // by a newline.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A tap: the click, then what it posted to the main looper. */
    static void click(View view) {
        // Fails the test when performClick reports that no click listener handled the click.
        assertTrue(view.performClick());
        // idle runs only tasks that are already due, without moving the looper clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickButton(Dialog dialog, int which) {
        // Handles both the platform and the AppCompat AlertDialog; any other dialog type fails
        // with a ClassCastException.
        click(dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
    }

    static Intent nextStarted() {
        // Robolectric hands each started intent out only once, so a later call will not return it
        // again; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
