package unnamed;

/**
 * The part of the screen to repaint after a render pass: the union of the areas added to it.
 */
public class ClipRegion {
    public int x;
    public int y;
    public int width;
    public int height;

    /** Adds an area to the region. */
    public void setClip(int x, int y, int width, int height) {
        // Empty areas are ignored so they cannot stretch the union.
        if (width <= 0 || height <= 0) {
            return;
        }
        // An empty region takes the area as it is, ignoring the x and y left over from before
        // reset.
        if (isEmpty()) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return;
        }
        // Example: (0,0,10,10) united with (20,5,5,10) gives (0,0,25,15).
        int right = Math.max(this.x + this.width, x + width);
        int bottom = Math.max(this.y + this.height, y + height);
        this.x = Math.min(this.x, x);
        this.y = Math.min(this.y, y);
        this.width = right - this.x;
        this.height = bottom - this.y;
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public void reset() {
        // x and y are kept, but they count for nothing while the region is empty.
        width = 0;
        height = 0;
    }
}
