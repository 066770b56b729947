/*
 * Draws one frame of a sprite sheet by clipping to that frame's rectangle and shifting the whole
 * sheet so the rectangle lands at the target point. Frame rectangles come from a grid, where shift
 * and mask split the frame index, or from a packed FrameTable entry. With a null Graphics,
 * drawFrame only reports whether the frame is near the view set by viewX and viewY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private Picture picture;
	private Image   image;

	private int shift, mask;
	private int frameWidth, frameHeight;

	public int offsetX, offsetY;

	public FrameTable table;

	public static int viewX;
	public static int viewY;

	public Sprite(Image image, int frameWidth, int frameHeight, int shift)
	{
		this.image       = image;
		this.frameWidth  = frameWidth;
		this.frameHeight = frameHeight;
		this.shift       = shift;

		// Sets the low shift bits, so shift 2 gives mask 3 and four rows per column.
		for (int i = shift; --i >= 0; ) mask |= 1 << i;
	}

	public final boolean drawFrame(Graphics g, int x, int y, int frame)
	{
		x += offsetX;
		y += offsetY;

		if (table != null && table.offsetsX != null) x += table.offsetsX[frame];
		if (table != null && table.offsetsY != null) y += table.offsetsY[frame];

		int clipx, clipy;
		int width  = frameWidth;
		int height = frameHeight;

		if (table == null)
		{
			// With shift 2, frame 6 is column 1 (6 >> 2) and row 2 (6 & 3).
			clipx = (frame >> shift)  * frameWidth;
			clipy = (frame & mask ) * frameHeight;
		}
		else
		{
			int packed = table.packed[frame];

			// Each entry packs 9 bits of x, 9 of y, 7 of width and 7 of height.
			clipx  = packed >> 23 & 0x1ff;
			clipy  = packed >> 14 & 0x1ff;

			width  = packed >> 7 & 0x7f;
			height = packed & 0x7f;
		}

		// Both sizes zero means an empty frame; a single zero size falls back to the full image
		// size.
		if (width == 0 && height == 0) return false;

			if (picture == null)
			{
				if (width  == 0) width  = image.getWidth ();
				if (height == 0) height = image.getHeight();
			}
			else
			{
				if (width  == 0) width  = picture.width;
				if (height == 0) height = picture.height;
			}

		// Without graphics, only test whether the frame is near the view
		if (g == null)
		{
			// The view is 108 by 110 pixels, widened by 8 pixels on each side.
			if (viewX < x + width + 8 && x < viewX + 108 + 8)
			 if (viewY < y + height + 8 && y < viewY + 110 + 8)
			 {
				return true;
			 }

			return false;
		}

		if (picture == null)
		{
			g.setClip(x, y, width, height);
			g.drawImage(image, x - clipx, y - clipy, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			picture.drawClipped(g, x, y, width, height, clipx, clipy);
		}

		return true;
	}

	public static Sprite create(Picture picture, int frameWidth, int frameHeight, int shift)
	{
		Sprite sprite = new Sprite(null, frameWidth, frameHeight, shift);
		sprite.picture = picture;
		return sprite;
	}
}
