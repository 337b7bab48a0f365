package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import carpool.CarpoolServer;
import unnamed.Alert2;
import unnamed.Commands;
import unnamed.ComponentBase;
import unnamed.GameCanvas;
import unnamed.GpsScreen;
import unnamed.Item;
import unnamed.MicroEmuTestSupport;
import unnamed.StringItem;
import unnamed.TextField;

/**
 * Runs MainMIDlet as MicroEmulator does (startApp on the headless device), against a fresh
 * car-pooling stand-in in this JVM for each test, and plays its user: the MIDlet's own commands,
 * list rows chosen with the keys, text fields. Keys and commands reach the MIDlet on the event
 * thread, as the platform delivers them; each step then waits for the screen the reply brings.
 */
public abstract class MidletDriver {
    /**
     * Every wait here gives up after this many milliseconds: onEventThread, both awaits, alert and
     * Until. A stuck step therefore fails after 10 s rather than hanging the run.
     */
    static final long TIMEOUT = 10000;
    /** The welcome menu's rows */
    static final int PROFILE = 0, SEARCH = 1, BOOKED = 2, OFFER = 3, OFFERED = 4, SETTINGS = 6,
            BLUETOOTH = 8, FAVORITES = 9, MESSAGES = 10, FRIENDS = 11;
    /** The alert that anna's notifications bring after a login */
    static final String NOTIFICATION = "You have some Notification\nGo on the site to view it.";

    CarpoolServer server;
    MainMIDlet m;
    Display display;

