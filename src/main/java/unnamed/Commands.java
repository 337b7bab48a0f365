package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A list screen: a ChoiceGroup filling the screen, of type IMPLICIT, EXCLUSIVE or MULTIPLE.
 * In an IMPLICIT list, FIRE on an element sends SELECT_COMMAND to the screen's listener, and the
 * selected index is the focused element.
 */
public class Commands extends GameCanvas {
    /** The command an IMPLICIT list sends when an element is chosen. */
    public static final Command SELECT = new Command("Select", Command.SCREEN, 0);
    /**
     * The same object as SELECT, so comparing against either works.
     */
    public static final Command SELECT_COMMAND = SELECT;

    private final ChoiceGroup list;

    public Commands(String title, int type) {
        this(title, type, null);
    }

    public Commands(String title, int type, Style style) {
        super(title, style, false);
        list = new ChoiceGroup(null, type, new String[0], null, null, type == Choice.IMPLICIT);
        // The owner makes this list a screen's top container, so hasFocus holds for it without
        // focus of its own.
        list.owner = this;
        list.fillWidth = true;
        // The list takes the place of the screen's menu.
        menu = list;
    }

    protected String createTitle() {
        return getTitle();
    }

    /** A list always has a focused element once it has one: the selected one, or the first. */
    public void showNotify() {
        super.showNotify();
        // A list that got its first element while hidden is given focus here. A selected index of
        // -1 falls back to the first element.
        if (list.focusIndex == -1 && list.size() > 0) {
            list.focusItem(Math.max(0, list.getSelectedIndex()));
        }
    }

    public int append(String text, Image image) {
        return appendWithStyle(text, image, null);
    }

    /** Appends an element drawn in the given style (null: the default). */
    public int appendWithStyle(String text, Image image, Style style) {
        int index = list.append(text, image, style);
        // While the screen is shown, the first element appended takes focus at once. While it is
        // hidden, showNotify does it.
        if (list.focusIndex == -1 && isShown()) {
            list.focusItem(index);
        }
        return index;
    }

    public void delete(int index) {
        list.deleteItem(index);
    }

    public void deleteAll() {
        list.deleteAll();
    }

    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    public String getString(int index) {
        // Only the element's text; its image is not returned.
        return list.getItem(index).getText();
    }

    public void setSelectedFlags(boolean[] flags) {
        list.setSelectedFlags(flags);
    }

    public void setFitPolicy(int policy) {
        list.setFitPolicy(policy);
    }
}
