/*
 * A mutable bean for one saved pano record, tying a pano id, address and coordinates to a user id
 * and a record id. Every field is stored and returned as given, with no checks.
 */
package info.zenberia.worldstreetview.model;

/**
 * A history or favourite record; visitTime is in seconds and type is "history" or "fav".
 */
public class SavedPanoItem {
	private int id;
	private int uid;
	private String panoId;
	private String address;
	/**
	 * Latitude and longitude are two plain doubles rather than a LatLng, so this record carries no
	 * separate location object.
	 */
	private double lat;
	private double lng;
	private long visitTime;
	private String type;

	public String getAddress() {
		return address;
	}
	public int getId() {
		return id;
	}
	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
	public String getPanoId() {
		return panoId;
	}
	public String getType() {
		return type;
	}
	public int getUid() {
		return uid;
	}
	public long getVisitTime() {
		return visitTime;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public void setPanoId(String panoId) {
		this.panoId = panoId;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public void setVisitTime(long visitTime) {
		this.visitTime = visitTime;
	}
}
