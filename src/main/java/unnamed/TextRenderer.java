package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text effect a style can carry (attribute 88): draws text with a shadow one pixel down and
 * right, in the font of the style it was applied with.
 */
public class TextRenderer {
    private final int shadowColor;
    private Font font = Font.getDefaultFont();

    public TextRenderer(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * A style without a font keeps the font set before, not the default.
     */
    public void applyStyle(Style style) {
        if (style.font != null) {
            font = style.font;
        }
    }

    /** A still effect: nothing changes over time. */
    public void update(StringItem item, long time, ClipRegion clip) {
    }

    public void attach() {
    }

    public void detach() {
    }

    public void drawLines(String[] lines, int color, int x, int y, int left, int right, int lineHeight,
            int width, int anchor, Graphics g) {
        g.setFont(font);
        // For centred or right anchors, x comes from the bounds and the x passed in is ignored.
        if ((anchor & Graphics.HCENTER) != 0) {
            x = left + (right - left) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = right;
        }
        for (int i = 0; i < lines.length; i++) {
            g.setColor(shadowColor);
            g.drawString(lines[i], x + 1, y + 1, anchor);
            g.setColor(color);
            g.drawString(lines[i], x, y, anchor);
            y += lineHeight;
        }
    }

    public int measureWidth(String text) {
        // One extra pixel for the shadow. wrap takes that pixel off both widths so lines fit, e.g.
        // width 100 wraps at 99.
        return font.stringWidth(text) + 1;
    }

    public int getLineHeight() {
        return font.getHeight() + 1;
    }

    public String[] wrap(String text, Font font, int firstLineWidth, int lineWidth) {
        // The font argument is ignored; this renderer's font is used.
        return TextWrapper.wrap(text, this.font, firstLineWidth - 1, lineWidth - 1);
    }
}
