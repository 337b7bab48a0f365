package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator's MIDP implementation without a window: what Headless sets up, minus a MIDlet. */
public final class MicroEmuTestSupport {
    /**
     * Built once by init and shared by every test in the JVM, so screens, record stores and
     * application properties carry over between tests.
     */
    private static Common common;
    private static EmulatorContext context;
    private static MIDlet midlet;

    private MicroEmuTestSupport() {
    }

    /** Idempotent; record stores live in memory. appProperties: key, value, key, value, ... */
    public static synchronized Common init(String[] appProperties) {
        // Only the first call builds the emulator. Later calls just add their properties to the
        // same set, so properties from earlier tests stay in place.
        if (common == null) {
            context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // Names are resolved relative to this class, so "/logo.png" must be written with
                // the leading slash to be found at the classpath root.
                public InputStream getResourceAsStream(String name) {
                    return MicroEmuTestSupport.class.getResourceAsStream(name);
                }
                // No platform request is ever served.
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
            // "--rms memory" keeps record stores in memory, so they last only as long as the JVM.
            common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})), device, J2SEDevice.class);
        }
        // Reads the properties in key, value pairs. An odd last key is ignored: {"a", "1", "b"}
        // sets only "a". An empty array sets nothing.
        for (int i = 0; i + 1 < appProperties.length; i += 2) {
            putAppProperty(appProperties[i], appProperties[i + 1]);
        }
        return common;
    }

    /** A MIDlet for the display and the resources; created once. */
    public static synchronized Display display() {
        // All Display lookups go through this one MIDlet, so every test shares one Display.
        if (midlet == null) {
            midlet = new MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            };
            org.microemu.MIDletBridge.setCurrentMIDlet(midlet);   // for the emulator's own threads
        }
        return Display.getDisplay(midlet);
    }

    /** Makes the screen current and waits until it is shown (setCurrent takes effect later). */
    public static void show(Displayable screen) throws InterruptedException {
        display().setCurrent(screen);
        waitFor(screen);
    }

    /** Waits until the screen is current and shown; fails after two seconds. */
    public static void waitFor(Displayable screen) throws InterruptedException {
        // Polls 200 times at 10 ms, about two seconds. isShown only ends the wait early;
        // afterwards just the current screen is checked.
        for (int i = 0; i < 200 && !(display().getCurrent() == screen && screen.isShown()); i++) {
            Thread.sleep(10);
        }
        if (display().getCurrent() != screen) {
            throw new AssertionError("not shown: " + screen + ", current: " + display().getCurrent());
        }
    }

    /**
     * Presses and releases a device button by its name in device.xml ("SELECT", "UP", "5", "SOFT1"...).
     * Soft buttons go through the input method, which turns them into commands; the other keys go
     * straight to the display, since the input method delivers releases 50 ms late.
     */
    public static void press(String buttonName) {
        // Assumes the J2SE device. The name must match exactly, case included, and only the first
        // button with that name is pressed.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (!button.getName().equals(buttonName)) {
                continue;
            }
            if (buttonName.startsWith("SOFT")) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
            } else {
                // Press and release are sent back to back, with no delay between them.
                org.microemu.DisplayAccess access = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
                access.keyPressed(button.getKeyCode());
                access.keyReleased(button.getKeyCode());
            }
            return;
        }
        // An unknown name fails loudly, so a misspelt key cannot silently press nothing.
        throw new IllegalArgumentException("no button " + buttonName);
    }

    /** Waits until the emulator's event thread has handled what was queued before. */
    public static void settle() throws InterruptedException {
        // A one-element array, because the anonymous Runnable can only capture final locals. If
        // the event thread does not run it within about two seconds, this returns without failing.
        final boolean[] done = new boolean[1];
        display().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
        }
    }

    /** Repaints the current screen off-screen and saves the phone screen (with the soft keys) as target/name.png. */
    public static java.awt.image.BufferedImage saveScreen(String name) throws Exception {
        // init must have run first, since context is null until then. The current screen must be a
        // Canvas, or the cast below throws.
        NoUiDisplayComponent component = (NoUiDisplayComponent) context.getDisplayComponent();
        ((javax.microedition.lcdui.Canvas) display().getCurrent()).repaint();
        for (int i = 0; i < 200 && component.getDisplayImage() == null; i++) {
            Thread.sleep(10);
        }
        // The first image can appear before the requested repaint has run, so wait for the event
        // queue before reading it.
        settle();
        J2SEMutableImage image = (J2SEMutableImage) component.getDisplayImage();
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) image.getImage();
        // The path is relative to the working directory, and a file of the same name is
        // overwritten.
        javax.imageio.ImageIO.write(screen, "png", new java.io.File("target/" + name + ".png"));
        return screen;
    }

    /** Common.jad (the application properties) is protected: reached by reflection. */
    static void putAppProperty(String key, String value) {
        // Also fails if the key is not a valid manifest attribute name, which Attributes.Name
        // rejects. Renaming the "jad" field breaks this at run time, not at compile time.
        try {
            java.lang.reflect.Field f = Common.class.getDeclaredField("jad");
            f.setAccessible(true);
            ((java.util.jar.Manifest) f.get(common)).getMainAttributes().put(new Attributes.Name(key), value);
        } catch (Exception e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e.toString());
        }
    }
}
