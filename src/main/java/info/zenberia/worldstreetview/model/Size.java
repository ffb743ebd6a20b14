package info.zenberia.worldstreetview.model;

/**
 * A pano level: x by y tiles covering width by height pixels.
 */
public class Size {
	public final int x;
	public final int y;
	public final int width;
	public final int height;

	public Size(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
