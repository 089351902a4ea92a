import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites draw images. What more is there to say?
 * Each sprite extracts itself from a larger image,
 * specified by crop position, width and height.
 * Provides methods for flipping
 */
public final class Sprite {
	private Image image;

	/**
	 * (originX, originY) offsets the drawing position of the sprite.
	 * (cropX, cropY) is the upper-left corner of the sprite within
	 * the image, and width and height give its size.
	 */
	public short originX,width;
	public short originY,height;
	public short pivotX,pivotY;
	public short frameDelay;
	public short frameFlags;
	private short cropX,cropY;

	public Sprite(Image image) {
		this.image = image;
	}

	/**
	 * Sets the appearance of the sprite.
	 * 'sourceValues' = {originX,originY,cropX,cropY,width,height,pivotX,pivotY,frameDelay,frameFlags};
	 */
	public final void setValues(short[] sourceValues) {
		this.originX = sourceValues[0];
		this.originY = sourceValues[1];
		this.cropX = sourceValues[2];
		this.cropY = sourceValues[3];
		this.width = sourceValues[4];
		this.height = sourceValues[5];
		this.pivotX = sourceValues[6];
		this.pivotY = sourceValues[7];
		this.frameDelay = sourceValues[8];
		this.frameFlags = sourceValues[9];
	}

	/**
	 * Draw the sprite, clipped to the bounds of its image
	 * @param g - graphics object on which to draw
	 * @param x - X position of sprite
	 * @param y - Y position of sprite
	 * @param orientation - bitmask specifying orientation; only the two lowest bits are used
	 * 		(2 mirrors horizontally, 1 mirrors vertically) and passed on as the drawRegion transform
	 */
	public final void draw(Graphics g, int x, int y, int orientation) {
		orientation &= 3;

		x += (orientation & 2) != 0 ? -(this.originX + this.width) : this.originX;
		y += (orientation & 1) != 0 ? -(this.originY + this.height) : this.originY;

		int regionWidth = this.width;
		int regionHeight = this.height;
		short cropX = this.cropX;
		short cropY = this.cropY;

		int offset;
		// a cut-off left (top) edge moves the rest right (down), unless that axis is flipped
		if (cropX < 0) {
			regionWidth += cropX;
			if ((orientation & 2) == 0) x -= cropX;
			cropX = 0;
		}
		if (cropY < 0) {
			regionHeight += cropY;
			if ((orientation & 1) == 0) y -= cropY;
			cropY = 0;
		}

		// a cut-off right (bottom) edge moves the rest only where that axis is flipped
		if ((offset = cropX + regionWidth - ImageUtil.getImageWidth(this.image)) > 0) {
			regionWidth -= offset;
			if ((orientation & 2) != 0) x += offset;
		}
		if ((offset = cropY + regionHeight - ImageUtil.getImageHeight(this.image)) > 0) {
			regionHeight -= offset;
			if ((orientation & 1) != 0) y += offset;
		}

		if (regionWidth > 0 && regionHeight > 0) {
			ImageUtil.drawRegion(g, this.image, cropX, cropY, regionWidth, regionHeight, orientation, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the x offset of the sprite for the given orientation
	 * (bit 2 set means mirrored horizontally).
	 */
	public final int getFlippedX(int orientation) {
		return (orientation & 2) == 0 ? this.originX : -(this.originX + this.width);
	}

	/**
	 * Returns the y offset of the sprite for the given orientation
	 * (bit 1 set means mirrored vertically).
	 */
	public final int getFlippedY(int orientation) {
		return (orientation & 1) == 0 ? this.originY : -(this.originY + this.height);
	}
}
