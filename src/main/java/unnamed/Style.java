package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Look of a screen or an item: a few plain fields and attributes under numeric keys. Every keyed
 * getter returns null when the key is absent, so callers keep their own value then.
 */
public class Style {
    public Font font;
    public int color;
    public Backdrop background;
    public Decoration2 border;
    public int marginTop;
    public int marginBottom;
    public int horizontalMargin;
    public int padding;
    public int layoutFlags;
    public String title;

    private final Hashtable attributes = new Hashtable();

    /** Sets an attribute (null removes it) and returns this style, so settings can be chained. */
    public Style set(int key, Object value) {
        if (value == null) {
            // The int key is boxed because Hashtable needs objects; equal Integers find the same
            // entry.
            attributes.remove(new Integer(key));
        } else {
            attributes.put(new Integer(key), value);
        }
        return this;
    }

    public Object getObject(int key) {
        return attributes.get(new Integer(key));
    }

    /**
     * Returns exactly what getObject returns.
     */
    public Object getAttribute(int key) {
        return getObject(key);
    }

    public Style getSubStyle(int key) {
        // These casts throw ClassCastException when the value under the key has another type.
        return (Style) getObject(key);
    }

    public Integer getInt(int key) {
        return (Integer) getObject(key);
    }

    public Integer getInteger(int key) {
        return getInt(key);
    }

    public Boolean getBoolean(int key) {
        return (Boolean) getObject(key);
    }

    public String getString(int key) {
        return (String) getObject(key);
    }

    public ColorValue getColorValue(int key) {
        return (ColorValue) getObject(key);
    }

    /** The text colour. */
    public int getColor() {
        return color;
    }

    /** Called when a screen replaces this style; shared styles stay usable, only the background stops. */
    public void dispose() {
        // The background may be null; no other field is changed.
        if (background != null) {
            background.stop();
        }
    }
}
