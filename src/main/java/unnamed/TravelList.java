package unnamed;

import java.util.Vector;

/**
 * List of Travel entries read one after another from the same parser.
 */
public class TravelList {
    private Vector entries = null;

    private TravelList() {
        entries = new Vector();
    }

    /**
     * Always returns a list; a document without a:TravelInfo gives an empty one.
     */
    public static TravelList parse(XmlReader parser) {
        TravelList res = new TravelList();
        res.readEntries(parser);
        return res;
    }

    /**
     * read the elements from a document
     * @param parser
     */
    public void readEntries(XmlReader parser) {
        // Reading stops at the first null, so every entry must come before whatever ends the list.
        Travel entry = Travel.parse(parser);

        // Each parse resumes where the last record ended.
        while ((entry != null)) {
            this.getTravels().addElement(entry);
            entry = Travel.parse(parser);
        }
    }

    /**
     * The live vector is returned, so callers' changes affect this list.
     */
    public Vector getTravels() {
        return entries;
    }
}
