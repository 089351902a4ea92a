/*
 * Holds one rectangular frame cut from a sprite image, loaded from a ten-entry short array. paint
 * draws the frame at a position with optional mirroring through drawRegion transforms: flag bit 2
 * is TRANS_MIRROR (horizontal), bit 1 is TRANS_MIRROR_ROT180 (vertical), and both together are
 * TRANS_ROT180. The source rectangle is clipped to the image first. getOffsetX and getOffsetY
 * return the same unclipped top-left offset that paint uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    private short srcX;
    public short anchorX;
    private short srcY;
    public short anchorY;
    public short boundX;
    public short boundY;
    private Image image;

    public SpriteFrame(Image image)
    {
        this.image = image;
    }

    /**
     * Requires at least ten entries; anchor and bound values are only stored here, not used by
     * this class.
     */
    public final void setData(short[] data)
    {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.srcX = data[2];
        this.srcY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.anchorX = data[6];
        this.anchorY = data[7];
        this.boundX = data[8];
        this.boundY = data[9];
    }

    public final void paint(Graphics g, int x, int y, int flags)
    {
        int t = flags & 3;
        // Worked example with offsetX -4 and width 16: unflipped, the frame spans x-4 to x+12;
        // flipped, dstX is x-12 and it spans x-12 to x+4, mirrored about x.
        int dstX = x + ((t & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX);
        int dstY = y + ((t & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY);
        int w = this.width;
        int h = this.height;
        short sx = this.srcX;
        short sy = this.srcY;
        // Clip the source region to the image bounds. What is cut off moves the rest of the frame
        // on by as much, from the side where the cut part would have been drawn: a flipped axis
        // draws the source's left (top) edge on the right (bottom).
        if (sx < 0)
        {
            w += sx;
            if ((t & 2) == 0) dstX -= sx;
            sx = 0;
        }
        if (sy < 0)
        {
            h += sy;
            if ((t & 1) == 0) dstY -= sy;
            sy = 0;
        }
        // Worked example with image width 100, sx 90 and w 20: over is 10, so w becomes 10; when
        // flipped, the cut right part would have been drawn leftmost, so dstX moves right by 10.
        int over = sx + w - this.image.getWidth();
        if (over > 0)
        {
            w -= over;
            if ((t & 2) != 0) dstX += over;
        }
        over = sy + h - this.image.getHeight();
        if (over > 0)
        {
            h -= over;
            if ((t & 1) != 0) dstY += over;
        }
        // A region wholly outside the image draws nothing.
        if (w <= 0 || h <= 0) return;
        g.drawRegion(this.image, sx, sy, w, h, t, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Matches the dstX offset paint computes before any clipping, so callers can place or hit-test
     * the frame the same way paint draws it.
     */
    public final int getOffsetX(int flags)
    {
        if ((flags & 2) == 0)
        {
            return this.offsetX;
        }
        return -(this.offsetX + this.width);
    }

    public final int getOffsetY(int flags)
    {
        if ((flags & 1) == 0)
        {
            return this.offsetY;
        }
        return -(this.offsetY + this.height);
    }

}
