/*
 * Drives forms built from the package's items on MicroEmulator's headless device and checks what
 * key presses and commands do to them. Each test builds its items and shows them in a Form through
 * show, then presses named buttons with keys, settling after each press. Commands go through the
 * platform's dispatch via command. When an action opens another screen, such as a date picker or a
 * text box, away waits for it and returns it, and the test calls MicroEmuTestSupport.waitFor with
 * the form before asserting on it again. Two tests instead draw into mutable images and read the
 * pixels back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A Form of the toolkit's items on MicroEmulator's headless device, driven with its keys. */
public class FormTest {
    @Before
    public void setUp() {
        // Runs before every test: starts the emulator with no arguments and stores its display in
        // AppUi.display for the code under test.
        MicroEmuTestSupport.init(new String[0]);
        AppUi.display = MicroEmuTestSupport.display();
    }

    static Form show(Item[] items) throws Exception {
        Form form = new Form("Test", items);
        MicroEmuTestSupport.show(form);
        return form;
    }

    /** Presses the buttons in turn and waits until the screen has handled them. */
    static void keys(String buttons) throws Exception {
        // Names are separated by single spaces. Each is pressed and then settled before the next,
        // so every key is handled in order.
        String[] names = buttons.split(" ");
        for (int i = 0; i < names.length; i++) {
            MicroEmuTestSupport.press(names[i]);
            MicroEmuTestSupport.settle();
        }
    }

    /** Waits until another screen than this one is current, and returns it. */
    static Displayable away(Displayable screen) throws Exception {
        // At most 200 checks, 10 ms apart, so about two seconds. If nothing changed, the same
        // screen is returned, and the caller's cast or assertion then fails.
        for (int i = 0; i < 200 && MicroEmuTestSupport.display().getCurrent() == screen; i++) {
            Thread.sleep(10);
        }
        return MicroEmuTestSupport.display().getCurrent();
    }

    /** What the platform does when the user picks a command of the current screen. */
    static void command(Command command) throws Exception {
        Displayable current = MicroEmuTestSupport.display().getCurrent();
        // Goes to whichever screen is current at the moment of the call, not to a screen the test
        // names.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current);
        MicroEmuTestSupport.settle();
    }

    @Test
    public void keypadTypesIntoTextFields() throws Exception {
        // TextField here is javax.microedition.lcdui.TextField: the single-type import shadows the
        // package's own TextField, so ANY, NUMERIC and PASSWORD are the platform constants.
        TextFieldItem name = new TextFieldItem("Name", null, 10, TextField.ANY);
        // The maximum length of 2 is why the third digit below is dropped.
        TextFieldItem seats = new TextFieldItem("Seats", null, 2, TextField.NUMERIC);
        show(new Item[] {name, seats});

        keys("4 4");                      // multi-tap: g, h
        assertEquals("h", name.getString());
        keys("RIGHT 4 4 4 2");            // RIGHT confirms h; g, h, i; another key confirms i and starts a
        assertEquals("hia", name.getString());
        keys("RIGHT POUND 2 2");          // # switches to capitalise-next: A, B
        assertEquals("hiaB", name.getString());
        keys("RIGHT 2");                  // after one capital, lower case again
        assertEquals("hiaBa", name.getString());

        keys("DOWN 1 2 3");               // numeric field: digits at once, at most 2
        assertEquals("12", seats.getString());
        // An asterisk in a numeric field adds nothing, and the name field keeps its text.
        keys("ASTERISK");
        assertEquals("12", seats.getString());
        assertEquals("hiaBa", name.getString());
    }

    @Test
    public void multipleAndExclusiveChoicesFollowTheKeys() throws Exception {
        ChoiceGroup options = new ChoiceGroup("Options", Choice.MULTIPLE);
        options.append("Smoker", null);
        options.append("Pets", null);
        options.append("Music", null);
        ChoiceGroup seat = new ChoiceGroup("Seat", Choice.EXCLUSIVE);
        seat.append("Front", null);
        seat.append("Back", null);
        // Before it is shown, an exclusive group with no element checked reports -1. The popup
        // group in the next test reports 0 once shown.
        assertEquals(-1, seat.getSelectedIndex());
        show(new Item[] {options, seat});

        // SELECT checks Smoker, two DOWNs move to Music, and SELECT checks it: the flags are true,
        // false, true and the count is 2.
        keys("SELECT DOWN DOWN SELECT");
        boolean[] flags = new boolean[3];
        assertEquals(2, options.getSelectedFlags(flags));
        assertArrayEquals(new boolean[] {true, false, true}, flags);
        // SELECT on Music again unchecks it.
        keys("SELECT");
        assertFalse(options.isSelected(2));

        keys("DOWN DOWN SELECT");         // out of the options, onto Back
        assertEquals(1, seat.getSelectedIndex());
        // Picking Front drops Back, because the exclusive group holds a single selection, and
        // leaves the multiple group untouched.
        keys("UP SELECT");
        assertEquals(0, seat.getSelectedIndex());
        assertFalse(seat.isSelected(1));
        assertTrue(options.isSelected(0));
    }

