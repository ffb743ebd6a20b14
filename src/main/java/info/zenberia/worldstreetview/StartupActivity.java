/*
 * Launch screen that gates startup on a stored privacy consent, then sets up the third-party SDKs
 * and either shows a splash ad or opens MainEarthActivity. onCreate checks the "USER_AGREE_PRIV"
 * preference: without it a dialog shows the bundled priv.html, where agreeing stores the flag and
 * runs initSdks and declining opens the demo list. With consent stored, loadSysConfig applies the
 * cached config and starts a background refresh before initSdks decides whether to show ads. The
 * splash ad callbacks and the activity's own pause/resume both go through onAdFinished and the
 * shared resumedOnce flag. A failed ad load waits out the rest of a 2000 ms budget on the handler
 * before moving on.
 */
package info.zenberia.worldstreetview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import c.d.a.a.g_2;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.amap.api.location.AMapLocationClient;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.mob.MobSDK;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.DeviceIdHelper;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StartupActivity extends AppCompatActivity implements SplashADListener {
    private SplashAD splashAd;
    private ViewGroup splashContainer;
    /**
     * Budget in milliseconds measured from the ad request; onNoAD only waits for whatever part of
     * it is left.
     */
    private int splashTimeout = 2000;
    /**
     * Set by loadSplashAd just before the ad is requested, so onNoAD can measure how long the
     * failed fetch took.
     */
    private long startTime = 0;
    /**
     * Bound to the main looper so the delayed goToMain runs on the UI thread; onDestroy clears its
     * queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the activity is in the foreground after a resume; onPause clears it. Navigation
     * needs both the ad to have finished and this flag to be set, whichever happens last. Example:
     * the ad is dismissed while the activity is paused, so onAdFinished only sets the flag; the
     * next onResume sees true and calls onAdFinished again, which now calls goToMain.
     */
    public boolean resumedOnce = false;

    @TargetApi(23)
    private void checkPermissions() {
        List<String> permissionsList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        loadSplashAd(StartupActivity.this, splashContainer, getSplashPosId(), StartupActivity.this, 0);
    }

    /**
     * startTime is recorded before the ad is built so the elapsed time in onNoAD covers the whole
     * fetch. fetchAndShowIn renders into the container, and the result comes back through the
     * listener callbacks, which are this activity.
     */
    private void loadSplashAd(Activity activity, ViewGroup container, String adId, SplashADListener listener, int fetchDelay) {
        startTime = System.currentTimeMillis();
        splashAd = new SplashAD(activity, adId, listener, fetchDelay);
        splashAd.fetchAndShowIn(container);
    }

    private String getSplashPosId() {
        return "YOUR_SPLASH_POS_ID";
    }

    /**
     * Returns false on the first denied entry; an empty array counts as all granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only after consent, either from the dialog or because the flag was already stored.
     * GDTAdSdk is initialised here before any SplashAD is created, and the container is looked up
     * after setContentView in onCreate, so both are ready when the ad-loading paths below read
     * them.
     */
    private void initSdks() {
        Fresco.initialize(this);
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        // This value is passed to Umeng as its channel and is also compared below to decide on
        // ads.
        String channel = g_2.b(getApplicationContext());
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", channel);
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);

        MobSDK.submitPolicyGrantResult(true, null);

        String deviceId = DeviceIdHelper.getDeviceId(this);
        AppState.writeLog("StreetView", "Get DeviceID:" + deviceId);
        // Stored on AppState so other screens can read the device id without calling the helper
        // again.
        AppState.deviceId = deviceId;

        FeedbackAPI.init(getApplication(), "YOUR_FEEDBACK_APPKEY", "YOUR_FEEDBACK_APPSECRET");

        GDTAdSdk.init(this, "YOUR_GDT_APP_ID");

        splashContainer = (ViewGroup) findViewById(R.id.splash_container);
        AppConfig appConfig = AppConfig.getInstance();
        // On the consent-stored path this reads the config that loadSysConfig applied from the
        // cache; a fresh network config is not applied yet at this point.
        boolean showAds = appConfig.isDisplayAd();
        // The "xiaomi" channel turns ads off whatever the config says.
        if("xiaomi".equals(channel)) {
            showAds = false;
        }

        if (showAds) {
            // API 23 and above goes through checkPermissions; older devices load the ad directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions();
            } else {
                loadSplashAd(StartupActivity.this, splashContainer, getSplashPosId(), StartupActivity.this, 0);
            }
        } else {
            // With no ad there is nothing to wait for, so the main screen opens at once.
            goToMain();
        }
    }

    /**
     * The cached JSON is applied synchronously so initSdks, which runs right after in onCreate,
     * sees the last saved config. The network result is posted to the UI thread from a worker, so
     * it can only run after onCreate returns. A new config therefore affects later reads of
     * AppConfig and the next launch, not this launch's ad decision.
     */
    private void loadSysConfig() {
        final AppConfig appConfig = AppConfig.getInstance();
        String configJson = Preferences.getPref(this, "SYSTEM_CONFIG_DATA");
        if (configJson != null) {
            Gson gson = new Gson();
            AppConfig cfg = gson.fromJson(configJson, AppConfig.class);
            appConfig.setInstance(cfg);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Config config = StreetViewApi.fetchConfig(g_2.b(getApplicationContext()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (config != null) {
                            Gson gson = new Gson();
                            // The Config model is turned into JSON and parsed back as AppConfig,
                            // which maps it by matching field names. The same text is saved, so
                            // the next launch parses exactly what is applied here.
                            String configText = gson.toJson(config);
                            Preferences.putPref(StartupActivity.this, "SYSTEM_CONFIG_DATA", configText);
                            AppConfig appConfig = gson.fromJson(configText, AppConfig.class);
                            AppConfig.getInstance().setInstance(appConfig);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the ad dismissal and from onResume; see resumedOnce for how the two orders
     * resolve.
     */
    private void onAdFinished() {
        if (resumedOnce) {
            goToMain();
        } else {
            resumedOnce = true;
        }
    }

    /**
     * On the decline path initSdks never ran, so the image loader is initialised here before the
     * list screen uses it. finish removes the startup screen so back does not return to it.
     */
    private void goToDemoList() {
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(imageLoaderConfig);
        Intent intent = new Intent(this, DemoStreetViewListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.priv_dialog_view, null);
        WebView htmlWebView = (WebView) dialogView.findViewById(R.id.htmlWebView);
        // 设置WebViewClient，以处理WebView中的链接点击事件
        htmlWebView.setWebViewClient(new WebViewClient());
        // The page is read as one string; a missing asset gives an empty page rather than an
        // exception.
        String htmlContent = readAssetText("priv.html");
        WebSettings webSettings = htmlWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A null base URL means the page is loaded from the string alone, with no site to resolve
        // relative links against.
        htmlWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);

        builder.setView(dialogView);

        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing stores the consent flag, so later launches skip this dialog and go
                // through loadSysConfig and initSdks in onCreate.
                AppState.adsEnabled = false;
                Preferences.putPref(StartupActivity.this , "USER_AGREE_PRIV", "true");
                initSdks();
            }
        });

        builder.setTitle("用户使用隐私政策");
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining stores nothing, so the dialog appears again on the next launch.
                AppState.adsEnabled = true;
                goToDemoList();
            }
        });

        builder.show();
    }

    /**
     * Extras from the launching intent are forwarded so data handed to the app at launch reaches
     * the main screen. This activity stays on the stack; onStart finishes it when the application
     * is exiting.
     */
    private void goToMain() {
        final Bundle userData = this.getIntent().getExtras();
        Intent intent = new Intent(this, MainEarthActivity.class);
        if (userData != null) {
            intent.putExtras(userData);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before initSdks looks up the splash container.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_startup);
        String agreed = Preferences.getPref(this, "USER_AGREE_PRIV");
        if (agreed == null) {
            showPrivacyDialog();
        } else {
            loadSysConfig();
            initSdks();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending goToMain posted by onNoAD so the main screen is not started after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so the user cannot back out while the splash screen is
        // showing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedOnce = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1024 with every permission granted reloads the ad. Any other code, or
        // any denial, shows a toast, opens this app's system settings page and closes the startup
        // screen.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            loadSplashAd(this, splashContainer, getSplashPosId(), this, 0);
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume finds the flag false and only sets it; later resumes let a finished ad
        // move on to the main screen.
        if (resumedOnce) {
            onAdFinished();
        }
        resumedOnce = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication app = (MyApplication)getApplication();
        // When the application is shutting down, returning to this screen closes it instead of
        // restarting the startup flow.
        if (app.isExiting()) {
            finish();
        }
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" becomes "ab"; harmless for HTML, where
     * breaks are whitespace. Any failure while opening or reading returns an empty string.
     */
    public String readAssetText(String fileName) {
        //Return an AssetManager instance for your application's package
        try (InputStream is = getResources().getAssets().open(fileName);
             BufferedReader bReader = new BufferedReader(new InputStreamReader(is))) {
            String text = "";
            String line;
            while ((line = bReader.readLine()) != null) {
                text += line;
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // for splash ad
    @Override
    public void onADDismissed() {
        AppState.writeLog("AD_DEMO", "SplashADDismissed");
        // Dismissal counts as the ad ending; the move to the main screen waits for the activity to
        // be in the foreground.
        onAdFinished();
    }

    @Override
    public void onADExposure() {
        AppState.writeLog("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADLoaded(long l) {
        // The download confirm listener is attached once the ad has loaded. Its dialog cannot be
        // dismissed by tapping outside, so the user must choose, and each button reports the
        // choice back to the SDK through the callback.
        this.splashAd.setDownloadConfirmListener(new DownloadConfirmListener() {
            @Override
            public void onDownloadConfirm(Activity activity, int i, String s, DownloadConfirmCallBack confirmCallBack) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity).setTitle("提示").setMessage("是否确定要下载这个APP？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmCallBack.onConfirm();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                confirmCallBack.onCancel();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }

    @Override
    public void onADPresent() {
        AppState.writeLog("AD_DEMO", "SplashADPresent");
    }

    @Override
    public void onADTick(long l) {
        AppState.writeLog("AD_DEMO", "SplashADTick " + l + "ms");
    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onNoAD(AdError adError) {
        // Without an ad, onAdFinished never runs, so this callback is the only way forward on this
        // path.
        AppState.writeLog("AD_DEMO",
                String.format("LoadSplashADFail, eCode=%d, errorMsg=%s",
                        adError.getErrorCode(),
                        adError.getErrorMsg()));

        long elapsed = System.currentTimeMillis() - startTime;
        // Example: a failure after 500 ms waits 1500 ms more; a failure after 2500 ms waits 0, so
        // the screen is shown for at least the 2000 ms budget.
        long remaining = elapsed > this.splashTimeout ? 0 : this.splashTimeout - elapsed;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToMain();
            }
        }, remaining);
    }
}
