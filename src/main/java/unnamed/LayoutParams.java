package unnamed;

/**
 * A GPS fix as the map draws it: its map position, speed, course and altitude, whether it is
 * valid, and the arrow's corner and notch offsets from the tip. Fields without a modifier are
 * visible within the package only.
 */
public class LayoutParams {
    int x, y;

    public double speed, course;

    public double altitude;

    int notchDx, notchDy;

    int cornerDx;

    int cornerDy;

    public boolean valid;
}
