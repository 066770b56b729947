import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
    private Image image;
    public int width, height;

    public Bitmap(byte[] bytes) {
        this.image = Image.createImage(bytes, 0, bytes.length);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final void drawClipped(Graphics g, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
        g.setClip(clipX, clipY, clipW, clipH);
        // Shifting by the source point puts pixel (srcX, srcY) at (clipX, clipY), inside a clip
        // that replaces any earlier one.
        g.drawImage(this.image, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static Bitmap load(DataSource loader) throws IOException {
        return new Bitmap(loader.readBytes());
    }
}
