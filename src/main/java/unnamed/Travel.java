/*
 * Turns one a:TravelInfo record from an XmlReader into a Travel, and once setDetails has attached
 * a TravelDetails, serves the detail values through the same object. The summary fields are filled
 * only by parse. Every detail getter reads the attached details, so before setDetails it gives the
 * empty strings and false flags of a fresh TravelDetails. The public stages field and the details
 * object share one vector, and setDetails repoints both together.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A travel as listed by a search or a user's lists; its details are added by setDetails.
 */
public class Travel {
    private int id;
    private String departure = null;
    private String destination = null;
    private String date;
    private String time;
    private String offeredBy = null;
    private int offererId;
    private float feedbackPoints;

    /**
     * Never null: it holds a fresh, empty TravelDetails until setDetails replaces it. The stages
     * initialiser below copies its vector, which works because fields are initialised in textual
     * order.
     */
    private TravelDetails details = new TravelDetails();
    /** Stop entries of the travel; filled by setDetails. */
    public Vector stages = details.stages;

    /**
     * Private, so parse is the only way to obtain a Travel.
     */
    private Travel() {
    }

    /**
     * Reads one a:TravelInfo; returns null when none was left before the end of the document.
     */
    public static Travel parse(XmlReader parser) {
        Hashtable f = parser.readRecord("a:TravelInfo");
        if (f == null) {
            return null;
        }
        Travel res = new Travel();
        // A missing a:TravelID, a:OffererID or a:NumericFeedbacks gives a null string, and the
        // parse calls then throw rather than return a partly filled Travel.
        res.id = Integer.parseInt((String) f.get("a:TravelID"));
        res.departure = (String) f.get("a:Departure");
        res.destination = (String) f.get("a:Destination");
        res.offeredBy = (String) f.get("a:Offerer");
        res.offererId = Integer.parseInt((String) f.get("a:OffererID"));
        res.feedbackPoints = Float.parseFloat((String) f.get("a:NumericFeedbacks"));
        // a dateTime is split at the 'T' into the date and the time
        String dateTime = (String) f.get("a:DepartureDate");
        // Only the first 'T' counts: the date is everything before it and the time everything
        // after. A value without 'T' makes indexOf return -1, and substring(0, -1) throws.
        int t = dateTime.indexOf('T');
        res.date = dateTime.substring(0, t);
        res.time = dateTime.substring(t + 1);
        return res;
    }

    public void setDetails(TravelDetails details) {
        // Both assignments are needed. The getters read details, while a caller reading the public
        // stages field would otherwise still see the old, empty vector.
        this.details = details;
        this.stages = details.stages;
    }

    public int getId() {
        return id;
    }

    public String getDeparture() {
        return departure;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Same value as getDeparture; getDestinationName below likewise mirrors getDestination.
     */
    public String getDepartureName() {
        return departure;
    }

    public String getDestinationName() {
        return destination;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getOfferedBy() {
        return offeredBy;
    }

    public int getOffererId() {
        return offererId;
    }

    public float getFeedbackPoints() {
        return feedbackPoints;
    }

    public String getCost() {
        return details.cost;
    }

    public String getEstimatedTime() {
        return details.estimatedTime;
    }

    public String getDeviationRadius() {
        return details.deviationRadius;
    }

    public String getNotes() {
        return details.notes;
    }

    public String getRealBudget() {
        return details.realBudget;
    }

    public String getRealTime() {
        return details.realTime;
    }

    public String getExpirationDate() {
        return details.expirationDate;
    }

    public boolean isAcceptSmokers() {
        return details.acceptSmokers;
    }

    public boolean isAccomplished() {
        return details.accomplished;
    }

    public boolean isDraft() {
        return details.draft;
    }

    public boolean isBooked() {
        return details.booked;
    }

    public boolean isInFavorite() {
        return details.inFavorite;
    }

    public boolean isOffered() {
        return details.offered;
    }

    public boolean isLicenseRequested() {
        return details.licenseRequested;
    }

    public boolean isRepetitionFrequency() {
        return details.repetitionFrequency;
    }

    public Vector getReservedUsers() {
        return details.reservedUsers;
    }
}
