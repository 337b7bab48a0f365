package unnamed;

import java.util.Vector;

/**
 * The thread that animates the current screen: every 50 ms it renders the screen (whose focused
 * item steps its animation), steps the items registered with add, and repaints what changed.
 */
public class Animator extends Thread {
    private static final Vector items = new Vector();
    private final ClipRegion region = new ClipRegion();

    public Animator() {
        // A daemon thread, so this endless loop does not keep the VM alive.
        setDaemon(true);
    }

    /** Animates the item until it is removed, whether or not it has focus. */
    public static void add(Item item) {
        synchronized (items) {
            if (!items.contains(item)) {
                items.addElement(item);
            }
        }
    }

    public static void remove(Item item) {
        synchronized (items) {
            items.removeElement(item);
        }
    }

    static boolean has(Item item) {
        synchronized (items) {
            return items.contains(item);
        }
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interrupting the thread is the only way this loop ends.
                return;
            }
            GameCanvas screen = AppUi.currentScreen;
            // Nothing is rendered while there is no toolkit screen or the screen is not visible.
            if (screen == null || !screen.isShown()) {
                continue;
            }
            // Emptied each pass, so the region holds only the areas changed in this pass.
            region.reset();
            screen.render(System.currentTimeMillis(), region);
            Item[] registered;
            // Copied under the lock so that tick runs without holding it. Items added or removed
            // meanwhile take effect on the next pass.
            synchronized (items) {
                registered = new Item[items.size()];
                items.copyInto(registered);
            }
            for (int i = 0; i < registered.length; i++) {
                registered[i].tick(region);
            }
            if (!region.isEmpty()) {
                // A single repaint covering the bounding box of every change.
                screen.repaint(region.x, region.y, region.width, region.height);
            }
        }
    }
}
