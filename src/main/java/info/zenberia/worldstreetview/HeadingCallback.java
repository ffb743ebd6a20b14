package info.zenberia.worldstreetview;

/**
 * Told the globe's heading, in radians, whenever the camera moves.
 */
public interface HeadingCallback {
    void onHeadingChanged(double heading);
}
