import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image: a PNG of the current pack, or one frame of a Sprite sheet.
 */
public final class Picture {

    public Image image;
    public int width;
    public int height;

    public Picture(String name) throws Exception {
        this(Image.createImage(Resources.openStream(name)));
    }

    public Picture(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
