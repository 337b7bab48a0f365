/*
 * Drives a real MapCanvas inside MicroEmulator against a local TileServer, which answers every
 * plain HTTP request through the JVM proxy properties and logs each tile requested. The emulated
 * MIDlet, display and server are set up once and shared by all tests. Before each test the static
 * map type, network lock flag, CacheRMS store and request log are reset, and after it the canvas
 * loader is stopped. Tests open the map, press keys or paint off-screen, then poll the request
 * log, the cache description or the painted pixels with bounded waits. Further tests cover
 * redirects, connection closing, track saving and track import.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import tiles.TileServer;

/**
 * The map as MainMIDlet opens it, with its tile hosts answered by the stand-in through the JVM's
 * HTTP proxy setting. Requests are logged by the stand-in as "host x y zoom" (128-pixel cells).
 */
public class MapCanvasTest {
    /**
     * Shared by all tests; clean empties its request log so each test sees only its own requests.
     */
    private static TileServer server;
    /**
     * Proxy settings found before the tests, put back in stopServer; null means the property was
     * not set.
     */
    private static String oldHost, oldPort;
    /**
     * Display of the emulated MIDlet, also handed to GpsTrack in the track tests.
     */
    private static Display display;
    /**
     * Set by open; null in tests that never open the map, which leave then skips.
     */
    private MapCanvas map;

    @BeforeClass
    public static void startServer() throws Exception {
        MicroEmuTestSupport.init(new String[0]);
        // A MIDlet with empty lifecycle methods, started through MIDletBridge before
        // Display.getDisplay is asked for its display.
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        MIDletBridge.getMIDletAccess(midlet).startApp();
        display = Display.getDisplay(midlet);
        // Started with 0; the port it actually listens on is read back with getPort for the proxy
        // setting.
        server = TileServer.start(0);
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        // From here every http URL the map opens goes to the local server, whatever host it names;
        // the host still appears in each logged line, which awaitRequest matches on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop();
        Thread.sleep(300); // the stopped loader finishes its round
        // Removes the tiles the last test stored, so a later run starts with no cache.
        dropCache();
    }

    @Before
    public void clean() throws Exception {
        // Statics survive between tests, so the map type goes back to 0 and the download lock is
        // released.
        MapCanvas.mapType = 0;
        TileBuffer.downloadFailed = false;
        dropCache();
        // Without this, a test could match a request made by an earlier one.
        server.requests().removeAllElements();
    }

    @After
    public void leave() {
        if (map != null) {
            // Stops the tile loader so it does not keep adding requests to the next test's log.
            map.stopLoading();
        }
    }

    /** As MainMIDlet.showMap. */
    private void open(float lon, float lat) {
        map = new MapCanvas();
        map.startLoading();
        display.setCurrent(map);
        // Zoom 2 is the level the keys test counts from: one zoom-in gives 1, then two zoom-outs
        // give 3.
        map.goTo(lon, lat, 2, false);
        map.repaint();
    }

    @Test
    public void tilesArriveAndAreDrawn() throws Exception {
        open(2.35f, 48.85f);
        // dx 0 waits for the cell under the view centre; awaitDrawn then needs at least half the
        // painted pixels in the tile tint.
        awaitRequest("mt.google.com", 0);
        awaitDrawn();
    }

    @Test
    public void keysChangeWhatIsRequested() throws Exception {
        open(13.40f, 52.52f);
        awaitRequest("mt.google.com", 0);
        keys("35"); // zoom in: preview, then applied
        // Read right after the keys, so the new zoom must already be applied when keyPressed
        // returns, even though its tiles arrive later.
        assertEquals(1, map.getZoom());
        awaitRequest("mt.google.com", 0);
        keys("11"); // zoom out twice
        assertEquals(3, map.getZoom());
        awaitRequest("mt.google.com", 0);
        keys("5"); // satellite
        // The position is unchanged, so only the host part of the awaited line differs from the
        // previous wait.
        awaitRequest("kh.google.com", 0);
        keys("0"); // next map source
        awaitRequest(".virtualearth.net", 0);
        // After seven arrow presses the wait is for the cell under the rightmost column, width / 2
        // - 1 pixels east of the centre; with a 240-pixel-wide view that is 119 pixels.
        for (int i = 0; i < 7; i++) {
            map.keyPressed(map.getKeyCode(Canvas.RIGHT));
        }
        // 140 pixels east: the cell at the right edge was never on screen before
        awaitRequest(".virtualearth.net", map.getWidth() / 2 - 1);
    }

