// Stand-in for the AMap location service, a device service that is not rebuilt: it reports the
// device's last known location from Android's LocationManager, or an error code when it has none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        AMapLocation location = fix == null
                ? new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION) : new AMapLocation(fix);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        });
    }

    /** A destroyed client reports nothing more. */
    public void onDestroy() {
        listener = null;
    }
}
