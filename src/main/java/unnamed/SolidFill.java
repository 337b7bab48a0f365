/*
 * Fills a rectangle with one colour from a cached pixel row that is rebuilt only when the
 * requested width changes. clearPixels drops that row so the next paint rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SolidFill extends Backdrop {
    public SolidFill(int color) {
        this.color = color;
    }

    public SolidFill() {}

    public void paint(int x, int y, int w, int h, Graphics g) {
        
        // The row is sized before clipping, so paint(-10, 0, 50, h) caches 50 pixels and draws 40
        // from x 0.
        if (w != cachedLength) {
            int [] row;
            cachedLength = w;
            row = new int[w];
            for (int i = w - 1; i >= 0; i--) {
                row[i] = color;
            }
            pixels = row;
        }


        
        if (x < 0) {
            w += x;
            x = 0;
        }

        if (w <= 0)
            return;

        if (y < 0) {
            h += y;
            y = 0;
        }
        if (h <= 0)
            return;

        // a scan length of 0 repeats the single cached row on every line
        g.drawRGB(pixels, 0, 0 /* stride */, x, y, w, /* height */ h, true);
    }

    public void clearPixels() {
        pixels = null;
        cachedLength = 0;
    }

    /**
     * ARGB value; drawRGB is called with processAlpha set, so the top byte controls transparency.
     */
    private int color;
    private transient int cachedLength;
    private transient int[] pixels;
}
