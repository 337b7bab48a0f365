package unnamed;

/**
 * A colour kept in a style attribute, as 0xRRGGBB.
 */
public class ColorValue {
    private final int value;

    public ColorValue(int value) {
        // Stored as given; bits above 0xffffff are not masked here.
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
