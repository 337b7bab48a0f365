package unnamed;

import java.util.Hashtable;

/**
 * One notification: something that changed on the site.
 */
public class ItemUpdate {
    private Hashtable fields;

    private ItemUpdate(Hashtable fields) {
        this.fields = fields;
    }

    /**
     * Reads the next a:ItemUpdate (a:Title, a:Date); null at the end of the document.
     */
    public static ItemUpdate parse(XmlReader parser) {
        // readRecord returns null once no further a:ItemUpdate record follows.
        Hashtable f = parser.readRecord("a:ItemUpdate");
        // The field table is kept as returned, without a copy.
        return f == null ? null : new ItemUpdate(f);
    }
}
