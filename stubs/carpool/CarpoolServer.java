/*
 * Stand-in for the car-pooling web service that the MIDlet's ServerConnection calls, which cannot
 * be had here. It serves every operation of the project's protocol (HTTP GET on
 * 127.0.0.1:<port>/<Operation>?name=value&..., compact XML replies with the prefix a:) from state
 * kept in memory, loaded at start from seed.txt beside this file. Not the real service: no
 * database, no security beyond the password check of Login.
 */
package carpool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CarpoolServer implements HttpHandler {
    static final String[] USER_TAGS = {"UserID", "Nickname", "Name", "Surname", "Address", "City",
            "Email", "PhoneNumber", "Age", "Birthday", "Gender", "Smoker", "DrivingLicense",
            "NumericFeedbacks"};
    static final String[] TRAVEL_TAGS = {"TravelID", "Departure", "Destination", "DepartureDate",
            "Offerer", "OffererID", "NumericFeedbacks"};
    /** The stored values of a travel's details; Booked, InFavorite and Offered go before index 10. */
    static final String[] DETAIL_TAGS = {"Cost", "EstimatedTime", "DeviationRadius", "Notes",
            "RealBudget", "RealTime", "ExpirationDate", "AcceptSmokers", "Accomplished", "Draft",
            "LicenseRequested", "RepetitionFrequency"};
    static final String[] VEHICLE_TAGS = {"VehicleID", "Brand", "Model", "Seats"};
    static final String[] STAGE_TAGS = {"Distance", "EstimatedTime", "EstimatedBudget"};
    static final String[] PLACE_TAGS = {"Address", "Latitude", "Longitude"};
    static final String[] ITEM_TAGS = {"Title", "Date"};

    /** A user; info holds the values of USER_TAGS, vehicles the String[] of VEHICLE_TAGS. */
    static class User {
        int id;
        String name, password;
        String[] info;
        Vector vehicles = new Vector(), favorites = new Vector(), notices = new Vector();
    }

    static class Travel {
        int id, seats;
        User offerer;
        String departure, destination, date;
        String[] details;
        /** String[] origin, destination, vehicle id, then the values of STAGE_TAGS. */
        Vector stages = new Vector();
        Vector reserved = new Vector();
        Hashtable booked = new Hashtable();

        int seatsLeft() {
            int left = seats;
            for (int i = 0; i < reserved.size(); i++) {
                left -= ((Integer) booked.get(reserved.elementAt(i))).intValue();
            }
            return left;
        }
    }

    static class Msg {
        int id;
        User sender;
        String title, text;
        boolean priority;
        Vector receivers = new Vector(), readBy = new Vector();
    }

    /** A refused request: the HTTP status and a short plain-text reason. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private HttpServer server;
    private Vector users = new Vector(), travels = new Vector(), messages = new Vector();
    private Vector places = new Vector();
    private Hashtable vehicles = new Hashtable();
    /** Keys "friend|a|b" (stored both ways), "ban|a|b" (a bans b), "request|a|b" (a asked b). */
    private Hashtable relations = new Hashtable();
    private Hashtable loggedIn = new Hashtable();
    private int nextTravelId = 1, nextMessageId = 1;

    /**
     * Starts a server on 127.0.0.1 at port (0 = an ephemeral one) with the state read from seed,
     * or from the seed.txt beside this class when seed is null.
     */
    public static CarpoolServer start(int port, InputStream seed) throws IOException {
        CarpoolServer s = new CarpoolServer();
        s.load(seed != null ? seed : CarpoolServer.class.getResourceAsStream("seed.txt"));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: CarpoolServer [port]; the port may also be set as -Dcarpool.port (default 8180). */
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("carpool.port", "8180");
        CarpoolServer s = start(Integer.parseInt(port), null);
        System.out.println("Car-pooling stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                body = answer(path.substring(path.lastIndexOf('/') + 1), query(ex.getRequestURI().getRawQuery()));
            }
        } catch (Refusal r) {
            status = r.status;
            body = r.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = e.toString();
        }
        byte[] out = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", (status == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Hashtable query(String raw) throws Refusal {
        Hashtable p = new Hashtable();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        try {
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            throw new Refusal(400, "malformed query");
        }
        return p;
    }

    private String answer(String op, Hashtable p) throws Refusal {
        StringBuffer x = new StringBuffer();
        if (op.equals("Login")) {
            User u = find(param(p, "username"));
            if (u == null || !u.password.equals(param(p, "password"))) {
                throw new Refusal(401, "wrong user or password");
            }
            loggedIn.put(u.name, u);
            record(x, "UserInfo", USER_TAGS, u.info);
            return doc(x);
        }
        User me = (User) loggedIn.get(param(p, "username"));
        if (me == null) {
            throw new Refusal(401, param(p, "username") + " is not logged in");
        }
        if (op.equals("GetNotifications")) {
            x.append("<a:ArrayOfItemUpdate>");
            for (int i = 0; i < me.notices.size(); i++) {
                record(x, "ItemUpdate", ITEM_TAGS, (String[]) me.notices.elementAt(i));
            }
            x.append("</a:ArrayOfItemUpdate>");
            me.notices.removeAllElements();
        } else if (op.equals("GetProfile")) {
            record(x, "ProfileInfo", USER_TAGS, userById(p, "userId").info);
        } else if (op.equals("SearchTravels")) {
            String from = date(p, "fromDate"), to = date(p, "toDate");
            String dep = param(p, "departure"), dest = param(p, "destination");
            Vector found = new Vector();
            for (int i = 0; i < travels.size(); i++) {
                Travel t = (Travel) travels.elementAt(i);
                String day = t.date.substring(0, 10);
                if (contains(t.departure, dep) && contains(t.destination, dest) && !t.details[9].equals("true")
                        && (from.length() == 0 || day.compareTo(from) >= 0)
                        && (to.length() == 0 || day.compareTo(to) <= 0)) {
                    int at = found.size();
                    while (at > 0 && ((Travel) found.elementAt(at - 1)).date.compareTo(t.date) > 0) {
                        at--;
                    }
                    found.insertElementAt(t, at);
                }
            }
            travels(x, page(found, p));
        } else if (op.equals("GetBookedTravels") || op.equals("GetOfferedTravels")) {
            Vector found = new Vector();
            for (int i = 0; i < travels.size(); i++) {
                Travel t = (Travel) travels.elementAt(i);
                if (op.equals("GetBookedTravels") ? t.booked.containsKey(me) : t.offerer == me) {
                    found.addElement(t);
                }
            }
            travels(x, page(found, p));
        } else if (op.equals("GetFavorites")) {
            travels(x, page(me.favorites, p));
        } else if (op.equals("GetTravelDetails")) {
            details(x, travel(p), me);
        } else if (op.equals("Book")) {
            Travel t = travel(p);
            param(p, "departure");
            param(p, "destination");
            param(p, "deviation");
            param(p, "notes");
            book(me, t, number(p, "seats"));
            t.offerer.notices.addElement(new String[] {me.name + " booked " + t.departure + " - " + t.destination, now()});
            return ack();
        } else if (op.equals("RemoveBooking")) {
            Travel t = travel(p);
            if (t.booked.remove(me) == null) {
                throw new Refusal(409, me.name + " has not booked travel " + t.id);
            }
            t.reserved.removeElement(me);
            return ack();
        } else if (op.equals("AddToFavorites")) {
            Travel t = travel(p);
            if (!me.favorites.contains(t)) {
                me.favorites.addElement(t);
            }
            return ack();
        } else if (op.equals("GetVehicles")) {
            Vector list = userById(p, "userId").vehicles;
            x.append("<a:ArrayOfVehicleInfo>");
            for (int i = 0; i < list.size(); i++) {
                record(x, "VehicleInfo", VEHICLE_TAGS, (String[]) list.elementAt(i));
            }
            x.append("</a:ArrayOfVehicleInfo>");
        } else if (op.equals("OfferTravel")) {
            offer(me, p);
            return ack();
        } else if (op.equals("GetMessages") || op.equals("GetUnreadMessages") || op.equals("GetSentMessages")) {
            number(p, "userId");
            boolean sent = op.equals("GetSentMessages"), unread = op.equals("GetUnreadMessages");
            Vector found = new Vector();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Msg m = (Msg) messages.elementAt(i);
                if (sent ? m.sender == me : m.receivers.contains(me) && !(unread && m.readBy.contains(me))) {
                    found.addElement(m);
                }
            }
            if (!unread) {
                found = page(found, p);
            }
            x.append("<a:ArrayOfMessage>");
            for (int i = 0; i < found.size(); i++) {
                Msg m = (Msg) found.elementAt(i);
                message(x, m, sent ? m.readBy.size() == m.receivers.size() : m.readBy.contains(me));
            }
            x.append("</a:ArrayOfMessage>");
        } else if (op.equals("MarkMessageRead")) {
            int id = number(p, "messageId");
            for (int i = 0; i < messages.size(); i++) {
                Msg m = (Msg) messages.elementAt(i);
                if (m.id == id && m.receivers.contains(me)) {
                    if (!m.readBy.contains(me)) {
                        m.readBy.addElement(me);
                    }
                    return ack();
                }
            }
            throw new Refusal(404, "unknown message " + id);
        } else if (op.equals("SendMessage")) {
            send(me, param(p, "receivers"), param(p, "title"), param(p, "text"), flag(p, "priority"));
            return ack();
        } else if (op.equals("GetFriends")) {
            users(x, related("friend", me, true));
        } else if (op.equals("GetBannedUsers")) {
            users(x, related("ban", me, true));
        } else if (op.equals("GetFriendRequestNotifications")) {
            users(x, related("request", me, false));
        } else if (op.equals("GetFriendRequests")) {
            users(x, related("request", me, true));
        } else if (op.equals("AddFriend")) {
            User f = find(param(p, "friend"));
            if (f == null) {
                throw new Refusal(404, "unknown user " + param(p, "friend"));
            }
            if (f == me || has("friend", me, f) || has("ban", me, f) || has("ban", f, me)
                    || has("request", me, f) || has("request", f, me)) {
                throw new Refusal(409, "already friends, asked or banned: " + f.name);
            }
            relate("request", me, f, true);
            f.notices.addElement(new String[] {me.name + " sent you a friend request", now()});
            return ack();
        } else if (op.equals("AcceptFriendRequest") || op.equals("DenyFriendRequest")) {
            User f = userById(p, "friendId");
            refuseUnless(has("request", f, me), "no friend request from " + f.name);
            relate("request", f, me, false);
            if (op.equals("AcceptFriendRequest")) {
                relate("friend", me, f, true);
            }
            return ack();
        } else if (op.equals("RemoveFriend") || op.equals("UnbanFriend")) {
            String kind = op.equals("RemoveFriend") ? "friend" : "ban";
            User f = userById(p, "friendId");
            refuseUnless(has(kind, me, f), "no " + kind + " of " + me.name + " with " + f.name);
            relate(kind, me, f, false);
            return ack();
        } else if (op.equals("BanFriend")) {
            User f = userById(p, "friendId");
            refuseUnless(!has("ban", me, f), f.name + " is already banned");
            relate("ban", me, f, true);
            relate("friend", me, f, false);
            relate("request", me, f, false);
            relate("request", f, me, false);
            return ack();
        } else if (op.equals("SearchAddress")) {
            String state = param(p, "state"), city = param(p, "city"), address = param(p, "address");
            x.append("<a:ArrayOfAddressInfo>");
            for (int i = 0; i < places.size(); i++) {
                String[] f = (String[]) places.elementAt(i);
                if (contains(f[1], state) && contains(f[2], city) && contains(f[3], address)) {
                    record(x, "AddressInfo", PLACE_TAGS, new String[] {f[3] + ", " + f[2] + ", " + f[1], f[4], f[5]});
                }
            }
            x.append("</a:ArrayOfAddressInfo>");
        } else {
            throw new Refusal(404, "unknown operation " + op);
        }
        return doc(x);
    }

    private void book(User u, Travel t, int seats) throws Refusal {
        if (seats < 1) {
            throw new Refusal(400, "seats must be 1 or more");
        }
        refuseUnless(t.offerer != u && !t.booked.containsKey(u), u.name + " offers or already booked travel " + t.id);
        refuseUnless(t.seatsLeft() >= seats, "only " + t.seatsLeft() + " seats left on travel " + t.id);
        t.booked.put(u, Integer.valueOf(seats));
        t.reserved.addElement(u);
    }

    /** Adds a travel (travelId -1) or changes one of the user's own, with one stage in the vehicle. */
    private void offer(User me, Hashtable p) throws Refusal {
        String departure = param(p, "departure"), destination = param(p, "destination"), date = param(p, "date");
        if (date.length() < 11 || date.charAt(10) != 'T') {
            throw new Refusal(400, "date is not yyyy-MM-ddTHH:mm:ss");
        }
        int seats = number(p, "seats"), id = number(p, "travelId");
        String[] vehicle = (String[]) vehicles.get(param(p, "vehicleId"));
        if (vehicle == null || !me.vehicles.contains(vehicle)) {
            throw new Refusal(400, "vehicle " + param(p, "vehicleId") + " is not one of " + me.name + "'s");
        }
        param(p, "vehicleModel");
        String[] details = {param(p, "budget"), param(p, "estimatedTime"), param(p, "deviationRadius"),
                param(p, "notes"), "0", "0", param(p, "expirationDate"), "" + flag(p, "acceptSmokers"), "false",
                "" + flag(p, "draft"), "" + flag(p, "licenseRequested"), "" + flag(p, "repetitionFrequency")};
        Travel t;
        if (id != -1) {
            t = travel("" + id);
            refuseUnless(t.offerer == me && t.seats - t.seatsLeft() <= seats, "travel " + id + " is not "
                    + me.name + "'s or has more seats booked");
        } else {
            t = new Travel();
            t.id = nextTravelId++;
            t.offerer = me;
            travels.addElement(t);
        }
        t.departure = departure;
        t.destination = destination;
        t.date = date;
        t.seats = seats;
        t.details = details;
        t.stages.removeAllElements();
        t.stages.addElement(new String[] {t.departure, t.destination, vehicle[0], "0", details[1], details[0]});
    }

    private Msg send(User sender, String receivers, String title, String text, boolean priority) throws Refusal {
        Msg m = new Msg();
        String[] names = receivers.split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            User u = find(name);
            if (u == null && name.length() > 0) {
                throw new Refusal(404, "unknown receiver " + name);
            }
            if (u != null && !m.receivers.contains(u)) {
                m.receivers.addElement(u);
            }
        }
        if (m.receivers.isEmpty()) {
            throw new Refusal(400, "no receivers");
        }
        m.id = nextMessageId++;
        m.sender = sender;
        m.title = title;
        m.text = text;
        m.priority = priority;
        messages.addElement(m);
        return m;
    }

    private void load(InputStream seed) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(seed, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                try {
                    load(line.split("\\|", -1));
                } catch (Refusal r) {
                    throw new IOException("seed line " + line + ": " + r.getMessage());
                }
            }
        }
        in.close();
    }

    private void load(String[] f) throws Refusal {
        String kind = f[0];
        if (kind.equals("user")) {
            User u = new User();
            u.id = Integer.parseInt(f[1]);
            u.name = f[2];
            u.password = f[3];
            u.info = new String[USER_TAGS.length];
            u.info[0] = f[1];
            u.info[1] = f[2];
            System.arraycopy(f, 4, u.info, 2, USER_TAGS.length - 2);
            users.addElement(u);
        } else if (kind.equals("friend") || kind.equals("ban") || kind.equals("request")) {
            relate(kind, user(f[1]), user(f[2]), true);
        } else if (kind.equals("vehicle")) {
            String[] v = {f[1], f[3], f[4], f[5]};
            vehicles.put(f[1], v);
            user(f[2]).vehicles.addElement(v);
        } else if (kind.equals("travel")) {
            Travel t = new Travel();
            t.id = Integer.parseInt(f[1]);
            t.offerer = user(f[2]);
            t.departure = f[3];
            t.destination = f[4];
            t.date = f[5];
            t.seats = Integer.parseInt(f[6]);
            t.details = new String[DETAIL_TAGS.length];
            System.arraycopy(f, 7, t.details, 0, DETAIL_TAGS.length);
            travels.addElement(t);
            nextTravelId = Math.max(nextTravelId, t.id + 1);
        } else if (kind.equals("stage")) {
            travel(f[1]).stages.addElement(new String[] {f[2], f[3], f[4], f[5], f[6], f[7]});
        } else if (kind.equals("booking")) {
            book(user(f[2]), travel(f[1]), Integer.parseInt(f[3]));
        } else if (kind.equals("favorite")) {
            user(f[2]).favorites.addElement(travel(f[1]));
        } else if (kind.equals("message")) {
            nextMessageId = Integer.parseInt(f[1]);
            Msg m = send(user(f[2]), f[3], f[4], f[5], f[6].equals("true"));
            String[] readers = f[7].split(",");
            for (int i = 0; i < readers.length; i++) {
                if (readers[i].length() > 0) {
                    m.readBy.addElement(user(readers[i]));
                }
            }
        } else if (kind.equals("notice")) {
            user(f[1]).notices.addElement(new String[] {f[2], f[3]});
        } else if (kind.equals("place")) {
            places.addElement(f);
        }
    }

    // the state

    private User find(String name) {
        for (int i = 0; i < users.size(); i++) {
            if (((User) users.elementAt(i)).name.equals(name)) {
                return (User) users.elementAt(i);
            }
        }
        return null;
    }

    private User user(String name) throws Refusal {
        User u = find(name);
        if (u == null) {
            throw new Refusal(404, "unknown user " + name);
        }
        return u;
    }

    private User userById(Hashtable p, String name) throws Refusal {
        int id = number(p, name);
        for (int i = 0; i < users.size(); i++) {
            if (((User) users.elementAt(i)).id == id) {
                return (User) users.elementAt(i);
            }
        }
        throw new Refusal(404, "unknown user " + id);
    }

    private Travel travel(Hashtable p) throws Refusal {
        return travel(param(p, "travelId"));
    }

    private Travel travel(String id) throws Refusal {
        for (int i = 0; i < travels.size(); i++) {
            if (("" + ((Travel) travels.elementAt(i)).id).equals(id)) {
                return (Travel) travels.elementAt(i);
            }
        }
        throw new Refusal(404, "unknown travel " + id);
    }

    private boolean has(String kind, User a, User b) {
        return relations.containsKey(kind + "|" + a.name + "|" + b.name);
    }

    private void relate(String kind, User a, User b, boolean on) {
        for (int i = kind.equals("friend") ? 0 : 1; i < 2; i++) {
            String key = kind + "|" + (i == 0 ? b : a).name + "|" + (i == 0 ? a : b).name;
            if (on) {
                relations.put(key, key);
            } else {
                relations.remove(key);
            }
        }
    }

    /** The users that me has the relation with (outgoing), or that have it with me. */
    private Vector related(String kind, User me, boolean outgoing) {
        Vector res = new Vector();
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            if (outgoing ? has(kind, me, u) : has(kind, u, me)) {
                res.addElement(u);
            }
        }
        return res;
    }

    private static void refuseUnless(boolean ok, String reason) throws Refusal {
        if (!ok) {
            throw new Refusal(409, reason);
        }
    }

    // the parameters

    private static String param(Hashtable p, String name) throws Refusal {
        String v = (String) p.get(name);
        if (v == null) {
            throw new Refusal(400, "missing parameter " + name);
        }
        return v;
    }

    private static int number(Hashtable p, String name) throws Refusal {
        try {
            return Integer.parseInt(param(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " is not a number");
        }
    }

    private static boolean flag(Hashtable p, String name) throws Refusal {
        String v = param(p, name);
        if (!v.equals("true") && !v.equals("false")) {
            throw new Refusal(400, name + " is not true or false");
        }
        return v.equals("true");
    }

    /** A yyyy-MM-dd parameter, or "". */
    private static String date(Hashtable p, String name) throws Refusal {
        String v = param(p, name);
        if (v.length() > 0 && (v.length() != 10 || v.charAt(4) != '-' || v.charAt(7) != '-')) {
            throw new Refusal(400, name + " is not yyyy-MM-dd");
        }
        return v;
    }

    /** The records start to start + count - 1 of list. */
    private static Vector page(Vector list, Hashtable p) throws Refusal {
        int start = number(p, "start"), count = number(p, "count");
        if (start < 0 || count < 0) {
            throw new Refusal(400, "negative start or count");
        }
        Vector res = new Vector();
        for (int i = start; i < list.size() && i < start + count; i++) {
            res.addElement(list.elementAt(i));
        }
        return res;
    }

    /** True when text holds every word of words, ignoring case; an empty words matches all. */
    private static boolean contains(String text, String words) {
        String[] w = words.toLowerCase().trim().split("\\s+");
        for (int i = 0; i < w.length; i++) {
            if (text.toLowerCase().indexOf(w[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // the replies

    private static String ack() {
        return doc(new StringBuffer("<a:Result>OK</a:Result>"));
    }

    /** The reply document: the namespace goes on the root element. */
    private static String doc(StringBuffer x) {
        return x.insert(x.indexOf(">"), " xmlns:a=\"urn:carpool\"").toString();
    }

    private static void el(StringBuffer x, String tag, String text) {
        x.append("<a:").append(tag).append('>');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            x.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
        }
        x.append("</a:").append(tag).append('>');
    }

    private static void record(StringBuffer x, String tag, String[] tags, String[] values) {
        x.append("<a:").append(tag).append('>');
        for (int i = 0; i < tags.length; i++) {
            el(x, tags[i], values[i]);
        }
        x.append("</a:").append(tag).append('>');
    }

    private static void users(StringBuffer x, Vector list) {
        x.append("<a:ArrayOfUserInfo>");
        for (int i = 0; i < list.size(); i++) {
            record(x, "UserInfo", USER_TAGS, ((User) list.elementAt(i)).info);
        }
        x.append("</a:ArrayOfUserInfo>");
    }

    private static void travels(StringBuffer x, Vector list) {
        x.append("<a:ArrayOfTravelInfo>");
        for (int i = 0; i < list.size(); i++) {
            Travel t = (Travel) list.elementAt(i);
            record(x, "TravelInfo", TRAVEL_TAGS, new String[] {"" + t.id, t.departure, t.destination, t.date,
                    t.offerer.name, "" + t.offerer.id, t.offerer.info[13]});
        }
        x.append("</a:ArrayOfTravelInfo>");
    }

    /** The details as seen by me: the values, the reserved users, then the stages last. */
    private void details(StringBuffer x, Travel t, User me) {
        x.append("<a:TravelDetails>");
        for (int i = 0; i < DETAIL_TAGS.length; i++) {
            if (i == 10) {
                el(x, "Booked", "" + t.booked.containsKey(me));
                el(x, "InFavorite", "" + me.favorites.contains(t));
                el(x, "Offered", "" + (t.offerer == me));
            }
            el(x, DETAIL_TAGS[i], t.details[i]);
        }
        x.append("<a:ReservatedUsers>");
        for (int i = 0; i < t.reserved.size(); i++) {
            record(x, "UserInfo", USER_TAGS, ((User) t.reserved.elementAt(i)).info);
        }
        x.append("</a:ReservatedUsers>");
        for (int i = 0; i < t.stages.size(); i++) {
            String[] s = (String[]) t.stages.elementAt(i);
            x.append("<a:StageInfo><a:Origin>");
            el(x, "Address", s[0]);
            x.append("</a:Origin><a:Destination>");
            el(x, "Address", s[1]);
            x.append("</a:Destination>");
            record(x, "VehicleInfo", VEHICLE_TAGS, (String[]) vehicles.get(s[2]));
            for (int k = 0; k < STAGE_TAGS.length; k++) {
                el(x, STAGE_TAGS[k], s[3 + k]);
            }
            x.append("</a:StageInfo>");
        }
        x.append("</a:TravelDetails>");
    }

    private static void message(StringBuffer x, Msg m, boolean read) {
        x.append("<a:Message>");
        el(x, "Id", "" + m.id);
        el(x, "Sender", m.sender.name);
        x.append("<a:Receiver>");
        for (int i = 0; i < m.receivers.size(); i++) {
            el(x, "string", ((User) m.receivers.elementAt(i)).name);
        }
        x.append("</a:Receiver>");
        el(x, "Title", m.title);
        el(x, "Text", m.text);
        el(x, "Priority", "" + m.priority);
        el(x, "IsRead", "" + read);
        x.append("</a:Message>");
    }
}
