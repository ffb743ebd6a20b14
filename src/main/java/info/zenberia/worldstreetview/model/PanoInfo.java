/*
 * Holds one panorama's data: its panoId, two coordinate pairs (lat/lng and realLat/realLng), text
 * fields, yaw values, image size, thumbnail and tile URLs, a raw json string, linked panoramas and
 * per-level image sizes. Everything is set through plain setters, and object fields, including
 * both lists, stay null until assigned.
 */
package info.zenberia.worldstreetview.model;

import java.io.Serializable;
import java.util.List;

public class PanoInfo  implements Cloneable,Serializable{
	private String panoId;
	private double lng;
	private double lat;
	private double realLat;
	private double realLng;
	private String address;
	private String description;
	private String country;
	private double yaw;
	private double userYaw;
	private double userPitch;
	/**
	 * type decides how PanoProjector sizes the image. Only the value 1 makes it read levelSizes;
	 * any other value uses a fixed 512 by 256 canvas.
	 */
	private int type;
	private int imageWidth;
	private int imageHeight;
	private String thumbUrl;
	private String tileUrl;
	private String json;
	private List<PanoLink> links;
	/**
	 * PanoProjector reads this when type is 1: projectFromInfo takes the first entry, and
	 * projectByLevel takes the entry whose level is 0.
	 */
	private List<LevelSize> levelSizes;
	
	
	public String getAddress() {
		return address;
	}
	public String getCountry() {
		return country;
	}
	public String getDescription() {
		return description;
	}
	public int getImageHeight() {
		return imageHeight;
	}
	public int getImageWidth() {
		return imageWidth;
	}
	public String getJson() {
		return json;
	}
	public double getLat() {
		return lat;
	}
	public List<LevelSize> getLevelSizes() {
		return levelSizes;
	}
	public List<PanoLink> getLinks() {
		return links;
	}
	public double getLng() {
		return lng;
	}
	
	public String getPanoId() {
		return panoId;
	}
	
	public double getRealLat() {
		return realLat;
	}
	public double getRealLng() {
		return realLng;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public String getTileUrl() {
		return tileUrl;
	}
	
	public int getType() {
		return type;
	}
	public double getUserPitch() {
		return userPitch;
	}
	public double getUserYaw() {
		return userYaw;
	}
	public double getYaw() {
		return yaw;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public void setLevelSizes(List<LevelSize> levelSizes) {
		this.levelSizes = levelSizes;
	}
	public void setLinks(List<PanoLink> links) {
		this.links = links;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public void setPanoId(String panoId) {
		this.panoId = panoId;
	}
	public void setRealLat(double realLat) {
		this.realLat = realLat;
	}
	public void setRealLng(double realLng) {
		this.realLng = realLng;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	public void setTileUrl(String tileUrl) {
		this.tileUrl = tileUrl;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setUserPitch(double userPitch) {
		this.userPitch = userPitch;
	}
	public void setUserYaw(double userYaw) {
		this.userYaw = userYaw;
	}
	public void setYaw(double yaw) {
		this.yaw = yaw;
	}
	

	/**
	 * Turns a direction into a yaw as 180 minus direction, wrapped once each way: 270 gives -90
	 * and then 270, and -200 gives 380 and then 20. Only inputs from -540 to 540 end within 0 to
	 * 360, and -180 yields 360 rather than 0.
	 */
	private static double toYaw(double direction){
    	double yaw = 180-direction;
    	if(yaw<0){
    		yaw += 360;
    	}
    	if(yaw>360){
    		yaw -= 360;
    	}
    	return yaw;
    }

}
