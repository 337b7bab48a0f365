package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image item, such as the logo on the login form; the alternative text stands in for a
 * missing image. The layout's LAYOUT_CENTER bits centre it.
 */
public class SplashScreen extends Item {
    private final Image image;
    private final String altText;

    /** appearanceMode: 0 plain, 1 hyperlink, 2 button, as for any item. */
    public SplashScreen(String label, Image image, int layout, String altText, int appearanceMode) {
        super(label, layout, appearanceMode, null);
        this.image = image;
        this.altText = altText;
    }

    /**
     * Falls back to the device font when the style has none, so measuring and drawing use the same
     * font.
     */
    private Font font() {
        return style.font != null ? style.font : Font.getDefaultFont();
    }

    /**
     * The size is the image's own, else the alternative text's in the style font, else zero. The
     * widths offered are ignored, so nothing is scaled or wrapped.
     */
    protected void updateLayout(int firstLineWidth, int availWidth) {
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        } else if (altText != null) {
            width = font().stringWidth(altText);
            height = font().getHeight();
        } else {
            width = 0;
            height = 0;
        }
    }

    protected void paintContent(int x, int y, int left, int right, Graphics g) {
        // Centres with the width from updateLayout. A width above right - left gives a negative
        // offset, e.g. left 0, right 100, width 120 gives x -10.
        if (centered) {
            x = left + (right - left - width) / 2;
        } else if (rightAligned) {
            x = right - width;
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (altText != null) {
            g.setFont(font());
            g.setColor(style.getColor());
            g.drawString(altText, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected String getTagName() {
        return "img";
    }
}
