package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * What the screens of the toolkit share: the display, the current screen, the animator, the
 * default styles and commands, and image loading.
 */
public final class AppUi {
    public static Display display;
    public static MIDlet midlet;
    public static GameCanvas currentScreen;
    public static Animator animator;

    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 1);

    /** Items; attribute 3 is the style of their labels. */
    public static final Style defaultStyle = new Style();
    /** A focused item, and a focused item that holds items. */
    public static final Style focusStyle = new Style();
    public static final Style groupFocusStyle = new Style();
    /** The input-mode hint of a screen. */
    public static final Style tooltipStyle = new Style();
    /** Menu screens and their rows; alerts. */
    public static final Style menuStyle = new Style();
    public static final Style menuItemStyle = new Style();
    public static final Style alertStyle = new Style();
    /** The symbol list screen, and its rows. */
    public static final Style listStyle = new Style();
    public static final Style symbolIcon = new Style();

    private static final Hashtable typeStyles = new Hashtable();
    private static final Hashtable images = new Hashtable();

    static {
        Style labelStyle = new Style();
        labelStyle.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // A background of -1 means none.
        item(defaultStyle, labelStyle, -1);
        // The two focus styles differ from the default only in their background colour.
        item(focusStyle, labelStyle, 0xa8c4ec);
        item(groupFocusStyle, labelStyle, 0xdce6f5);
        typeStyles.put("textfield", item(new Style(), labelStyle, 0xeeeeee));
        // Date fields share the text field's Style object itself, so changing one changes both.
        typeStyles.put("datefield", typeStyles.get("textfield"));
        // scroll bar: width 3 (119), grey (120)
        typeStyles.put("scrollbar", new Style().set(119, new Integer(3)).set(120, new Integer(0x808080)));
        tooltipStyle.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tooltipStyle.background = fill(0xffffc0);
        tooltipStyle.padding = 1;
        // Menu rows are item styles with padding 3 instead of 2.
        item(menuItemStyle, labelStyle, -1).padding = 3;
        alertStyle.layoutFlags = javax.microedition.lcdui.Item.LAYOUT_VCENTER;   // content centred vertically
        symbolIcon.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        symbolIcon.padding = 2;
    }

    private AppUi() {
    }

    /** An item style with the default font; background -1 for none. */
    private static Style item(Style style, Style labelStyle, int background) {
        style.font = Font.getDefaultFont();
        style.padding = 2;
        // A margin of 1 separates stacked items.
        style.marginBottom = 1;
        style.background = background != -1 ? fill(background) : null;
        // set returns the style, so the result of item can be chained as the menu row style is.
        return style.set(3, labelStyle);
    }

    /** A plain fill drawn with lines (MicroEmulator draws drawRGB pixels without the translation). */
    private static Backdrop fill(int color) {
        return new GradientFill(color, color, color, color);
    }

    /** The default style of items of a type (see Item.getTypeName). */
    public static Style styleFor(String typeName) {
        // Unknown type names fall back to defaultStyle, which all such items then share.
        Style style = (Style) typeStyles.get(typeName);
        return style != null ? style : defaultStyle;
    }

    /** The style of a screen created without one; it carries the screen's title. */
    public static Style defaultAttributes(GameCanvas screen) {
        Style style = new Style();
        // A new style on every call, so screens never share one.
        style.title = screen.title;
        return style;
    }

    /** Shows next; null, as the program does on leaving, only leaves no screen of the toolkit current. */
    public static void setCurrent(Display display, Displayable next) {
        if (next == null) {
            // Clearing currentScreen stops the animator from rendering a screen that is no longer
            // shown.
            currentScreen = null;
        }
        // A null next is still passed on to the display.
        display.setCurrent(next);
    }

    /**
     * An image from the application's resources ("/name.png"; a name without the slash is taken
     * from the root). requester is who asked: resources load at once, so nobody is called back.
     */
    public static Image loadImage(String url, Object requester, boolean cache) throws IOException {
        // Keyed by the url exactly as given, so "a.png" and "/a.png" are cached separately.
        Image image = (Image) images.get(url);
        if (image == null) {
            // A missing resource throws IOException from createImage, and the exception reaches
            // the caller.
            image = Image.createImage(url.startsWith("/") ? url : "/" + url);
            // With cache false, an image stored by an earlier caching call is still returned from
            // the cache.
            if (cache) {
                images.put(url, image);
            }
        }
        return image;
    }
}
