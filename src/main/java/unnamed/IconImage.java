package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A text laid out in lines of an image set, drawn from its cells.
 */
public class IconImage {
    private final ImageSet set;
    private final String text;
    private String[] lines;
    private int lineGap;
    private int anchor = Graphics.LEFT;

    IconImage(ImageSet set, String text) {
        this.set = set;
        this.text = text;
        this.lines = new String[] {text};
    }

    /** One line, placed by the horizontal anchor (LEFT, HCENTER or RIGHT) at drawAt's x. */
    public void setMode(int anchor) {
        this.anchor = anchor;
        lines = new String[] {text};
    }

    /** Breaks the text into lines of whole cells; the first line may be narrower. */
    public void layoutIn(int firstLineWidth, int lineWidth, int lineGap, int anchor) {
        this.anchor = anchor;
        this.lineGap = lineGap;
        Vector v = new Vector();
        int start = 0;
        // Whole cells per line, always at least one, so each pass takes at least one char. A zero
        // cell width counts as one. For example, a first width of 50 with 8 px cells gives 6
        // chars.
        int perLine = Math.max(1, firstLineWidth / Math.max(1, set.cellWidth));
        // The loop runs at least once, so an empty text still gives one empty line.
        do {
            int end = Math.min(text.length(), start + perLine);
            v.addElement(text.substring(start, end));
            start = end;
            perLine = Math.max(1, lineWidth / Math.max(1, set.cellWidth));
        } while (start < text.length());
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    public int getWidth() {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, set.measureWidth(lines[i]));
        }
        return w;
    }

    public int getHeight() {
        // There are gaps between lines but none after the last. For example, 3 lines of 10 with a
        // gap of 2 give 34.
        return lines.length * (set.getLineHeight() + lineGap) - lineGap;
    }

    /** Width of the last line: where a caret after the text goes. */
    public int getCaretWidth() {
        return set.measureWidth(lines[lines.length - 1]);
    }

    /** Bottom of the last line. */
    public int getCaretTop() {
        return getHeight();
    }

    /** How far above getCaretTop the caret line starts. */
    public int getCaretOffset() {
        return set.getLineHeight();
    }

    public void drawAt(int x, int y, Graphics g) {
        int h = set.getLineHeight();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int lx = x;
            if (anchor == Graphics.HCENTER) {
                // Each line is centred or right-aligned on its own width.
                lx -= set.measureWidth(line) / 2;
            } else if (anchor == Graphics.RIGHT) {
                lx -= set.measureWidth(line);
            }
            for (int c = 0; c < line.length(); c++) {
                // Chars outside the set are drawn with the '?' cell.
                int code = line.charAt(c) - ImageSet.FIRST;
                if (code < 0 || code >= ImageSet.COUNT) {
                    code = '?' - ImageSet.FIRST;
                }
                g.drawRegion(set.image, code * set.cellWidth, 0, set.cellWidth, h, Sprite.TRANS_NONE,
                        lx + c * set.cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            y += h + lineGap;
        }
    }
}
