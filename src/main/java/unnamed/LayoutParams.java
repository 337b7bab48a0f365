package unnamed;

/**
 * Plain holder of layout values; fields without a modifier are visible within the package only.
 */
public class LayoutParams {
    int originX, originY;

    public double scaleX, scaleY;

    public double angle;

    int width, height;

    int padding;

    int spacing;

    public boolean enabled;
}
