package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import velsabex.MainMIDlet;

/**
 * Shows the fix of the Bluetooth GPS at midlet.gpsUrl: its link is read on a thread of its own,
 * NMEA line by line ($GPRMC and $GPGGA).
 */
public class GpsScreen extends Form implements CommandListener, Runnable {
    /** the screen whose link is open: one link at a time */
    private static GpsScreen running = null;

    private MainMIDlet midlet;
    private Command mapCommand = new Command("Map", Command.SCREEN, 1);
    private StreamConnection link = null;
    private InputStream in = null;
    /**
     * Volatile because the event thread sets it and the reader thread reads it.
     */
    private volatile boolean stopped = false;

    private StringItem statusItem = new StringItem("Fix", "Connecting...");
    private StringItem latitudeItem = new StringItem("Latitude", "");
    private StringItem longitudeItem = new StringItem("Longitude", "");
    private StringItem speedItem = new StringItem("Speed", "");
    private StringItem courseItem = new StringItem("Course", "");
    private StringItem satellitesItem = new StringItem("Satellites", "");
    private StringItem timeItem = new StringItem("Time (UTC)", "");

    /** the last fix: degrees, knots, degrees, metres */
    float latitude, longitude, speed, course, altitude;
    boolean valid = false;
    /** a $GPRMC was read that the map has not had yet */
    private boolean newFix = false;
    /**
     * The reader thread writes these fields and showFix reads them on the event thread, without a
     * lock.
     */
    String status = "Connecting...", time = "", satellites = "";

    /** shows the last values, on the event thread */
    private Runnable update = new Runnable() {
        public void run() {
            showFix();
        }
    };

    public GpsScreen(MainMIDlet midlet) {
        super("GPS", new Item[0]);
        menu.addItem(statusItem);
        menu.addItem(latitudeItem);
        menu.addItem(longitudeItem);
        menu.addItem(speedItem);
        menu.addItem(courseItem);
        menu.addItem(satellitesItem);
        menu.addItem(timeItem);
        this.midlet = midlet;
        addCommand(midlet.getBackCommand());
        addCommand(mapCommand);
        setCommandListener(this);
        // Only one link is read at a time. The previous screen is marked stopped before its link
        // is closed, so its thread ends without posting an update.
        if (running != null) {
            running.stopped = true;
            running.close();
        }
        running = this;
        // The link is opened and read on this thread, never on the event thread.
        new Thread(this).start();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == midlet.getBackCommand()) {
            stopped = true;
            close();
            midlet.showScreen(null, midlet.getWelcomeMenu());
        } else if (command == mapCommand) {
            // the link stays open: its fixes go on to the map
            midlet.showMap(latitude, longitude);
        }
    }

    /**
     * Reads the link until Back closes it or it breaks.
     */
    public void run() {
        try {
            link = (StreamConnection) Connector.open(midlet.gpsUrl);
            in = link.openInputStream();
            StringBuffer line = new StringBuffer();
            int c;
            // Closing the link from Back makes the blocked read end. The stopped flag then ends
            // the loop.
            while (!stopped && (c = in.read()) != -1) {
                if (c == '\n') {
                    // The trim drops the '\r' that comes before each '\n'.
                    if (readSentence(line.toString().trim())) {
                        midlet.getDisplay().callSerially(update);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            status = "Link closed";
        } catch (IOException e) {
            status = "No link: " + e.getMessage();
        }
        // The map no longer takes fixes after this. A stopped screen posts no final update, so a
        // closed or replaced screen is not redrawn.
        close();
        if (midlet.mapCanvas != null) {
            midlet.mapCanvas.gpsEnabled = false;
        }
        if (!stopped) {
            midlet.getDisplay().callSerially(update);
        }
    }

    /**
     * Takes the values of a $GPRMC or $GPGGA sentence with a right checksum; false for any other.
     */
    boolean readSentence(String sentence) {
        // The last '*' marks where the two hex digits of the checksum begin.
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 0) {
            return false;
        }
        int sum = 0;
        // The checksum is the XOR of every char between '$' and '*', both excluded.
        for (int i = 1; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        // Adding 0x100 and dropping the first digit gives two digits with a leading zero. For
        // example, sum 0x0A gives "10a", then "0a". The case of the digits is ignored.
        if (!sentence.substring(star + 1).equalsIgnoreCase(Integer.toHexString(sum + 0x100).substring(1))) {
            return false;
        }
        String[] f = Debug.explode(sentence.substring(0, star), ',');
        // More than nine fields are needed, so every index read below exists.
        if (f[0].equals("$GPRMC") && f.length > 9) {
            // hhmmss becomes hh:mm:ss. For example, "123519" gives "12:35:19". A shorter field
            // gives an empty time.
            time = f[1].length() < 6 ? "" : f[1].substring(0, 2) + ":" + f[1].substring(2, 4) + ":" + f[1].substring(4, 6);
            valid = f[2].equals("A");
            newFix = true;
            status = valid ? "Valid" : "No fix";
            // Without a fix, the last position, speed and course are kept.
            if (valid) {
                latitude = degrees(f[3], f[4].equals("S"));
                longitude = degrees(f[5], f[6].equals("W"));
                speed = f[7].length() == 0 ? 0 : Float.parseFloat(f[7]);
                course = f[8].length() == 0 ? 0 : Float.parseFloat(f[8]);
            }
            return true;
        }
        if (f[0].equals("$GPGGA") && f.length > 9) {
            // Satellites and altitude come only from $GPGGA. Such a sentence does not set newFix.
            satellites = f[7];
            altitude = f[9].length() == 0 ? 0 : Float.parseFloat(f[9]);
            return true;
        }
        return false;
    }

    /** ddmm.mmmm (or dddmm.mmmm) to degrees, negative to the south and west */
    private static float degrees(String value, boolean negative) {
        // For example, 4807.038 gives 48 + 7.038 / 60 = 48.1173 degrees.
        float v = Float.parseFloat(value);
        int whole = (int) (v / 100);
        float result = whole + (v - whole * 100) / 60;
        return negative ? -result : result;
    }

    private void showFix() {
        statusItem.setText(status);
        if (valid) {
            latitudeItem.setText("" + latitude);
            longitudeItem.setText("" + longitude);
            // Knots times 1.852 gives km/h, rounded by adding 0.5. For example, 22.4 knots is
            // 41.48, shown as 41 km/h.
            speedItem.setText((int) (speed * 1.852f + 0.5f) + " km/h");
            courseItem.setText((int) (course + 0.5f) + " deg");
        }
        satellitesItem.setText(satellites);
        timeItem.setText(time);
        repaint();
        // Only a $GPRMC moves the map. The flag is cleared even when there is no map.
        if (newFix && midlet.mapCanvas != null) {
            midlet.mapCanvas.setGpsFix(latitude, longitude, speed * 1.852f, course, altitude, valid);
        }
        newFix = false;
    }

    private void close() {
        try {
            // the link is closed once its stream is closed too
            if (in != null) {
                in.close();
            }
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            Debug.log("GPS: " + e);
        }
    }
}
