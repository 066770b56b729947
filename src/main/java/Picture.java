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
		// Shifting by the clip origin puts that region at x, y inside the clip.
		g.drawImage(image, x - clipx, y - clipy, Graphics.TOP | Graphics.LEFT);
	}

	public static Picture load(DataSource source)
	{
		return new Picture(source.readBytes());
	}
}
