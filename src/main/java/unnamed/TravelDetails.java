/*
 * Builds a TravelDetails from a pull parser in one forward pass over a single stream: the value
 * tags are read here, and then the user and stage parsers continue from where this loop stops.
 * Every string field starts as "" and every flag as false, so a tag absent from the reply leaves
 * that default. Travel's getters read these package fields directly.
 */
package unnamed;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * The details of a travel: the values, then the reserved users, then the stages, read in that
 * order because UserProfile stops at the a:ReservatedUsers end tag and Stop only at the end of
 * the document.
 */
public class TravelDetails {
    String cost = "";
    String estimatedTime = "";
    String deviationRadius = "";
    String notes = "";
    String realBudget = "";
    String realTime = "";
    String expirationDate = "";
    boolean acceptSmokers, accomplished, draft, booked, inFavorite, offered, licenseRequested,
            repetitionFrequency;
    Vector reservedUsers = new Vector();
    Vector stages = new Vector();

    TravelDetails() {
    }

    public static TravelDetails parse(XmlReader parser) {
        TravelDetails res = new TravelDetails();
        // The name of the most recent start tag. Any end tag resets it, so whitespace between tags
        // reaches setField with an empty name and matches nothing.
        String tag = "";
        int code = parser.next();
        // Stopping at the a:ReservatedUsers start tag keeps the stages' own tags, such as their
        // a:EstimatedTime, out of setField, so they cannot overwrite the travel's values.
        while (code != XmlPullParser.END_DOCUMENT && !(code == XmlPullParser.START_TAG && parser.getName().equals("a:ReservatedUsers"))) {
            if (code == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (code == XmlPullParser.END_TAG) {
                tag = "";
            } else if (code == XmlPullParser.TEXT) {
                res.setField(tag, parser.getText());
            }
            code = parser.next();
        }
        UserProfile user = UserProfile.parse(parser);
        while (user != null) {
            res.reservedUsers.addElement(user);
            user = UserProfile.parse(parser);
        }
        Stop stage = Stop.parse(parser);
        while (stage != null) {
            res.stages.addElement(stage);
            stage = Stop.parse(parser);
        }
        return res;
    }

    private void setField(String tag, String text) {
        // Only the exact text "true" sets a flag; any other text, "True" included, leaves it
        // false.
        boolean flag = text.equals("true");
        // The tag names are distinct, so at most one branch assigns, and an unknown tag changes
        // nothing.
        if (tag.equals("a:Cost")) cost = text;
        if (tag.equals("a:EstimatedTime")) estimatedTime = text;
        if (tag.equals("a:DeviationRadius")) deviationRadius = text;
        if (tag.equals("a:Notes")) notes = text;
        if (tag.equals("a:RealBudget")) realBudget = text;
        if (tag.equals("a:RealTime")) realTime = text;
        if (tag.equals("a:ExpirationDate")) expirationDate = text;
        if (tag.equals("a:AcceptSmokers")) acceptSmokers = flag;
        if (tag.equals("a:Accomplished")) accomplished = flag;
        if (tag.equals("a:Draft")) draft = flag;
        if (tag.equals("a:Booked")) booked = flag;
        if (tag.equals("a:InFavorite")) inFavorite = flag;
        if (tag.equals("a:Offered")) offered = flag;
        if (tag.equals("a:LicenseRequested")) licenseRequested = flag;
        if (tag.equals("a:RepetitionFrequency")) repetitionFrequency = flag;
    }
}
