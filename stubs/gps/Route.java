package gps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Part of the Bluetooth GPS receiver stand-in (GpsDevice): the route it drives, one point a second,
 * read from route.txt beside this class ("lat,lon" in decimal degrees per line, '#' comments), and
 * the NMEA 0183 sentences of a fix. Speed and course come from the point before, the time from the clock.
 */
public class Route {
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double KNOTS_PER_M_S = 3600.0 / 1852.0;

    private final double[] lat;
    private final double[] lon;

    public Route(InputStream in) throws IOException {
        Vector points = new Vector();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                points.addElement(line);
            }
        }
        r.close();
        lat = new double[points.size()];
        lon = new double[points.size()];
        for (int i = 0; i < lat.length; i++) {
            String p = (String) points.elementAt(i);
            int comma = p.indexOf(',');
            lat[i] = Double.parseDouble(p.substring(0, comma).trim());
            lon[i] = Double.parseDouble(p.substring(comma + 1).trim());
        }
    }

    public int size() {
        return lat.length;
    }

    /** $GPRMC and $GPGGA, each ending in CR LF, for point i (modulo the size) at the given time. */
    public String sentences(int i, long millis) {
        int n = lat.length;
        int at = i % n;
        int from = (at + n - 1) % n;
        double p1 = Math.toRadians(lat[from]);
        double p2 = Math.toRadians(lat[at]);
        double dLon = Math.toRadians(lon[at] - lon[from]);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dLon / 2), 2);
        double metres = 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
        double course = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon)));
        course = (Math.round(course * 10.0 + 3600.0) % 3600) / 10.0;

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date(millis));
        String time = pad(c.get(Calendar.HOUR_OF_DAY), 2) + pad(c.get(Calendar.MINUTE), 2)
                + pad(c.get(Calendar.SECOND), 2) + "." + pad(c.get(Calendar.MILLISECOND) / 10, 2);
        String date = pad(c.get(Calendar.DAY_OF_MONTH), 2) + pad(c.get(Calendar.MONTH) + 1, 2)
                + pad(c.get(Calendar.YEAR) % 100, 2);
        String position = angle(lat[at], 2, "N", "S") + "," + angle(lon[at], 3, "E", "W");

        return withChecksum("GPRMC," + time + ",A," + position + "," + fixed(metres * KNOTS_PER_M_S, 1) + ","
                + fixed(course, 1) + "," + date + ",,,A")
                + withChecksum("GPGGA," + time + "," + position + ",1,08,0.9,35.0,M,46.0,M,,");
    }

    /** "$" body "*" XOR of the body's characters in two hex digits, CR LF. */
    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        String hex = Integer.toHexString(sum).toUpperCase();
        return "$" + body + "*" + (hex.length() < 2 ? "0" : "") + hex + "\r\n";
    }

    /** ddmm.mmmm (dddmm.mmmm for longitude) and the hemisphere. */
    private static String angle(double degrees, int degreeDigits, String plus, String minus) {
        long tenThousandthMinutes = Math.round(Math.abs(degrees) * 600000.0);
        long minutes = tenThousandthMinutes % 600000;
        return pad(tenThousandthMinutes / 600000, degreeDigits) + pad(minutes / 10000, 2) + "."
                + pad(minutes % 10000, 4) + "," + (degrees < 0 ? minus : plus);
    }

    private static String fixed(double value, int decimals) {
        long scale = (long) Math.pow(10, decimals);
        long v = Math.round(value * scale);
        return (v / scale) + "." + pad(v % scale, decimals);
    }

    private static String pad(long value, int digits) {
        String s = String.valueOf(value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }
}
