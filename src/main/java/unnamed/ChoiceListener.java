package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands of an item.
 */
public interface ChoiceListener {
    /**
     * item is the element whose command fired, so one listener serves every element.
     */
    void commandAction(Command command, Item item);
}
