package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Word wrapping. A break drops the one space or newline it happens at and nothing else, so the
 * lines and the dropped characters together give the text back.
 */
public final class TextWrapper {
    private TextWrapper() {
    }

    /** Never null; an empty text gives one empty line. The first line may be narrower. */
    public static String[] wrap(String text, Font font, int firstLineWidth, int lineWidth) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        int width = firstLineWidth;
        while (true) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // end > start keeps at least one character on every line, so a width below one
                // character still makes progress.
                if (end > start && font.substringWidth(text, start, end + 1 - start) > width) {
                    break;
                }
                end++;
            }
            // A newline or the end of the text closes the line at any width.
            if (end >= length || text.charAt(end) == '\n') {
                lines.addElement(text.substring(start, end));
                if (end >= length) {
                    break;
                }
                start = end + 1;
            } else if (lastSpace > start) {
                // the overflowing character, when a space, is the last space
                lines.addElement(text.substring(start, lastSpace));
                // lastSpace > start: a space at the line start is no break point, since breaking
                // there would give an empty line.
                start = lastSpace + 1;
            } else {
                lines.addElement(text.substring(start, end));
                // No usable space: the word is cut, and the overflowing character starts the next
                // line.
                start = end;
            }
            // Only the first line gets firstLineWidth.
            width = lineWidth;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
