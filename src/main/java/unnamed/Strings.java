package unnamed;

import java.util.Hashtable;

/**
 * Texts of the user interface by key.
 */
public class Strings {
    private static Hashtable texts = new Hashtable();

    static {
        texts.put("ViewProfile", "View Profile");
    }

    /**
     * An unknown key gives the key itself.
     */
    public static String get(String key) {
        String text = (String) texts.get(key);
        // An unknown key shows the key itself, never null.
        return text == null ? key : text;
    }
}
