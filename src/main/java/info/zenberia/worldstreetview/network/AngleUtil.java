/*
 * Converts between radians and degrees; for example, degToRad(180) gives π and radToDeg(π) gives
 * 180.
 */
package info.zenberia.worldstreetview.network;

public class AngleUtil {
	public static double radToDeg(double rad) {

		return Math.toDegrees(rad);
	}

	public static double degToRad(double deg) {

		return deg * Math.PI / 180.0;

	}

}
