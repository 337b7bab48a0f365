package unnamed;

/**
 * Colour arithmetic on 0xRRGGBB values.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** steps colours going evenly from one colour to the other, both ends included. */
    public static int[] gradient(int from, int to, int steps) {
        // A negative number of steps gives an empty array.
        int[] colors = new int[steps < 0 ? 0 : steps];
        for (int i = 0; i < colors.length; i++) {
            int color = 0;
            // Blue, green and red channels in turn; any bits above bit 23 are dropped.
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xff;
                int b = (to >> shift) & 0xff;
                // A single step gives only from. Division truncates: 0x000000 to 0x0000ff in 3
                // steps gives 0, 127, 255.
                int c = steps == 1 ? a : a + (b - a) * i / (steps - 1);
                color |= c << shift;
            }
            colors[i] = color;
        }
        return colors;
    }

    public static int invert(int color) {
        // The top byte is always cleared.
        return ~color & 0xffffff;
    }
}
