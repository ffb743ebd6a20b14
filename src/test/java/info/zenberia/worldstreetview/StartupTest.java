/*
 * Checks the startup screen's first-launch consent dialog and its config loading. Agreeing stores
 * the consent preference, creates a device id and opens the globe after the splash hold; declining
 * stores nothing and opens the demo list. With consent already given, a cached config in
 * preferences decides which backend is asked, and that backend's config then replaces it both in
 * memory and in preferences.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.Gson;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.network.AppState;

import java.time.Duration;

import org.junit.Test;

public class StartupTest extends AppTestBase {

    @Test
    public void firstLaunchAgreeingStoresConsentAndOpensTheGlobeAfterTheSplashHold() {
        // Clearing the device id lets the test see that agreeing creates one.
        AppState.deviceId = null;
        StartupActivity startup = launch(StartupActivity.class);
        Dialog dialog = dialogWith("用户使用隐私政策");
        WebView policy = dialog.findViewById(R.id.htmlWebView);
        // The policy text is loaded into the dialog's WebView as data with a base URL, so it is
        // checked there.
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("隐私政策"));

        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", Preferences.getPref(app, "USER_AGREE_PRIV"));
        assertNotNull(AppState.deviceId);
        // No ad comes, so the splash holds for 2 s from the ad request, then the globe opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(nextStarted());
        // 1800 + 200 = 2000 ms after the ad request the globe starts, and the startup activity is
        // not finished by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainEarthActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(startup.isFinishing());
    }

    @Test
    public void aFirstLaunchDecliningOpensTheDemoListFromTheBuiltInBackendAndStoresNoConsent() {
        // Wiping the STREETVIEW preferences removes consent and any cached config, and a fresh
        // AppConfig leaves only built-in values, so the dialog shows again.
        app.getSharedPreferences("STREETVIEW", 0).edit().clear().commit();
        AppConfig.getInstance().setInstance(new AppConfig());
        StartupActivity startup = launch(StartupActivity.class);
        clickButton(dialogWith("用户使用隐私政策"), DialogInterface.BUTTON_NEGATIVE);
        Intent demo = nextStarted();
        assertEquals(DemoStreetViewListActivity.class.getName(), demo.getComponent().getClassName());
        assertNull(Preferences.getPref(app, "USER_AGREE_PRIV"));
        assertTrue(startup.isFinishing());
        ListView list = launch(DemoStreetViewListActivity.class, demo).findViewById(R.id.listView);
        // The demo list still loads all 7 panos with only the built-in backend configured.
        waitFor(() -> list.getCount() == 7);
    }

    @Test
    public void theCachedConfigReachesTheBackendWhoseConfigIsThenStoredAndApplied() {
        AppConfig cached = new AppConfig();
        cached.setApiUrl(BACKEND);
        cached.setEnterLat(1.5);
        // Stored as Gson JSON under the key the app reads at startup and later rewrites.
        Preferences.putPref(app, "SYSTEM_CONFIG_DATA", new Gson().toJson(cached));
        // Consent is given up front, so no dialog is clicked and startup goes on to load config.
        Preferences.putPref(app, "USER_AGREE_PRIV", "true");
        // Only the cached API base leads to the backend; the built-in one leads nowhere.
        AppConfig.getInstance().setInstance(new AppConfig());

        launch(StartupActivity.class);
        // The cached enter latitude of 1.5 becomes 39.9087 only once the backend's config is
        // applied, which is what the wait detects.
        waitFor(() -> AppConfig.getInstance().getEnterLat() == 39.9087);
        // The applied tile URL template starts with the backend's base and keeps its {z}, {x}, {y}
        // placeholders.
        assertEquals(BACKEND + "/maps/vt?pb=!1m4!1i{z}!2i{x}!3i{y}!2ssvv", AppConfig.getInstance().getGoogleStreetTileUrl());
        // Reading the preference back proves the fetched config was stored, not only applied in
        // memory.
        AppConfig stored = new Gson().fromJson(Preferences.getPref(app, "SYSTEM_CONFIG_DATA"), AppConfig.class);
        assertEquals(39.9087, stored.getEnterLat(), 1e-9);
    }
}
