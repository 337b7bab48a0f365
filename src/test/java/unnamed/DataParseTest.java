/*
 * Checks the reply parsers against small hand-built XML documents, each read through a fresh
 * XmlReader over its UTF-8 bytes. Helper methods build the repeated records, so each test spells
 * out only the values it asserts. The tests cover list replies of several record kinds, the nested
 * details of a travel attached to its summary, receivers gathered from a sub-list, and empty or
 * one-element lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** The parsers on compact replies written as protocol.md gives them. */
public class DataParseTest {
    static XmlReader reader(String xml) throws Exception {
        XmlReader r = new XmlReader();
        r.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        return r;
    }

    /**
     * One a:UserInfo record; its nickname is what UserProfile.getUsername returns in the
     * assertions below.
     */
    static String user(int id, String nick, String feedback) {
        return "<a:UserInfo><a:UserID>" + id + "</a:UserID><a:Nickname>" + nick + "</a:Nickname>"
                + "<a:NumericFeedbacks>" + feedback + "</a:NumericFeedbacks></a:UserInfo>";
    }

    /**
     * One a:TravelInfo record with a fixed offerer name, offerer id 1 and feedback 4.5, which the
     * first test asserts. The when argument must contain a 'T', because Travel.parse splits at it.
     */
    static String travel(int id, String from, String to, String when) {
        return "<a:TravelInfo><a:TravelID>" + id + "</a:TravelID><a:Departure>" + from + "</a:Departure>"
                + "<a:Destination>" + to + "</a:Destination><a:DepartureDate>" + when + "</a:DepartureDate>"
                + "<a:Offerer>anna</a:Offerer><a:OffererID>1</a:OffererID>"
                + "<a:NumericFeedbacks>4.5</a:NumericFeedbacks></a:TravelInfo>";
    }

    /**
     * One a:StageInfo whose addresses sit inside a:Origin and a:Destination and whose vehicle is a
     * nested a:VehicleInfo. It also carries an a:EstimatedTime, the same tag name as a travel
     * detail value.
     */
    static String stage(String from, String to, int vehicleId) {
        return "<a:StageInfo><a:Origin><a:Address>" + from + "</a:Address></a:Origin>"
                + "<a:Destination><a:Address>" + to + "</a:Address></a:Destination>"
                + "<a:VehicleInfo><a:VehicleID>" + vehicleId + "</a:VehicleID><a:Brand>Fiat</a:Brand>"
                + "<a:Model>Panda</a:Model><a:Seats>3</a:Seats></a:VehicleInfo>"
                + "<a:Distance>120</a:Distance><a:EstimatedTime>90</a:EstimatedTime>"
                + "<a:EstimatedBudget>20</a:EstimatedBudget></a:StageInfo>";
    }

    @Test
    public void travelListSplitsTheDateAndKeepsALiveVector() throws Exception {
        TravelList list = TravelList.parse(reader("<a:ArrayOfTravelInfo xmlns:a=\"urn:carpool\">"
                + travel(7, "Milano", "Torino", "2026-12-20T08:30:00")
                + travel(9, "Roma", "Napoli", "2026-12-21T17:00:00") + "</a:ArrayOfTravelInfo>"));
        Vector travels = list.getTravels();
        assertEquals(2, travels.size());
        Travel first = (Travel) travels.elementAt(0);
        assertEquals(7, first.getId());
        assertEquals("Milano", first.getDepartureName());
        assertEquals("Torino", first.getDestination());
        // The departure value is split at its 'T': the part before it becomes the date and the
        // part after it the time.
        assertEquals("2026-12-20", first.getDate());
        assertEquals("08:30:00", first.getTime());
        assertEquals("anna", first.getOfferedBy());
        assertEquals(1, first.getOffererId());
        assertEquals(4.5f, first.getFeedbackPoints(), 0.001f);
        assertEquals(9, ((Travel) travels.elementAt(1)).getId());
        // Removing from the vector already fetched must show up in the next getTravels call, so
        // the list has to hand out its own vector rather than a copy.
        travels.removeElementAt(0);
        assertEquals(1, list.getTravels().size());
    }

    @Test
    public void travelDetailsReadValuesReservedUsersAndStagesWithTheirVehicles() throws Exception {
        TravelDetails details = TravelDetails.parse(reader("<a:TravelDetails xmlns:a=\"urn:carpool\">"
                + "<a:Cost>15.5</a:Cost><a:EstimatedTime>120</a:EstimatedTime><a:DeviationRadius>5</a:DeviationRadius>"
                + "<a:Notes>no pets</a:Notes><a:RealBudget>30</a:RealBudget><a:RealTime>130</a:RealTime>"
                + "<a:ExpirationDate>2026-12-19T00:00:00</a:ExpirationDate><a:AcceptSmokers>false</a:AcceptSmokers>"
                + "<a:Accomplished>false</a:Accomplished><a:Draft>false</a:Draft><a:Booked>true</a:Booked>"
                + "<a:InFavorite>false</a:InFavorite><a:Offered>false</a:Offered>"
                + "<a:LicenseRequested>true</a:LicenseRequested><a:RepetitionFrequency>false</a:RepetitionFrequency>"
                + "<a:ReservatedUsers>" + user(2, "bob", "3") + user(3, "carl", "1") + "</a:ReservatedUsers>"
                + stage("Milano", "Novara", 11) + stage("Novara", "Torino", 12) + "</a:TravelDetails>"));
        // The summary and the details come from two separate readers and are joined only through
        // setDetails.
        Travel travel = Travel.parse(reader(travel(7, "Milano", "Torino", "2026-12-20T08:30:00")));
        travel.setDetails(details);
        assertEquals("15.5", travel.getCost());
        assertEquals("no pets", travel.getNotes());
        // Unlike a:DepartureDate, the expiration value is kept whole, time part included.
        assertEquals("2026-12-19T00:00:00", travel.getExpirationDate());
        assertTrue(travel.isBooked());
        assertTrue(travel.isLicenseRequested());
        assertFalse(travel.isAcceptSmokers());
        Vector users = travel.getReservedUsers();
        assertEquals(2, users.size());
        // Index 1 holds the second user record, so the users keep document order.
        assertEquals("carl", ((UserProfile) users.elementAt(1)).getUsername());
        // Reads the public stages field, which setDetails has pointed at the parsed details'
        // vector.
        assertEquals(2, travel.stages.size());
        Stop second = (Stop) travel.stages.elementAt(1);
        assertEquals("Novara", second.getOriginAddress());
        assertEquals("Torino", second.getDestinationAddress());
    }

