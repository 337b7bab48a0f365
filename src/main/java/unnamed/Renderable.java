package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that paints itself whole and renders its animated parts for a given time.
 */
public interface Renderable {
    void paint(Graphics g);

    /**
     * Renders the animated parts as they stand at the given time.
     */
    void render(long time, ClipRegion clip);
}
