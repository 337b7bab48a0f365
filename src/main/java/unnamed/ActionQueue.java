package unnamed;

import java.util.Vector;

/**
 * Screens that input has changed, in order, for whoever processes them.
 */
public class ActionQueue {
    private final Vector screens = new Vector();

    /**
     * Appends at the tail so screens are handled in order, and wakes every thread waiting on this
     * queue.
     */
    public synchronized void add(GameCanvas screen) {
        screens.addElement(screen);
        notifyAll();
    }
}
