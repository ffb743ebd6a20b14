/*
 * Plain mutable record of a point of interest: an int pid and type, the panoId it refers to, a
 * name and a thumb string, and yaw and pitch angles. Nothing is validated; the numbers start at 0
 * and the strings at null.
 */
package info.zenberia.worldstreetview.model;

public class SVPoi {
	private int pid;
	private int type;
	private String panoId;
	private String name;
	private String thumb;
	private double yaw;
	private double pitch;
	
	
	public String getName() {
		return name;
	}
	public String getPanoId() {
		return panoId;
	}
	public int getPid() {
		return pid;
	}
	public double getPitch() {
		return pitch;
	}
	public String getThumb() {
		return thumb;
	}
	public int getType() {
		return type;
	}
	public double getYaw() {
		return yaw;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPanoId(String panoId) {
		this.panoId = panoId;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public void setPitch(double pitch) {
		this.pitch = pitch;
	}
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setYaw(double yaw) {
		this.yaw = yaw;
	}
	
	
}
