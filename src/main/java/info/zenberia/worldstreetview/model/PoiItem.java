/*
 * A place result holding an id, address, country and location. It is a mutable bean filled through
 * its setters and read through its getters, with no checks on any field.
 */
package info.zenberia.worldstreetview.model;

public class PoiItem {
	private String id;
	private String address;
	private String country;
	private LatLng location;

	public String getAddress() {
		return address;
	}
	public String getCountry() {
		return country;
	}
	public String getId() {
		return id;
	}
	public LatLng getLocation() {
		return location;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLocation(LatLng location) {
		this.location = location;
	}
}
