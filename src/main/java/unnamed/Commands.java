package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A list screen: a ChoiceGroup filling the screen. In an IMPLICIT list, FIRE on an element sends
 * SELECT to the screen's listener.
 */
public class Commands extends GameCanvas {
    public static final Command SELECT = new Command("Select", Command.SCREEN, 0);

    private final ChoiceGroup list;

    public Commands(String title, int type, Style style) {
        super(title, style, false);
        list = new ChoiceGroup(null, type, new String[0], null, null, type == Choice.IMPLICIT);
        list.owner = this;
        list.fillWidth = true;
        menu = list;
    }

    protected String createTitle() {
        return getTitle();
    }

    /** A list always has a focused element once it has one: the selected one, or the first. */
    public void showNotify() {
        super.showNotify();
        if (list.focusIndex == -1 && list.size() > 0) {
            list.focusItem(Math.max(0, list.getSelectedIndex()));
        }
    }

    public int append(String text, Image image, Style style) {
        return list.append(text, image, style);
    }

    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }
}
