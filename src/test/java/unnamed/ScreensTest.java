/*
 * Exercises the program's own list, alert, form and canvas classes on the windowless emulator that
 * MicroEmuTestSupport sets up. The tests drive them with device keys, then read back selections,
 * listener events and the pixels of saved screens. Each test builds its screens and shows them
 * with MicroEmuTestSupport.show, which waits until the screen is current, then presses keys
 * through FormTest.keys. The shared listener records each command as text in events, so one
 * assertion checks both which commands arrived and their order. Screens captured by saveScreen are
 * written to target/ as PNG files.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The list screens, the alerts and the login form as the program uses them, on the headless device. */
public class ScreensTest {
    /**
     * JUnit builds a new test instance for each test method, so events starts empty in every test.
     */
    private final StringBuffer events = new StringBuffer();
    private final CommandListener listener = new CommandListener() {
        public void commandAction(Command command, Displayable d) {
            // Logs "select" for the list's select command and the label for any other, so the Exit
            // command is logged as "Exit".
            events.append(command == Commands.SELECT_COMMAND ? "select" : command.getLabel());
            // Only a Commands list adds its selected index, giving entries such as "select 2; ".
            // Other displayables, such as Alert2, give entries like "Back; ".
            if (d instanceof Commands) {
                events.append(' ').append(((Commands) d).getSelectedIndex());
            }
            events.append("; ");
        }
    };
    private Display display;

    @Before
    public void setUp() {
        // MicroEmuTestSupport.init builds the emulator on its first call only; later calls just
        // add the given properties, and here there are none.
        MicroEmuTestSupport.init(new String[0]);
        display = MicroEmuTestSupport.display();
        // AppUi's static display field is set before any test uses AppUi.
        AppUi.display = display;
    }

    @Test
    public void implicitListSendsSelectWithTheChosenIndex() throws Exception {
        Commands menu = new Commands("Welcome", Choice.IMPLICIT, AppUi.menuStyle);
        menu.addCommand(new Command("Exit", Command.EXIT, 0));
        menu.setCommandListener(listener);
        // An empty flags array, given to a list that has no rows yet.
        menu.setSelectedFlags(new boolean[] {});
        menu.appendWithStyle("View Profile", null, AppUi.menuItemStyle);
        menu.appendWithStyle("Search", null, AppUi.menuItemStyle);
        menu.appendWithStyle("View Booked", null, AppUi.menuItemStyle);
        MicroEmuTestSupport.show(menu);
        // Focus starts on the first row, so two DOWN presses reach View Booked, at index 2, which
        // SELECT then reports as "select 2".
        FormTest.keys("DOWN DOWN");
        MicroEmuTestSupport.saveScreen("commands");
        FormTest.keys("SELECT");
        // SELECT and SELECT_COMMAND are the same object, so a listener may compare against either
        // one.
        assertSame(Commands.SELECT, Commands.SELECT_COMMAND);
        assertEquals("select 2; ", events.toString());

        menu.deleteAll();                 // refilled while it is shown
        menu.append("anna", null);
        menu.append("bruno", null);
        // After the refill, one DOWN moves focus to bruno, so SELECT logs index 1. SOFT1, the Exit
        // command, then also reports index 1.
        FormTest.keys("DOWN SELECT SOFT1");
        assertEquals("select 2; select 1; Exit 1; ", events.toString());
        assertEquals("bruno", menu.getString(1));
        // Deleting row 0 shifts bruno to index 0, and the selection moves with it.
        menu.delete(0);
        assertEquals("bruno", menu.getString(0));
        assertEquals(0, menu.getSelectedIndex());
    }

    @Test
    public void exclusiveListChecksTheElementChosen() throws Exception {
        Commands banned = new Commands("Banned", Choice.EXCLUSIVE);
        banned.setCommandListener(listener);
        banned.append("anna", null);
        banned.append("bruno", null);
        banned.append("carla", null);
        // Row 1 starts checked, and showing the list must keep that.
        banned.setSelectedFlags(new boolean[] {false, true, false});
        MicroEmuTestSupport.show(banned);
        assertEquals(1, banned.getSelectedIndex());
        // DOWN then SELECT moves the check from bruno to carla, at index 2. The two UP presses
        // then go back to anna, at index 0.
        FormTest.keys("DOWN SELECT");
        assertEquals(2, banned.getSelectedIndex());
        FormTest.keys("UP UP SELECT");
        assertEquals(0, banned.getSelectedIndex());
        // Checking rows in an exclusive list sends no command to the listener.
        assertEquals("", events.toString());
    }

