/*
 * An immutable, serializable latitude and longitude pair, set once in the constructor and only
 * read afterwards.
 */
package info.zenberia.worldstreetview.model;

import java.io.Serializable;

public class LatLng implements Serializable {
	private final double lat;
	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
}
