// Stand-in for the AMap location service, a device service that is not rebuilt: receives fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
