/*
 * Reads one travel stage from an XmlReader event stream. Inside an a:StageInfo element it collects
 * origin and destination addresses, distance, estimated time and budget from element text, then
 * parses a Vehicle once a:Destination closes. parse returns null when neither address was found,
 * which lets callers read stages in a loop until null.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * contains the details of a travel stage (if found)
 *
 */
public class Stop {
    public Stop() {
    }
    private String originAddress = null;
    private String destinationAddress = null;

    private String estimatedBudget = null;
    private String estimatedTime = null;
    private String distance = null;

    private Vehicle vehicle = null;

    public static Stop parse(XmlReader parser) {
        Stop res = new Stop();
        res.readStage(parser);

        // Having no addresses marks the stream as holding no further stage, even if other fields
        // were filled.
        if (res.getOriginAddress() == null && res.getDestinationAddress() == null) {
            return null;
        }

        return res;
    }

    /**
     * read Stage information
     * @param parser
     */
    public void readStage(XmlReader parser) {

        // stage turns true when a:StageInfo opens. orig and dst record which block the next
        // a:Address text belongs to, and tag holds the element name whose text may follow.
        boolean ended = false;
        boolean stage = false;
        boolean dst = false, orig = false;


        String tag = "";
        while (ended == false) {
            // Events before a:StageInfo are consumed and ignored. The loop ends when a:StageInfo
            // closes or the document ends.
            int code = parser.nextEvent();

            switch (code) {
                case XmlPullParser.START_TAG:
                    System.out.println(parser.getName());


                    if (parser.getName().equals("a:StageInfo")) {
                        stage = true;
                    }

                    if (stage) {
                        tag = parser.getName();
                        if (tag.equals("a:Origin")) {
                            orig = true;
                            dst = false;
                        }
                        if (tag.equals("a:Destination")) {
                            orig = false;
                            dst = true;
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (stage) {
                        if (parser.getName().equals("a:StageInfo")) {
                            stage = false;
                            ended = true;
                        } else if (parser.getName().equals("a:Destination")) {
                            // Vehicle.parse reads further events from the same parser, so whatever
                            // it consumes is skipped by this loop.
                            setVehicle(Vehicle.parse(parser));
                        }
                    }
                    // Clearing tag on every end tag keeps text between elements, such as
                    // whitespace, from overwriting a field.
                    tag = "";
                    break;

                case XmlPullParser.END_DOCUMENT:
                    ended = true;
                    break;

                case XmlPullParser.TEXT:
                    if (tag.equals("a:Distance")) distance = parser.getText();
                    if (tag.equals("a:EstimatedTime")) estimatedTime = parser.getText();
                    if (tag.equals("a:EstimatedBudget")) estimatedBudget = parser.getText();

                    if (tag.equals("a:Address")) {
                        // An a:Address seen before any a:Origin or a:Destination is ignored.
                        if (orig) {
                            originAddress = parser.getText();
                        } else if (dst) {
                            destinationAddress = parser.getText();
                        }
                    }
                    break;
            }
        }
    }

    public String getOriginAddress() {
        return this.originAddress;
    }

    public String getDestinationAddress() {
        return this.destinationAddress;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;

    }
}
