package info.zenberia.worldstreetview.model;

import java.io.Serializable;

/**
 * The pixel size of a pano's image at one zoom level.
 */
public class LevelSize implements Serializable {
	private final int level;
	private final int width;
	private final int height;

	public LevelSize(int level, int width, int height) {
		this.level = level;
		this.width = width;
		this.height = height;
	}

	public int getLevel() {
		return level;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
}