    @Before
    public void startApp() throws Exception {
        server = CarpoolServer.start(0, null);
        MicroEmuTestSupport.init(new String[] {"Server-URL", "http://localhost:" + server.getPort() + "/"});
        m = new MainMIDlet();
        display = Display.getDisplay(m);
        MIDletBridge.getMIDletAccess(m).startApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in with the seed's password (name + "123"); anna's seeded notification is checked and dismissed. */
    void login(String user) throws Exception {
        await("getLoginScreen");
        type(m.getUsernameField(), user);
        type(m.getPasswordField(), user + "123");
        command(m.getLoginCommand());
        await("getWelcomeMenu");
        // Only anna gets the notification alert after login; other users land straight on the
        // welcome menu.
        if (user.equals("anna")) {
            assertEquals(NOTIFICATION, alert());
            await("getWelcomeMenu");
        }
    }

    /** What the stand-in answers to a request of the test's own (operation?parameters), to check or change its state. */
    String fetch(String request) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/" + request).openStream();
        StringBuffer reply = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            reply.append((char) c);
        }
        in.close();
        return reply.toString();
    }

    /** Chooses a row of the welcome menu. */
    void menu(int row) throws Exception {
        select(m.getWelcomeMenu(), row);
    }

    /** Moves the focus to a row of a list with the keys and presses FIRE. */
    void select(Commands list, int row) throws Exception {
        focus(list, row);
        keys(list, "F");
    }

    /** Moves the focus to a row of a list with the keys. */
    void focus(final Commands list, final int row) throws Exception {
        await(list);
        // getSelectedIndex may give -1 when nothing is selected, and that counts as row 0. From 0
        // to row 3 the moves are "DDD"; from 4 to row 1 they are "UUU"; to the current row, none.
        int from = Math.max(0, list.getSelectedIndex());
        StringBuffer moves = new StringBuffer();
        for (int i = from; i != row; i += from < row ? 1 : -1) {
            moves.append(from < row ? 'D' : 'U');
        }
        keys(list, moves.toString());
    }

    /** Presses keys on a screen: U up, D down, F fire; other characters are their own key codes ('*', '4'). */
    void keys(final Displayable screen, final String keys) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                DisplayAccess access = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
                for (int i = 0; i < keys.length(); i++) {
                    char key = keys.charAt(i);
                    // U, D and F need the screen's own key codes, so the screen must then be a
                    // Canvas. A cast failure is raised on the event thread and reported by
                    // onEventThread. Any other character is used as its char value, for example
                    // '*' is 42.
                    int code = "UDF".indexOf(key) < 0 ? key
                            : ((Canvas) screen).getKeyCode(key == 'U' ? Canvas.UP : key == 'D' ? Canvas.DOWN : Canvas.FIRE);
                    access.keyPressed(code);
                    access.keyReleased(code);
                }
            }
        });
        // Handling the keys may queue further serial calls, and settle waits for those too.
        settle();
    }

    /** The platform's delivery of a command of the current screen. */
    void command(Command command) throws Exception {
        deliver(command);
        settle();
    }

    /** A command of the current screen, delivered on the event thread. */
    void deliver(final Command command) throws Exception {
        // The screen is read before queuing, so the command goes with the screen current at the
        // call, even if the screen changes before the event thread runs it.
        final Displayable current = display.getCurrent();
        onEventThread(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(command, current);
            }
        });
    }

    /** Chooses a command of the current screen by its label, from the soft-key menu the device shows. */
    void command(String label) throws Exception {
        // Only commands the device UI lists for the current screen are searched. The first label
        // that matches wins, and no match fails the test.
        Vector commands = MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                command(command);
                return;
            }
        }
        fail("no command " + label);
    }

    /** Waits until the events queued so far (keys, commands) have been handled. */
    void settle() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    void type(final TextField field, final String text) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                // The text is set directly, with no key presses and no settle afterwards.
                field.setString(text);
            }
        });
    }

    /** Runs r on the event thread and waits for it. */
    void onEventThread(final Runnable r) throws Exception {
        // One-element arrays let the anonymous class hand its outcome back. The event thread
        // writes them; the test thread polls them.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done[0] = true;
            }
        });
        for (long end = System.currentTimeMillis() + TIMEOUT; !done[0] && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
        if (failure[0] != null || !done[0]) {
            // A Throwable passed to AssertionError becomes its cause, so the original stack trace
            // is kept.
            throw new AssertionError(failure[0] != null ? failure[0] : "the event thread is stuck");
        }
    }

    /**
     * Waits until the screen of the MIDlet's getter is current and shown. The getter runs on the
     * event thread, as the replies that create the screens do, so each screen is made once.
     */
    Displayable await(final String getter) throws Exception {
        final Object[] screen = new Object[1];
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // The getter is called with no arguments. An unknown name surfaces as
                    // IllegalArgumentException through onEventThread.
                    screen[0] = MainMIDlet.class.getMethod(getter, new Class[0]).invoke(m, new Object[0]);
                } catch (Exception e) {
                    throw new IllegalArgumentException(getter + ": " + e);
                }
            }
        });
        return await((Displayable) screen[0]);
    }

    /** Waits until the screen is current and shown. */
    Displayable await(Displayable screen) throws Exception {
        for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end;) {
            // The screen must both be current and be shown; being current alone is not enough.
            if (display.getCurrent() == screen && screen.isShown()) {
                return screen;
            }
            Thread.sleep(10);
        }
        Displayable current = display.getCurrent();
        // The message carries the current screen's title and item texts, to show where the flow
        // went instead.
        fail("not shown: " + screen.getTitle() + "; current: " + (current == null ? null : current.getTitle() + " " + text(current)));
        return null;
    }

    /** Waits for the information alert, dismisses it and returns its text. */
    String alert() throws Exception {
        Alert2 alert = (Alert2) await("getInfoAlert");
        String text = text(alert);
        command(Alert2.DISMISS_COMMAND);
        // This waits for the alert to leave, but does not fail if it stays; the text is returned
        // either way.
        for (long end = System.currentTimeMillis() + TIMEOUT; display.getCurrent() == alert && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        return text;
    }

    /** Bluetooth GPS from the welcome menu: the inquiry's first device picked, its GPS screen showing a valid fix. */
    GpsScreen openGpsScreen() throws Exception {
        menu(BLUETOOTH);
        await("getBluetoothList");
        new Until() {
            boolean holds() throws Exception {
                // Both the inquiry's device names and the rows of the list must be present before
                // row 0 can be chosen.
                return m.bluetooth.getDeviceNames().length > 0 && text(m.getBluetoothList()).length() > 0;
            }
        }.await("a device found");
        select(m.getBluetoothList(), 0);
        new Until() {
            boolean holds() {
                return display.getCurrent() instanceof GpsScreen;
            }
        }.await("the GPS screen");
        final GpsScreen screen = (GpsScreen) display.getCurrent();
        new Until() {
            boolean holds() throws Exception {
                return text(screen).startsWith("Valid|");
            }
        }.await("a fix");
        return screen;
    }

    /** A condition polled until it holds. */
    abstract static class Until {
        abstract boolean holds() throws Exception;

        void await(String what) throws Exception {
            // holds() runs on the test thread, every 10 ms.
            for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (holds()) {
                    return;
                }
            }
            fail("not so: " + what);
        }
    }

    /**
     * The texts of the string items (list rows too) of a toolkit screen or of an item group,
     * "|"-separated; a screen's items are read from its protected item list.
     */
    static String text(Object o) throws Exception {
        if (o instanceof GameCanvas) {
            // A GameCanvas keeps its items in the private field "menu", read by reflection;
            // renaming that field breaks text().
            java.lang.reflect.Field menu = GameCanvas.class.getDeclaredField("menu");
            menu.setAccessible(true);
            o = menu.get(o);
        }
        if (!(o instanceof ComponentBase)) {
            return "";
        }
        Item[] items = ((ComponentBase) o).getItems();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof StringItem) {
                // Items that are not StringItems are skipped, and "|" goes only between texts. The
                // items "a", a text field and "b" give "a|b".
                sb.append(sb.length() > 0 ? "|" : "").append(((StringItem) items[i]).getText());
            }
        }
        return sb.toString();
    }
}
