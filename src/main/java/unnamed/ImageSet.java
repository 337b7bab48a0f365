package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one image holding the printable ASCII characters (space to '~') side by side
 * in cells of equal width. Characters outside that range are drawn as '?'.
 */
public class ImageSet {
    /**
     * Codes 32 to 126.
     */
    static final int FIRST = 32;
    static final int COUNT = 95;

    final Image image;
    final int cellWidth;

    ImageSet(Image image) {
        this.image = image;
        // The width is divided evenly. For example, an image 570 px wide gives 6 px cells. Columns
        // left over are never drawn.
        this.cellWidth = image.getWidth() / COUNT;
    }

    /** The set in the resource /name.png, or null when there is none (text then uses a font). */
    public static ImageSet fromName(String name) {
        try {
            return new ImageSet(AppUi.loadImage("/" + name + ".png", null, true));
        } catch (Exception e) {
            return null;
        }
    }

    public IconImage createIcon(String text) {
        return new IconImage(this, text);
    }

    public int measureWidth(String text) {
        return text.length() * cellWidth;
    }

    public int getLineHeight() {
        return image.getHeight();
    }

    public int getCharWidth(char c) {
        return cellWidth;
    }
}
