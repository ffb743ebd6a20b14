package info.zenberia.worldstreetview.model;

/**
 * The bytes of the pano tile at column x, row y.
 */
public class PanoImage {
	private final int x;
	private final int y;
	private final byte[] data;

	public PanoImage(int x, int y, byte[] data) {
		this.x = x;
		this.y = y;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
}
