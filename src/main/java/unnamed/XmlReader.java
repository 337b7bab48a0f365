package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The project's pull parser: kXML with namespace processing off, so names keep their prefix
 * ("a:UserInfo"). Events follow XmlPull: 1 end of document, 2 start tag, 3 end tag, 4 text.
 * Parse errors come out unchecked, since the readers that call next() have no try.
 */
public class XmlReader extends KXmlParser {

    public void setInput(InputStream in, String encoding) {
        try {
            super.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            // Only the message text is kept; the parse exception is not chained.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * After the end of the document it keeps returning 1.
     */
    public int next() {
        try {
            return super.next();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Same as next(), including its unchecked errors.
     */
    public int nextEvent() {
        return next();
    }

    public String getTagName() {
        return getName();
    }

    public String getAttributeValueAt(int index) {
        return getAttributeValue(index);
    }

    /**
     * Skips to the next start tag named element and returns the text of each of its child tags,
     * by tag name, up to its end tag; null when the document ends first.
     */
    public Hashtable readRecord(String element) {
        // The search starts at the next event, so a start tag the parser is already on is not
        // matched.
        int code = next();
        while (code != END_DOCUMENT && !(code == START_TAG && getName().equals(element))) {
            code = next();
        }
        if (code == END_DOCUMENT) {
            return null;
        }
        Hashtable fields = new Hashtable();
        String tag = "";
        // Stops at the matching end tag, or at the document end with the fields read so far.
        while ((code = next()) != END_DOCUMENT && !(code == END_TAG && getName().equals(element))) {
            if (code == START_TAG) {
                tag = getName();
            } else if (code == TEXT) {
                // Stored under the last start tag's name, so a repeated child tag keeps only its
                // last text.
                fields.put(tag, getText());
            }
        }
        return fields;
    }
}
