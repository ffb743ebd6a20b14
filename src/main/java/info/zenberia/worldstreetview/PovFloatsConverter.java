package info.zenberia.worldstreetview;

import a.a.d_2;

import info.zenberia.worldstreetview.model.StreetViewPov;

/**
 * Stores heading at index 0 and pitch at index 1, and reads them back in that order; a returns the
 * 2 floats used.
 */
public class PovFloatsConverter implements d_2<StreetViewPov> {
    @Override
    public int a(StreetViewPov pov, int flags, float[] floats) {
        floats[0] = pov.getHeading();
        floats[1] = pov.getPitch();
        return 2;
    }

    @Override
    public void b(StreetViewPov pov, int count, float[] data) {
        pov.setHeading( data[0]);
        pov.setPitch(data[1]);
    }
}
