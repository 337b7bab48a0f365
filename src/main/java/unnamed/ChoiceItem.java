/*
 * Draws one list element as a row: a mark (square for MULTIPLE, circle otherwise), then the image,
 * then the wrapped text. layout and paintContent both use indent(), so the text is laid out and
 * drawn to the right of the mark and image. setChecked repaints after changing selected.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One element of a ChoiceGroup: its text and image, after a check box (MULTIPLE) or a radio
 * button (EXCLUSIVE) that shows whether it is selected.
 */
public class ChoiceItem extends StringItem {
    public boolean selected;
    /** The element's image. */
    public Image image;
    private final int choiceType;

    public ChoiceItem(String text, Image image, int choiceType, Style style) {
        super(null, text, 0, style);
        this.image = image;
        this.choiceType = choiceType;
        this.selectable = 1;
    }

    public void setChecked(boolean checked) {
        selected = checked;
        refresh();
    }

    public Image getImage() {
        return image;
    }

    /** The group that handles this element's commands. */
    public void attach(ChoiceListener group) {
        actionHandler = group;
    }

    /** Keys are the group's business. */
    protected boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    private int markSize() {
        // IMPLICIT and POPUP lists draw no mark; otherwise the mark is 4 px smaller than the font
        // height, so a 16 px font gives a 12 px mark.
        return choiceType == Choice.IMPLICIT || choiceType == Choice.POPUP ? 0 : getFont().getHeight() - 4;
    }

    private int indent() {
        // The mark is followed by a 4 px gap, and an image by a 2 px gap; for example, a 12 px
        // mark and a 20 px image give 16 + 22 = 38 px.
        int indent = markSize() > 0 ? markSize() + 4 : 0;
        return image != null ? indent + image.getWidth() + 2 : indent;
    }

    protected void layout(int firstLineWidth, int availWidth) {
        int indent = indent();
        super.layout(firstLineWidth - indent, availWidth - indent);
        width += indent;
        // The row is at least as tall as the mark and the image, even for a one-line text.
        height = Math.max(height, Math.max(markSize(), image != null ? image.getHeight() : 0));
    }

    protected void paintContent(int x, int y, int left, int right, Graphics g) {
        int size = markSize();
        int indent = indent();
        if (size > 0) {
            // Centres the mark on the first text line.
            int top = y + (getLineHeight() - size) / 2;
            g.setColor(textColor);
            if (choiceType == Choice.MULTIPLE) {
                g.drawRect(x, top, size - 1, size - 1);
                if (selected) {
                    // The fill is inset 2 px inside the outline; the same inset is used for the
                    // filled circle.
                    g.fillRect(x + 2, top + 2, size - 4, size - 4);
                }
            } else {
                g.drawArc(x, top, size - 1, size - 1, 0, 360);
                if (selected) {
                    g.fillArc(x + 2, top + 2, size - 4, size - 4, 0, 360);
                }
            }
        }
        if (image != null) {
            // Places the image directly before the text, 2 px from it.
            g.drawImage(image, x + indent - image.getWidth() - 2, y, Graphics.TOP | Graphics.LEFT);
        }
        super.paintContent(x + indent, y, left + indent, right, g);
    }
}
