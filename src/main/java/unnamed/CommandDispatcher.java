package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The platform's listener on a screen: hands every command to the screen, which offers it to its
 * items before its own listener.
 */
public class CommandDispatcher implements CommandListener {
    private final GameCanvas canvas;

    public CommandDispatcher(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void commandAction(Command command, Displayable displayable) {
        // The result is ignored: the screen repaints whether or not anything handled the command.
        canvas.executeCommand(command);
        canvas.repaint();
    }
}
