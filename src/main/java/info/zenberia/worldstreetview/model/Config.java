/*
 * Bundles the service endpoints, a starting coordinate pair and ad settings as plain mutable
 * properties. Every field except uuid starts from a built-in default, so a new Config can be read
 * before any setter runs. The setters replace values without checking them, so a caller may
 * overwrite a default with null or an empty string.
 */
package info.zenberia.worldstreetview.model;

public class Config {
	private String googleMapApiUrl = "http://gg.svhost.example";
	private String apiUrl = "http://gpsapi.svhost.example/";
	private String googleUrl = "http://map1.svhost.example/";
	private String googlePanoUrl = "http://gpsapi.svhost.example/";
	/**
	 * This is a tile URL template: callers must replace the {z}, {x} and {y} placeholders with a
	 * tile's zoom and coordinates before requesting it. The same holds for qqStreetViewTileUrl.
	 */
	private String googleStreetTileUrl = "http://gg.svhost.example/maps/vt?pb=!1m5!1m4!1i{z}!2i{x}!3i{y}!4i256!2m8!1e2!2ssvv!4m2!1scb_client!2sapiv3!4m2!1scc!2s*211m3*211e3*212b1*213e2*211m3*211e2*212b1*213e2!3m3!3sUS!12m1!1e68!4e0!5m1!5f2";
	private String indexUrl = "http://gpsapi.svhost.example/streetview/index2.html";
	private String qqStreetViewTileUrl = "http://203.0.113.18/qqsv_tile.php?x={x}&y={y}&z={z}";
	private double earthAdRate = 0.00;
	/**
	 * enterLat and enterLng form the default latitude/longitude pair, in decimal degrees.
	 */
	private double enterLat = 39.909604560497520;
	private double enterLng = 116.39722824096680;
	/**
	 * There is no default here: uuid stays null until setUuid is called.
	 */
	private String uuid;
	/**
	 * Both ad rates default to zero, independent of displayAd, which defaults to true.
	 */
	private double streetViewAdRate = 0.00;
	private boolean displayAd = true;
	
	
	
	public String getApiUrl() {
		return apiUrl;
	}
	public double getEarthAdRate() {
		return earthAdRate;
	}
	public double getEnterLat() {
		return enterLat;
	}
	public double getEnterLng() {
		return enterLng;
	}
	public String getGoogleMapApiUrl() {
		return googleMapApiUrl;
	}
	public String getGooglePanoUrl() {
		return googlePanoUrl;
	}
	public String getGoogleStreetTileUrl() {
		return googleStreetTileUrl;
	}
	public String getGoogleUrl() {
		return googleUrl;
	}
	public String getIndexUrl() {
		return indexUrl;
	}
	public String getQqStreetViewTileUrl() {
		return qqStreetViewTileUrl;
	}
	public double getStreetViewAdRate() {
		return streetViewAdRate;
	}
	public String getUuid() {
		return uuid;
	}
	public boolean isDisplayAd() {
		return displayAd;
	}
	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}
	public void setDisplayAd(boolean displayAd) {
		this.displayAd = displayAd;
	}
	public void setEarthAdRate(double earthAdRate) {
		this.earthAdRate = earthAdRate;
	}
	public void setEnterLat(double enterLat) {
		this.enterLat = enterLat;
	}
	public void setEnterLng(double enterLng) {
		this.enterLng = enterLng;
	}
	public void setGoogleMapApiUrl(String googleMapApiUrl) {
		this.googleMapApiUrl = googleMapApiUrl;
	}

	public void setGooglePanoUrl(String googlePanoUrl) {
		this.googlePanoUrl = googlePanoUrl;
	}
	public void setGoogleStreetTileUrl(String googleStreetTileUrl) {
		this.googleStreetTileUrl = googleStreetTileUrl;
	}
	public void setGoogleUrl(String googleUrl) {
		this.googleUrl = googleUrl;
	}
	public void setIndexUrl(String indexUrl) {
		this.indexUrl = indexUrl;
	}
	public void setQqStreetViewTileUrl(String qqStreetViewTileUrl) {
		this.qqStreetViewTileUrl = qqStreetViewTileUrl;
	}
	public void setStreetViewAdRate(double streetViewAdRate) {
		this.streetViewAdRate = streetViewAdRate;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	

}