    @Test
    public void alertGoesOnToTheNextScreenOrTheOneUnderIt() throws Exception {
        Form form = new Form("Profile", new Item[] {new StringItem("Name", "anna")});
        Commands next = new Commands("Welcome", Choice.IMPLICIT);
        next.append("Search", null);
        MicroEmuTestSupport.show(form);

        Alert2 info = new Alert2("Information", null, null, AlertType.INFO);
        // FOREVER keeps the alert up until a key dismisses it, so waitFor can still find it
        // current.
        info.setTimeout(Alert2.FOREVER);
        info.setString("Inserted");
        // The third argument is the screen to show once the alert is dismissed, so next replaces
        // form here.
        Alert2.show(display, info, next);
        MicroEmuTestSupport.waitFor(info);
        MicroEmuTestSupport.saveScreen("alert");
        FormTest.keys("SOFT2");           // the dismiss command
        MicroEmuTestSupport.waitFor(next);

        // an alert with commands of its own keeps them; an alert over it goes back under both
        Alert2 connecting = new Alert2("alert", "Connecting to server...", null, AlertType.INFO);
        connecting.addCommand(new Command("Back", Command.BACK, 1));
        connecting.setCommandListener(listener);
        connecting.setTimeout(Alert2.FOREVER);
        MicroEmuTestSupport.show(form);
        // Shown through AppUi.setCurrent instead of Alert2.show, the alert keeps its own Back
        // command, and SOFT1 delivers that command to the listener.
        AppUi.setCurrent(display, connecting);
        MicroEmuTestSupport.waitFor(connecting);
        FormTest.keys("SOFT1");
        // Alert2 is not a Commands list, so no index follows the label.
        assertEquals("Back; ", events.toString());
        info.setType(AlertType.ERROR);
        info.setString("Error 500");
        // The screen under the error alert is connecting, yet dismissing the error returns to
        // form, the screen under both alerts.
        Alert2.show(display, info, display.getCurrent());
        MicroEmuTestSupport.waitFor(info);
        FormTest.keys("SOFT2");
        MicroEmuTestSupport.waitFor(form);

        // without a next screen, and timed
        info.setTimeout(300);
        // With null as the next screen, the alert goes back to the screen it covered.
        Alert2.show(display, info, null);
        MicroEmuTestSupport.waitFor(info);
        // No key is pressed here: the 300 ms timeout alone must bring form back within the two
        // seconds that waitFor allows.
        MicroEmuTestSupport.waitFor(form);
    }

    @Test
    public void loginFormShowsTheLogoAndTheFields() throws Exception {
        Image logo = Image.createImage("/logo.png");
        TextField username = new TextField("Username", null, 32, 0);
        TextField password = new TextField("Password", null, 32, javax.microedition.lcdui.TextField.PASSWORD);
        ChoiceGroup save = new ChoiceGroup("", Choice.MULTIPLE);
        save.append("Save", null);
        save.setFont(0, null);
        Form login = new Form("Login", new Item[] {new SplashScreen("", logo, 3, "Carpool", 0),
            new StringItem("", "Log in with your user name and password", 0), username, password, save});
        // The username is set before showing, so the saved screen contains it.
        username.setString("anna");
        MicroEmuTestSupport.show(login);
        // DOWN moves focus from the username field to the password field. The 2 key then enters
        // "a", as the assertions below check.
        FormTest.keys("DOWN 2");
        assertEquals("anna", username.getString());
        assertEquals("a", password.getString());
        assertEquals(1, save.size());

        BufferedImage screen = MicroEmuTestSupport.saveScreen("login");
        int top = 22;                     // the phone's status bar is above the canvas
        int logoTop = top;
        // Scans column 88 downward, at most 60 rows, for the first pixel in the colour 0x2a5caa.
        // The mask drops the alpha byte before comparing.
        while (logoTop < top + 60 && (screen.getRGB(88, logoTop) & 0xffffff) != 0x2a5caa) {
            logoTop++;
        }
        int first = -1;
        int last = -1;
        // Across row logoTop + 16, over the 176 columns, records the leftmost and rightmost pixels
        // in that colour.
        for (int x = 0; x < 176; x++) {
            if ((screen.getRGB(x, logoTop + 16) & 0xffffff) == 0x2a5caa) {
                last = x;
                first = first == -1 ? x : first;
            }
        }
        // Centred means first + last lies within 8 of 173, so the midpoint is within 4 pixels of
        // 86.5. For example, first = 60 and last = 113 sum to exactly 173.
        assertTrue("the logo, centred: " + first + ".." + last, first > 20 && Math.abs(first + last - 173) < 8);
        int fieldRows = 0;
        int focusRows = 0;
        // Down column 100, over 176 rows, counts the rows painted 0xeeeeee and those painted
        // 0xa8c4ec. The assertion messages tie these colours to the username field and to the
        // focused password field, and each must cover more than 20 rows.
        for (int y = top; y < top + 176; y++) {
            int color = screen.getRGB(100, y) & 0xffffff;
            fieldRows += color == 0xeeeeee ? 1 : 0;
            focusRows += color == 0xa8c4ec ? 1 : 0;
        }
        assertTrue("the username field", fieldRows > 20);
        assertTrue("the focused password field", focusRows > 20);
    }

    @Test
    public void screenWithoutMenuIsPainted() throws Exception {
        // A GameCanvas built with null and false; the anonymous subclass only supplies
        // createTitle.
        GameCanvas plain = new GameCanvas("Plain", null, false) {
            protected String createTitle() {
                return "Plain";
            }
        };
        MicroEmuTestSupport.show(plain);
        Image image = Image.createImage(plain.getWidth(), plain.getHeight());
        // Paints into an off-screen image of the canvas's size, so its pixels can be read without
        // going through the display.
        plain.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        // The pixel at (10, 10) must be white once the alpha byte is masked off.
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }
}
