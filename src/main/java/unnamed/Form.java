package unnamed;

/**
 * A screen showing items one under the other; it scrolls when they are taller than the screen.
 */
public class Form extends GameCanvas {
    public Form(String title, Item[] items) {
        super(title, null, true);
        // The items go into the menu in array order, so the first one is shown on top.
        for (int i = 0; i < items.length; i++) {
            menu.addItem(items[i]);
        }
    }

    /**
     * The title is shown exactly as it was given.
     */
    protected String createTitle() {
        return getTitle();
    }
}
