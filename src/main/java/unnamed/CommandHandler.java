package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Handles the commands of an item that acts on them itself, such as a text field.
 */
public interface CommandHandler {
    /**
     * item is the item the command belongs to.
     */
    void handleCommand(Command command, Item item);
}
