/*
 * Lays out and paints the closed state of a choice. The shown text is the label of the parent
 * ChoiceGroup's selected element, or the title when nothing valid is selected. The text is wrapped
 * to the width left after the optional value image and drop-down icon, then cut to maxRows lines.
 * applyStyle must set the font before updateLayout runs, and paintContent draws the lines and
 * height that updateLayout stored; each setter calls invalidate so the layout is redone.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The closed form of a drop-down ChoiceGroup: the selected element (its image and text) and,
 * with two columns, the drop-down icon at the right.
 */
public class Popup extends Item {
    /**
     * Drawn only when columns is above 1, but its height counts in the layout whenever it is set.
     */
    public Image icon;
    private Object value;
    private String title;
    /**
     * Wrapped lines beyond this count are dropped.
     */
    private int maxRows = 1;
    private int columns = 1;
    /**
     * Null until applyStyle runs; updateLayout and paintContent both use it.
     */
    private Font font;
    private int color;
    /**
     * Empty until the first layout, so painting before layout draws no text.
     */
    private String[] lines = new String[0];

    public Popup(String label, Image icon, Style style) {
        super(label, 0, 0, style);
        this.icon = icon;
    }

    public void setMaxRows(int rows) {
        maxRows = rows;
        invalidate();
    }

    public void setColumns(int columns) {
        this.columns = columns;
        invalidate();
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        invalidate();
    }

    /** Shown while no element is selected. */
    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setValue(Object value) {
        this.value = value;
        invalidate();
    }

    public Object getValue() {
        return value;
    }

    public void applyStyle(Style style, boolean paletteChanged) {
        super.applyStyle(style, paletteChanged);
        // Falls back to the default font when the style gives none.
        font = style.font != null ? style.font : Font.getDefaultFont();
        color = style.getColor();
    }

    private String text() {
        if (parent instanceof ChoiceGroup) {
            ChoiceGroup group = (ChoiceGroup) parent;
            // An index of -1 or one past the end falls back to the title, which may be null and
            // then yields no lines.
            int index = group.getSelectedIndex();
            if (index >= 0 && index < group.size()) {
                return group.getItem(index).getText();
            }
        }
        return title;
    }

    private int iconWidth() {
        // Adds a 4 px gap: a 16 px icon with 2 columns takes 20 px, and with 1 column takes 0.
        return columns > 1 && icon != null ? icon.getWidth() + 4 : 0;
    }

    private int imageWidth() {
        // Only an Image value takes room, with a 2 px gap.
        return value instanceof Image ? ((Image) value).getWidth() + 2 : 0;
    }

    protected void updateLayout(int firstLineWidth, int availWidth) {
        String text = text();
        lines = text == null ? new String[0]
                : TextWrapper.wrap(text, font, availWidth - iconWidth() - imageWidth(), availWidth - iconWidth() - imageWidth());
        if (lines.length > maxRows) {
            String[] cut = new String[maxRows];
            System.arraycopy(lines, 0, cut, 0, maxRows);
            lines = cut;
        }
        width = availWidth;
        // At least one font line high even with no text: 2 lines of a 12 px font beside a 16 px
        // icon give max(24, 16) = 24.
        height = Math.max(Math.max(1, lines.length) * font.getHeight(), icon != null ? icon.getHeight() : 0);
        if (value instanceof Image) {
            height = Math.max(height, ((Image) value).getHeight());
        }
    }

    protected void paintContent(int x, int y, int left, int right, Graphics g) {
        if (value instanceof Image) {
            g.drawImage((Image) value, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            // Text starts after the image width so it does not overlap the value image.
            g.drawString(lines[i], x + imageWidth(), y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (iconWidth() > 0) {
            // Right-aligned and centred vertically: height 24 with a 16 px icon draws it at y + 4.
            g.drawImage(icon, right - icon.getWidth(), y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected String getTagName() {
        return "popup";
    }
}
