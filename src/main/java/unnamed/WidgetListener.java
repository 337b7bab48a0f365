package unnamed;

/**
 * Told when input has changed an item of a screen.
 */
public interface WidgetListener {
    /**
     * The argument is the changed item, not its screen.
     */
    void onWidget(Item item);
}
