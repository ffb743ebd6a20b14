/*
 * Carries heading, tilt, height and a Point2d position as public fields that hold Double.MAX_VALUE
 * and null until assigned.
 */
package info.zenberia.worldstreetview.model;

import com.mousebird.maply.Point2d;

public class EarthState {
	public double heading = Double.MAX_VALUE;
	public double tilt = Double.MAX_VALUE;
	public double height = Double.MAX_VALUE;
	public Point2d pos = null;

}
