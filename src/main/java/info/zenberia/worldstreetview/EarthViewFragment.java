/*
 * Shows the map as a 3D globe with a base tile layer and optional overlay layers fetched from the
 * backend, and runs a "street mode" that adds street view coverage tiles and a preview popup for
 * the spot under the camera. Once the globe control starts, loadMapLayers fetches the layers, then
 * selectLayer builds the loaders and flyTo moves the camera. In street mode, each camera stop
 * waits one second, then showPreview looks up a pano on panoThread, loadThumbnail shows it, and a
 * rotation thread spins the thumbnail. Tapping the thumbnail calls enterPano, which hands off to
 * PanoNavigateTask and its callbacks; these read and write the fragment's package fields. Camera
 * fly-tos are tweens driven by a background thread, and the volatile animating flag together with
 * animThread decides which run is still current.
 */
package info.zenberia.worldstreetview;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.GlobeMapFragment;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.QuadImageLoader;
import com.mousebird.maply.RemoteTileInfoNew;
import com.mousebird.maply.RenderController;
import com.mousebird.maply.SamplingParams;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.network.AngleUtil;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.PanoProjector;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.LatLng;
import info.zenberia.worldstreetview.model.MapLayer;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.PanoResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EarthViewFragment extends GlobeMapFragment {

    /**
     * Replaced by each enterPano and flyToPanoId call, and dismissed by the pano tasks and by
     * cancelStreetViewLoad.
     */
    SVProgressHUD progressHud;
    /**
     * Street View preview fields
     */
    PopupWindow previewPopup;
    /**
     * Delay thread started when the camera stops in street mode; interrupting it during its
     * one-second sleep cancels the preview it would show.
     */
    Thread stopMoveThread;
    /**
     * Volatile because the lookup thread compares this field with itself to learn whether a newer
     * preview or clearStreetPreview has replaced it.
     */
    volatile Thread panoThread;
    /**
     * Thread running rotatePreviewLoop; interrupting it ends the loop through the caught
     * exception.
     */
    Thread bitmapThread;
    /**
     * Set by the lookup thread and read by the thumbnail click handler and projection; showPreview
     * resets it to null, so a tap before a lookup returns does nothing.
     */
    PanoInfo currentPano;
    /**
     * Base map layer loader; replaced when the user picks a different
     * tile source. Overlays sit on top.
     */
    private QuadImageLoader baseLoader;
    /**
     * Coverage loaders exist only in street mode; they draw at priority 99, above the base layer
     * (1) and overlays (2).
     */
    private QuadImageLoader googleLoader;
    private QuadImageLoader qqLoader;
    /**
     * Cleared by selectLayer before each rebuild; its size also numbers the overlay cache
     * directories.
     */
    private List<QuadImageLoader> overlayLoaders = new ArrayList<>();
    /**
     * Panorama save/restore fields
     */
    LatLng panoLatLng;
    /**
     * Height in globe units, as read from the view state; savedHeading is in radians.
     */
    double savedHeight;
    double savedHeading;
    /**
     * Cleared by PanoNavigateCallback once the pano has loaded.
     */
    boolean navigating;
    /**
     * Null until the fetch in loadMapLayers returns; selectLayer reads it and needs it set.
     */
    private List<MapLayer> mapLayers;

    /**
     * Notified when a fly-to animation ends.
     */
    interface AnimationCallback {
        void onFinished(boolean finished);
    }

    private HeadingCallback headingListener;

    /**
     * The animation thread polls this field rather than its own tween, so it always tests the
     * latest fly-to.
     */
    private Tween animator;
    /**
     * The animation thread compares itself with this field before it clears the animating flag.
     */
    private Thread animThread;
    private boolean inStreetMode = false;
    /**
     * Thread started by flyToPanoId; cancelStreetViewLoad interrupts it.
     */
    private Thread navThread;
    /**
     * Advanced only by the animation thread, with the seconds elapsed since animStartTime.
     */
    private final TweenManager animClock = new TweenManager();
    private long animStartTime = 0L;
    /**
     * Loop condition of the animation thread; stopAnimation clears it and flyToWithCallback sets
     * it for the new run.
     */
    private volatile boolean animating = false;

    /**
     * Set in controlHasStarted; the pano tasks reach the street view through it.
     */
    MainEarthActivity activity;

    /**
     * Build the base loader and the overlay loaders for the given layer.
     */
    private void loadLayerLoaders(MapLayer layer) {
        // Each layer caches tiles in a directory named after the layer, so switching back reuses
        // its tiles; mkdir fails quietly if the directory already exists.
        String directoryName = "new_layer_" + layer.getName();
        File cacheDir = new File(getActivity().getCacheDir(), directoryName);
        cacheDir.mkdir();

        RemoteTileInfoNew layerTileInfo = new RemoteTileInfoNew(layer.getUrl(), layer.getMinZoom(), layer.getMaxZoom());
        layerTileInfo.cacheDir = cacheDir;

        SamplingParams layerSamplingParams = new SamplingParams();
        layerSamplingParams.setCoordSystem(new SphericalMercatorCoordSystem());
        layerSamplingParams.setCoverPoles(true);
        layerSamplingParams.setEdgeMatching(true);
        layerSamplingParams.setMinZoom(layerTileInfo.minZoom);
        layerSamplingParams.setMaxZoom(layerTileInfo.maxZoom);


        // The base layer uses 16-bit RGB565 without alpha at priority 1, while overlays use RGBA
        // at priority 2 so they can show through above it.
        QuadImageLoader loader = new QuadImageLoader(layerSamplingParams, layerTileInfo, globeControl);
        loader.setImageFormat(RenderController.ImageFormat.MaplyImageUShort565);
        loader.setBaseDrawPriority(1);
        baseLoader = loader;

        // Empty URLs are skipped before a number is taken, so overTiles ["a", "", "b"] give
        // directories ending _0 and _1.
        for (String overTileUrl: layer.getOverTiles()){
            if(overTileUrl.equals("")){
                continue;
            }
            // Each overlay gets its own directory, numbered by its place among the overlays.
            String overDirectoryName = "over_new_layer_" + layer.getName() + "_" + overlayLoaders.size();
            File overCacheDir = new File(getActivity().getCacheDir(), overDirectoryName);
            overCacheDir.mkdir();

            RemoteTileInfoNew overTileInfo = new RemoteTileInfoNew(overTileUrl,  layer.getMinZoom(), layer.getMaxZoom());
            overTileInfo.cacheDir = overCacheDir;

            SamplingParams overSamplingParams = new SamplingParams();
            overSamplingParams.setCoordSystem(new SphericalMercatorCoordSystem());
            overSamplingParams.setCoverPoles(true);
            overSamplingParams.setEdgeMatching(true);
            // Overlays sample over the base layer's zoom range, the same range their own tile info
            // was built with.
            overSamplingParams.setMinZoom(layerTileInfo.minZoom);
            overSamplingParams.setMaxZoom(layerTileInfo.maxZoom);

            QuadImageLoader overLoader = new QuadImageLoader(overSamplingParams, overTileInfo, globeControl);
            overLoader.setImageFormat(RenderController.ImageFormat.MaplyImageIntRGBA);
            overLoader.setBaseDrawPriority(2);
            overlayLoaders.add(overLoader);
        }
    }

    /**
     * Rebuild the QQ street view coverage loader.
     */
    private void createQqLoader() {
        // Shutting down the old loader first keeps repeated street mode entries from stacking two
        // coverage layers.
        if (qqLoader != null) {
            qqLoader.shutdown();
        }
        File cacheDir = new File(getActivity().getCacheDir(), "qq-streetview");
        cacheDir.mkdir();

        RemoteTileInfoNew tileInfo = new RemoteTileInfoNew(AppConfig.getInstance().getQqStreetViewTileUrl(), 0, 22);
        tileInfo.cacheDir = cacheDir;

        SamplingParams params = new SamplingParams();
        params.setCoordSystem(new SphericalMercatorCoordSystem());
        params.setCoverPoles(true);
        params.setEdgeMatching(true);
        params.setMinZoom(tileInfo.minZoom);
        params.setMaxZoom(tileInfo.maxZoom);
        // Turning off single-level sampling lets the loader draw coverage from several zoom levels
        // of the 0–22 range.
        params.setSingleLevel(false);

        QuadImageLoader loader = new QuadImageLoader(params, tileInfo, globeControl);
        loader.setImageFormat(RenderController.ImageFormat.MaplyImageIntRGBA);
        loader.setBaseDrawPriority(99);
        qqLoader = loader;
    }

    private void createStreetLoaders() {
        createGoogleLoader();
        createQqLoader();
    }

    /**
     * Runs on bitmapThread, projecting the raw panorama into a 300×200 frame every 100 ms, with
     * the angle growing by 10 each frame and never wrapped. It stops when previewPopup becomes
     * null or an interrupt breaks the sleep.
     */
    private void rotatePreviewLoop(Bitmap currentBitmap) {
        int angle = 0;
        try {
            while (true) {
                // The field is read once per frame, so a popup cleared mid-frame is still used for
                // that one update.
                PopupWindow popup = previewPopup;
                if (popup == null) {
                    break;
                }
                final ImageView imgPreview = popup.getContentView().findViewById(R.id.img_pano_icon);
                final Bitmap bitmap = PanoProjector.projectFromInfo(currentBitmap, currentPano, 300, 200, angle, 0, 0, 90);
                // The bitmap is made on this thread, and only setting it on the view is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgPreview.setImageBitmap(bitmap);
                    }
                });

                Thread.sleep(100);
                angle += 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetch available tile layers from the backend on a background thread,
     * then apply the saved layer and fly to the enter-screen coordinates.
     */
    private void loadMapLayers() {
        // Heading is left free so flyTo and setHeading can rotate the view away from north.
        globeControl.setKeepNorthUp(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network fetch runs on this thread, and applying the result goes back to the
                // UI thread because loaders and toasts need it.
                mapLayers = StreetViewApi.getMapLayers();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or non-numeric saved value fails the parse and leaves index 0,
                        // the first layer.
                        String currentLayer = Preferences.getPref(getActivity(), "CURRENT_MAP_LAYER");
                        int layerIndex = 0;
                        try{
                            layerIndex = Integer.parseInt(currentLayer);
                        }catch (Exception e){

                        }
                        selectLayer(layerIndex);
                        double lat = AppConfig.getInstance().getEnterLat();
                        double lng = AppConfig.getInstance().getEnterLng();
                        // 6378137 m scales to about 0.503 globe units, and the duration 0.03
                        // becomes a tween duration of 30.
                        flyTo((float) lat, (float) lng, 6378137f, 0, 0, 0.03f);
                    }
                });

            }
        }).start();
    }

    /**
     * Shut down the street view coverage loaders.
     */
    private void shutdownLoaders() {
        // Only the coverage loaders are stopped; the fields keep the shut-down loaders until the
        // next create call replaces them.
        if (googleLoader != null) {
            googleLoader.shutdown();
        }
        if (qqLoader != null) {
            qqLoader.shutdown();
        }
    }

    /**
     * Restart the thread that rotates the preview thumbnail.
     */
    private void startPreviewRotation(final Bitmap imageBitmap) {
        // The previous rotation thread is interrupted so only one thread writes to the preview
        // image.
        if (bitmapThread != null) {
            bitmapThread.interrupt();
        }
        bitmapThread = new Thread(() -> rotatePreviewLoop(imageBitmap));
        bitmapThread.start();
    }

    /**
     * Start navigation into a pano: load it into the WebStreetView, then fly
     * the camera to the pano location.
     */
    final void enterPano(PanoInfo panoInfo, double yaw, double pitch, double fov) {
        // Show loading indicator
        progressHud = new SVProgressHUD(getContext());
        progressHud.showWithStatus("请稍候...", SVProgressHUD.SVProgressHUDMaskType.Black);

        // The history report runs on its own thread and only for a logged-in user; it does not
        // hold up navigation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppState.isLoggedIn(getActivity())) {
                    StreetViewApi.sendHistory(panoInfo);
                }
            }
        }).start();

        // On the UI thread: load the pano, then fly to its location
        getActivity().runOnUiThread(new PanoNavigateTask(this, panoInfo, yaw, pitch, fov));
    }

    /**
     * Rebuild the Google street view coverage loader.
     */
    private void createGoogleLoader() {
        if (googleLoader != null) {
            googleLoader.shutdown();
        }
        File cacheDir = new File(getActivity().getCacheDir(), "google-streetview");
        cacheDir.mkdir();

        RemoteTileInfoNew tileInfo = new RemoteTileInfoNew(AppConfig.getInstance().getGoogleStreetTileUrl(), 0, 22);
        tileInfo.cacheDir = cacheDir;

        SamplingParams params = new SamplingParams();
        params.setCoordSystem(new SphericalMercatorCoordSystem());
        params.setCoverPoles(true);
        params.setEdgeMatching(true);
        params.setMinZoom(tileInfo.minZoom);
        params.setMaxZoom(tileInfo.maxZoom);
        params.setSingleLevel(false);

        // Same setup as the QQ loader except the tile URL and cache directory.
        QuadImageLoader loader = new QuadImageLoader(params, tileInfo, globeControl);
        loader.setImageFormat(RenderController.ImageFormat.MaplyImageIntRGBA);
        loader.setBaseDrawPriority(99);
        googleLoader = loader;
    }

    /**
     * Animate the globe to a target camera position.
     *
     * @param lat      target latitude in degrees
     * @param lng      target longitude in degrees
     * @param distance observer distance from Earth surface in metres
     * @param heading  view heading in degrees
     * @param tilt     camera tilt in degrees
     * @param duration animation duration, multiplied by 1000 for the animator
     */
    public void flyTo(double lat, double lng, double distance, double heading, double tilt, double duration) {
        flyToWithCallback(lat, lng, distance, heading, tilt, duration, null);
    }

    public void flyToWithCallback(double lat, double lng, double distance, double heading, double tilt, double duration, final AnimationCallback callback){
        // Ends the previous run first, killing its tween and clearing animating, so two threads
        // never drive the camera at once.
        stopAnimation();
        final float lngRad = (float)AngleUtil.degToRad(lng);
        final float latRad = (float)AngleUtil.degToRad(lat);
        final float tiltRad = (float)AngleUtil.degToRad(tilt);
        // Converted to globe units: the 40 m used for pano navigation becomes about 3.16e-6.
        distance = (float)scaleDownDistance(distance);

        final float headingRad = (float)AngleUtil.degToRad(heading);

        // Tween type passed to the GlobeController accessor registered in onCreateView; the five
        // target values must stay in the order that accessor reads for this type.
        int viewIndex = 1;
        float animationDuration = (float)duration * 1000.0F;

        Tween animator = Tween.to(globeControl, viewIndex, animationDuration);
        animator.ease(Quad.INOUT);
        animator.target(headingRad, lngRad, latRad, tiltRad, (float)distance);

        animator.start(animClock);
        this.animator = animator;

        animThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The start time is taken on the animation thread, so the elapsed time counts from
                // when the loop begins.
                animStartTime = System.currentTimeMillis();
                // An interrupted animation is reported as finished as well
                boolean finished = false;
                while(animating){
                    long now = System.currentTimeMillis();
                    // Each pass advances the clock, then sleeps about one 60 fps frame until the
                    // tween reports finished.
                    animClock.update((now - animStartTime) / 1000.0F);
                    if(!EarthViewFragment.this.animator.isFinished()){
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            finished = true;
                            break;
                        }
                    }else{
                        break;
                    }
                }
                // A tween that completes leaves animating true, so it reports true; it reports
                // false only when stopAnimation clears the flag between sleeps.
                finished = animating || finished;
                // Only the newest animation's thread clears the flag, so an old thread that ends
                // late leaves a newer fly-to running.
                synchronized (EarthViewFragment.this) {
                    if (animThread == Thread.currentThread()) {
                        animating = false;
                    }
                }
                if(callback != null) {
                    boolean result = finished;
                    // The callback always runs on the UI thread, after the flag has been handled.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(result);
                        }
                    });

                }
            }
        });
        // Set before the thread starts, after stopAnimation has cleared it for the previous run,
        // so a stopAnimation from now on ends this run.
        synchronized (this) {
            animating = true;
        }
        animThread.start();

    }

    /**
     * Cancel any in-progress street view loading and dismiss the "请稍候..." HUD.
     */
    public boolean cancelStreetViewLoad() {
        AppState.log("cancelLoadStreetView::::" + navThread);
        // Returns false without touching navThread when no HUD is showing; true means the HUD was
        // dismissed and any lookup thread was interrupted.
        if (progressHud == null || !progressHud.isShowing()) {
            return false;
        }
        progressHud.dismissImmediately();
        if (navThread != null) {
            try {
                navThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Shuts down every current layer loader before building new ones. index must lie within
     * mapLayers, and an empty list shows a network error toast and leaves no base layer.
     */
    public void selectLayer(int index) {
        if (baseLoader != null) {
            baseLoader.shutdown();
        }
        for (QuadImageLoader loader : overlayLoaders) {
            loader.shutdown();
        }
        overlayLoaders.clear();
        if (mapLayers.size() > 0) {
            loadLayerLoaders(mapLayers.get(index));
        } else {
            Toast.makeText(getActivity(), "网络错误，请检查您的网络", Toast.LENGTH_LONG).show();
        }
    }

    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 70 dp at density 2.75 is 192.5, which becomes
        // 193.
        return (int) (dp * density + 0.5f);
    }

    public void exitStreetMode() {
        // Coverage loaders go first, then the flag, so the preview teardown below runs while
        // street mode is already off.
        shutdownLoaders();
        inStreetMode = false;
        Toast.makeText(getActivity(), "已退出街景模式", Toast.LENGTH_LONG).show();
        clearStreetPreview();
    }

    public void enterStreetMode() {
        createStreetLoaders();
        inStreetMode = true;
        Toast.makeText(getActivity(), "已经进入街景模式，请拖动地图到要查看街景的位置", Toast.LENGTH_LONG).show();
        // Previews the current spot at once instead of waiting for the next camera stop.
        showPreview();
    }

    public void flyToCoords(double lat, double lng, double distance, double heading, double tilt, double duration) {
        flyTo(lat, lng, distance, heading, tilt, duration);
    }


    @Override
    public void userDidTap(GlobeController globeController, Point2d screenPoint, Point2d geoCoord) {
    }

    /**
     * Show the map as a globe.
     */
    @Override
    protected GlobeMapFragment.MapDisplayType chooseDisplayType() {
        return GlobeMapFragment.MapDisplayType.Globe;
    }

    @Override
    protected void controlHasStarted() {
        // The host activity must be a MainEarthActivity; layers load here because the loaders need
        // globeControl to exist.
        activity = (MainEarthActivity) getActivity();
        loadMapLayers();
    }


    /**
     * Stops every preview thread and dismisses the popup. Nulling panoThread makes a lookup
     * already in flight return without showing anything.
     */
    void clearStreetPreview() {
        if (bitmapThread != null) {
            bitmapThread.interrupt();
        }
        if (stopMoveThread != null) {
            stopMoveThread.interrupt();
            stopMoveThread = null;
        }
        if (panoThread != null) {
            panoThread.interrupt();
            panoThread = null;
        }
        // Stops the shared image loader's tasks, so a thumbnail still downloading is not
        // delivered.
        ImageLoader.getInstance().stop();

        if (previewPopup != null) {
            previewPopup.dismiss();
            previewPopup = null;
        }
    }

    public boolean isStreetMode() {
        return inStreetMode;
    }

    /**
     * Set the listener that is told about heading changes.
     */
    public void setHeadingListener(HeadingCallback listener) {
        headingListener = listener;
    }


    /**
     * Set the heading (bearing) of the camera.
     */
    public void setHeading(double heading) {
        globeControl.setHeading(heading);
    }

    /**
     * Zoom in by reducing altitude (halving the camera height).
     */
    public void zoomIn() {
        // Height is in globe units, so halving it moves the camera halfway to the surface over 0.2
        // seconds.
        globeControl.animatePositionGeo(globeControl.getPositionGeo().getX(),
                globeControl.getPositionGeo().getY(),
                globeControl.getPositionGeo().getZ() / 2,
                0.2);
    }

    /**
     * Zoom out by increasing altitude (doubling the camera height).
     */
    public void zoomOut() {
        // A height of 0.6 doubles to 1.2 and is held at 1.0.
        double newHeight = globeControl.getPositionGeo().getZ() * 2;
        // Cap the height at 1.0
        if (newHeight > 1.0) {
            newHeight = 1.0;
        }
        globeControl.animatePositionGeo(globeControl.getPositionGeo().getX(),
                globeControl.getPositionGeo().getY(),
                newHeight,
                0.2);
    }

    /**
     * Broadcast current heading to any external observer and close the
     * street view preview while in street mode.
     */
    @Override
    public void globeDidMove(GlobeController controller, Point3d[] points, boolean tiltChanged) {
        // Called throughout a camera move, so any street mode preview is torn down as soon as the
        // view changes.
        if (headingListener != null) {
            headingListener.onHeadingChanged(controller.getHeading());
        }
        if (isStreetMode()) {
            clearStreetPreview();
        }
    }

    @Override
    public void globeDidStartMoving(GlobeController controller, boolean tiltChanged) {
        super.globeDidStartMoving(controller, tiltChanged);

        // A new move hides the popup and cancels the pending one-second delay, so the preview
        // waits for the next stop.
        if (previewPopup != null) {
            previewPopup.dismiss();
            previewPopup = null;
        }
        if(stopMoveThread!=null && !stopMoveThread.isInterrupted()){
            stopMoveThread.interrupt();
        }
    }

    @Override
    public void globeDidStopMoving(GlobeController controller, Point3d[] points, boolean tiltChanged) {
        super.globeDidStopMoving(controller, points, tiltChanged);
        if(!isStreetMode()){
            return;
        }
        // Waits one second before showing a preview; an interrupt during the sleep is swallowed
        // and no preview appears.
        stopMoveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPreview();
                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        });
        stopMoveThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Lets Tween.to animate a GlobeController through GlobeViewStateAdapter; this must happen
        // before any flyTo.
        Tween.registerAccessor(GlobeController.class, new GlobeViewStateAdapter());
        return baseControl.getContentView();
    }

    /**
     * Scale metres down to the globe's height units.
     */
    private double scaleDownDistance(double metres) {
        // Inverse of scaleUpDistance: 6378137 m becomes about 0.503.
        return metres / 12673564.0;
    }

    /**
     * Scale a globe height back up to metres.
     */
    private double scaleUpDistance(double radius) {
        return radius * 12673564.0;
    }

    void loadThumbnail(final String url) {
        // Called from the lookup thread, so all view work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The popup may have been cleared while the lookup ran.
                if (previewPopup == null) {
                    return;
                }
                ImageLoader imageLoader = ImageLoader.getInstance();
                TextView textView = previewPopup.getContentView().findViewById(R.id.txt_pano_icon);
                ImageView imageView = previewPopup.getContentView().findViewById(R.id.img_pano_icon);
                imageLoader.loadImage(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The projected still frame is shown first, then the raw bitmap drives the
                        // rotating preview; a failed or cancelled load leaves the text showing.
                        Bitmap realBitmap = PanoProjector.projectByLevel(bitmap, currentPano);
                        imageView.setImageBitmap(realBitmap);
                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);

                        startPreviewRotation(bitmap);
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

            }
        });
    }

    void showPreview() {
        // Cleared before the mode check, so a tap never uses a pano from an earlier position.
        currentPano = null;
        if (!isStreetMode()) {
            return;
        }
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout popupView = (RelativeLayout) layoutInflater.inflate(R.layout.popup_street_view_preview,
                null);
        // The popup is 70×120 dp and centred over the map view.
        previewPopup = new PopupWindow(
                popupView,
                dpToPx(70),
                dpToPx(120));

        previewPopup.setOutsideTouchable(true);

        previewPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        final TextView textView = previewPopup.getContentView().findViewById(R.id.txt_pano_icon);
        final ImageView imageView = previewPopup.getContentView().findViewById(R.id.img_pano_icon);

        // The text stays visible and the image hidden until a thumbnail arrives.
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        imageView.setClipToOutline(true);
        imageView.setClickable(true);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters with the pano's own yaw, pitch 0 and fov 0, then tears down the preview.
                if (currentPano != null) {
                    enterPano(currentPano, currentPano.getYaw(), 0, 0);
                    clearStreetPreview();
                }

            }
        });


        // Camera position is in radians, with X as longitude and Y as latitude.
        final double lat = AngleUtil.radToDeg(globeControl.getPositionGeo().getY());
        final double lng = AngleUtil.radToDeg(globeControl.getPositionGeo().getX());

        // Interrupting the old lookup and replacing the field makes that thread return at its
        // identity check.
        if (panoThread != null) {
            panoThread.interrupt();
        }

        panoThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The lookup passes half the map zoom, so zoom 16 queries at 8.
                double mapZoom = globeControl.currentMapZoom(new Point2d(globeControl.getPositionGeo().getX(), globeControl.getPositionGeo().getY()));

                PanoResult panoResult = StreetViewApi.getPanoByLatLng(lat, lng, mapZoom / 2);
                // A lookup that a newer preview or a camera move has replaced shows nothing.
                if (panoThread != Thread.currentThread()) {
                    return;
                }

                if (panoResult.getPanoCount() > 0) {
                    // A Google pano is preferred when the result holds both kinds.
                    currentPano = panoResult.getGooglePano() != null ? panoResult.getGooglePano() : panoResult.getQqPano();
                    loadThumbnail(currentPano.getThumbUrl());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (previewPopup == null) {
                                return;
                            }
                            TextView textView = previewPopup.getContentView().findViewById(R.id.txt_pano_icon);
                            textView.setText("此处无街景");
                        }
                    });
                }
            }
        });
        panoThread.start();
    }

    /**
     * Stop any in-progress fly-to animation.
     */
    public void stopAnimation() {
        // The flag is cleared first so the loop exits even when the thread is not sleeping; then
        // the tween is killed and the sleep interrupted.
        animating = false;
        if(animator!=null) {
            animator.kill();
        }
        if (animThread != null && animThread.isAlive()) {
            animThread.interrupt();
        }
    }

    /**
     * Animate the camera back to the previously saved position.
     */
    public void flyToSavedPosition() {
        // The saved height is in globe units, and scaling it up to metres lets flyTo scale it back
        // down exactly; the saved heading is in radians and flyTo takes degrees. The duration
        // 0.005 becomes 5.
        flyTo(panoLatLng.getLat(),
                panoLatLng.getLng(),
                scaleUpDistance(savedHeight),
                AngleUtil.radToDeg(savedHeading),
                0,
                0.005);
    }

    /**
     * Load a pano by its ID and navigate to it.
     */
    public void flyToPanoId(String panoId, double yaw, double pitch, double zoom) {
        // The HUD is stored so PanoLoadResultTask and cancelStreetViewLoad can dismiss it.
        progressHud = new SVProgressHUD(getContext());
        progressHud.showWithStatus("请稍候...", SVProgressHUD.SVProgressHUDMaskType.Black);
        // Stored so cancelStreetViewLoad can interrupt it.
        navThread = new Thread(new PanoLoadTask(this, panoId, yaw, pitch, zoom));
        navThread.start();
    }
}
