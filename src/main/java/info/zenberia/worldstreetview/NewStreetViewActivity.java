/*
 * Shows a street view panorama in a WebView by loading a local HTML page and then, once the page
 * has finished loading, calling its JavaScript loader with either the coordinates or the pano id
 * from the PanoInfo extra. The page reports back through postMessage, exposed to it as "android",
 * which keeps panoId, lat, lng, yaw, pitch and zoom current. These fields are the shared state
 * that addToFavorites sends to StreetViewApi.saveFavorite and that refreshFavoriteIcon checks.
 * Network calls run on new threads, and their UI updates are posted back with runOnUiThread.
 */
package info.zenberia.worldstreetview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;

import com.bigkoo.svprogresshud.SVProgressHUD;

import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.network.StreetViewException;
import info.zenberia.worldstreetview.model.PanoInfo;

import org.json.JSONObject;

public class NewStreetViewActivity extends BaseAppCompatActivity {

    /**
     * Holds the extra as received; onPageFinished reads from it rather than from the live fields
     * below, so the first load uses the values the caller passed in.
     */
    private PanoInfo panoInfo;
    private WebView webView;
    private ImageButton favoriteButton;
    private ImageButton backButton;
    /**
     * Live view state: seeded once in onCreate, then overwritten by page messages. pitch and zoom
     * stay 0 until the page first reports a pov.
     */
    private String panoId;
    private double yaw;
    private double pitch;
    private double zoom;
    private double lat;
    private double lng;

    /**
     * Numbers come from Java string concatenation, so lat 31.2 and lng 121.5 give
     * "loadStreetViewWithLocation(31.2,121.5)"; the callback discards the script's return value.
     */
    private void loadByLocation(double lat, double lng) {
        String js = "loadStreetViewWithLocation(" + lat + ',' + lng + ")";
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    /**
     * The id is wrapped in single quotes as a JavaScript string literal, and zoom is a double, so
     * id "abc", yaw 90 and zoom 0 give "loadStreetViewWithPanoId('abc',90.0,0.0)".
     */
    private void loadByPanoId(String panoId, double yaw, double zoom) {
        String js = "loadStreetViewWithPanoId('" + panoId + "'," + yaw + ',' + zoom + ")";
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar is configured but then hidden; the layout's own back and favourite
        // buttons take its place, and the home handling in onOptionsItemSelected only applies if
        // the bar is shown again.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("街景");
        actionBar.hide();

        // The caller must put a PanoInfo under "panoInfo". Seeding the fields from it means a
        // favourite saved before the page reports anything still has an id and a position.
        Bundle bundle = getIntent().getExtras();
        panoInfo = (PanoInfo) bundle.get("panoInfo");
        panoId = panoInfo.getPanoId();
        yaw = panoInfo.getYaw();
        lat = panoInfo.getLat();
        lng = panoInfo.getLng();

        // The layout must be set before the findViewById calls below can return the views.
        setContentView(R.layout.activity_streetview);

        webView = findViewById(R.id.webview);
        backButton = findViewById(R.id.btn_back);
        favoriteButton = findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavorites();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for evaluateJavascript and the page's own script to run;
        // LOAD_NO_CACHE makes the WebView fetch resources again instead of using its cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Makes this activity reachable from page script as "android"; only methods marked
        // @JavascriptInterface, here postMessage, can be called.
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loader functions only exist once the page has loaded, so they are called
                // here. Ids starting with "AF" are opened by position; any other id is opened by
                // id with the stored yaw and zoom 0.
                if(panoInfo.getPanoId().startsWith("AF")) {
                    loadByLocation(panoInfo.getLat(), panoInfo.getLng());
                } else {
                    NewStreetViewActivity.this.loadByPanoId(panoInfo.getPanoId(), panoInfo.getYaw(), 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // the local page.
                return true;
            }
        });

        // Starts the load; the panorama itself is requested only later, from onPageFinished.
        webView.loadUrl("file:///android_asset/streetview.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page reports where it is and how it looks, as it does to WebStreetView; a new position
     * re-reads the favourite state.
     */
    @JavascriptInterface
    public void postMessage(String msg) {
        // Called on a thread the WebView uses for JavaScript calls, not the UI thread, so no view
        // is touched here; refreshFavoriteIcon posts its own UI work.
        try {
            JSONObject message = new JSONObject(msg);
            String type = message.getString("type");
            if (type.equals("position_changed") || type.equals("pov_changed")) {
                // "data" holds "lat,lng", so "31.2,121.5" sets lat 31.2 and lng 121.5. A missing
                // key or bad number throws and is caught below, after any fields before it have
                // already been set.
                String[] pos = message.getString("data").split(",");
                lat = Double.parseDouble(pos[0]);
                lng = Double.parseDouble(pos[1]);
                panoId = message.getString("panoId");
                JSONObject pov = message.getJSONObject("pov");
                // optDouble keeps the previous value when a pov key is absent or not a number.
                yaw = pov.optDouble("heading", yaw);
                pitch = pov.optDouble("pitch", pitch);
                zoom = pov.optDouble("zoom", zoom);
            }
            // Only a new position can change which panorama is shown, so only that re-queries the
            // favourite state; a view-angle change leaves the icon alone.
            if (type.equals("position_changed")) {
                refreshFavoriteIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addToFavorites() {
        // A new HUD is shown on the UI thread for each call before the network work starts on its
        // own thread.
        final SVProgressHUD progressHud = new SVProgressHUD(this);
        progressHud.showWithStatus("请稍候...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fields are read when the thread runs, so they reflect the view at that
                    // moment rather than at the tap.
                    boolean saved = StreetViewApi.saveFavorite(panoId, yaw, pitch, zoom, lat, lng);
                    // After a successful save the icon is re-read from the server instead of being
                    // set directly; nothing saved, as when signed out, is reported as a failure.
                    runOnUiThread(() -> {
                        if (saved) {
                            progressHud.showSuccessWithStatus("收藏成功");
                            refreshFavoriteIcon();
                        } else {
                            progressHud.showErrorWithStatus("收藏失败");
                        }
                    });
                } catch (StreetViewException e) {
                    // A StreetViewException's message is shown in the HUD as the error text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHud.showErrorWithStatus(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Each call starts its own thread, so overlapping calls can finish in any order and the last
     * to finish sets the icon. On a StreetViewException the posted runnable is empty and the icon
     * stays as it was.
     */
    void refreshFavoriteIcon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isFavorite = StreetViewApi.isFavorite(panoId);
                    runOnUiThread(() -> setFavoriteIcon(isFavorite));
                } catch (StreetViewException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

            // Only ever called through runOnUiThread, since it changes a view.
            private void setFavoriteIcon(boolean isFavorite) {
                if (isFavorite) {
                    favoriteButton.setImageResource(R.drawable.icon_like_selected);
                } else {
                    favoriteButton.setImageResource(R.drawable.icon_like);
                }
            }
        }).start();
    }

}
