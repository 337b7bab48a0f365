package unnamed;

import java.util.Vector;

/**
 * List of ListElement entries read one after another from the same parser.
 */
public class ElementList {
    private Vector entries = null;

    private ElementList() {
        entries = new Vector();
    }

    public static ElementList parse(TravelDetails parser) {
        ElementList res = new ElementList();
        res.readEntries(parser);
        return res;
    }

    /**
     * read the elements from a document
     * @param parser
     */
    public void readEntries(TravelDetails parser) {
        // Reading stops at the first null, so every entry must come before whatever ends the list.
        ListElement entry = ListElement.parse(parser);

        while ((entry != null)) {
            this.getEntries().addElement(entry);
            entry = ListElement.parse(parser);
        }
    }

    /**
     * The live vector is returned, so callers' changes affect this list.
     */
    public Vector getEntries() {
        return entries;
    }
}
