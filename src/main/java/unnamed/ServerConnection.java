/*
 * Turns each service call into a GET URL made from an operation name and name/value pairs, and
 * starts an HttpLoader whose listener is a Reply. The Reply parses the XML reply on the loader
 * thread, stores a result or an error message, then uses callSerially so that run() shows the
 * error or delivers the result on the event thread. A kind code chosen by the caller selects both
 * the parser and the MainMIDlet method that receives the result. Every call except login is
 * refused until setUsername has stored a user. A successful login also requests notifications.
 * Addresses from the last address search are kept so selectAddress can open the map at one of
 * them.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import velsabex.MainMIDlet;

/**
 * The client of the car-pooling service. Each request is an HTTP GET to the base URL from the
 * Server-URL application property, run on its own thread by an HttpLoader; the reply is parsed
 * there and handed to the matching MainMIDlet callback on the event thread.
 */
public class ServerConnection {
    /**
     * Where Select on the first row of the address list returns: 1 the search form, 4 the offer
     * form, 5 the book form, anything else the map form.
     */
    public static int addressTarget = 0;

    /**
     * Each kind picks a parser in Reply.parse and a target in Reply.deliver; ACK serves many
     * operations, which differ only in the ack text shown on success.
     */
    private static final int LOGIN = 0, NOTIFICATIONS = 1, PROFILE = 2, TRAVELS = 3, BOOKED = 4,
            OFFERED = 5, FAVORITES = 6, DETAILS = 7, VEHICLES = 8, MESSAGES = 9, UNREAD = 10,
            SENT = 11, FRIENDS = 12, BANNED = 13, REQUESTS_RECEIVED = 14, REQUESTS_SENT = 15,
            ADDRESSES = 16, ACK = 17, REMOVED_BOOKING = 18, INSERTED = 19, MARKED_READ = 20;

    private MainMIDlet midlet;
    /**
     * The operation name is appended directly, so this property must already end with whatever
     * separator the path needs before the name.
     */
    private String baseUrl;
    /**
     * Only a null check is made on it; the user sent with each request comes from the method's own
     * argument.
     */
    private String username = null;
    /** float[] {latitude, longitude} of each address of the last address search */
    private Vector addresses = new Vector();

