package info.zenberia.worldstreetview;

import aurelienribon.tweenengine.TweenAccessor;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.Point3d;

/**
 * Tweens the globe camera as five values: heading, longitude, latitude and tilt in radians, and
 * height in globe units.
 */
public class GlobeViewStateAdapter implements TweenAccessor<GlobeController> {
    @Override
    public int getValues(GlobeController globe, int tweenType, float[] values) {
        Point3d position = globe.getPositionGeo();
        values[0] = (float) globe.getHeading();
        values[1] = (float) position.getX();
        values[2] = (float) position.getY();
        values[3] = (float) globe.getTilt();
        values[4] = (float) position.getZ();
        return 5;
    }

    @Override
    public void setValues(GlobeController globe, int tweenType, float[] values) {
        globe.setHeading(values[0]);
        globe.setTilt(values[3]);
        globe.setPositionGeo(values[1], values[2], values[4]);
    }
}
