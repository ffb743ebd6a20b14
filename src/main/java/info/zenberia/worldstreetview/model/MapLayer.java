/*
 * Describes one map layer as an id, name, tile URL, zoom range, draw priority and scale. Every
 * field stays mutable through setters, and nothing checks that minZoom is at most maxZoom.
 */
package info.zenberia.worldstreetview.model;

public class MapLayer {
	private int id;
	private String name;
	private String url;
	private int maxZoom;
	private int minZoom;
	private int drawPriority;
	private float scale;
	/**
	 * The constructor does not set this, so getOverTiles returns null until setOverTiles is
	 * called.
	 */
	private String[] overTiles;
	
	

	/**
	 * Takes maxLevel before minLevel; swapping the two arguments still compiles but stores an
	 * inverted zoom range.
	 */
	public MapLayer(int layerId,String layerName,String layerUrl,int maxLevel,int minLevel,int priority,float scale) {
		this.id = layerId;
		this.name = layerName;
		this.url = layerUrl;
		this.maxZoom = maxLevel;
		this.minZoom = minLevel;
		this.drawPriority = priority;
		this.scale = scale;
	}
	public int getDrawPriority() {
		return drawPriority;
	}
	public int getId() {
		return id;
	}
	public int getMaxZoom() {
		return maxZoom;
	}
	public int getMinZoom() {
		return minZoom;
	}
	public String getName() {
		return name;
	}
	public String[] getOverTiles() {
		return overTiles;
	}
	public float getScale() {
		return scale;
	}
	public String getUrl() {
		return url;
	}
	public void setDrawPriority(int drawPriority) {
		this.drawPriority = drawPriority;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}
	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOverTiles(String[] overTiles) {
		this.overTiles = overTiles;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	

}
