package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * utility class for drawing 2 colors vertical gradients
 *
 */
public class GradientFill
    extends Backdrop {
    private int topStart, topEnd;
    private int bottomStart, bottomEnd;
    private int[] topColors, bottomColors;

    /**
     * The upper half goes from topStart to topEnd, the lower half from bottomStart to bottomEnd.
     * An odd last row is not drawn.
     */
    public void paint(int x, int y, int w, int h, Graphics g) {
        // Colours are rebuilt only when half the height changes; a change to the endpoint colours
        // alone would not rebuild them.
        if (topColors == null ||
            h >> 1 != topColors.length) {
            topColors = ColorUtil.gradient(topStart, topEnd, h >> 1);
            bottomColors = ColorUtil.gradient(bottomStart, bottomEnd, h >> 1);
        }
        int y2 = y;
        int[] topColors = this.topColors;
        int[] bottomColors = this.bottomColors;
        int x2 = x+w;
        for (int i = 0; i < h >> 1; i++) {
            g.setColor(topColors[i]);
            g.drawLine(x, y2, x2, y2++);
        }
        for (int i = 0; i < h >> 1; i++) {
            g.setColor(bottomColors[i]);
            g.drawLine(x, y2, x2, y2++);
        }
    }

    public GradientFill(int topStart, int topEnd, int bottomStart, int bottomEnd) {
        this.topStart = topStart;
        this.topEnd = topEnd;
        this.bottomStart = bottomStart;
        this.bottomEnd = bottomEnd;
    }

    /**
     * Leaves all colours 0.
     */
    public GradientFill() {}
}
