/*
 * Tests of the globe screen, MainEarthActivity with its EarthViewFragment, run against the local
 * backend. openGlobe builds the activity, waits until the fragment has a globe controller and a
 * base loader, and keeps the controller. Most tests then wait for the flight to the enter position
 * to end before acting. Positions are read from the controller in radians and compared in degrees,
 * heights are in globe units, and private fields are read by name through AppTestBase.field.
 * Street mode is left after any test that ends in it.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageLoader;

import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.model.SavedPanoItem;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.view.WebStreetView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GlobeTest extends AppTestBase {
    /**
     * Kept so a test can send a new intent to the same activity, as the launch-extras test does.
     */
    ActivityController<MainEarthActivity> controller;
    MainEarthActivity main;
    EarthViewFragment earth;
    GlobeController globe;

    void openGlobe(Intent intent) {
        controller = Robolectric.buildActivity(MainEarthActivity.class, intent).setup();
        main = controller.get();
        earth = (EarthViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.earth_fragment);
        // Both the controller and the base-layer loader are polled for, so every test starts with
        // a globe that has its base layer.
        waitFor(() -> earth.globeControl != null && field(earth, "baseLoader") != null);
        globe = earth.globeControl;
    }

    void openGlobeAtEnterPosition() {
        openGlobe(new Intent(app, MainEarthActivity.class));
        // The enter position that AppTestBase puts in the config.
        waitUntilAt(39.9087, 116.3975);
    }

    void waitUntilAt(double lat, double lng) {
        // getPositionGeo holds longitude in X and latitude in Y, both in radians. Each is turned
        // into degrees and must be within 1e-4 degrees of the target.
        waitFor(() -> Math.abs(Math.toDegrees(globe.getPositionGeo().getY()) - lat) < 1e-4
                && Math.abs(Math.toDegrees(globe.getPositionGeo().getX()) - lng) < 1e-4);
        // Reaching the point is not enough: the fragment's animating flag must also be false, so
        // the flight has finished before the test goes on.
        waitFor(() -> !this.<Boolean>field(earth, "animating"));
    }

    void moveGlobe(double lat, double lng, double height) {
        // setPositionGeo takes longitude first, then latitude, both in radians, then the height in
        // globe units.
        globe.setPositionGeo(Math.toRadians(lng), Math.toRadians(lat), height);
    }

    @After
    public void leaveStreetMode() {
        // earth is null when the test never opened the globe.
        if (earth != null && earth.isStreetMode()) {
            earth.exitStreetMode();
        }
    }

    @Test
    public void theGlobeBuildsTheSavedLayersLoadersAndFliesToTheEnterPosition() {
        // Layer 0 is stored before opening, so the fragment builds that layer's loaders.
        Preferences.putPref(app, "CURRENT_MAP_LAYER", "0");
        openGlobeAtEnterPosition();
        QuadImageLoader base = field(earth, "baseLoader");
        // Layer 0 gives this base template with a maximum zoom of 18, and two overlay loaders, the
        // first using the lyrs=h template.
        assertEquals(BACKEND + "/maps/vt?lyrs=s&x={x}&y={y}&z={z}", base.tileInfo.url);
        assertEquals(18, base.tileInfo.maxZoom);
        List<QuadImageLoader> overlays = field(earth, "overlayLoaders");
        assertEquals(2, overlays.size());
        assertEquals(BACKEND + "/maps/vt?lyrs=h&x={x}&y={y}&z={z}", overlays.get(0).tileInfo.url);
        // Each overlay caches its tiles apart.
        assertNotEquals(overlays.get(0).tileInfo.cacheDir, overlays.get(1).tileInfo.cacheDir);
        // The expected starting height is 6378137 / 12673564, about 0.50326 globe units, within
        // 1e-6.
        assertEquals(6378137 / 12673564.0, globe.getPositionGeo().getZ(), 1e-6);
    }

    @Test
    public void aFlyToThatTakesOverFromAnotherReachesItsTarget() {
        openGlobeAtEnterPosition();
        // The first flight's thread, stopped, must not end the second one; tried often, as a
        // late thread is a matter of timing.
        for (int i = 0; i < 30; i++) {
            earth.flyTo(10, 10 + i, 1000, 0, 0, 0.001);
            // The 30 ms pause lets the first flight begin before the second one replaces it.
            sleep(30);
            // The second target moves one degree of longitude each round (round 5 flies to 20,
            // 25), so a wait cannot pass on an earlier round's position.
            earth.flyTo(20, 20 + i, 1000, 0, 0, 0.00005);
            waitUntilAt(20, 20 + i);
        }
    }

    @Test
    public void zoomButtonsHalveAndDoubleTheHeightUpToOneAndTheCompassFollowsTheHeading() {
        openGlobeAtEnterPosition();
        double height = globe.getPositionGeo().getZ();
        click(main.findViewById(R.id.zoom_in_button));
        // From about 0.50326, one zoom-in gives 0.25163. The three zoom-outs give 0.50326, then
        // 1.00653 capped to 1.0, then 1.0 again, which shows the height is capped at one.
        assertEquals(height / 2, globe.getPositionGeo().getZ(), 1e-9);
        click(main.findViewById(R.id.zoom_out_button));
        click(main.findViewById(R.id.zoom_out_button));
        click(main.findViewById(R.id.zoom_out_button));
        assertEquals(1.0, globe.getPositionGeo().getZ(), 1e-9);

        View compass = main.findViewById(R.id.compass_button);
        globe.setHeading(Math.PI / 2);
        // A heading of π/2 radians should turn the compass view to 90 degrees. The rotation is
        // polled rather than read at once.
        waitFor(() -> Math.abs(compass.getRotation() - 90) < 1e-3);
        click(compass);
        // The click sets the heading back to exactly 0 at once, while the compass rotation is
        // polled back to 0.
        assertEquals(0, globe.getHeading(), 0);
        waitFor(() -> compass.getRotation() == 0);
    }

    @Test
    public void aLayerChosenInSettingsIsStoredAndItsLoadersReplaceTheOldOnes() {
        openGlobeAtEnterPosition();
        QuadImageLoader oldBase = field(earth, "baseLoader");
        click(main.findViewById(R.id.layer_button));
        // The layer button starts SettingsActivity for a result. Robolectric does not start it, so
        // the test launches it by hand with that intent.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = launch(SettingsActivity.class, settingsIntent);
        RadioButton third = settings.findViewById(R.id.radio_button2);
        waitFor(() -> third.getVisibility() == View.VISIBLE);
        assertEquals("地形图", third.getText().toString());
        // radio_button3 stays INVISIBLE while radio_button2 shows the third layer's name.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.radio_button3).getVisibility());

        third.performClick();
        // Picking the third button stores the index as the string "2" and ends the settings screen
        // with RESULT_OK.
        assertEquals("2", Preferences.getPref(app, "CURRENT_MAP_LAYER"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not return results by itself, so the test hands RESULT_OK back to the
        // globe activity. The fragment then has a new base loader using lyrs=p, the old one
        // stopped, and no overlays.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        QuadImageLoader base = field(earth, "baseLoader");
        assertEquals(BACKEND + "/maps/vt?lyrs=p&x={x}&y={y}&z={z}", base.tileInfo.url);
        assertFalse(oldBase.running);
        assertTrue(this.<List<?>>field(earth, "overlayLoaders").isEmpty());
    }

    @Test
    public void aSearchListsPlacesAndThePickedOneFliesTheGlobeThere() {
        openGlobeAtEnterPosition();
        click(main.findViewById(R.id.search_button));
        Intent searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchActivity search = launch(SearchActivity.class, searchIntent);
        SearchView searchView = search.findViewById(R.id.searchView);
        SearchView.OnQueryTextListener listener = field(searchView, "mOnQueryChangeListener");
        // The listener is read from SearchView's private field so an empty submit can be sent; it
        // is rejected with a toast.
        listener.onQueryTextSubmit("");
        assertEquals("请输入查找内容！", ShadowToast.getTextOfLatestToast());

        // setQuery with submit set to true also submits the query to the listener.
        searchView.setQuery("外滩", true);
        ListView results = search.findViewById(R.id.result_list);
        // The list is polled until it holds the single result the backend gives for this query.
        waitFor(() -> results.getAdapter().getCount() == 1);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("[中国]上海市黄浦区中山东一路", ((TextView) row.findViewById(R.id.poi_label)).getText().toString());
        // Picking the row finishes the search screen. Its result intent is then passed back to the
        // globe, which flies to 31.2396, 121.4902.
        results.performItemClick(row, 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitUntilAt(31.2396, 121.4902);
    }

    @Test
    public void myLocationFliesToTheDeviceFixAndStaysWithoutOne() {
        // Location permissions are granted before the activity opens, ahead of the first tap.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS");
        openGlobeAtEnterPosition();
        click(main.findViewById(R.id.my_location_btn));
        // With no fix yet, the tap leaves the globe where it was; 300 ms gives any flight time to
        // begin.
        pass(300);
        assertEquals(39.9087, Math.toDegrees(globe.getPositionGeo().getY()), 1e-4);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // Gives the shadow location manager a GPS fix at 48.8584, 2.2945 stamped with the current
        // time. The next tap flies there and down to 500 / 12673564, about 3.95e-5 globe units.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        click(main.findViewById(R.id.my_location_btn));
        waitUntilAt(48.8584, 2.2945);
        assertEquals(500 / 12673564.0, globe.getPositionGeo().getZ(), 1e-8);
    }

    @Test
    public void streetModeShowsTheNearestGooglePanoAfterTheCameraRestsAndNothingWhereThereIsNone() {
        openGlobeAtEnterPosition();
        ImageView toggle = main.findViewById(R.id.toggle_street_view_btn);
        // Entering street mode swaps the toggle icon and starts googleLoader at draw priority 99.
        click(toggle);
        assertEquals(R.drawable.streetview, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        QuadImageLoader google = field(earth, "googleLoader");
        assertEquals(99, google.drawPriority);
        assertTrue(google.running);

        // The backend's pano here is gTiananmenSquare0001aa, and the preview image is polled until
        // it is a bitmap 300 pixels wide.
        waitFor(() -> earth.currentPano != null);
        assertEquals("gTiananmenSquare0001aa", earth.currentPano.getPanoId());
        ImageView preview = earth.previewPopup.getContentView().findViewById(R.id.img_pano_icon);
        waitFor(() -> preview.getVisibility() == View.VISIBLE && preview.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // A move closes the preview; it comes back only after the camera has rested for 1 s, and a
        // move during that second starts the wait again.
        moveGlobe(0, -30, 0.0001);
        pass(700);
        assertNull(earth.previewPopup);
        moveGlobe(0, -30.001, 0.0001);
        pass(700);
        assertNull(earth.previewPopup);
        waitFor(() -> earth.previewPopup != null);
        TextView label = earth.previewPopup.getContentView().findViewById(R.id.txt_pano_icon);
        // At 0, -30 there is no pano, so the preview comes back with the label saying there is no
        // street view here.
        waitFor(() -> label.getText().toString().equals("此处无街景"));

        click(toggle);
        assertEquals(R.drawable.earthview, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // Leaving street mode stops the coverage loader and closes the preview.
        assertFalse(google.running);
        assertNull(earth.previewPopup);

        // Street mode a second time builds both coverage loaders anew, and both run.
        click(toggle);
        assertTrue(this.<QuadImageLoader>field(earth, "googleLoader").running);
        assertTrue(this.<QuadImageLoader>field(earth, "qqLoader").running);
    }

    @Test
    public void tappingThePreviewOpensThePanoFliesDownTurnsTheViewAndRecordsHistory() {
        // A signed-in user is needed, since the visit is checked later in the user's history
        // through getHistoryList.
        signIn();
        openGlobeAtEnterPosition();
        // The heading π/6 and the height are kept so the test can check that closing returns to
        // them.
        globe.setHeading(Math.PI / 6);
        double heightBefore = globe.getPositionGeo().getZ();
        click(main.findViewById(R.id.toggle_street_view_btn));
        waitFor(() -> earth.currentPano != null);
        ImageView preview = earth.previewPopup.getContentView().findViewById(R.id.img_pano_icon);
        click(preview);

        WebStreetView streetView = main.getStreetView();
        WebView page = streetView.findViewById(R.id.webView);
        assertEquals("file:///android_asset/streetview.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, streetView.getVisibility());
        // The app is expected to call loadStreetViewWithPanoId for the tapped pano once the page
        // finishes.
        deliverPageReady(page, streetView, "loadStreetViewWithPanoId('gTiananmenSquare0001aa',0.0,0.0)");
        waitUntilAt(39.90395, 116.39759);
        // The globe flies to the pano at 39.90395, 116.39759 and down to 40 / 12673564, about
        // 3.16e-6 globe units.
        assertEquals(40 / 12673564.0, globe.getPositionGeo().getZ(), 1e-8);
        waitFor(() -> shadowOf(page).getLastEvaluatedJavascript().startsWith("setPov(0.0,0.0"));
        waitFor(() -> streetView.getAlpha() == 1);
        waitFor(() -> {
            // History is polled until this pano is the first entry, since the record may be
            // written after the view appears.
            List<SavedPanoItem> history = StreetViewApi.getHistoryList(1, 20).getList();
            return !history.isEmpty() && history.get(0).getPanoId().equals("gTiananmenSquare0001aa");
        });

        // Closing the street view flies back to where the globe was, turned as it was.
        click(streetView.findViewById(R.id.closeButton));
        waitFor(() -> Math.abs(globe.getPositionGeo().getZ() - heightBefore) < 1e-6);
        waitFor(() -> Math.abs(globe.getHeading() - Math.PI / 6) < 1e-4);
        // The view ends INVISIBLE rather than GONE.
        waitFor(() -> streetView.getVisibility() == View.INVISIBLE);
    }

    /** What the page does once loaded: the app asks it for the pano, and it posts "ready". */
    static void deliverPageReady(WebView page, WebStreetView streetView, String expectedLoad) {
        // onPageFinished is called by hand because Robolectric's WebView runs no page. The test
        // then waits until the expected load call is the last JavaScript evaluated.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/streetview.html");
        waitFor(() -> expectedLoad.equals(shadowOf(page).getLastEvaluatedJavascript()));
        // postMessage delivers the ready JSON that the page itself would send.
        streetView.postMessage("{\"type\":\"ready\"}");
    }

    @Test
    public void launchExtrasAndNewIntentsMoveTheGlobeIntoThatPano() {
        Intent launch = new Intent(app, MainEarthActivity.class).putExtra("panoId", "gTheBund000000000003cc")
                .putExtra("heading", 45.0).putExtra("pitch", 10.0).putExtra("zoom", 1.0);
        openGlobe(launch);
        waitUntilAt(39.9087, 116.3975);
        WebStreetView streetView = main.getStreetView();
        WebView page = streetView.findViewById(R.id.webView);
        waitFor(() -> "file:///android_asset/streetview.html".equals(shadowOf(page).getLastLoadedUrl()));
        deliverPageReady(page, streetView, "loadStreetViewWithPanoId('gTheBund000000000003cc',20.0,0.0)");
        // It then flies to the pano's place, 31.2396, 121.4902, and applies the launch extras
        // (heading 45, pitch 10, zoom 1) through setPov.
        waitUntilAt(31.2396, 121.4902);
        waitFor(() -> shadowOf(page).getLastEvaluatedJavascript().startsWith("setPov(45.0,10.0,1.0)"));

        Bundle extras = new Bundle();
        extras.putString("panoId", "10011001111220002");
        // newIntent reaches the same activity with only a pano id. Each poll replays the page
        // finish before reading the last call, because a new load needs the page to finish again.
        controller.newIntent(new Intent(app, MainEarthActivity.class).putExtras(extras));
        waitFor(() -> "loadStreetViewWithPanoId('10011001111220002',270.0,0.0)".equals(evaluateAfterPageLoad(page)));
    }

    static String evaluateAfterPageLoad(WebView page) {
        // Replays the page finish and runs due looper tasks, then returns the last evaluated call;
        // waitFor repeats this until the new load appears.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/streetview.html");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void anUnknownPanoIsReportedAndBackCancelsALoadingPano() {
        openGlobe(new Intent(app, MainEarthActivity.class).putExtra("panoId", "no-such-pano"));
        // An unknown pano id ends in a dialog with the street-view-not-found message.
        waitForDialog("没有找到街景");

        // Loading a known pano shows the progress HUD with its please-wait text.
        earth.flyToPanoId("gTheBund000000000003cc", 0, 0, 0);
        // Back goes to the window in front, the HUD's.
        View front = dialogWith("请稍候...").getWindow().getDecorView();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back dismisses only the HUD. No exit dialog appears, so the key never reached the
        // activity.
        assertFalse(earth.progressHud.isShowing());
        assertNull(dialogWith("确定退出系统吗？"));
    }

    @Test
    public void backAsksBeforeExitingAndTheLogButtonTogglesTheLogPanelWithTheAppsLog() {
        openGlobe(new Intent(app, MainEarthActivity.class));
        View log = main.findViewById(R.id.statusScroll);
        // The log panel is expected to fill with the app's lines, including a network call and the
        // backend's activity page URL. It is polled because those lines are written after opening.
        click(main.findViewById(R.id.showLogBtn));
        assertEquals(View.VISIBLE, log.getVisibility());
        TextView lines = main.findViewById(R.id.statusView);
        waitFor(() -> lines.getText().toString().contains("\nNetwork: postEncryptRequestWithURL:")
                && lines.getText().toString().contains(BACKEND + "/activity.html"));
        click(main.findViewById(R.id.showLogBtn));
        assertEquals(View.INVISIBLE, log.getVisibility());

        // onKeyDown with Back opens the exit confirmation. Its positive button sets the app's
        // exiting flag and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickButton(dialogWith("确定退出系统吗？"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((MyApplication) app).isExiting());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBackendsActivityPageShowsInThePopupAndItsCloseLinkFadesItOut() {
        openGlobe(new Intent(app, MainEarthActivity.class));
        View popup = main.findViewById(R.id.popup_container);
        WebView page = main.findViewById(R.id.activity_web_view);
        // The popup is polled until visible, with the backend's activity page loaded into its
        // WebView.
        waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals(BACKEND + "/activity.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("close://activity")));
        waitFor(() -> popup.getVisibility() == View.GONE);
    }

    static WebResourceRequest request(String url) {
        // A minimal request for shouldOverrideUrlLoading: a GET in the main frame from a user
        // gesture, not a redirect, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
