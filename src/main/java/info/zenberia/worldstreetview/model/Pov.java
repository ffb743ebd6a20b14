/*
 * Mutable heading, pitch and zoom for the panorama named by panoId. The setters check no ranges;
 * the numbers start at 0 and panoId starts at null.
 */
package info.zenberia.worldstreetview.model;

public class Pov {
	private double heading;
	private double pitch;
	private double zoom;
	private String panoId;
	
	
	public double getHeading() {
		return heading;
	}
	public String getPanoId() {
		return panoId;
	}
	public double getPitch() {
		return pitch;
	}
	public double getZoom() {
		return zoom;
	}
	public void setHeading(double heading) {
		this.heading = heading;
	}
	public void setPanoId(String panoId) {
		this.panoId = panoId;
	}
	public void setPitch(double pitch) {
		this.pitch = pitch;
	}
	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	
	

}