    @Test
    public void messageListGathersEveryReceiver() throws Exception {
        MessageListResponse list = MessageListResponse.parse(reader("<a:ArrayOfMessage xmlns:a=\"urn:carpool\">"
                + "<a:Message><a:Id>4</a:Id><a:Sender>anna</a:Sender>"
                + "<a:Receiver><a:string>bob</a:string><a:string>carl</a:string></a:Receiver>"
                + "<a:Title>Trip</a:Title><a:Text>See you</a:Text><a:Priority>true</a:Priority>"
                + "<a:IsRead>false</a:IsRead></a:Message>"
                + "<a:Message><a:Id>5</a:Id><a:Sender>bob</a:Sender><a:Receiver><a:string>anna</a:string></a:Receiver>"
                + "<a:Title>Re</a:Title><a:Text>Ok</a:Text><a:Priority>false</a:Priority>"
                + "<a:IsRead>true</a:IsRead></a:Message></a:ArrayOfMessage>"));
        assertEquals(2, list.messages.size());
        Message first = (Message) list.messages.elementAt(0);
        assertEquals(4, first.getId());
        // Every a:string inside a:Receiver is gathered and joined with a comma, without spaces.
        assertEquals("bob,carl", first.getReceivers());
        assertFalse(first.isRead());
        assertTrue(((Message) list.messages.elementAt(1)).isRead());

        // a message without a:Receiver has none
        Message none = Message.fromReader(reader("<a:Message><a:Id>6</a:Id><a:Sender>carl</a:Sender></a:Message>"));
        // Without a:Receiver, the receivers are the empty string rather than null.
        assertEquals("", none.getReceivers());
    }

    @Test
    public void vehicleList() throws Exception {
        VehicleListResponse list = VehicleListResponse.parse(reader("<a:ArrayOfVehicleInfo xmlns:a=\"urn:carpool\">"
                + "<a:VehicleInfo><a:VehicleID>11</a:VehicleID><a:Brand>Fiat</a:Brand><a:Model>Panda</a:Model>"
                + "<a:Seats>3</a:Seats></a:VehicleInfo><a:VehicleInfo><a:VehicleID>12</a:VehicleID>"
                + "<a:Brand>VW</a:Brand><a:Model>Golf</a:Model><a:Seats>4</a:Seats></a:VehicleInfo>"
                + "</a:ArrayOfVehicleInfo>"));
        assertEquals(2, list.vehicles.size());
        // The second record, which shows that each a:VehicleInfo gets its own values rather than
        // the first one's.
        Vehicle golf = (Vehicle) list.vehicles.elementAt(1);
        assertEquals(12, golf.getId());
        assertEquals("VW", golf.getBrand());
        assertEquals("Golf", golf.getModel());
        assertEquals(4, golf.getSeats());
    }

    @Test
    public void userList() throws Exception {
        // A list of a:UserInfo records, read through FeedbackListResponse into UserProfile
        // objects.
        FeedbackListResponse list = FeedbackListResponse.parse(reader("<a:ArrayOfUserInfo xmlns:a=\"urn:carpool\">"
                + user(2, "bob", "3.5") + user(3, "carl", "1") + "</a:ArrayOfUserInfo>"));
        assertEquals(2, list.users.size());
        UserProfile bob = (UserProfile) list.users.elementAt(0);
        assertEquals("bob", bob.getUsername());
        assertEquals(2, bob.getId());
        // The feedback text is parsed as a float, so 3.5 is compared with a small tolerance.
        assertEquals(3.5f, bob.getFeedbackPoints(), 0.001f);
    }

    @Test
    public void emptyListsAreEmptyNotNull() throws Exception {
        // A self-closing root, which the parser reports as a start tag directly followed by its
        // end tag, must still give an empty list.
        assertEquals(0, TravelList.parse(reader("<a:ArrayOfTravelInfo xmlns:a=\"urn:carpool\"/>")).getTravels().size());
        // An explicit empty root element likewise gives no items.
        assertEquals(0, Notification.parse(reader("<a:ArrayOfItemUpdate xmlns:a=\"urn:carpool\"></a:ArrayOfItemUpdate>")).items.size());
        // A single a:ItemUpdate carrying only a title and a date counts as one item.
        Notification one = Notification.parse(reader("<a:ArrayOfItemUpdate xmlns:a=\"urn:carpool\"><a:ItemUpdate>"
                + "<a:Title>New booking</a:Title><a:Date>2026-12-01T10:00:00</a:Date></a:ItemUpdate></a:ArrayOfItemUpdate>"));
        assertEquals(1, one.items.size());
    }
}
