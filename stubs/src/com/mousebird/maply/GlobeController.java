// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves. It keeps the
// camera (position in radians and globe units, heading, tilt), draws nothing, and tells its
// fragment on the main thread when the camera starts moving, moves and comes to rest.
package com.mousebird.maply;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class GlobeController {
    /** The camera at rest this long counts as stopped. */
    private static final long REST_MILLIS = 100;

    public static class ViewState {
        public final double heading;
        public final double height;

        ViewState(double heading, double height) {
            this.heading = heading;
            this.height = height;
        }
    }

    private final GlobeMapFragment fragment;
    private final View contentView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile double x;
    private volatile double y;
    private volatile double z = 1.0;
    private volatile double heading;
    private volatile double tilt;
    private boolean moving;
    private final Runnable stopped = new Runnable() {
        @Override
        public void run() {
            moving = false;
            fragment.globeDidStopMoving(GlobeController.this, new Point3d[0], false);
        }
    };

    public GlobeController(GlobeMapFragment fragment, Context context) {
        this.fragment = fragment;
        contentView = new View(context);
        contentView.setBackgroundColor(Color.rgb(13, 71, 161));
    }

    public View getContentView() {
        return contentView;
    }

    public Point3d getPositionGeo() {
        return new Point3d(x, y, z);
    }

    public void setPositionGeo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        changed();
    }

    public void animatePositionGeo(double x, double y, double z, double howLong) {
        setPositionGeo(x, y, z);
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
        changed();
    }

    public double getTilt() {
        return tilt;
    }

    public void setTilt(double tilt) {
        this.tilt = tilt;
        changed();
    }

    public void setKeepNorthUp(boolean keepNorthUp) {
        if (keepNorthUp) {
            setHeading(0);
        }
    }

    public ViewState getViewState() {
        return new ViewState(heading, z);
    }

    /** The map zoom level whose tiles match the camera height: each halving adds a level. */
    public double currentMapZoom(Point2d geoCoord) {
        return Math.max(0, Math.log(2.0 / z) / Math.log(2));
    }

    private void changed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!moving) {
                    moving = true;
                    fragment.globeDidStartMoving(GlobeController.this, false);
                }
                fragment.globeDidMove(GlobeController.this, new Point3d[0], false);
            }
        });
        handler.removeCallbacks(stopped);
        handler.postDelayed(stopped, REST_MILLIS);
    }
}