    @Test
    public void popupChoiceOpensAndTakesAChoice() throws Exception {
        ChoiceGroup gender = new ChoiceGroup("Gender", Choice.POPUP);
        gender.append("Male", null);
        gender.append("Female", null);
        gender.append("Other", null);
        TextFieldItem after = new TextFieldItem("City", null, 10, TextField.ANY);
        Form form = show(new Item[] {gender, after});
        // A shown popup group already has its first element selected.
        assertEquals(0, gender.getSelectedIndex());

        keys("DOWN");                     // closed: DOWN leaves the choice
        assertSame(after, form.menu.focusedItem);
        keys("UP SELECT DOWN DOWN");      // open; DOWN moves inside the list
        assertSame(gender, form.menu.focusedItem);
        MicroEmuTestSupport.saveScreen("popup-open");
        // Focus is on Other, two steps below Male, so SELECT takes index 2 and clears index 0.
        keys("SELECT");
        assertEquals(2, gender.getSelectedIndex());
        assertTrue(gender.isSelected(2));
        assertFalse(gender.isSelected(0));
        keys("DOWN");                     // closed again
        assertSame(after, form.menu.focusedItem);
    }

    @Test
    public void choiceWithItsOwnDefaultCommandLeavesScreenCommandsToTheScreen() throws Exception {
        ChoiceGroup stages = new ChoiceGroup("Stages", Choice.EXCLUSIVE);
        stages.append("Milan", null);
        stages.append("Rome", null);
        Form form = show(new Item[] {stages});
        stages.setDefaultCommand(new Command("Choose", Command.ITEM, 1));   // once the group is styled
        final StringBuffer events = new StringBuffer();
        form.addCommand(new Command("Back", Command.BACK, 1));
        // Only a screen listener is set, so every report in events comes from the screen.
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable d) {
                events.append(command.getLabel()).append(" on screen; ");
            }
        });

        // The left soft key must reach the screen's Back, not the item's Choose.
        keys("SOFT1");
        assertEquals("Back on screen; ", events.toString());
    }

    @Test
    public void dateFieldTakesTheDatePicked() throws Exception {
        DateField date = new DateField("Date", javax.microedition.lcdui.DateField.DATE);
        Form form = show(new Item[] {date});
        // Before any date is set, the text is the pattern itself.
        assertEquals("MM-DD-YYYY", date.getText());

        // SELECT on the field opens a picker; its first item is a platform DateField that the test
        // sets directly.
        keys("SELECT");
        Displayable picker = away(form);
        javax.microedition.lcdui.DateField field =
                (javax.microedition.lcdui.DateField) ((javax.microedition.lcdui.Form) picker).get(0);
        // Every field below the day, milliseconds included, is zeroed, so the Date the field
        // returns can be compared with equals.
        Calendar day = Calendar.getInstance(TimeZone.getDefault());
        day.set(2024, Calendar.MARCH, 7, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        field.setDate(day.getTime());
        // OK copies the picked day into the field. The text then shows month, day and four-digit
        // year, zero-padded and joined by dashes.
        command(AppUi.okCommand);
        MicroEmuTestSupport.waitFor(form);
        assertEquals(day.getTime(), date.getDate());
        assertEquals("03-07-2024", date.getText());

        keys("SELECT");
        field.setDate(new Date(0));
        // Cancel must leave the earlier date in place, whatever the picker holds.
        command(AppUi.cancelCommand);
        MicroEmuTestSupport.waitFor(form);
        assertEquals("03-07-2024", date.getText());
    }

    @Test
    public void focusMovingDownScrollsTheForm() throws Exception {
        Item[] fields = new Item[10];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new TextFieldItem("Field " + i, "value " + i, 20, TextField.ANY);
        }
        Form form = show(fields);
        MicroEmuTestSupport.saveScreen("form");
        ComponentBase menu = form.menu;
        // The ten fields must be taller than the view, or the scroll checks below would pass
        // trivially.
        assertTrue(menu.height > menu.viewHeight);
        assertEquals(0, menu.viewTop);
        for (int i = 1; i < fields.length; i++) {
            keys("DOWN");
            assertEquals(i, menu.focusIndex);
            // viewTop is zero or negative, and an item's on-screen top is viewTop plus its posY.
            // The assertions require the whole focused item, from top to top plus boundsHeight, to
            // lie inside the view.
            int top = menu.viewTop + fields[i].posY;
            assertTrue("item " + i + " above the view", top >= 0);
            assertTrue("item " + i + " below the view", top + fields[i].boundsHeight <= menu.viewHeight);
        }
        // After the last field, the form is scrolled to its limit.
        assertEquals(-menu.maxScroll, menu.viewTop);
        // DOWN on the last field keeps the focus there.
        keys("DOWN");
        assertEquals(9, menu.focusIndex);
        // Ten UPs from index 9 are one more than needed, which also checks that UP at the top
        // stays put and that the view scrolls back to 0.
        for (int i = 0; i < fields.length; i++) {
            keys("UP");
        }
        assertEquals(0, menu.focusIndex);
        assertEquals(0, menu.viewTop);
    }

    @Test
    public void itemCommandsReachTheItemListenerAndScreenCommandsTheScreen() throws Exception {
        final Command view = new Command("View", Command.ITEM, 1);
        final Command back = new Command("Back", Command.BACK, 1);
        final StringBuffer events = new StringBuffer();
        // The test expects focus to pass over the note item before it and land here, since SELECT
        // below reports this item.
        StringItem offeredBy = new StringItem("Offered by", "anna", 2);
        offeredBy.setDefaultCommand(view);
        // ChoiceListener acts as the item command listener here; it receives both the command and
        // the item.
        offeredBy.setItemCommandListener(new ChoiceListener() {
            public void commandAction(Command command, Item item) {
                events.append(command.getLabel()).append(" on ").append(((StringItem) item).getText()).append("; ");
            }
        });
        Form form = show(new Item[] {new StringItem("Note", "not focusable"), offeredBy});
        form.addCommand(back);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable d) {
                events.append(command.getLabel()).append(" on screen; ");
            }
        });

        keys("SELECT");                   // FIRE runs the default command
        keys("SOFT2");                    // the item's command on the screen while it is focused
        keys("SOFT1");                    // the screen's own command
        // The order of the three reports matches the order of the key presses.
        assertEquals("View on anna; View on anna; Back on screen; ", events.toString());
    }

    @Test
    public void passwordFieldKeepsItsTextThroughSymbolsAndTheTextBox() throws Exception {
        // The field holds at most 8 characters.
        TextFieldItem password = new TextFieldItem("Password", null, 8, TextField.PASSWORD);
        Form form = show(new Item[] {password});

        command(TextFieldItem.addSymbolCommand);   // on an empty field
        MicroEmuTestSupport.waitFor(TextFieldItem.symbolList);
        keys("DOWN SELECT");                       // the second symbol, "@"
        MicroEmuTestSupport.waitFor(form);
        assertEquals("@", password.getString());
        // getString gives the real text, while getText gives the masked form shown on screen.
        assertEquals("*", password.getText());

        password.setString("abc");
        password.inputMode = 4;                    // the native text box
        // With input mode 4, a key press opens a TextBox seeded with the field's current text
        // instead of typing into the field.
        keys("5");
        TextBox box = (TextBox) away(form);
        assertEquals("abc", box.getString());
        box.setString("typo");
        command(AppUi.backCommand);                // Back discards the edit
        MicroEmuTestSupport.waitFor(form);
        keys("5");
        // Opening the box again shows abc, so Back really dropped the edited text.
        assertEquals("abc", ((TextBox) away(form)).getString());
        // OK with the text unchanged keeps abc.
        command(AppUi.okCommand);
        MicroEmuTestSupport.waitFor(form);
        assertEquals("abc", password.getString());
    }

    @Test
    public void choiceSelectionRulesAndDrawing() throws Exception {
        // a checked element appended to an empty exclusive group stays the selection
        ChoiceGroup single = new ChoiceGroup("One", Choice.EXCLUSIVE);
        ChoiceItem first = new ChoiceItem("first", null, Choice.EXCLUSIVE, null);
        first.selected = true;
        single.append(first);
        assertEquals(0, single.getSelectedIndex());
        assertTrue(single.isSelected(0));
        // more flags than elements: the element past the end is not taken
        single.append("second", null);
        // Three flags for two elements: the third is ignored, and the all-false flags for the two
        // real elements still leave element 0 selected.
        single.setSelectedFlags(new boolean[] {false, false, true});
        assertEquals(0, single.getSelectedIndex());

        // a two-part gradient: upper half in the top colours, lower half in the bottom ones
        Image image = Image.createImage(4, 8);
        new GradientFill(0xff0000, 0xff0000, 0x0000ff, 0x0000ff).paint(0, 0, 4, 8, image.getGraphics());
        int[] column = new int[8];
        // Reads the column at x 1, eight rows from the top; the mask drops the alpha byte before
        // comparing.
        image.getRGB(column, 0, 1, 1, 0, 1, 8);
        for (int i = 0; i < 8; i++) {
            assertEquals("row " + i, i < 4 ? 0xff0000 : 0x0000ff, column[i] & 0xffffff);
        }

        // a tiled thumb image is drawn where the bar is, like the filled thumb
        ScrollBar bar = new ScrollBar();
        bar.thumbImage = Image.createImage(3, 5);
        Graphics thumb = bar.thumbImage.getGraphics();
        thumb.setColor(0);
        thumb.fillRect(0, 0, 3, 5);
        bar.tiled = true;
        bar.startScroll(20, 50, 100, -20, 50, 0, -1, 1);   // thumb 10 below the bar's top, 25 high
        // A new mutable image starts white, which is what row 45, above the thumb, still shows.
        Image screen = Image.createImage(20, 100);
        bar.paint(0, 40, 0, 20, screen.getGraphics());
        // Rows 45 to 52 of column 1, after painting the bar at y 40.
        screen.getRGB(column, 0, 1, 1, 45, 1, 8);
        assertEquals(0xffffff, column[0] & 0xffffff);
        assertEquals(0, column[7] & 0xffffff);              // y 52: the first tile starts at 40 + 10
    }

    @Test
    public void timeFieldShowsTheTimeOfDayOfTheDateSet() throws Exception {
        // The default zone is switched to GMT+2 and restored in finally, so other tests keep
        // theirs.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            DateField time = new DateField("Time", javax.microedition.lcdui.DateField.TIME);
            show(new Item[] {time});
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 14);
            now.set(Calendar.MINUTE, 30);
            time.setDate(now.getTime());
            // The text must show the local hour. The same moment is 12:30 in UTC, so formatting in
            // UTC would fail here.
            assertEquals("14:30", time.getText());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void untiledThumbIsDrawnAndScalingDownStaysInTheImage() throws Exception {
        ScrollBar bar = new ScrollBar();
        bar.thumbImage = Image.createImage(3, 5);
        Graphics thumb = bar.thumbImage.getGraphics();
        thumb.setColor(0);
        thumb.fillRect(0, 0, 3, 5);
        bar.startScroll(20, 50, 100, -20, 50, 0, -1, 1);   // not tiled: one image, 10 below the top
        Image screen = Image.createImage(20, 100);
        // Same geometry as the tiled case, with one image instead of tiles: row 45 stays white and
        // row 52 is black.
        bar.paint(0, 40, 0, 20, screen.getGraphics());
        int[] column = new int[8];
        screen.getRGB(column, 0, 1, 1, 45, 1, 8);
        assertEquals(0xffffff, column[0] & 0xffffff);
        assertEquals(0, column[7] & 0xffffff);              // y 52: the image at 40 + 10

        int[] source = new int[16];
        for (int i = 0; i < 16; i++) {
            // Opaque pixels whose low bits equal their index, 0 to 15, so each output pixel shows
            // which source pixel it came from.
            source[i] = 0xff000000 | i;
        }
        int[] half = new int[16];
        PixelOps.scaleAboutCenter(50, 4, 4, source, half);
        // Index 5 is row 1, column 1 of the 4 by 4 output, and 0xff000000 is source pixel 0, the
        // top-left corner.
        assertEquals(0xff000000, half[5]);                  // the corner pixel moves in to the centre
    }
}
