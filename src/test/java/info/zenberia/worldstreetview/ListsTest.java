/*
 * Drives the app's list screens under Robolectric: the recommended list, the signed-in history and
 * favourite lists, and the demo list, each checked from loading rows through to the pano a tap
 * hands on. The static helpers wrap the list views: pull fakes a drag on the refresh layout around
 * a list, and row and rowText read laid-out rows, each first idling the main looper so queued
 * layout work runs. Tests that need backend records create them with StreetViewApi before
 * launching, because the lists read those records when they open. The last test calls
 * PanoProjector directly on a synthetic bitmap to pin down cropping and projection.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.PanoProjector;
import info.zenberia.worldstreetview.network.StreetViewApi;

import org.junit.Test;

public class ListsTest extends AppTestBase {

    /** A finger drag over the layout around a list: positive dy pulls down, negative pulls up. */
    static void pull(View layout, float dy) {
        // Runs what is queued on the main looper for 50 ms, so the layout's size and any pending
        // page handling are current before the gesture starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        long now = SystemClock.uptimeMillis();
        // The drag starts at the layout's centre; a dy of -400 ends 400 px above it, which is the
        // pull-up used to load the next page.
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        // Down, move and up share one down time and are spaced 50 ms apart, so the view sees one
        // continuous gesture ending at the moved point.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A shown row, once the list has laid it out. */
    static View row(ListView list, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // getChildAt counts only shown children, so the adapter position is shifted by the first
        // visible one; after setSelection(19), position 19 is child 0, and a row off screen gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String rowText(ListView list, int position, int id) {
        // Assumes the row is on screen and that the id names a TextView; otherwise this throws.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void theRecommendedListShowsThumbnailsRefreshesAndATapMovesTheGlobeIntoThatPano() {
        StreetViewListActivity activity = launch(StreetViewListActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        // The list fills asynchronously, so the test waits for all seven recommended panos.
        waitFor(() -> list.getCount() == 7);
        assertEquals("天安门广场", rowText(list, 0, R.id.pano_address));
        ImageView thumb = row(list, 0).findViewById(R.id.pano_thumb);
        // A loaded thumbnail is 200 high, the height projectDefault gives, so the wait ends only
        // once the projected image is set in the row.
        waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight() == 200);

        // Tapping position 3 (id 4) must end the list screen with RESULT_OK and that pano's id,
        // which the globe screen then consumes.
        list.performItemClick(row(list, 3), 3, 4);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("gEiffelTower00000004dd", result.getStringExtra("panoId"));

        // The same result is fed to the globe as if it came back from the list it started,
        // checking the round trip end to end.
        MainEarthActivity main = launch(MainEarthActivity.class);
        click(main.findViewById(R.id.street_view_list_btn));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StreetViewListActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        WebView page = main.getStreetView().findViewById(R.id.webView);
        waitFor(() -> "file:///android_asset/streetview.html".equals(shadowOf(page).getLastLoadedUrl()));
        // The shadow WebView does not call its client by itself, so the page is reported finished
        // here; only then is the pano call evaluated.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/streetview.html");
        // The script gets the id with heading 135.0 and pitch 0.0, formatted as doubles.
        waitFor(() -> "loadStreetViewWithPanoId('gEiffelTower00000004dd',135.0,0.0)".equals(shadowOf(page).getLastEvaluatedJavascript()));
    }

    @Test
    public void historyPagesAppendOnLoadMoreAndRestartOnRefreshOrDeleteAndATapReturnsThePano() {
        // History belongs to an account, so a user is signed in before any records are sent.
        signIn();
        PanoInfo pano = StreetViewApi.getPanoInfoById("gTheBund000000000003cc");
        // 22 visits to one pano: more than a first page of 20, so a second page holds 2.
        for (int i = 0; i < 22; i++) {
            StreetViewApi.sendHistory(pano);
        }
        HistoryOrFavListActivity activity = launch(HistoryOrFavListActivity.class,
                new Intent(app, HistoryOrFavListActivity.class).putExtra("type", "history"));
        assertEquals("我的足迹", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 20);
        assertEquals("上海市黄浦区中山东一路", rowText(list, 0, R.id.pano_address));
        assertTrue(rowText(list, 0, R.id.pano_visit_time).startsWith("访问时间："));

        // Scrolling to the last loaded row lets the upward pull count as reaching the end, which
        // loads page 2.
        list.setSelection(19);
        pull(activity.findViewById(R.id.refresh), -400);
        // The page arrives while the list lays itself out again; its items change only with the
        // list's notice.
        sleep(1000);
        // Laying the list out again with a bottom one pixel lower changes its bounds, forcing a
        // layout that takes in the changed adapter items so the count can reach 22.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        waitFor(() -> list.getCount() == 22);
        // A delete reloads page 1, and pulling up then reaches every record left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 21, 0);
        clickButton(dialogWith("您是否要删除这条纪录？"), DialogInterface.BUTTON_POSITIVE);
        // After the delete, page 1 is fetched afresh, so 20 rows show though 21 records remain.
        waitFor(() -> list.getCount() == 20);
        list.setSelection(19);
        pull(activity.findViewById(R.id.refresh), -400);
        // Pulling up again brings page 2 with the one remaining record: 20 + 1 = 21.
        waitFor(() -> list.getCount() == 21);
        list.setSelection(0);
        // A downward pull at the top refreshes from page 1, dropping back to 20 rows.
        pull(activity.findViewById(R.id.refresh), 400);
        waitFor(() -> list.getCount() == 20);

        // A tap on a history row both returns its pano id and finishes the screen.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("gTheBund000000000003cc", shadowOf(activity).getResultIntent().getStringExtra("panoId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongCaIdIsLookedUpByLocationAndALongPressDeletesAfterConfirming() {
        signIn();
        // The long id beginning with CA comes with only a position; the final tap shows the list
        // finds a pano by that position to open.
        PanoInfo photoSphere = new PanoInfo();
        photoSphere.setPanoId("CAoSLEFGMVFpcE5vdEtub3duUGFub3JhbWEwMDAwMQ");
        photoSphere.setLat(40.7581);
        photoSphere.setLng(-73.9856);
        // Saved first, so it is the older favourite and shows as row 1: the list puts the newest
        // save at the top.
        StreetViewApi.saveFavorite(photoSphere.getPanoId(), 0, 0, 1, photoSphere.getLat(), photoSphere.getLng());
        StreetViewApi.saveFavorite("gTheBund000000000003cc", 0, 0, 1, 31.2396, 121.4902);

        HistoryOrFavListActivity activity = launch(HistoryOrFavListActivity.class,
                new Intent(app, HistoryOrFavListActivity.class).putExtra("type", "fav"));
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 2);
        assertTrue(rowText(list, 0, R.id.pano_visit_time).startsWith("收藏时间："));
        // Row 1 has no address to show, so it shows its coordinates in the position format.
        assertEquals("位置：40.7581,-73.9856", rowText(list, 1, R.id.pano_address));

        // Row 0 is the Bund favourite, saved last; the backend check below confirms it is the one
        // removed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        clickButton(dialogWith("您是否要删除这条纪录？"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getCount() == 1);
        assertFalse(StreetViewApi.isFavorite("gTheBund000000000003cc"));

        list.performItemClick(row(list, 0), 0, 0);
        // The tap looks the long id up by location before finishing, so the result intent appears
        // only after that lookup returns.
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals("gTimesSquare000000005e", shadowOf(activity).getResultIntent().getStringExtra("panoId"));
    }

    @Test
    public void theDemoListOpensAPanoInThePlainStreetViewWhoseFavouriteButtonSavesIt() {
        signIn();
        DemoStreetViewListActivity demo = launch(DemoStreetViewListActivity.class);
        ListView list = demo.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 7);
        // Tapping position 2 of the demo list starts a plain street view screen rather than
        // returning a result.
        list.performItemClick(row(list, 2), 2, 3);
        Intent open = nextStarted();
        assertEquals(NewStreetViewActivity.class.getName(), open.getComponent().getClassName());

        NewStreetViewActivity streetView = launch(NewStreetViewActivity.class, open);
        WebView page = streetView.findViewById(R.id.webview);
        assertEquals("file:///android_asset/streetview.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/streetview.html");
        // The tapped pano is loaded by id with heading 20.0 and pitch 0.0.
        assertEquals("loadStreetViewWithPanoId('gTheBund000000000003cc',20.0,0.0)", shadowOf(page).getLastEvaluatedJavascript());

        ImageButton favourite = streetView.findViewById(R.id.btn_favorite);
        click(favourite);
        // The icon changes asynchronously, so the test polls for the selected drawable's resource
        // id before checking the backend.
        waitFor(() -> shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.drawable.icon_like_selected);
        assertTrue(StreetViewApi.isFavorite("gTheBund000000000003cc"));
        // Signed out, nothing is saved, and it says so.
        AppState.logout(app);
        click(favourite);
        waitForDialog("收藏失败");
    }

    @Test
    public void thumbnailsLoseTheirDarkRowsAndAreProjectedTo300By200() {
        Bitmap thumb = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.BLACK);
        // The 64 x 40 bitmap gets rows 0 to 23 light, row 24 dark except pixel x = 0, and rows 25
        // to 39 left black.
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 64; x++) {
                thumb.setPixel(x, y, y == 24 && x > 0 ? Color.rgb(30, 30, 30) : Color.rgb(120, 160, 200));
            }
        }
        // Row 24 is dark but for one pixel, so it stays; row 25 is the first dark one.
        assertEquals(25, PanoProjector.cropDarkRows(thumb).getHeight());
        // projectDefault returns 300 x 200 for this 64 x 40 input, and its centre pixel 150,100
        // keeps the light colour of the upper rows.
        Bitmap projected = PanoProjector.projectDefault(thumb);
        assertEquals(300, projected.getWidth());
        assertEquals(200, projected.getHeight());
        assertEquals(Color.rgb(120, 160, 200), projected.getPixel(150, 100));
        // A photo dark from its first row on is kept whole.
        thumb.eraseColor(Color.BLACK);
        // With row 0 already dark, cropping there would leave nothing, so all 40 rows are returned
        // and projection still yields width 300.
        assertEquals(40, PanoProjector.cropDarkRows(thumb).getHeight());
        assertEquals(300, PanoProjector.projectDefault(thumb).getWidth());
    }
}
