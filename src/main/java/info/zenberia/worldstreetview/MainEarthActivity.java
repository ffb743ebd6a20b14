/*
 * Runs the main globe screen: an EarthViewFragment with floating buttons that zoom, search, pick
 * layers, toggle street mode, locate the device and open other screens, plus a popup WebView for a
 * page whose URL is fetched in the background. onCreate starts a local tile proxy server, wires
 * the buttons, and flies to a panorama if the launching intent names one. onNewIntent and
 * onActivityResult send later panorama or place choices to the same fragment. Location goes
 * through the AMap client once the location permissions are settled, and its fix is shifted and
 * then flown to. A snapshot handed in by setSnapshotData waits in fields until the storage
 * permission lets saveSnapshotToAlbum write it as a geotagged JPEG to the shared media store.
 */
package info.zenberia.worldstreetview;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.umeng.analytics.MobclickAgent;

import fi.iki.elonen.NanoHTTPD;

import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.tile.TileProxyServer;
import info.zenberia.worldstreetview.network.AngleUtil;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.LatLng;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.Pov;
import info.zenberia.worldstreetview.model.User;
import info.zenberia.worldstreetview.view.WebStreetView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the fragment's HeadingCallback, so heading changes on the globe rotate the compass icon.
 * Most fields are views bound once in onCreate; the snapshot and location fields are filled later
 * by callbacks.
 */
public class MainEarthActivity extends BaseAppCompatActivity implements HeadingCallback {
    private EarthViewFragment earthFragment;
    private ImageButton streetViewToggleButton;
    private ImageButton streetViewListButton;
    private ImageButton compassButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton searchButton;
    private ImageButton layerButton;
    private ImageButton userLogoButton;
    private ImageButton closeButton;
    private ConstraintLayout webContainer;
    private WebView webView;
    /**
     * startLocation replaces this on each call and destroys the previous client first.
     */
    public AMapLocationClient locationClient;
    public AMapLocationClientOption locationOption = null;
    private WebStreetView streetView;
    /**
     * Built from intent extras in onCreate or onNewIntent and read back right away to fly the
     * globe.
     */
    private Pov currentPov;
    /**
     * Tracks whether the fragment was last told to enter street mode; the toggle button flips it
     * and the icon together.
     */
    private boolean streetViewMode = false;