    @Test
    public void aNewVisitAfterStopLoadingLoadsAgain() throws Exception {
        open(10.75f, 59.91f);
        awaitRequest("mt.google.com", 0);
        // The log is empty after leaveAndShowAgain, so the request awaited below can only come
        // from the restarted loader.
        leaveAndShowAgain();
        map.goTo(-9.14f, 38.72f, 2, false);
        map.repaint();
        awaitRequest("mt.google.com", 0);
    }

    @Test
    public void tilesSavedInCacheRmsAreReadBack() throws Exception {
        open(12.50f, 41.90f);
        awaitRequest("mt.google.com", 0);
        // Waits until no tile of this view is still in flight before the canvas is left.
        awaitSettled();
        leaveAndShowAgain();
        map.goTo(12.50f, 41.90f, 2, false);
        map.repaint();
        awaitDrawn();
        awaitSettled();
        // An empty log after the same view is drawn again means every tile came from CacheRMS and
        // none from the server.
        assertEquals(new Vector(), server.requests());
    }

    @Test
    public void networkLockStopsRequests() throws Exception {
        open(16.37f, 48.21f);
        awaitRequest("mt.google.com", 0);
        // The first *6 turns the network lock on, shown by downloadFailed; the same keys at the
        // end turn it off again.
        keys("*6");
        assertTrue(TileBuffer.downloadFailed);
        // Zoom in from 2 to 1; tiles at map zoom 1 are logged with 17 - 1 = 16 as the last field,
        // so count(" 16") catches any request made while locked.
        keys("35");
        Thread.sleep(1000);
        // After a second, the tiles for the new zoom must still be waiting, not fetched.
        assertTrue("tiles wait", TileBuffer.countPending() > 0);
        assertEquals(0, count(" 16"));
        keys("*6");
        // With the lock released, the waiting tiles go out.
        awaitRequest("mt.google.com", 0);
    }

