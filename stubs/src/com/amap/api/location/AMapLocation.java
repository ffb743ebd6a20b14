// Stand-in for the AMap location service, a device service that is not rebuilt: a location fix,
// or the error code of a failed one.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;
    public static final int LOCATION_TYPE_GPS = 1;

    private final int errorCode;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = LOCATION_SUCCESS;
    }

    AMapLocation(int errorCode) {
        super("amap");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorCode == LOCATION_SUCCESS ? "success" : "no location fix";
    }

    public int getLocationType() {
        return LOCATION_TYPE_GPS;
    }
}