    /**
     * Written by the location callback, then shifted by the converter's offset before being flown
     * to; if both end up zero, the fix is skipped.
     */
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    /**
     * All three are requested together when any one is missing.
     */
    private String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};

    /**
     * setSnapshotData sets these together, and saveSnapshotToAlbum reads them on the UI thread,
     * possibly later, after the storage permission result arrives.
     */
    private Bitmap snapshot = null;
    private PanoInfo snapshotPano = null;
    private double snapshotLat = 0;
    private double snapshotLng = 0;

    static {
        // Runs once when the class is loaded; if the library cannot be found, class initialisation
        // fails and the activity cannot start.
        System.loadLibrary("native-lib");
    }
    /**
     * Fades the close button and the WebView to transparent over 400 ms. Only the WebView's
     * animation hides the container, on end or on cancel, so the popup is removed even if another
     * animation interrupts the fade.
     */
    private void fadeOutWebView() {
        closeButton.animate()
                .alpha(0f)
                .setDuration(400)
                .start();
        webView.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            webContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            webContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                .start();
    }

    /**
     * Posted to the UI thread because SVProgressHUD works with the activity's views. The bitmap
     * goes to a cache file first so ExifInterface can add GPS tags to a real file. That file is
     * then copied into the new media store entry.
     */
    private void saveSnapshotToAlbum(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SVProgressHUD svProgressHUD = new SVProgressHUD(MainEarthActivity.this);

                // A null bitmap stops the save before any media store row is created.
                if(snapshot==null){
                    svProgressHUD.showErrorWithStatus("网络错误，请重试!");
                    return;
                }
                String albumPath = Environment.DIRECTORY_DCIM + File.separator + "info.zenberia.worldstreetview";//保存的确切位置
                ensureDirectories(albumPath);
                ContentValues values = new ContentValues();
                // The display name is the pano id.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, snapshotPano.getPanoId());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Before Android 10 only the display name and MIME type are given. From Android 10
                // on, IS_PENDING false makes the entry visible right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //保存到DCIM的相对路径（包名)
                    // The relative path names the folder alone; the file takes the display name.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, albumPath);
                    values.put(MediaStore.Images.Media.IS_PENDING, false);
                }
                Uri insertUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // Insert returns null when the provider does not create the row; the method then
                // returns without writing and without a HUD message.
                if (insertUri == null) {
                    AppState.writeLog("StreetView","error: insertUri = NULL!");
                    return;
                }
                OutputStream os=null;
                try {
                    //获取缓存路径
                    String cacheDir = getCacheDir().getAbsolutePath();
                    // The current time in milliseconds gives each save its own cache file name.
                    String tempPath =cacheDir+"/"+System.currentTimeMillis() + ".jpg";
                    //先保存到缓存
                    File tmpFile = new File(tempPath);
                    try (OutputStream fos=new FileOutputStream(tmpFile)) {
                        // Quality 100 is the highest JPEG setting. The stream is closed before
                        // ExifInterface opens the same file.
                        snapshot.compress(Bitmap.CompressFormat.JPEG,100,fos);
                    }

                    AppState.log("Insert URI=====>"+tempPath +" lat:"+snapshotLat+",lng:"+snapshotLng);
                    ExifInterface exifInterface = new ExifInterface(tempPath);
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatGpsCoordinate(snapshotLat));
                    // Zero counts as south or west, since only values above zero pick N or E.
                    // formatGpsCoordinate drops the sign, so -33.9 is stored as a positive
                    // rational with ref S.
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, snapshotLat>0?"N":"S");
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,formatGpsCoordinate(snapshotLng));
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, snapshotLng>0?"E":"W");
                    exifInterface.saveAttributes();

                    //先插入进去
                    try (FileInputStream fis= new FileInputStream(tempPath)) {
                        os=getContentResolver().openOutputStream(insertUri);
                        // Copies in 2048-byte chunks while the cache file still reports bytes
                        // available; each write uses the count that read returned.
                        while(fis.available()>0){
                            byte[] buffer = new byte[2048];
                            os.write(buffer,0,fis.read(buffer));
                        }
                    }
                    tmpFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed save leaves no broken album entry and is reported as failed.
                    getContentResolver().delete(insertUri, null, null);
                    svProgressHUD.showErrorWithStatus("保存照片失败！");
                    return;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The bitmap is recycled on every path through the try, success or failure, so
                    // its pixels can't be used afterwards and the next save needs a new bitmap
                    // from setSnapshotData.
                    if(snapshot!=null){
                        snapshot.recycle();
                    }
                }

                svProgressHUD.showSuccessWithStatus("成功保存照片到相册！");
            }
        });
    }

    /**
     * The request's answer comes back as code 1001, and onRequestPermissionsResult starts location
     * whatever was granted; with nothing missing, location starts at once.
     */
    private void checkLocationPermission() {
        if (hasMissingPermissions(locationPermissions)) {
            ActivityCompat.requestPermissions(this, locationPermissions, 1001);
        } else {
            startLocation();
        }
    }

    /**
     * Called on a background thread. The activity URL is looked up there, and only a non-null URL
     * is posted to the UI thread, where the WebView must be used.
     */
    private void showFetchedPage() {
        String activityUrl = StreetViewApi.getActivityUrl();
        if (activityUrl != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWebPage(activityUrl);
                }
            });
        }
    }

    /**
     * Logs the same analytics event and runs the same fade as the page's own close: link, so both
     * ways of closing behave alike.
     */
    private void onCloseClick(View v) {
        MobclickAgent.onEvent(MainEarthActivity.this,"click_activity_close");
        fadeOutWebView();
    }

    /**
     * Keeps the URL lookup off the UI thread; the thread ends after one lookup.
     */
    private void fetchPageInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showFetchedPage();
            }
        }).start();
    }

    /**
     * Runs in onCreate and again in each onResume, so a login or logout made in another screen
     * shows when this one returns.
     */
    private void updateUserAvatar() {
        User user = AppState.getLoginUser(this);
        if (user != null) {
            // With a logged-in user, the avatar value goes to displayImage with the button as target.
            // Otherwise the default drawable is shown.
            ImageLoader.getInstance().displayImage(user.getAvatar(), userLogoButton);
        } else {
            userLogoButton.setImageResource(R.drawable.male);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_main_earth);
        // The tile proxy uses port 10900. An IOException from start() is printed and onCreate
        // continues.
        NanoHTTPD server = new TileProxyServer(10900);
        try {
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The fragment comes from the layout, so it exists only after setContentView. Registering
        // this activity as heading listener lets onHeadingChanged turn the compass.
        earthFragment = (EarthViewFragment) (getSupportFragmentManager().findFragmentById(R.id.earth_fragment));
        earthFragment.setHeadingListener(this);
        streetViewToggleButton = findViewById(R.id.toggle_street_view_btn);
        streetViewListButton = findViewById(R.id.street_view_list_btn);
        zoomInButton =  findViewById(R.id.zoom_in_button);
        zoomOutButton =  findViewById(R.id.zoom_out_button);
        layerButton = findViewById(R.id.layer_button);
        searchButton =  findViewById(R.id.search_button);
        compassButton =  findViewById(R.id.compass_button);
        userLogoButton =  findViewById(R.id.userlogo_button);


        // An alpha of 200 out of 255 makes the controls slightly see-through over the globe. The
        // zoom buttons fade their backgrounds; the others fade their images.
        zoomInButton.getBackground().setAlpha(200);
        zoomOutButton.getBackground().setAlpha(200);
        layerButton.setImageAlpha(200);
        searchButton.setImageAlpha(200);
        compassButton.setImageAlpha(200);
        streetViewToggleButton.setImageAlpha(200);
        streetViewListButton.setImageAlpha(200);


        streetView = findViewById(R.id.street_view);


        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainEarthActivity.this,"earth_map_zoomin");
                earthFragment.zoomIn();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainEarthActivity.this,"earth_map_zoomout");
                earthFragment.zoomOut();
            }
        });


        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainEarthActivity.this,"earth_show_layerselect");
                Intent intent = new Intent(MainEarthActivity.this, SettingsActivity.class);
                // Settings returns under code 10003. onActivityResult then reloads the layer
                // chosen in preferences, whatever the result code.
                startActivityForResult(intent,10003);

            }
        });

        userLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainEarthActivity.this,"click_user_logo");
                // The user center opens under request code 10004, the same as the street view
                // list, so a result carrying panoId from either screen flies the globe there.
                openUserCenter();
            }
        });

        streetViewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainEarthActivity.this,"earth_to_streetview");
                // The flag, the icon and the fragment's mode change together, so the three stay in
                // step.
                if(streetViewMode) {
                    streetViewMode=false;
                    streetViewToggleButton.setImageResource(R.drawable.earthview);
                    earthFragment.exitStreetMode();
                } else {
                    streetViewMode=true;
                    streetViewToggleButton.setImageResource(R.drawable.streetview);
                    earthFragment.enterStreetMode();
                }
            }
        });
        streetViewListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainEarthActivity.this, StreetViewListActivity.class);
                // Under code 10004, a returned panoId, yaw and pitch fly the globe there with
                // distance 0.
                startActivityForResult(intent,10004);

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MainEarthActivity.this,"poi_search_btn_click");
                Intent intent = new Intent(MainEarthActivity.this, SearchActivity.class);

                // Under code 10002, a returned LatLng is flown to with height 1500.
                startActivityForResult(intent,10002);
            }
        });


        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the globe heading back to 0.
                earthFragment.setHeading(0);
                // The JSON post runs on a new thread so the click handler returns at once. A
                // JSONException from put is only printed, and the post still goes out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("test","1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        StreetViewApi.postJsonEncrypted("http://streetview.example/api/test.php",params);
                    }
                }).start();
            }
        });

        ImageButton imageButton = findViewById(R.id.my_location_btn);
        // An alpha of 100 out of 255 makes this button more transparent than the other controls.
        imageButton.getBackground().setAlpha(100);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermission();
            }
        });
        // Clips the avatar image to the button's outline; a round background gives a round avatar.
        userLogoButton.setClipToOutline(true);
        updateUserAvatar();

        final TextView textView = (TextView) findViewById(R.id.statusView);
        textView.setText("Start Log...");
        // Hands the TextView to AppState through a static field.
        AppState.statusView = textView;
        final ScrollView scrollView = findViewById(R.id.statusScroll);
        final Button btn = findViewById(R.id.showLogBtn);
        btn.setOnClickListener(v -> {
            // Only INVISIBLE turns into VISIBLE; any other state, GONE included, becomes
            // INVISIBLE.
            if(scrollView.getVisibility()==View.INVISIBLE) {
                scrollView.setVisibility(View.VISIBLE);
            } else {
                scrollView.setVisibility(View.INVISIBLE);
            }

        });

        webContainer = findViewById(R.id.popup_container);
        webView = findViewById(R.id.activity_web_view);
        closeButton = findViewById(R.id.popup_close_button);
        // The close button starts transparent and only fades in together with a page in
        // showWebPage.
        closeButton.setAlpha(0f);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        // JavaScript must be on for the getWinSize() call made after each page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // evaluateJavascript returns a JSON-encoded result, so a string arrives wrapped in
            // quotes, which are stripped before splitting. For "\"300,400\"" the view becomes 300
            // by 400 sp, converted by spToPx. A result that does not split into exactly two parts,
            // such as null, leaves the size alone, and a non-number is caught and printed.
            private void parseWinSize(String ret) {

                if(ret!=null) {
                    try {
                        ret = ret.replaceAll("\"","");
                        AppState.log("getWinSize Return:"+ret);
                        String[] arr = ret.split(",");
                        if(arr.length==2) {
                            int width  = Integer.parseInt(arr[0]);
                            int height = Integer.parseInt(arr[1]);
                            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                            layoutParams.width = spToPx(MainEarthActivity.this,width);
                            layoutParams.height = spToPx(MainEarthActivity.this,height);
                            webView.setLayoutParams(layoutParams);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Ask the loaded page for its window size ("width,height")
                view.evaluateJavascript("getWinSize()",s->parseWinSize(s));
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link with the close scheme never loads. Returning true tells WebView the app
                // handled it, and the popup fades out instead.
                if (request.getUrl().getScheme().equals("close")) {
                    MobclickAgent.onEvent(MainEarthActivity.this,"click_activity_close");
                    fadeOutWebView();
                    return true;
                }
                // For all other links, let WebView handle them
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Started after the WebView is configured, so a fast URL lookup finds the client and
        // settings in place.
        fetchPageInBackground();
        Bundle param = getIntent().getExtras();

        // A launching intent with a panoId flies the globe straight to that panorama. A missing
        // heading, pitch or zoom reads as 0.0 from getDouble.
        if(param!=null) {
            String panoId = param.getString("panoId");
            if(panoId!=null) {
                double heading = param.getDouble("heading");
                double pitch   = param.getDouble("pitch");
                double zoom    = param.getDouble("zoom");

                currentPov = new Pov();
                currentPov.setHeading(heading);
                currentPov.setPanoId(panoId);
                currentPov.setZoom(zoom);
                currentPov.setPitch(pitch);

                moveEarthTo(currentPov.getPanoId(),currentPov.getHeading(),currentPov.getPitch(),currentPov.getZoom());

            }
        }

    }

    /**
     * Splits on "/" and creates each level below the first segment with mkdir, one at a time.
     * "DCIM/info.zenberia.worldstreetview" only tries "DCIM/info.zenberia.worldstreetview". An
     * absolute "/a/b" tries "/a" and then "/a/b". The first segment itself is never created, and
     * mkdir results are ignored.
     */
    public static void ensureDirectories(String path) {
        String[] fields = path.split("/");
        String tempPath = "";

        for(int i=1;i<fields.length;i++){
            tempPath +="/"+fields[i];
            File dir = new File(fields[0]+tempPath);
            if(!dir.exists()){
                dir.mkdir();
            }
        }

    }

    /**
     * Shows the container and starts loading before the fade-in. The WebView and close button are
     * made transparent first, so the page appears over 400 ms instead of popping in.
     */
    private void showWebPage(String url) {
        webContainer.setVisibility(View.VISIBLE);
        webView.loadUrl(url);

        // Start with invisible
        webView.setAlpha(0f);
        closeButton.setAlpha(0f);

        // Fade in
        webView.animate()
                .alpha(1f)
                .setDuration(400)
                .start();
        closeButton.animate()
                .alpha(1f)
                .setDuration(400)
                .start();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 100 sp at a scaledDensity of
     * 2.625 gives 262.5 + 0.5 = 263 px.
     */
    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Builds the EXIF rational form "deg/1,min/1,sec/1", truncating minutes and seconds. For
     * example, 31.2304 gives 0.2304*60 = 13.824, so 13 minutes; then 0.824*60 = 49.44, so 49
     * seconds: "31/1,13/1,49/1". EXIF rationals carry no sign, the Ref tag does, so a negative
     * coordinate is formatted by its absolute value: -37.75 gives "37/1,45/1,0/1".
     */
    public String formatGpsCoordinate(double coord) {
        coord = Math.abs(coord);

        String result = "";
        // degree holds only the fractional part here; it is reused to carry the remainder into the
        // seconds step.
        double degree = coord % 1;
        result = result + String.valueOf((int) (coord));
        double min = degree * 60.0d;
        degree = min % 1;
        int mint = (int) min;
        result = result + "/1," + mint;
        min = degree * 60.0d;
        mint = (int) min;
        result = result + "/1," + mint + "/1";

        return result;

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the activity's own teardown, the whole process is killed, so the tile proxy
        // server, the location client and static state end with it.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
    public WebStreetView getStreetView() {
        return streetView;
    }
    /**
     * Returns true at the first permission not granted; an empty array gives false.
     */
    public boolean hasMissingPermissions(String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }


    /**
     * checkSelfPermission and requestPermissions need API 23, hence the lint suppression. When a
     * rationale should be shown, nothing is requested and nothing is saved. A requested grant
     * comes back as code 1100, which saves when it was granted, or from Android 10 on, where
     * the album takes the picture without it.
     */
    @SuppressLint("NewApi")
    public void checkStoragePermissionAndSave() {
        int storagePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1100);
            }
            return;
        }
        // Reached only when the permission is already granted; otherwise the save waits for
        // onRequestPermissionsResult.
        saveSnapshotToAlbum();
    }
    /**
     * The bitmap and position are stored before the permission check, because the save may only
     * run later from the permission callback.
     */
    public void setSnapshotData(Bitmap bmp,PanoInfo panoInfo,double lat,double lng) {
        snapshot = bmp;
        snapshotPano = panoInfo;
        snapshotLat = lat;
        snapshotLng = lng;
        checkStoragePermissionAndSave();
    }
    /**
     * Makes a new one-shot, high-accuracy location client on each call, after destroying the
     * previous one. Any exception during setup is printed and nothing is started.
     */
    void startLocation() {
        try {
            if (locationClient != null) {
                locationClient.onDestroy();
            }
            //初始化定位
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            //设置定位回调监听
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    // An error code of 0 marks a successful fix. Other codes and null results are
                    // ignored, so a failed fix leaves the globe where it is.
                    if (amapLocation != null) {
                        if (amapLocation.getErrorCode() == 0) {
                            // The fix from the location result sets the coordinates, which the
                            // conversion below then corrects.
                            latitude = amapLocation.getLatitude();//获取纬度
                            longitude = amapLocation.getLongitude();//获取经度

                            CoordinateConverter converter  = new CoordinateConverter(getApplicationContext());

                            //设置需要转换的类型
                            converter.from(CoordinateConverter.CoordType.GPS);
                            try {
                                converter.coord(new DPoint(latitude,longitude));
                                // 执行转换操作

                                DPoint desLatLng = converter.convert();
                                // dx and dy are how far the converter moved the point; subtracting
                                // them moves it the same distance the other way. If latitude
                                // 30.000 converts to 30.002, dy is 0.002 and latitude becomes
                                // 29.998. If the conversion throws, the unshifted fix is kept.
                                double dx = desLatLng.getLongitude() - longitude;
                                double dy = desLatLng.getLatitude() - latitude;

                                longitude = longitude - dx;
                                latitude  = latitude - dy;


                            }catch (Exception e){

                            }

                            // Both coordinates at zero counts as no fix, and nothing is logged or
                            // flown to.
                            if(latitude==0 &&longitude==0) return;
                            AppState.writeLog("EarthViewLocation","latitude:"+latitude+",longitude:"+longitude);

                            // Flies with 500 and 0.015, where a search result in onActivityResult
                            // uses 1500 and 0.01.
                            earthFragment.flyTo(latitude,longitude,500,0.0, 0, 0.015);

                        }
                    }
                }
            });
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //单次定位
            locationOption.setOnceLocation(true);


            //给定位客户端对象设置定位参数
            locationClient.setLocationOption(locationOption);

            //启动定位
            locationClient.startLocation();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Delegates to the fragment's flyToSavedPosition.
     */
    public void refreshEarthView() {
        earthFragment.flyToSavedPosition();
    }
    /**
     * The dis argument goes in the fragment's last slot; onCreate and onNewIntent pass the
     * intent's zoom value there.
     */
    public void moveEarthTo(String panoId,double yaw,double pitch,double dis) {
        earthFragment.flyToPanoId(panoId,yaw,pitch,dis);
    }

    public void openUserCenter() {
        Intent intent = new Intent(this, UserCenterActivityActivity.class);

        startActivityForResult(intent,10004);

    }
    @Override
    public void onHeadingChanged(double heading) {
        // The fragment reports the heading in radians, while view rotation takes degrees, so π/2
        // becomes 90.
        compassButton.setRotation((float) AngleUtil.radToDeg(heading));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppState.writeLog("StreetView", "Activity Result:"+requestCode);
        // Each branch needs data and a non-null extra. resultCode is not checked, so any screen
        // that returns those extras under the code triggers the move.
        if(requestCode==10004&&data!=null&&data.getExtras().get("panoId")!=null) {
            String panoId = (String)data.getExtras().get("panoId");
            double yaw = data.getExtras().getDouble("yaw");
            double pitch = data.getExtras().getDouble("pitch");
            earthFragment.flyToPanoId(panoId,yaw,pitch,0);

        }
        if(requestCode==10002&&data!=null&&data.getExtras().get("latlng")!=null) {
            LatLng latlng = (LatLng) data.getExtras().get("latlng");
            earthFragment.flyTo(latlng.getLat(),latlng.getLng(),1500,0.0, 0, 0.01);

        }
        // The layer id comes from preferences, not from the result intent. A missing or
        // non-numeric value leaves layerId at 0.
        if(requestCode==10003) {
            int layerId = 0;
            String value = Preferences.getPref(this,"CURRENT_MAP_LAYER");
            try {
                layerId = Integer.parseInt(value);

            } catch(Exception e) {

            }
            earthFragment.selectLayer(layerId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppState.writeLog("StretView", "onRequestPermissionsResult:"+requestCode);
        // Location starts whatever grantResults hold; a snapshot before Android 10 needs the grant.
        if(requestCode==1001) {
            startLocation();
        }
        if(requestCode==1100 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            saveSnapshotToAlbum();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the street view on every resume, along with the avatar.
        streetView.refresh();
        updateUserAvatar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back goes to the fragment first, and if it cancels a street view load, that is all
            // the key does. Otherwise a confirmation dialog opens, and the key is consumed either
            // way.
            if(earthFragment.cancelStreetViewLoad()) return true;
            new AlertDialog.Builder(this).setMessage("确定退出系统吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                // Confirming marks MyApplication as exiting and finishes; onDestroy then kills the
                // process.
                public void onClick(DialogInterface dialog, int which) {
                    ((MyApplication)getApplication()).setExiting(true);
                    finish();
                }}).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 防止 fragment recreate
        if (outState != null) {
            // Without the saved fragment state, the fragment manager cannot restore the earth
            // fragment, so setContentView inflates a fresh one for findFragmentById to return.
            outState.remove("android:support:fragments");
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when an existing instance receives a new intent. Its panoId extras get the same
        // handling as in onCreate and replace currentPov.
        Bundle param = intent.getExtras();

        if(param!=null) {
            String panoId = param.getString("panoId");
            if(panoId!=null) {
                double heading = param.getDouble("heading");
                double pitch   = param.getDouble("pitch");
                double zoom    = param.getDouble("zoom");

                currentPov = new Pov();
                currentPov.setHeading(heading);
                currentPov.setPanoId(panoId);
                currentPov.setZoom(zoom);
                currentPov.setPitch(pitch);

                moveEarthTo(currentPov.getPanoId(),currentPov.getHeading(),currentPov.getPitch(),currentPov.getZoom());

            }
        }
    }
}
