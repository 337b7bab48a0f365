package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import tiles.TileServer;

/**
 * The map as MainMIDlet opens it, with its tile hosts answered by the stand-in through the JVM's
 * HTTP proxy setting. Requests are logged by the stand-in as "host x y zoom" (128-pixel cells).
 */
public class MapCanvasTest {
    private static TileServer server;
    private static String oldHost, oldPort;
    private static Display display;
    private MapCanvas map;

    @BeforeClass
    public static void startServer() throws Exception {
        MicroEmuTestSupport.init(new String[0]);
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
        server = TileServer.start(0);
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop();
        Thread.sleep(300); // the stopped loader finishes its round
        dropCache();
    }

    @Before
    public void clean() throws Exception {
        MapCanvas.mapType = 0;
        TileBuffer.downloadFailed = false;
        dropCache();
        server.requests().removeAllElements();
    }

    @After
    public void leave() {
        if (map != null) {
            map.stopLoading();
        }
    }

    /** As MainMIDlet.showMap. */
    private void open(float lon, float lat) {
        map = new MapCanvas();
        map.startLoading();
        display.setCurrent(map);
        map.goTo(lon, lat, 2, false);
        map.repaint();
    }

    @Test
    public void tilesArriveAndAreDrawn() throws Exception {
        open(2.35f, 48.85f);
        awaitRequest("mt.google.com", 0);
        awaitDrawn();
    }

    @Test
    public void keysChangeWhatIsRequested() throws Exception {
        open(13.40f, 52.52f);
        awaitRequest("mt.google.com", 0);
        keys("35"); // zoom in: preview, then applied
        assertEquals(1, map.getZoom());
        awaitRequest("mt.google.com", 0);
        keys("11"); // zoom out twice
        assertEquals(3, map.getZoom());
        awaitRequest("mt.google.com", 0);
        keys("5"); // satellite
        awaitRequest("kh.google.com", 0);
        keys("0"); // next map source
        awaitRequest(".virtualearth.net", 0);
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
        leaveAndShowAgain();
        map.goTo(-9.14f, 38.72f, 2, false);
        map.repaint();
        awaitRequest("mt.google.com", 0);
    }

    @Test
    public void tilesSavedInCacheRmsAreReadBack() throws Exception {
        open(12.50f, 41.90f);
        awaitRequest("mt.google.com", 0);
        awaitSettled();
        leaveAndShowAgain();
        map.goTo(12.50f, 41.90f, 2, false);
        map.repaint();
        awaitDrawn();
        awaitSettled();
        assertEquals(new Vector(), server.requests());
    }

    @Test
    public void networkLockStopsRequests() throws Exception {
        open(16.37f, 48.21f);
        awaitRequest("mt.google.com", 0);
        keys("*6");
        assertTrue(TileBuffer.downloadFailed);
        keys("35");
        Thread.sleep(1000);
        assertTrue("tiles wait", TileBuffer.countPending() > 0);
        assertEquals(0, count(" 16"));
        keys("*6");
        awaitRequest("mt.google.com", 0);
    }

    @Test
    public void tilesUnloadedOverMaxVisibleAreReadBackFromCacheRms() throws Exception {
        int maxVisible = TileBuffer.maxVisible;
        TileBuffer.maxVisible = 2; // fewer than the view shows, so a loaded tile is unloaded each round
        try {
            open(11.25f, 43.77f);
            awaitRequest("mt.google.com", 0);
            for (int i = 0; i < 40; i++) {
                map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics()); // asks for the view's tiles
                Thread.sleep(100);
            }
            Vector once = new Vector();
            Object[] lines = server.requests().toArray();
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
        map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
    }

    private void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            map.keyPressed(keys.charAt(i));
        }
    }

    /** Back (stopLoading) to another screen, then showMap's second visit shows the same map. */
    private void leaveAndShowAgain() throws Exception {
        map.stopLoading();
        Form other = new Form("other");
        display.setCurrent(other);
        for (int i = 0; i < 100 && display.getCurrent() != other; i++) {
            Thread.sleep(20);
        }
        server.requests().removeAllElements();
        Object loader = TileBuffer.loader;
        display.setCurrent(map);
        for (int i = 0; i < 100 && TileBuffer.loader == loader; i++) {
            Thread.sleep(20); // until showNotify has restarted the loader
        }
    }

    /** Waits for a request for the cell dx pixels east of the view centre, at the current zoom. */
    private void awaitRequest(String host, int dx) throws InterruptedException {
        int oz = 1 << map.getZoom();
        String cell = " " + (map.getCenterX() / oz + dx) / 128 + " " + map.getCenterY() / oz / 128
                + " " + (17 - map.getZoom());
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
            Object[] lines = server.requests().toArray();
            for (int i = 0; i < lines.length; i++) {
                if (((String) lines[i]).endsWith(cell) && ((String) lines[i]).indexOf(host) >= 0) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no request " + host + cell + " in " + server.requests());
    }

    private int count(String suffix) {
        int n = 0;
        Object[] lines = server.requests().toArray();
        for (int i = 0; i < lines.length; i++) {
            n += ((String) lines[i]).endsWith(suffix) ? 1 : 0;
        }
        return n;
    }

    /** No tile waits to be loaded or is on its way. */
    private static void awaitSettled() throws InterruptedException {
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
            n += (rgb[i] & 0xFFFFFF) == TileServer.MAP_TINTS[0] ? 1 : 0;
        }
        BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        shot.setRGB(0, 0, w, h, rgb, 0, w);
        ImageIO.write(shot, "png", new File("target/map.png"));
        return n / (double) rgb.length;
    }

    private static void dropCache() throws Exception {
        RecordStore.openRecordStore("CacheRMS", true).closeRecordStore();
        RecordStore.deleteRecordStore("CacheRMS");
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
