package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background of a screen or an item. Animated backgrounds override render, start and stop.
 */
public abstract class Backdrop {
    /**
     * Must paint the whole box given; there is no default painting.
     */
    public abstract void paint(int x, int y, int width, int height, Graphics g);

    /** Adds the area this background changed at the given time to clip; a still background changes none. */
    public void render(GameCanvas canvas, Item item, long time, ClipRegion clip) {
    }

    /**
     * Empty by default: only animated backgrounds have work to begin or end.
     */
    public void start() {
    }

    public void stop() {
    }
}