    public ServerConnection(MainMIDlet midlet) {
        this.midlet = midlet;
        this.baseUrl = midlet.getAppProperty("Server-URL");
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void login(String user, String password) {
        // Goes through send rather than request, so it skips the logged-in check.
        send(LOGIN, null, "Login", new String[] {"username", user, "password", password});
    }

    public void requestProfile(String user, String userId) throws ServiceException {
        request(PROFILE, null, "GetProfile", new String[] {"username", user, "userId", userId});
    }

    public void searchTravels(String user, String departure, String destination, String fromDate,
            int start, int count, String toDate) throws ServiceException {
        // Numbers are sent as their decimal text through the "" + int concatenation.
        request(TRAVELS, null, "SearchTravels", new String[] {"username", user, "departure", departure,
                "destination", destination, "fromDate", fromDate, "toDate", toDate,
                "start", "" + start, "count", "" + count});
    }

    public void requestTravelDetails(String user, int travelId) throws ServiceException {
        request(DETAILS, null, "GetTravelDetails", new String[] {"username", user, "travelId", "" + travelId});
    }

    public void book(String user, String travelId, String departure, String destination, String seats,
            String deviation, String notes) throws ServiceException {
        // The ack text is what showInfoMessage displays once the reply arrives without an error.
        request(ACK, "Travel booked", "Book", new String[] {"username", user, "travelId", travelId,
                "departure", departure, "destination", destination, "seats", seats,
                "deviation", deviation, "notes", notes});
    }

    public void removeBooking(String user, String travelId) throws ServiceException {
        request(REMOVED_BOOKING, null, "RemoveBooking", new String[] {"username", user, "travelId", travelId});
    }

    public void addToFavorites(String user, String travelId) throws ServiceException {
        request(ACK, "Added to favorites", "AddToFavorites", new String[] {"username", user, "travelId", travelId});
    }

    public void requestBookedTravels(String user, int start, int count) throws ServiceException {
        request(BOOKED, null, "GetBookedTravels", new String[] {"username", user, "start", "" + start, "count", "" + count});
    }

    public void requestOfferedTravels(String user, int start, int count) throws ServiceException {
        request(OFFERED, null, "GetOfferedTravels", new String[] {"username", user, "start", "" + start, "count", "" + count});
    }

    public void requestFavorites(String user, int start, int count) throws ServiceException {
        request(FAVORITES, null, "GetFavorites", new String[] {"username", user, "start", "" + start, "count", "" + count});
    }

    public void requestVehicles(String user, String userId) throws ServiceException {
        request(VEHICLES, null, "GetVehicles", new String[] {"username", user, "userId", userId});
    }

    public void offerTravel(String user, String departure, String destination, String date, String seats,
            String notes, String deviationRadius, int travelId, int vehicleId, String vehicleModel,
            boolean repetitionFrequency, String estimatedTime, String budget, boolean draft,
            String expirationDate, boolean licenseRequested, boolean acceptSmokers) throws ServiceException {
        // Booleans go out as "true" or "false" through string concatenation.
        request(INSERTED, null, "OfferTravel", new String[] {"username", user, "departure", departure,
                "destination", destination, "date", date, "seats", seats, "notes", notes,
                "deviationRadius", deviationRadius, "travelId", "" + travelId, "vehicleId", "" + vehicleId,
                "vehicleModel", vehicleModel, "repetitionFrequency", "" + repetitionFrequency,
                "estimatedTime", estimatedTime, "budget", budget, "draft", "" + draft,
                "expirationDate", expirationDate, "licenseRequested", "" + licenseRequested,
                "acceptSmokers", "" + acceptSmokers});
    }

    public void requestMessages(String user, String userId, int start, int count) throws ServiceException {
        request(MESSAGES, null, "GetMessages", new String[] {"username", user, "userId", userId,
                "start", "" + start, "count", "" + count});
    }

    public void requestUnreadMessages(String user, String userId) throws ServiceException {
        request(UNREAD, null, "GetUnreadMessages", new String[] {"username", user, "userId", userId});
    }

    public void requestSentMessages(String user, String userId, int start, int count) throws ServiceException {
        request(SENT, null, "GetSentMessages", new String[] {"username", user, "userId", userId,
                "start", "" + start, "count", "" + count});
    }

    public void markMessageRead(String user, int messageId) throws ServiceException {
        request(MARKED_READ, null, "MarkMessageRead", new String[] {"username", user, "messageId", "" + messageId});
    }

    public void sendMessage(String user, String receivers, String title, String text, boolean priority)
            throws ServiceException {
        request(ACK, "Message sent", "SendMessage", new String[] {"username", user, "receivers", receivers,
                "title", title, "text", text, "priority", "" + priority});
    }

    public void requestFriendList(String user) throws ServiceException {
        request(FRIENDS, null, "GetFriends", new String[] {"username", user});
    }

    public void requestBannedList(String user) throws ServiceException {
        request(BANNED, null, "GetBannedUsers", new String[] {"username", user});
    }

    public void requestFriendRequestNotifications(String user) throws ServiceException {
        request(REQUESTS_RECEIVED, null, "GetFriendRequestNotifications", new String[] {"username", user});
    }

    public void requestFriendRequests(String user) throws ServiceException {
        request(REQUESTS_SENT, null, "GetFriendRequests", new String[] {"username", user});
    }

    public void addFriend(String user, String friend) throws ServiceException {
        request(ACK, "Friend request sent", "AddFriend", new String[] {"username", user, "friend", friend});
    }

    public void acceptFriendRequest(String user, String friendId) throws ServiceException {
        request(ACK, "Friend request accepted", "AcceptFriendRequest", new String[] {"username", user, "friendId", friendId});
    }

    public void denyFriendRequest(String user, String friendId) throws ServiceException {
        request(ACK, "Friend request denied", "DenyFriendRequest", new String[] {"username", user, "friendId", friendId});
    }

    public void removeFriend(String user, String friendId) throws ServiceException {
        request(ACK, "Friend removed", "RemoveFriend", new String[] {"username", user, "friendId", friendId});
    }

    public void banFriend(String user, String friendId) throws ServiceException {
        request(ACK, "Friend banned", "BanFriend", new String[] {"username", user, "friendId", friendId});
    }

    public void unbanFriend(String user, String friendId) throws ServiceException {
        request(ACK, "User unbanned", "UnbanFriend", new String[] {"username", user, "friendId", friendId});
    }

    public void searchAddress(String user, String state, String city, String address) throws ServiceException {
        request(ADDRESSES, null, "SearchAddress", new String[] {"username", user, "state", state,
                "city", city, "address", address});
    }

    /**
     * Opens the map at an address of the last address search.
     */
    public void selectAddress(int index) throws ServiceException {
        // Checked against the last search's results; a list row r maps to index r - 1 because of
        // the Back row.
        if (index < 0 || index >= addresses.size()) {
            throw new ServiceException("No such address");
        }
        float[] position = (float[]) addresses.elementAt(index);
        // Element 0 is the latitude and element 1 the longitude, in the order showAddresses stores
        // them.
        midlet.showMap(position[0], position[1]);
    }

    /**
     * Every request but the login needs a logged-in user.
     */
    private void request(int kind, String ack, String operation, String[] params) throws ServiceException {
        // Thrown before any connection is opened, so no Reply is created and no callback runs.
        if (username == null) {
            throw new ServiceException("Not logged in");
        }
        send(kind, ack, operation, params);
    }

    private void send(int kind, String ack, String operation, String[] params) {
        // For example, operation "Login" with pairs username="a b" and password="x1" yields
        // "Login?username=a%20b&password=x1" after the base URL.
        StringBuffer url = new StringBuffer(baseUrl).append(operation);
        // params must hold name/value pairs, so its length must be even; names are appended
        // without encoding.
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        HttpLoader loader = new HttpLoader(url.toString());
        // params[1] is passed as the user, so every caller puts the username pair first; LOGIN
        // delivery uses it for showLoggedIn and the follow-up request.
        loader.setListener(new Reply(kind, ack, params[1]));
        // The request runs on the loader's thread, so send returns before any reply arrives.
        loader.start();
    }

    /**
     * Percent-encodes the UTF-8 bytes of a value, all but A-Z a-z 0-9 - _ . ~
     */
    static String encode(String value) {
        StringBuffer sb = new StringBuffer();
        try {
            // A null value is sent as an empty parameter.
            byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // The mask turns signed bytes into the range 0 to 255 before comparing and
                // splitting them.
                int b = bytes[i] & 0xff;
                if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                        || b == '-' || b == '_' || b == '.' || b == '~') {
                    sb.append((char) b);
                } else {
                    // Writes the high and low 4 bits as hex digits: a space (0x20) becomes "%20",
                    // and UTF-8 "é" (0xC3 0xA9) becomes "%C3%A9".
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Rethrown as unchecked, so encode declares no checked exception.
            throw new RuntimeException(e.toString());
        }
        return sb.toString();
    }

    /**
     * One request's reply: parsed on the loader thread, handed to MainMIDlet on the event thread.
     */
    private class Reply implements ResourceListener, Runnable {
        private int kind;
        private String ack;
        private String user;
        /**
         * Written on the loader thread and read in run() on the event thread, after the hand-off
         * through callSerially.
         */
        private Object result = null;
        private String error = null;
        /**
         * Stays HTTP_OK unless onStatus runs, so a reply that arrives through handleStream is not
         * treated as a failed login.
         */
        private int status = HttpConnection.HTTP_OK;
        /**
         * Set by handleStream or onStatus, so onLoaded reports an unreachable server only when
         * neither of them ran.
         */
        private boolean answered = false;

        Reply(int kind, String ack, String user) {
            this.kind = kind;
            this.ack = ack;
            this.user = user;
        }

        public boolean handleStream(InputStream in, HttpConnection conn) {
            answered = true;
            try {
                XmlReader reader = new XmlReader();
                reader.setInput(in, "UTF-8");
                result = parse(reader);
            } catch (RuntimeException e) {
                error = "Error reading the reply: " + e.getMessage();
            }
            // Hands the stored outcome to the event thread, where run() shows or delivers it.
            midlet.getDisplay().callSerially(this);
            return false;
        }

        /**
         * ACK, REMOVED_BOOKING, INSERTED and MARKED_READ get null here, because their delivery
         * does not use a result.
         */
        private Object parse(XmlReader reader) {
            switch (kind) {
                case LOGIN:
                case PROFILE:
                    return UserProfile.parse(reader);
                case NOTIFICATIONS:
                    return Notification.parse(reader);
                case TRAVELS:
                case BOOKED:
                case OFFERED:
                case FAVORITES:
                    return TravelList.parse(reader);
                case DETAILS:
                    return TravelDetails.parse(reader);
                case VEHICLES:
                    return VehicleListResponse.parse(reader);
                case MESSAGES:
                case UNREAD:
                case SENT:
                    return MessageListResponse.parse(reader);
                case FRIENDS:
                case BANNED:
                case REQUESTS_RECEIVED:
                case REQUESTS_SENT:
                    return FeedbackListResponse.parse(reader);
                case ADDRESSES:
                    Vector rows = new Vector();
                    Hashtable row = reader.readRecord("a:AddressInfo");
                    // Collects records until readRecord returns null, so a reply with no addresses
                    // gives an empty Vector.
                    while (row != null) {
                        rows.addElement(row);
                        row = reader.readRecord("a:AddressInfo");
                    }
                    return rows;
                default:
                    return null;
            }
        }

        public void onStatus(int status) {
            answered = true;
            this.status = status;
            // For example, status 404 gives the message "Error 404".
            error = "Error " + status;
            midlet.getDisplay().callSerially(this);
        }

        public void onLoaded(HttpLoader loader) {
            if (!answered) {
                error = "Error: the server cannot be reached";
                midlet.getDisplay().callSerially(this);
            }
        }

        public boolean onLoadedNamed(HttpLoader loader, String line) {
            return true;
        }

        public void run() {
            // Checked before the error branch, so a 401 on login, or a login reply that parsed to
            // null without an error, shows the login failure alert instead of an error message.
            if (kind == LOGIN && (status == HttpConnection.HTTP_UNAUTHORIZED || (error == null && result == null))) {
                // a wrong user or password: the login form's failure alert
                midlet.showLoggedIn(null, null);
            } else if (error != null) {
                midlet.showErrorMessage(error);
            } else {
                deliver();
            }
        }

        private void deliver() {
            switch (kind) {
                case LOGIN:
                    midlet.showLoggedIn(user, (UserProfile) result);
                    // Uses send, so this follow-up goes out even if setUsername has not run yet.
                    send(NOTIFICATIONS, null, "GetNotifications", new String[] {"username", user});
                    break;
                case NOTIFICATIONS:
                    midlet.showNotification((Notification) result);
                    break;
                case PROFILE:
                    midlet.showProfile((UserProfile) result);
                    break;
                case TRAVELS:
                    midlet.showTravelList((TravelList) result);
                    break;
                case BOOKED:
                    midlet.showBookedTravels((TravelList) result);
                    break;
                case OFFERED:
                    midlet.showOfferedTravels((TravelList) result);
                    break;
                case FAVORITES:
                    midlet.showFavoriteTravels((TravelList) result);
                    break;
                case DETAILS:
                    midlet.showTravelDetails((TravelDetails) result);
                    break;
                case VEHICLES:
                    midlet.showVehicleList((VehicleListResponse) result);
                    break;
                case MESSAGES:
                    midlet.showMessageSplit((MessageListResponse) result);
                    break;
                case UNREAD:
                    midlet.showMessages((MessageListResponse) result);
                    break;
                case SENT:
                    midlet.showSentMessages((MessageListResponse) result);
                    break;
                case FRIENDS:
                    midlet.showFriendList((FeedbackListResponse) result);
                    break;
                case BANNED:
                    midlet.showBannedList((FeedbackListResponse) result);
                    break;
                case REQUESTS_RECEIVED:
                    midlet.showFriendRequestNotifications((FeedbackListResponse) result);
                    break;
                case REQUESTS_SENT:
                    midlet.showSentFriendRequests((FeedbackListResponse) result);
                    break;
                case ADDRESSES:
                    showAddresses((Vector) result);
                    break;
                case ACK:
                    midlet.showInfoMessage(ack);
                    break;
                case REMOVED_BOOKING:
                    midlet.removeBookedTravel();
                    break;
                case INSERTED:
                    midlet.showInsertedMessage();
                    break;
                case MARKED_READ:
                    midlet.removeSelectedMessage();
                    break;
            }
        }

        /**
         * Row 0 of the address list leads back; the addresses follow.
         */
        private void showAddresses(Vector rows) {
            // Cleared before refilling so indices match the new list and no stale entry can be
            // selected.
            addresses.removeAllElements();
            Commands list = midlet.getSelectAddressList();
            list.deleteAll();
            // Row 0 leads back, which shifts each address down one row from its index in
            // addresses.
            list.append("Back", null);
            for (int i = 0; i < rows.size(); i++) {
                Hashtable row = (Hashtable) rows.elementAt(i);
                list.append((String) row.get("a:Address"), null);
                // Latitude is stored first, matching how selectAddress reads the pair.
                addresses.addElement(new float[] {Float.parseFloat((String) row.get("a:Latitude")),
                        Float.parseFloat((String) row.get("a:Longitude"))});
            }
            midlet.showScreen(null, list);
        }
    }
}
