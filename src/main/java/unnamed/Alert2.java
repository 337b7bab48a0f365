package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A message screen: the title over the text, and an image. An alert without commands of its own
 * gets a dismiss command; that, or the end of the timeout, goes on to the screen given to show,
 * or, without one, to the screen that was under the alert.
 */
public class Alert2 extends GameCanvas {
    public static final int FOREVER = -2;
    public static final Command DISMISS_COMMAND = new Command("OK", Command.OK, 0);

    private final StringItem message;
    private AlertType type;
    private int timeout = FOREVER;
    private boolean ownCommands;
    private Displayable next;
    private boolean nextGiven;
    private Timer timer;

    public Alert2(String title, String text, Image image, AlertType type) {
        this(title, text, image, type, null);
    }

    public Alert2(String title, String text, Image image, AlertType type, Style style) {
        // A null style falls back to the shared AppUi.alertStyle.
        super(title, style != null ? style : AppUi.alertStyle, true);
        this.type = type;
        message = new StringItem(title, text);
        if (image != null) {
            // The image sits above the message because items stack in the order they are added.
            menu.addItem(new SplashScreen(null, image, 3, null, 0));
        }
        menu.addItem(message);
        // Calling super.addCommand bypasses this class's addCommand, so the dismiss command is
        // never counted as one of the program's own.
        super.addCommand(DISMISS_COMMAND);
    }

    protected String createTitle() {
        return getTitle();
    }

    public void setString(String text) {
        message.setText(text);
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    /** In milliseconds, or FOREVER. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The first command of the program's own replaces the dismiss command. */
    public void addCommand(Command command) {
        // Only the first own command removes DISMISS_COMMAND. Adding DISMISS_COMMAND itself never
        // sets ownCommands.
        if (!ownCommands && command != DISMISS_COMMAND) {
            ownCommands = true;
            super.removeCommand(DISMISS_COMMAND);
        }
        super.addCommand(command);
    }

    /** Shows the alert; it goes on to next, or, when next is null or an alert, to the screen under it. */
    public static void show(Display display, Alert2 alert, Displayable next) {
        // Resolved before the alert becomes current, so getCurrent still returns the screen under
        // it.
        alert.next = under(next != null ? next : display.getCurrent(), alert);
        // Tells showNotify that next is already chosen, so it keeps it instead of taking it from
        // the current screen.
        alert.nextGiven = true;
        AppUi.setCurrent(display, alert);
    }

    /** The screen itself, or for an alert the screen under it. */
    private static Displayable under(Displayable screen, Alert2 alert) {
        if (screen instanceof Alert) {
            // a platform alert (the loader's error) would lead back to this one: go under both
            screen = AppUi.currentScreen;
        }
        if (screen instanceof Alert2) {
            // Taking an alert's own next avoids returning to an alert. For this alert itself, its
            // existing next is kept.
            return screen == alert ? alert.next : ((Alert2) screen).next;
        }
        return screen;
    }

    public void showNotify() {
        // When the alert is shown without show(), next becomes whatever screen was current, unless
        // that is this alert. nextGiven is cleared on every show, so the next show without show()
        // recomputes next.
        if (!nextGiven && AppUi.currentScreen != this) {
            next = under(AppUi.currentScreen, this);
        }
        nextGiven = false;
        super.showNotify();
        if (type != null) {
            type.playSound(AppUi.display);
        }
        // Only an alert without commands of its own times out. A timeout of 0 or FOREVER schedules
        // nothing.
        if (timeout > 0 && !ownCommands) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer's thread, not the event thread.
                    dismiss();
                }
            }, timeout);
        }
    }

    public void hideNotify() {
        // Cancelled so that an alert which is no longer shown cannot later pull the display away
        // from another screen.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.hideNotify();
    }

    private void dismiss() {
        // With next null, dismissing leaves the alert showing.
        if (next != null) {
            AppUi.setCurrent(AppUi.display, next);
        }
    }

    protected boolean executeCommand(Command command) {
        if (command == DISMISS_COMMAND) {
            dismiss();
            return true;
        }
        return super.executeCommand(command);
    }
}
