/*
 * Tests the street view panel inside the globe screen: favourite, share, VR, snapshot and the ad
 * roll. openPano launches MainEarthActivity, moves it to a pano, completes the page load by hand
 * and waits for the script that loads the pano; the fields it sets are then used by each test's
 * clicks and shadow checks. Page-side data such as the current view comes back through
 * evaluateJavascript callbacks, which the tests answer by hand with JSON strings. Backend state is
 * read and changed through StreetViewApi and URLs under BACKEND.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageButton;

import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.view.WebStreetView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

public class StreetViewPanelTest extends AppTestBase {
    /**
     * Set by openPano; JUnit runs each test on a new instance, so each test fills these afresh.
     */
    MainEarthActivity main;
    WebStreetView streetView;
    WebView page;

    /**
     * The globe screen opening a pano as a launch or a list does; its page is given the pano and,
     * knowing only its id or only its position, posts no view.
     */
    void openPano(String panoId, String expectedLoad) {
        main = launch(MainEarthActivity.class);
        streetView = main.getStreetView();
        page = streetView.findViewById(R.id.webView);
        // Heading, pitch and zoom are passed as 0; the expected script shows whether the page is
        // given the id or the position.
        main.moveEarthTo(panoId, 0, 0, 0);
        waitFor(() -> "file:///android_asset/streetview.html".equals(shadowOf(page).getLastLoadedUrl()));
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/streetview.html");
        waitFor(() -> expectedLoad.equals(shadowOf(page).getLastEvaluatedJavascript()));
    }

    void openTiananmen() {
        openPano("gTiananmenSquare0001aa", "loadStreetViewWithPanoId('gTiananmenSquare0001aa',0.0,0.0)");
    }

    int favIcon() {
        ImageButton fav = streetView.findViewById(R.id.favButton);
        // The resource id the favourite button's drawable was made from tells the on and off icons
        // apart.
        return shadowOf(fav.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouritingSignedOutAsksToSignIn() {
        openTiananmen();
        // Signed out, the favourite button asks to sign in instead of saving; confirming starts
        // the user centre for a result.
        click(streetView.findViewById(R.id.favButton));
        clickButton(dialogWith("收藏街景需要登录您的账号，现在登录吗？"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(UserCenterActivityActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void favouritingSignedInSavesAndCancelsAtTheBackendAndTheIconFollows() {
        signIn();
        openTiananmen();
        // The icon is set asynchronously, so the test waits for the off icon before the first
        // click.
        waitFor(() -> favIcon() == R.mipmap.btn_fav_off);
        click(streetView.findViewById(R.id.favButton));
        waitFor(() -> favIcon() == R.mipmap.btn_fav_on);
        // Each click flips the icon and changes the backend record, checked through StreetViewApi.
        assertTrue(StreetViewApi.isFavorite("gTiananmenSquare0001aa"));

        click(streetView.findViewById(R.id.favButton));
        waitFor(() -> favIcon() == R.mipmap.btn_fav_off);
        assertFalse(StreetViewApi.isFavorite("gTiananmenSquare0001aa"));
    }

    @Test
    public void shareHandsTheBackendsShareInfoToTheShareSheetOrReportsThatThereIsNone() {
        openTiananmen();
        click(streetView.findViewById(R.id.shareButton));
        // Share first asks the page for its current data, answered here through the evaluation
        // callback.
        assertEquals("getCurrentData()", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("{\"panoId\":\"gTiananmenSquare0001aa\",\"heading\":30,\"pitch\":5,\"zoom\":1}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = nextStarted();
        // The share sheet is a chooser wrapping a send intent whose subject carries the pano's
        // address and whose text holds the share page link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("街景分享：北京市东城区天安门广场", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(BACKEND + "/share.html?panoId=gTiananmenSquare0001aa"));

        click(streetView.findViewById(R.id.shareButton));
        // An empty pano id leaves nothing to share, so no chooser starts and an error dialog
        // shows.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"panoId\":\"\"}");
        waitForDialog("获取分享数据失败");
    }

    @Test
    public void vrDownloadsEveryTileOfTheOpenedPanosLevelStitchesThemAndShowsTheFile() throws Exception {
        openTiananmen();
        // Threads alive before the VR download, so only threads it creates are checked at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        click(streetView.findViewById(R.id.vrButton));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent vr = nextStarted();
        assertEquals(StreetVRViewActivity.class.getName(), vr.getComponent().getClassName());
        StreetVRViewActivity viewer = launch(StreetVRViewActivity.class, vr);
        Bitmap pano = ((BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.pano_view)).getDrawable()).getBitmap();
        // Level 3 is 3328 x 1664: 7 x 4 tiles of 512, the last column and row only partly filled.
        assertEquals(3328, pano.getWidth());
        assertEquals(1664, pano.getHeight());
        // Pixel 3300,1650 lies in column 6 (3072 to 3583) and row 3 (1536 to 2047), the partly
        // filled corner tile; OR-ing in full alpha compares colour only, so it must not be black.
        assertNotEquals(Color.BLACK, pano.getPixel(3300, 1650) | 0xFF000000);
        // The top of the last column must be filled as well.
        assertNotEquals(Color.BLACK, pano.getPixel(3300, 10) | 0xFF000000);
        // The opened pano's own tiles: a building front of its tile 0,1 stands at the same place.
        Bitmap tile = BitmapFactory.decodeStream(new URL(BACKEND + "/tiles/gTiananmenSquare0001aa/3/0/1.jpg").openStream());
        int expected = tile.getPixel(40, 818 - 512), shown = pano.getPixel(40, 818);
        // A tolerance of 8 per channel absorbs small decoding differences between the tile and the
        // stitched image.
        assertEquals(Color.red(expected), Color.red(shown), 8);
        assertEquals(Color.green(expected), Color.green(shown), 8);
        assertEquals(Color.blue(expected), Color.blue(shown), 8);
        // The download's pool lets its threads go once the tiles are in.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
                && thread.getKey().getName().startsWith("pool-")
                && Arrays.toString(thread.getValue()).contains("LinkedBlockingQueue.take")));
    }

    @Test
    public void theStreetViewAdRollComesUpAtItsRate() {
        // 2000 rolls at 0.05 expect 100 hits; accepting 41 to 199 leaves a margin wide enough that
        // chance alone almost never fails it.
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            hits += AppState.rollChance(0.05) ? 1 : 0;
        }
        assertTrue(hits > 40 && hits < 200);
    }

    @Test
    public void aSnapshotOfTheChosenSizeIsSavedToTheAlbumWithGpsExif() throws Exception {
        // Saving to the album needs the storage permission, granted up front so no request
        // interrupts the flow.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // An "AF" pano is opened by its position, south of the equator and west of Greenwich.
        openPano("AF1QipCristoRedentorRioDeJaneiro0001", "loadStreetViewWithLocation(-22.95192,-43.21049)");
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The inserted row's id is not known ahead, so ids 1 to 9 all write to the same buffer.
        for (int id = 1; id < 10; id++) {
            shadowOf(main.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id), album);
        }

        click(streetView.findViewById(R.id.photoButton));
        // The photo button first asks the page for its point of view before offering sizes.
        assertEquals("getPov()", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"heading\":30,\"pitch\":5,\"zoom\":1}");
        // Item 1 of the size list is the 1024 x 768 option that the saved image must match.
        assertEquals("标清SD(1024x768)", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForDialog("成功保存照片到相册！");

        Bitmap saved = BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size());
        assertEquals(1024, saved.getWidth());
        assertEquals(768, saved.getHeight());
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(album.toByteArray()));
        float[] position = new float[2];
        assertTrue(exif.getLatLong(position));
        // 1/3600 of a degree is one arc-second; the negative latitude and longitude show the south
        // and west references were written.
        assertEquals(-22.95192, position[0], 1 / 3600.0);
        assertEquals(-43.21049, position[1], 1 / 3600.0);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // The first insert places the image under DCIM in a folder named after the package.
        assertEquals("DCIM/info.zenberia.worldstreetview", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // A save that fails on the way reports it and leaves no entry behind.
        for (int id = 1; id < 10; id++) {
            // Every candidate id now gets a stream whose first write throws.
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id),
                    new OutputStream() {
                        public void write(int b) throws IOException {
                            throw new IOException("no space left");
                        }
                    });
        }
        click(streetView.findViewById(R.id.photoButton));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"heading\":30,\"pitch\":5,\"zoom\":1}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForDialog("保存照片失败！");
        // The failed entry's URI is deleted: one delete for the one insert.
        assertEquals(1, resolver.getDeletedUris().size());
    }
}
