import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Picture
{
	private Image image;

	public int width;
	public int height;

	public Picture(byte[] data)
	{
		image  = Image.createImage(data, 0, data.length);
		width  = image.getWidth();
		height = image.getHeight();
	}

	public final void drawClipped(Graphics g, int x, int y, int width, int height, int clipx, int clipy)
	{
		g.setClip(x, y, width, height);
		// Anchor 20 is TOP|LEFT, so shifting by the clip origin puts that region at x, y inside
		// the clip.
		g.drawImage(image, x - clipx, y - clipy, 20);
	}

	public static Picture load(DataSource ld)
	{
		byte[] bytes = ld.readBytes();
		return new Picture(bytes);
	}
}
