/*
 * Starts the GpsDevice before each test and stops it afterwards. The test checks that the program
 * lists that single device, builds a Bluetooth serial-port URL for its address and shows a parsed
 * fix on the GPS screen.
 */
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
        final GpsScreen screen = openGpsScreen();
        assertEquals("GPS stand-in", text(m.getBluetoothList()));
        // gpsUrl must be a btspp URL for the device's address, followed by a colon.
        assertTrue(m.gpsUrl, m.gpsUrl.startsWith("btspp://" + GpsDevice.ADDRESS + ":"));
        new Until() {
            boolean holds() throws Exception {
                // Fields joined by '|': status Valid, a latitude starting 48.87, a longitude
                // starting 2.3, speed, heading, a number, and a time of day.
                return text(screen).matches("Valid\\|48\\.87\\d*\\|2\\.3\\d*\\|\\d+ km/h\\|\\d+ deg\\|\\d+\\|\\d\\d:\\d\\d:\\d\\d");
            }
        }.await("a fix");
        command(m.getBackCommand());
        await("getWelcomeMenu");
        // Back has closed the link: a second visit opens it again
        openGpsScreen();
    }
}
