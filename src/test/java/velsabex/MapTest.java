package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tiles.TileServer;

/** The address search, the map it opens and the position it saves; the tiles come from the stand-in through the proxy setting. */
public class MapTest extends MidletDriver {
    private TileServer tiles;
    private String proxyHost, proxyPort;

    @Before
    public void startTiles() throws Exception {
        tiles = TileServer.start(0);
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + tiles.getPort());
    }

    @After
    public void stopTiles() {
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
        assertEquals("Back|Piazza del Duomo, Milano, Lombardia|Stazione Centrale, Milano, Lombardia",
                text(m.getSelectAddressList()));
        focus(m.getSelectAddressList(), 0);
        command(m.getSelectCommand());
        await("getMapForm");

        command(m.getViewMapCommand());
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
        assertTrue(position, position.startsWith("45.48") && position.indexOf(",9.20") > 0);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
