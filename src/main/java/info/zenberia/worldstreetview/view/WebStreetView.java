/*
 * A full-screen street view panel that hosts a WebView page and keeps the pano id, position and
 * view angles the page reports. Java drives the page by evaluating its functions: loading a pano,
 * setting or reading the view, and reading share data. The page answers through postMessage, which
 * is exposed to JavaScript as the android object. Favorites, sharing, VR tiles and snapshots run
 * on new threads, and their results return to the UI thread through runOnUi. loadPanoInfo must run
 * before the page finishes loading, because onPageFinished reads the panoInfo it stores.
 */
package info.zenberia.worldstreetview.view;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mob.MobSDK;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import info.zenberia.worldstreetview.R;
import info.zenberia.worldstreetview.PovFloatsConverter;
import info.zenberia.worldstreetview.ResultCallback;
import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.tile.PanoTileLoader;
import info.zenberia.worldstreetview.tile.TileListener;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.network.StreetViewException;
import info.zenberia.worldstreetview.MainEarthActivity;
import info.zenberia.worldstreetview.StreetVRViewActivity;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.ShareInfo;
import info.zenberia.worldstreetview.model.StreetViewPov;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class WebStreetView extends ConstraintLayout {
    private ImageButton closeButton;
    ImageButton favButton;
    ImageButton shareButton;
    ImageButton vrButton;
    ImageButton photoButton;
    /**
     * The pano passed to loadPanoInfo. It drives the first page load and is handed over with
     * snapshots, while panoId, lat and lng follow the page.
     */
    PanoInfo panoInfo;
    private WebView webView;
    private boolean isFavorite = false;
    /**
     * The last view the page reported. yaw starts from the opened pano's yaw, and all three values
     * are what saveFavorite stores.
     */
    private double yaw, pitch, zoom;
    /**
     * Current position and pano id. They are first taken from the opened pano, then overwritten by
     * each position_changed or pov_changed message, and other classes in this package read them.
     */
    double lat, lng;
    String panoId;
    /**
     * Shared HUD, created in the two-argument constructor. share and ResolutionListener replace
     * it, so dismiss calls reach the most recent instance.
     */
    SVProgressHUD progressHud;
    /**
     * Called on the UI thread when the page posts a ready message.
     */
    private ResultCallback readyListener;
    private ConstraintLayout rootPanel;

    private View inflatedView;

    /**
     * Reads the page's current data through getCurrentData() and passes that raw string to
     * StreetViewApi.getShareInfo on a new thread. Back on the UI thread, it shows an error if no
     * info came back; otherwise it opens the share sheet with the title, link, image and text.
     */
    private void share() {
        MobclickAgent.onEvent(getContext(), "press_share");
        webView.evaluateJavascript("getCurrentData()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                AppState.writeLog("StreetView", "getCurrentData Return:" + value);
                progressHud = new SVProgressHUD(getContext());
                progressHud.showWithStatus("请稍候...", SVProgressHUD.SVProgressHUDMaskType.Black);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ShareInfo info = StreetViewApi.getShareInfo(value);
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                progressHud.dismissImmediately();
                                if (info == null) {
                                    progressHud.showErrorWithStatus("获取分享数据失败");
                                    return;
                                }
                                AppState.log("ShareText:" + info.getContent());
                                OnekeyShare oks = new OnekeyShare();
                                oks.setTitle(info.getTitle());
                                oks.setUrl(info.getUrl());
                                oks.setImageUrl(info.getThumb());
                                oks.setText(info.getContent());
                                // 启动分享GUI
                                oks.show(MobSDK.getContext());
                            }
                        });

                    }
                }).start();
            }
        });

    }

    /**
     * Uses the shared HUD, so that HUD must already exist; the download itself runs on a new
     * thread.
     */
    private void startVrDownload() {
        progressHud.showWithStatus("请稍候...");
        new Thread(() -> downloadVr()).start();
    }

    /**
     * Wires up the page: JavaScript is on, nothing is cached, and this panel is exposed as android
     * so the page can call postMessage.
     */
    private void initWebView() {
        webView = inflatedView.findViewById(R.id.webView);
        closeButton = inflatedView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissStreetView();
            }
        });

        favButton = inflatedView.findViewById(R.id.favButton);
        favButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavClick();
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//启用JS脚本
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(this, "android");//添加JS监听 这样html就能调用客户端
        webView.setWebViewClient(new WebViewClient() {
            // Ids starting with AF load by the pano's position, and others load by id at the
            // pano's yaw and pitch 0. Both calls are posted to the WebView.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppState.writeLog("StreetView", "Page Load Finished!!! pano:" + panoInfo.getPanoId());
                yaw = panoInfo.getYaw();
                if (panoInfo.getPanoId().startsWith("AF")) {
                    evaluateLoadByLocation(panoInfo.getLat(), panoInfo.getLng());
                } else {
                    evaluateLoadByPano(panoInfo.getPanoId(), panoInfo.getYaw(), 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning true keeps every navigation the page requests from loading in this
            // WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            //处理javascript中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //构建一个Builder来显示网页中的对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // The dialog is not cancelable, so the alert is confirmed only through the ok
                // button, which lets the waiting page continue.
                builder.setCancelable(false);
                builder.create();
                builder.show();
                // Handled here, so the WebView shows no alert of its own.
                return true;
            }

        });
    }

    /**
     * Must run on the UI thread, so callers post it through runOnUi.
     */
    private void showDownloadError() {
        progressHud.showErrorWithStatus("下载全景图发生错误");
    }

    /**
     * Runs on a worker thread. It resolves a pano from the panoId and position the panel holds
     * (the opened pano, or the page's last report), not from the panoInfo field.
     */
    private void downloadVr() {
        MobclickAgent.onEvent(getContext(), "press_vr");
        PanoInfo panoInfo = StreetViewApi.getPanoInfoByLocation(panoId, lat, lng);
        if (panoInfo != null) {
            new PanoTileLoader(panoInfo, new TileListener() {

                private void dismissProgress() {
                    progressHud.dismissImmediately();
                }

                private void openViewer(String path) {
                    Intent intent = new Intent(getContext(), StreetVRViewActivity.class);
                    intent.putExtra("panoImagePath", path);
                    getContext().startActivity(intent);
                }

                @Override
                public void onProgress(PanoInfo panoInfo, int current, int total) {
                    progressHud.showWithProgress("下载中(" + current + "/" + total + ")...", SVProgressHUD.SVProgressHUDMaskType.Black);
                }

                @Override
                public void onComplete(PanoInfo panoInfo, Bitmap panoImage) {
                    // The HUD closes before the file is written; a write failure is reported as a
                    // download error and the viewer does not open.
                    runOnUi(() -> dismissProgress());
                    try {
                        // Each download overwrites the same vr.jpg in the external cache folder,
                        // saved as JPEG at quality 80. The try-with-resources block closes the
                        // stream even if compress throws.
                        String path = getContext().getExternalCacheDir().getAbsolutePath() + "/vr.jpg";
                        File file = new File(path);
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {//输出流
                            panoImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);//压缩保存到本地
                            bos.flush();
                        }

                        // The viewer opens only after the file is written, and it gets the path
                        // through the panoImagePath extra.
                        runOnUi(() -> openViewer(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUi(() -> showDownloadError());
                    }
                }
            }, getContext()).start();
        } else {
            // No pano was resolved for the current id and position, so nothing is downloaded.
            runOnUi(() -> showDownloadError());
        }
    }

    public void refresh() {

    }

    /**
     * Evaluates a load call and only logs what the page returns.
     */
    private void evaluateLoadPano(String jsStr) {
        webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                AppState.writeLog("StreetView", "loadStreetViewWithPanoId ret value:" + value);
            }
        });
    }

    private void onVrClick(View v) {
        startVrDownload();
    }

    private void goToLogin(DialogInterface dialog, int which) {
        getMainEarthActivity().openUserCenter();
    }

    /**
     * After a save or a removal, the icon and isFavorite come from a fresh server check, not from
     * a local flip.
     */
    private void showSaveSuccess(SVProgressHUD hud) {
        hud.dismissImmediately();
        hud.showSuccessWithStatus("操作成功");
        refreshFavState();
    }

    /**
     * Runs on a worker thread. isFavorite picks the action: when set it removes the current pano,
     * otherwise it saves the pano with the last reported view and position. A StreetViewException
     * shows its message instead.
     */
    private void saveFavorite(SVProgressHUD hud) {
        try {
            if (isFavorite) {
                StreetViewApi.cancelFavorite(panoId);
            } else {
                StreetViewApi.saveFavorite(panoId, yaw, pitch, zoom, lat, lng);
            }
            runOnUi(() -> showSaveSuccess(hud));
        } catch (StreetViewException e) {
            runOnUi(() -> {
                hud.dismissImmediately();
                hud.showErrorWithStatus(e.getMessage());
            });
        }
    }

    /**
     * Both setPov evaluators only log the page's return value; they differ only in which call
     * string their callers build.
     */
    private void evaluateSetPovFull(String jsStr) {
        webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                AppState.writeLog("StreetView", "setPov ret value:" + value);
            }
        });
    }

    private void evaluateSetPovBasic(String jsStr) {
        webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                AppState.writeLog("StreetView", "setPov ret value:" + value);
            }
        });
    }

    /**
     * Set by loadInterstitialAd before loading, so the listener callbacks can reach it through
     * this field.
     */
    private UnifiedInterstitialAD interstitialAd;

    private void showAd() {
        interstitialAd.show();
    }

    /**
     * Builds a new interstitial ad. Once the ad is received, any app download it starts needs the
     * user's consent in a dialog, which calls the SDK's confirm or cancel callback.
     */
    private UnifiedInterstitialAD getIAD() {
        UnifiedInterstitialAD iad = new UnifiedInterstitialAD((Activity) getContext(), "YOUR_AD_POSITION_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // Reads the field rather than iad; loadInterstitialAd assigns the field before
                // calling loadAD.
                interstitialAd.setDownloadConfirmListener(new DownloadConfirmListener() {
                    @Override
                    public void onDownloadConfirm(Activity activity, int i, String s, DownloadConfirmCallBack downloadConfirmCallBack) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("提示");
                        builder.setMessage("是否确定要下载这个APP？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                downloadConfirmCallBack.onConfirm();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                downloadConfirmCallBack.onCancel();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                });
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {

            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {

            }

            @Override
            public void onRenderSuccess() {

            }

            @Override
            public void onRenderFail() {

            }
        });
        iad.setMediaListener(new UnifiedInterstitialMediaListener() {
            @Override
            public void onVideoInit() {

            }

            @Override
            public void onVideoLoading() {

            }

            @Override
            public void onVideoReady(long l) {

            }

            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoPause() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError(AdError error) {

            }

            @Override
            public void onVideoPageOpen() {

            }

            @Override
            public void onVideoPageClose() {
                refresh();
            }
        });
        return iad;
    }

    /**
     * Throws ClassCastException unless the panel sits in a MainEarthActivity.
     */
    private MainEarthActivity getMainEarthActivity() {
        return (MainEarthActivity) getContext();
    }

    /**
     * The coordinates are joined into the call with Java's double formatting, e.g. 31.2 and 121.5
     * give loadStreetViewWithLocation(31.2,121.5). The evaluation is posted to the WebView.
     */
    private void evaluateLoadByLocation(double lat, double lng) {
        final String jsStr = "loadStreetViewWithLocation(" + lat + "," + lng + ")";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(jsStr, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        AppState.writeLog("StreetView", "loadStreetViewWithLocation ret value:" + value);
                    }
                });
            }
        });
    }

    private void evaluateLoadByPano(String panoId, double yaw, double pitch) {
        // The id is placed inside single quotes, e.g. id abc, yaw 90 and pitch 0 give
        // loadStreetViewWithPanoId('abc',90.0,0.0).
        final String jsStr = "loadStreetViewWithPanoId('" + panoId + "'," + yaw + "," + pitch + ")";
        webView.post(() -> evaluateLoadPano(jsStr));
    }

    /**
     * The page's getPov() result goes to PovCallback, which continues the snapshot flow.
     */
    private void onPhotoClick() {
        MobclickAgent.onEvent(getContext(), "press_photo");
        webView.evaluateJavascript("getPov()", new PovCallback(this));
    }

    /**
     * Limits loads to one per 2000 ms, where a time of 0 means nothing has loaded yet. E.g. after
     * a load at time t, a call at t+1500 returns at once, and one at t+2500 builds and loads a
     * fresh ad.
     */
    private void loadInterstitialAd() {
        if (lastAdLoadTime != 0 && System.currentTimeMillis() - lastAdLoadTime < 2000) {
            return;
        }
        lastAdLoadTime = System.currentTimeMillis();
        interstitialAd = getIAD();
        interstitialAd.loadAD();
    }

    /**
     * Creates each level of a slash-separated path in turn, with the first segment as the base.
     * For /sdcard/a/b the parts are empty, sdcard, a and b, so /sdcard, /sdcard/a and /sdcard/a/b
     * are made where missing.
     */
    public static void mkDir(String str) {
        //循环创建多级目录
        String[] dirs = str.split("/");
        str = "";
        for (int i = 1; i < dirs.length; i++) {
            str += "/" + dirs[i];
            File fileDir = new File(dirs[0] + str);
            if (!fileDir.exists()) fileDir.mkdir();
        }
    }

    /**
     * Posts to the UI thread through the host Activity; with any other context the runnable is
     * dropped without running.
     */
    final void runOnUi(Runnable runnable) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * Posts to the WebView so the evaluation happens on its thread, sending only heading and
     * pitch.
     */
    final void evaluateSetPovHeadingPitch(double heading, double pitch) {
        final String jsStr = "setPov(" + heading + "," + pitch + ")";
        webView.post(() -> evaluateSetPovBasic(jsStr));
    }

    final void evaluateSetPovWithZoom(double heading, double pitch, double zoom) {
        final String jsStr = "setPov(" + heading + "," + pitch + "," + zoom + ")";
        webView.post(() -> evaluateSetPovFull(jsStr));
    }

    /**
     * Called for each position_changed message. When rollChance returns true for the configured
     * rate, nothing happens. Otherwise a loaded, valid ad is shown, or a new load starts, subject
     * to the load throttle.
     */
    private void maybeShowAd() {
        if (AppState.rollChance(AppConfig.getInstance().getStreetViewAdRate())) {
            return;
        }
        if (interstitialAd != null && interstitialAd.isValid()) {
            runOnUi(() -> showAd());
        } else {
            loadInterstitialAd();
        }
    }

    private long lastAdLoadTime = 0;

    /**
     * Checks the server for panoId on a new thread, stores the answer in isFavorite and swaps the
     * icon on the UI thread. A StreetViewException shows its message in a new HUD instead.
     */
    void refreshFavState() {
        new Thread(new Runnable() {

            private void updateFavIcon(boolean isFav) {
                if (isFav) {
                    favButton.setImageResource(R.mipmap.btn_fav_on);
                } else {
                    favButton.setImageResource(R.mipmap.btn_fav_off);
                }
            }

            private void showFavError(StreetViewException e) {
                SVProgressHUD hud = new SVProgressHUD(getContext());
                hud.showErrorWithStatus(e.getMessage());
            }

            @Override
            public void run() {
                try {
                    boolean fav = StreetViewApi.isFavorite(panoId);
                    isFavorite = fav;
                    runOnUi(() -> updateFavIcon(fav));
                } catch (StreetViewException e) {
                    runOnUi(() -> showFavError(e));
                }
            }
        }).start();
    }

    /**
     * Fades the panel in over 500 ms and starts the view at the target heading with pitch -30. It
     * then tweens heading and pitch to the targets over 0.5 s with quadratic ease-in-out, driven
     * by a PovPoller thread. Heading starts at its target, so only pitch moves, and zoom is set
     * once. E.g. a target pitch of 10 reaches -10 at mid-time, where the ease is at half.
     */
    public void animateStreetView(double heading, double pitch, double zoom) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                rootPanel.setVisibility(VISIBLE);
                rootPanel.setAlpha(0);
                rootPanel.animate().alpha(1).setDuration(500);
            }
        });
        StreetViewPov pov = new StreetViewPov();
        pov.setHeading((float) heading);
        pov.setPitch(-30f);
        pov.setZoom((float) zoom);

        // 用补间动画把视角从俯视过渡到目标视角
        TweenManager tweenManager = new TweenManager();
        // The accessor is registered on every call, before the tween is built, so the engine can
        // read and write the pov fields.
        Tween.registerAccessor(StreetViewPov.class, new PovFloatsConverter());
        Tween tween = Tween.to(pov, 1, 0.5F);
        tween.target((float) heading, (float) pitch);
        tween.ease(Quad.INOUT);
        tween.start(tweenManager);
        new Thread(new PovPoller(this, tweenManager, tween, zoom)).start();
    }

    /**
     * Splits a decimal value into its whole part, minutes and seconds as d/1,m/1,s/1 text,
     * truncating each to an integer. E.g. 12.5 gives a fraction of 0.5, 30.0 minutes and 0
     * seconds, so the result is 12/1,30/1,0/1. Minutes and seconds are made non-negative, so only
     * the whole part keeps a sign: -12.5 gives -12/1,30/1,0/1.
     */
    public String decimalToDMS(double number) {
        double d, m;
        String num = String.valueOf((int) number);
        d = number % 1;
        m = d * 60;
        // The fractional minutes are kept as text and parsed back below to become seconds.
        String str = m % 1 + "";
        m = (int) m;
        if (m < 0) {
            m = m * -1;
        }
        String hstr = String.valueOf((int) m);
        double s = Double.parseDouble(str) * 60;
        if (s < 0) {
            s = s * -1;
        }
        return num + "/1," + hstr + "/1," + String.valueOf((int) s) + "/1";
    }

    /**
     * The earth view is refreshed first; then the panel fades out over 500 ms and is hidden when
     * the fade ends.
     */
    public void dismissStreetView() {
        MainEarthActivity mainEarthActivity = (MainEarthActivity) getContext();
        mainEarthActivity.refreshEarthView();
        rootPanel.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        rootPanel.setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * panoInfo is set before loadUrl because onPageFinished reads it once the load completes. The
     * panel is made visible at alpha 0 so that animateStreetView can fade it in.
     */
    public void loadPanoInfo(PanoInfo panoInfo, ResultCallback readyListener) {
        this.panoInfo = panoInfo;
        webView.loadUrl("file:///android_asset/streetview.html");
        this.readyListener = readyListener;
        rootPanel.setVisibility(VISIBLE);
        rootPanel.setAlpha(0);
        // The panel holds the pano it opens, whatever the page reports.
        panoId = panoInfo.getPanoId();
        lat = panoInfo.getLat();
        lng = panoInfo.getLng();
        // Runs after panoId is set, because the check reads it.
        refreshFavState();
        loadInterstitialAd();
    }

    /**
     * Without a login, a dialog offers the user center and nothing is saved. Otherwise the toggle
     * runs on a new thread under a HUD.
     */
    void onFavClick() {
        MobclickAgent.onEvent(getContext(), "press_fav");
        if (!AppState.isLoggedIn(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage("收藏街景需要登录您的账号，现在登录吗？");
            builder.setPositiveButton("去登录", (dialog, which) -> goToLogin(dialog, which));
            builder.setNegativeButton("暂时不登录", (dialog, which) -> {
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return;
        }
        SVProgressHUD hud = new SVProgressHUD(getContext());
        hud.showWithStatus("请稍候...");
        new Thread(() -> saveFavorite(hud)).start();
    }

    public WebStreetView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout, creates the shared HUD and wires the buttons, so
     * the other two leave every view field null.
     */
    public WebStreetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        progressHud = new SVProgressHUD(getContext());

        rootPanel = this;
        inflatedView = ViewGroup.inflate(getContext(), R.layout.streetview_view, this);
        initWebView();

        favButton = inflatedView.findViewById(R.id.favButton);
        favButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavClick();
            }
        });

        shareButton = inflatedView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        vrButton = inflatedView.findViewById(R.id.vrButton);
        vrButton.setOnClickListener(v -> onVrClick(v));
        photoButton = inflatedView.findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClick();
            }
        });
    }

    public WebStreetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called by the page on a WebView background thread. The message is JSON with a type field.
     * Position and view messages also carry a panoId, a data field with lat,lng text (e.g.
     * 31.2,121.5 gives lat 31.2 and lng 121.5), and a pov object whose missing keys keep their
     * earlier values.
     */
    @JavascriptInterface
    public void postMessage(String msg) {
        AppState.writeLog("ContentValues", "Receive Message======>" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String type = jsonObject.getString("type");
            // A new position resets isFavorite before the server check and may show an ad, while
            // pov_changed only updates the stored state.
            if (type.equals("position_changed")) {
                String position = jsonObject.getString("data");
                String[] pos = position.split(",");
                this.lat = Double.parseDouble(pos[0]);
                this.lng = Double.parseDouble(pos[1]);
                this.panoId = jsonObject.getString("panoId");
                JSONObject pov = jsonObject.getJSONObject("pov");
                if (pov.has("zoom")) {
                    this.zoom = pov.getDouble("zoom");
                }
                if (pov.has("pitch")) {
                    this.pitch = pov.getDouble("pitch");
                }
                if (pov.has("heading")) {
                    this.yaw = pov.getDouble("heading");
                }
                isFavorite = false;
                refreshFavState();
                maybeShowAd();
            }
            if (type.equals("pov_changed")) {
                String position = jsonObject.getString("data");
                String[] pos = position.split(",");
                this.lat = Double.parseDouble(pos[0]);
                this.lng = Double.parseDouble(pos[1]);
                this.panoId = jsonObject.getString("panoId");
                JSONObject pov = jsonObject.getJSONObject("pov");
                if (pov.has("zoom")) {
                    this.zoom = pov.getDouble("zoom");
                }
                if (pov.has("pitch")) {
                    this.pitch = pov.getDouble("pitch");
                }
                if (pov.has("heading")) {
                    this.yaw = pov.getDouble("heading");
                }
            }
            // readyListener must have been set by loadPanoInfo, and the callback runs on the UI
            // thread.
            if (type.equals("ready")) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        readyListener.onResult();
                    }
                });
            }
        } catch (Exception e) {
            // Malformed JSON, a missing key or a bad number is logged and ignored, and any fields
            // already set from this message stay changed.
            e.printStackTrace();
        }
    }
}
