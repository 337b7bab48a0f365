/*
 * Checks the address search that opens a map, and the map's GPS tracking. Tile requests are routed
 * to a local TileServer through the JVM's standard http.proxyHost and http.proxyPort properties.
 * The previous proxy settings are saved before each test and restored afterwards, after the map's
 * loading has been stopped, so later tests see the properties unchanged. The tracking test
 * compares the map's centre with the fix on the GPS screen, and each recorded track point with the
 * route file that route reads.
 */
package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gps.GpsDevice;
import tiles.TileServer;
import unnamed.GpsScreen;
import unnamed.GpsTrack;
import unnamed.MapCanvas;

/** The address search, the map it opens and the position it saves; the tiles come from the stand-in through the proxy setting. */
public class MapTest extends MidletDriver {
    private TileServer tiles;
    private String proxyHost, proxyPort;

    @Before
    public void startTiles() throws Exception {
        // Port 0 is passed in, and the port actually in use is read back with getPort for the
        // proxy setting.
        tiles = TileServer.start(0);
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + tiles.getPort());
    }

    @After
    public void stopTiles() {
        // mapCanvas is set only if the test opened the map; its loading stops before the tile
        // server goes away.
        if (m.mapCanvas != null) {
            m.mapCanvas.stopLoading();
        }
        tiles.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    @Test
    public void anAddressOpensTheMapThereAndSavePositionFillsTheSearch() throws Exception {
        login("anna");
        menu(SEARCH);
        await("getSearchForm");
        command(m.getDepartureFromMapCommand());
        await("getMapForm");
        type(m.getCityField(), "milano");
        command(m.getViewMapCommand());
        await("getSelectAddressList");
        // Row 0 of the address list is a Back entry, so the addresses start at row 1.
        assertEquals("Back|Piazza del Duomo, Milano, Lombardia|Stazione Centrale, Milano, Lombardia",
                text(m.getSelectAddressList()));
        // Choosing row 0, Back, returns to the map form without opening a map.
        focus(m.getSelectAddressList(), 0);
        command(m.getSelectCommand());
        await("getMapForm");

        command(m.getViewMapCommand());
        // Row 2 is Stazione Centrale, and the map must centre on it within 0.01 degrees.
        focus(m.getSelectAddressList(), 2);
        command(m.getSelectCommand());
        new Until() {
            boolean holds() {
                return m.mapCanvas != null;
            }
        }.await("the map");
        await(m.mapCanvas);
        assertEquals(45.4852f, m.mapCanvas.getLatitude(), 0.01f);
        assertEquals(9.2042f, m.mapCanvas.getLongitude(), 0.01f);
        command(m.getSavePositionCommand());
        await("getSearchForm");
        String position = m.getSearchDepartureField().getString();
        // Save position writes latitude,longitude into the departure field: a value starting
        // 45.48, with ",9.20" after it.
        assertTrue(position, position.startsWith("45.48") && position.indexOf(",9.20") > 0);
    }

    @Test
    public void theGpsFixIsShownFollowedAndRecordedOnTheMap() throws Exception {
        GpsDevice gps = GpsDevice.start();
        try {
            login("anna");
            final GpsScreen screen = openGpsScreen();
            // The Map command is found on the GPS screen by its label.
            command("Map");
            new Until() {
                boolean holds() {
                    // Waits until the map is current and has received a GPS position.
                    return m.mapCanvas != null && display.getCurrent() == m.mapCanvas && m.mapCanvas.gpsPosition != null;
                }
            }.await("the GPS fix on the map");
            assertTrue(m.mapCanvas.gpsEnabled);
            // tracking: the view is centred on the fix the GPS screen shows
            new Until() {
                boolean holds() throws Exception {
                    // Fields 1 and 2 of the GPS screen's text are the latitude and longitude, and
                    // the map centre must come within 5e-4 degrees of both.
                    String[] fix = text(screen).split("\\|");
                    return Math.abs(m.mapCanvas.getLatitude() - Float.parseFloat(fix[1])) < 5e-4
                            && Math.abs(m.mapCanvas.getLongitude() - Float.parseFloat(fix[2])) < 5e-4;
                }
            }.await("the view on the fix");

            // Presses * then 4 on the map. After at least three samples, the same keys are pressed
            // again before the track is read.
            keys(m.mapCanvas, "*4");
            new Until() {
                boolean holds() {
                    return GpsTrack.sampleCount >= 3;
                }
            }.await("three samples recorded");
            keys(m.mapCanvas, "*4");
            GpsTrack track = m.mapCanvas.currentTrack;
            assertTrue(GpsTrack.tracks.contains(track));
            int[] coords = track.getCoordinates();   // read back from the "GPSTrack" record
            // Three samples give at least six values, stored as pairs with the y coordinate first.
            assertTrue(coords.length >= 6);
            Vector route = route();
            for (int i = 0; i < coords.length; i += 2) {
                // Each pair, converted back with yToLat and xToLon, must match a point of the
                // route.
                assertTrue(MapCanvas.yToLat(coords[i]) + "," + MapCanvas.xToLon(coords[i + 1]), onRoute(route, MapCanvas.yToLat(coords[i]), MapCanvas.xToLon(coords[i + 1])));
            }
            // opened from the GPS screen, the map's Back still leads to the map form
            command(m.getBackCommand());
            await("getMapForm");
        } finally {
            gps.stop();
        }
    }

    /** The stand-in's route: float[] {lat, lon} per point. */
    private static Vector route() throws Exception {
        // Lines starting with # are skipped, as are lines with no comma after the first character.
        // Every other line is read as lat,lon.
        BufferedReader in = new BufferedReader(new InputStreamReader(MapTest.class.getResourceAsStream("/gps/route.txt")));
        Vector points = new Vector();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.startsWith("#") && line.indexOf(',') > 0) {
                String[] p = line.split(",");
                points.addElement(new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1])});
            }
        }
        return points;
    }

    /**
     * A linear scan: a point matches when both its latitude and longitude are within 1e-4 of the
     * same route point, and an empty route matches nothing.
     */
    private static boolean onRoute(Vector route, float lat, float lon) {
        for (int i = 0; i < route.size(); i++) {
            float[] p = (float[]) route.elementAt(i);
            if (Math.abs(p[0] - lat) < 1e-4 && Math.abs(p[1] - lon) < 1e-4) {
                return true;
            }
        }
        return false;
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset before the test is
        // cleared instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
