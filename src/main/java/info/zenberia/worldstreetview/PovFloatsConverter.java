package info.zenberia.worldstreetview;

import aurelienribon.tweenengine.TweenAccessor;

import info.zenberia.worldstreetview.model.StreetViewPov;

/**
 * Stores heading at index 0 and pitch at index 1, and reads them back in that order; getValues returns
 * the 2 floats used.
 */
public class PovFloatsConverter implements TweenAccessor<StreetViewPov> {
    @Override
    public int getValues(StreetViewPov pov, int flags, float[] floats) {
        floats[0] = pov.getHeading();
        floats[1] = pov.getPitch();
        return 2;
    }

    @Override
    public void setValues(StreetViewPov pov, int count, float[] data) {
        pov.setHeading( data[0]);
        pov.setPitch(data[1]);
    }
}
