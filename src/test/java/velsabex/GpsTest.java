package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gps.GpsDevice;
import unnamed.GpsScreen;

/** The Bluetooth GPS: discovery, the stand-in picked, its fix shown. */
public class GpsTest extends MidletDriver {
    private GpsDevice gps;

    @Before
    public void startGps() throws Exception {
        gps = GpsDevice.start();
    }

    @After
    public void stopGps() throws Exception {
        gps.stop();
    }

    @Test
    public void theStandInFoundPickedAndItsFixShown() throws Exception {
        login("anna");
        menu(BLUETOOTH);
        await("getBluetoothList");
        new Until() {
            boolean holds() throws Exception {
                return text(m.getBluetoothList()).length() > 0;
            }
        }.await("a device found");
        assertEquals("GPS stand-in", text(m.getBluetoothList()));
        select(m.getBluetoothList(), 0);
        new Until() {
            boolean holds() {
                return display.getCurrent() instanceof GpsScreen;
            }
        }.await("the GPS screen");
        assertTrue(m.gpsUrl, m.gpsUrl.startsWith("btspp://" + GpsDevice.ADDRESS + ":"));
        final GpsScreen screen = (GpsScreen) display.getCurrent();
        new Until() {
            boolean holds() throws Exception {
                return text(screen).matches("Valid\\|48\\.87\\d*\\|2\\.3\\d*\\|\\d+ km/h\\|\\d+ deg\\|\\d+\\|\\d\\d:\\d\\d:\\d\\d");
            }
        }.await("a fix");
        command(m.getBackCommand());
        await("getWelcomeMenu");
    }
}
