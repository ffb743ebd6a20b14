/*
 * A mutable street-view point of view: heading, pitch and zoom as floats, each stored as given
 * with no range check.
 */
package info.zenberia.worldstreetview.model;

public class StreetViewPov {
	private float heading;
	private float pitch;
	private float zoom;

	public float getHeading() {
		return heading;
	}
	public float getPitch() {
		return pitch;
	}
	public float getZoom() {
		return zoom;
	}
	public void setHeading(float heading) {
		this.heading = heading;
	}
	public void setPitch(float pitch) {
		this.pitch = pitch;
	}
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
}
