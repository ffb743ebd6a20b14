/*
 * Pairs a linked panorama's panoId with a yaw value; PanoInfo keeps a list of these as its links.
 */
package info.zenberia.worldstreetview.model;

import java.io.Serializable;

public class PanoLink implements Cloneable,Serializable{
	private String panoId;
	private double yaw;
	
	

	public String getPanoId() {
		return panoId;
	}
	public double getYaw() {
		return yaw;
	}
	public void setPanoId(String panoId) {
		this.panoId = panoId;
	}
	public void setYaw(double yaw) {
		this.yaw = yaw;
	}


}