    @Test
    public void tilesUnloadedOverMaxVisibleAreReadBackFromCacheRms() throws Exception {
        // maxVisible is static, so the old value is kept and put back in finally, or later tests
        // would run with the small limit.
        int maxVisible = TileBuffer.maxVisible;
        TileBuffer.maxVisible = 2; // fewer than the view shows, so a loaded tile is unloaded each round
        try {
            open(11.25f, 43.77f);
            awaitRequest("mt.google.com", 0);
            // Forty paints 100 ms apart give about four seconds of unload and reload rounds.
            for (int i = 0; i < 40; i++) {
                map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics()); // asks for the view's tiles
                Thread.sleep(100);
            }
            Vector once = new Vector();
            Object[] lines = server.requests().toArray();
            // Each line names a host and cell; seeing one twice means an unloaded tile went back
            // to the server instead of CacheRMS.
            for (int i = 0; i < lines.length; i++) {
                assertTrue("requested again: " + lines[i], !once.contains(lines[i]));
                once.addElement(lines[i]);
            }
        } finally {
            TileBuffer.maxVisible = maxVisible;
        }
    }

    @Test
    public void aDistantTargetIsShownAtTheMostDetailedZoom() throws Exception {
        open(9.19f, 45.46f);
        map.focus = new Marker(9.79f, 45.46f); // 0.6 degrees east: 55924 pixels at zoom 0
        map.setZoom(0);
        // There is no assertion: the test passes if painting with a focus this far away returns
        // without an exception.
        map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
    }

    /** A relative redirect keeps the port; one to an https address is followed as it stands. */
    @Test
    public void redirectsToAPathAndToHttpsAreFollowed() throws Exception {
        // Deleted first because keytool -genkeypair fails when the alias already exists in the
        // file.
        File keys = new File("target/https-test.p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as trust store, so the client trusts the certificate the
        // server presents.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 x 10 PNG; its width is the value checked at the end.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();

        final HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        secure.createContext("/", new HttpHandler() {
            public void handle(HttpExchange t) throws IOException {
                // /img gets the PNG; every other path gets the text "hello".
                byte[] body = t.getRequestURI().getPath().equals("/img") ? image : "hello".getBytes();
                t.sendResponseHeaders(200, body.length);
                t.getResponseBody().write(body);
                t.close();
            }
        });
        // "/rel/x" moves to "/x" on the same server, and "/x" to the https server
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", new HttpHandler() {
            public void handle(HttpExchange t) throws IOException {
                String path = t.getRequestURI().getPath();
                // For "/rel/text", substring(4) gives "/text", a relative Location on the same
                // port; "/text" then redirects to the same path on the https server.
                t.getResponseHeaders().set("Location", path.startsWith("/rel/") ? path.substring(4)
                        : "https://127.0.0.1:" + secure.getAddress().getPort() + path);
                t.sendResponseHeaders(302, -1);
                t.close();
            }
        });
        secure.start();
        plain.start();
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The test context applies only inside the try; finally puts the old factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/rel";
            HttpLoader text = new HttpLoader(url + "/text");
            text.run();
            assertEquals("hello", text.response.toString());
            // The image path follows the same chain to the PNG, and a width of 20 shows the image
            // body arrived.
            assertEquals(20, ImageLoader.fetchImage(url + "/img").getWidth());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            plain.stop(0);
            secure.stop(0);
        }
    }

    /** An image request answered with an error status gives its connection back to the server. */
    @Test
    public void anImageRequestClosesItsConnection() throws Exception {
        // Backlog of 1 on the loopback address, since only one connection is expected.
        final ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array lets the thread hand back its result; 0 means the thread never set
        // it.
        final int[] last = {0};
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = listen.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the empty line that ends them.
                    while (in.readLine().length() > 0) {
                    }
                    // A 404 with a four-byte body, for which fetchImage is expected to give null.
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnone".getBytes());
                    // If the connection stays open, the read times out after three seconds and the
                    // catch records -2 instead of -1.
                    s.setSoTimeout(3000);
                    last[0] = in.read(); // -1 once the phone has closed the connection
                } catch (IOException e) {
                    last[0] = -2;
                }
            }
        };
        peer.start();
        assertEquals(null, ImageLoader.fetchImage("http://127.0.0.1:" + listen.getLocalPort() + "/img"));
        // join makes the peer's result visible before it is checked.
        peer.join();
        listen.close();
        assertEquals("connection closed", -1, last[0]);
    }

    @Test
    public void aSavedTrackKeepsItsNameAndHeader() throws Exception {
        GpsTrack track = new GpsTrack(display, "Milano, from the Duomo to the station");
        // Called before the fix bytes are written through the static GpsTrack.dataOut.
        track.initBuffer();
        // one fix, as MapCanvas records it: lon, lat, altitude, course, speed, time
        GpsTrack.dataOut.writeFloat(9.19f);
        GpsTrack.dataOut.writeFloat(45.46f);
        GpsTrack.dataOut.writeFloat(120f);
        GpsTrack.dataOut.writeFloat(90f);
        GpsTrack.dataOut.writeFloat(5f);
        GpsTrack.dataOut.writeLong(System.currentTimeMillis());
        // The first save stores the one fix under the long name.
        track.save();
        // saved again under a shorter name: the header is read back from the record
        track.name = "Milano";
        track.save();
        assertEquals("Milano", track.name);
        String longName = "Milano, from the Duomo to the station and on to the airport, by bus";
        track.name = longName;
        track.save();
        // A name longer than 63 characters comes back cut to its first 63.
        assertEquals(longName.substring(0, 63), track.name);
        // trackSize stays 1 across the repeated saves, while pointCount reads 0.
        assertEquals(1, track.trackSize);
        assertEquals(0, track.pointCount);
        track.name = "";
        // An empty name stays empty through a save.
        track.save();
        assertEquals("", track.name);
    }

    @Test
    public void importedTracksKeepAllTheirPointsAndPlacemarks() throws Exception {
        // a waypoint with values, then items
        GpsTrack places = parse("<rss><channel>"
                + "<wpt lat=\"45.4642\" lon=\"9.19\"><name>Duomo</name><values open=\"9-19\"/></wpt>"
                + "<item><title>Castello</title><lat>45.4705</lat><lng>9.1793</lng></item>"
                + "<item><title>Brera</title><lat>45.4719</lat><lng>9.1881</lng></item>"
                + "</channel></rss>");
        // The waypoint and both RSS items each become one Marker, in document order.
        assertEquals(3, places.points.size());
        // Attributes of values are kept by name in the marker's data table.
        assertEquals("9-19", ((Marker) places.points.elementAt(0)).data.get("open"));
        assertEquals("Brera", ((Marker) places.points.elementAt(2)).name);

        // a GPX track in two segments
        GpsTrack ride = parse("<gpx><trk><name>Ride</name>"
                + "<trkseg><trkpt lat=\"45.40\" lon=\"9.10\"/><trkpt lat=\"45.50\" lon=\"9.20\"/></trkseg>"
                + "<trkseg><trkpt lat=\"45.60\" lon=\"9.30\"/></trkseg>"
                + "</trk></gpx>");
        // Points from both segments join into one track of three.
        assertEquals(3, ride.trackSize);
        // coords holds two entries per point, y first, so index 0 is the first point's y.
        assertEquals(45.40f, MapCanvas.yToLat(ride.coords[0]), 0.001f);

        // KML: tuples on one line and on several, a style whose hotSpot is a fraction of the icon
        GpsTrack walk = parse("<kml><Document>"
                + "<Style id=\"pin\"><IconStyle><Icon><href>/logo.png</href></Icon>"
                + "<hotSpot x=\"0.5\" y=\"0.25\" xunits=\"fraction\" yunits=\"fraction\"/></IconStyle></Style>"
                + "<Placemark><name>Walk</name><LineString><coordinates>9.10,45.40,0 9.20,45.50,0\n"
                + "9.30,45.60\n9.40,45.70</coordinates></LineString></Placemark>"
                + "<Placemark><name>Pin</name><styleUrl>#pin</styleUrl>"
                + "<Point><coordinates>9.19,45.46,0</coordinates></Point></Placemark>"
                + "</Document></kml>");
        // Tuples split by spaces and by newlines, with or without altitude, all count: two on the
        // first line and one on each of the next two.
        assertEquals(4, walk.trackSize);
        // Indexes 6 and 7 are the y and x of the fourth point, 9.40,45.70.
        assertEquals(45.70f, MapCanvas.yToLat(walk.coords[6]), 0.001f);
        assertEquals(9.40f, MapCanvas.xToLon(walk.coords[7]), 0.001f);
        Marker pin = (Marker) walk.points.elementAt(0);
        assertEquals("Pin", pin.name);
        Image logo = Image.createImage("/logo.png");
        // The 0.5 x fraction gives imx = -(width / 2), so -16 for a 32-pixel-wide icon; the 0.25 y
        // fraction gives imy = height / 4.
        assertEquals(-(logo.getWidth() / 2), pin.imx);
        assertEquals(logo.getHeight() / 4, pin.imy);   // y counts up from the bottom edge
    }

    private static GpsTrack parse(String xml) throws Exception {
        GpsTrack track = new GpsTrack(display, "Noname");
        // Parses from memory with null as the second argument; the track starts named Noname.
        track.handleStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        return track;
    }

    private void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each character is passed as its key code, so '3' is the code of the digit key 3.
            map.keyPressed(keys.charAt(i));
        }
    }

    /** Back (stopLoading) to another screen, then showMap's second visit shows the same map. */
    private void leaveAndShowAgain() throws Exception {
        map.stopLoading();
        Form other = new Form("other");
        display.setCurrent(other);
        // Waits up to 100 rounds of 20 ms until the other screen is current, so the switch away
        // from the map has happened before it is shown again.
        for (int i = 0; i < 100 && display.getCurrent() != other; i++) {
            Thread.sleep(20);
        }
        // Cleared after leaving, so only requests from the second visit are seen.
        server.requests().removeAllElements();
        // The old loader is kept to tell when a new one has replaced it.
        Object loader = TileBuffer.loader;
        display.setCurrent(map);
        for (int i = 0; i < 100 && TileBuffer.loader == loader; i++) {
            Thread.sleep(20); // until showNotify has restarted the loader
        }
    }

    /** Waits for a request for the cell dx pixels east of the view centre, at the current zoom. */
    private void awaitRequest(String host, int dx) throws InterruptedException {
        // Positions are divided by 2^zoom, then by 128 for the cell. At zoom 2, oz is 4; a centre
        // x of 70000 with dx 0 gives 17500 / 128 = 136, and the last field is 17 - 2 = 15.
        int oz = 1 << map.getZoom();
        String cell = " " + (map.getCenterX() / oz + dx) / 128 + " " + map.getCenterY() / oz / 128
                + " " + (17 - map.getZoom());
        // Polls every 50 ms for up to eight seconds, copying the log on each pass while the server
        // keeps appending.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
            Object[] lines = server.requests().toArray();
            for (int i = 0; i < lines.length; i++) {
                // The line must end with the cell but may contain the host anywhere, so a host
                // suffix matches any of its subdomains.
                if (((String) lines[i]).endsWith(cell) && ((String) lines[i]).indexOf(host) >= 0) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no request " + host + cell + " in " + server.requests());
    }

    private int count(String suffix) {
        // Counts logged lines ending with the suffix; the network-lock test passes " 16".
        int n = 0;
        Object[] lines = server.requests().toArray();
        for (int i = 0; i < lines.length; i++) {
            n += ((String) lines[i]).endsWith(suffix) ? 1 : 0;
        }
        return n;
    }

    /** No tile waits to be loaded or is on its way. */
    private static void awaitSettled() throws InterruptedException {
        // Up to 200 polls 50 ms apart, ten seconds in all.
        for (int i = 0; i < 200; i++) {
            String cache = TileBuffer.describeCache();
            if (cache.indexOf("state:1 ") < 0 && cache.indexOf("state:2 ") < 0) {
                return;
            }
            Thread.sleep(50);
        }
        fail("tiles still loading: " + TileBuffer.describeCache());
    }

    private void awaitDrawn() throws Exception {
        // Up to 160 polls of 50 ms, eight seconds in all, until half the view shows the tint.
        for (int i = 0; i < 160 && tintShare() < 0.5; i++) {
            Thread.sleep(50);
        }
        assertTrue("map tiles drawn", tintShare() >= 0.5);
    }

    /** Share of the map painted off-screen in the stand-in's map tint; saved to target/map.png. */
    private double tintShare() throws Exception {
        int w = map.getWidth(), h = map.getHeight();
        Image img = Image.createImage(w, h);
        map.paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing with the tint.
            n += (rgb[i] & 0xFFFFFF) == TileServer.MAP_TINTS[0] ? 1 : 0;
        }
        BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        shot.setRGB(0, 0, w, h, rgb, 0, w);
        // Each call overwrites target/map.png with the latest frame.
        ImageIO.write(shot, "png", new File("target/map.png"));
        // For a 240 x 320 view, 38400 tinted pixels out of 76800 give 0.5.
        return n / (double) rgb.length;
    }

    private static void dropCache() throws Exception {
        // Opening with create true makes sure the store exists, so the delete does not fail on a
        // missing store; it is closed first because an open record store cannot be deleted.
        RecordStore.openRecordStore("CacheRMS", true).closeRecordStore();
        RecordStore.deleteRecordStore("CacheRMS");
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
