package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>ImageCapture</code> provides offline rendering of <code>Item</code>
 * elements into arrays of integer RGB pixels.
 */
public final class ImageCapture {
    private ImageCapture() {
    }

    public static Style renderWith(
            Item w,
            int direction,
            Style attributes) {
        // The direction is passed to the widget's swapStyle, with attributes and direction in
        // swapped order.
        return w.swapStyle(attributes, direction);
    }

    /**
     * capture the rendering of this Item and all of its
     * children to an array of integer pixels.  this method is widget agnostic
     * such that the returned array should have enough specificity to be recolored
     * as needed by the caller.
     * @param w the Item for which the rendering will be achieved
     * @return an array of arbitrary integer pixel data.
     */
    public static int[] capture(Item w) {
        return captureWithAlpha(w, 255);
    }

    /**
     * capture the rendering of this Item and all of its
     * children to an array of integer pixels.  this method is widget agnostic
     * such that the returned array should have enough specificity to be recolored
     * as needed by the caller. if the desired opacity is not 255, transparency will
     * be applied along all non-background pixels
     * @param w the Item for which the rendering will be achieved
     * @param opacity desired opacity
     * @return an array of arbitrary integer pixel data.
     */
    public static int[] captureWithAlpha(Item w, int opacity) {
        Image image = Image.createImage(w.width, w.height);
        // An unlikely colour marks the background. It is read back after filling because the
        // device may store it with a lower colour depth, and comparison must use the stored value.
        int bg = 0x12345678;
        Graphics g = image.getGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w.width, w.height);
        int[] singlePixel = new int[1];
        image.getRGB(singlePixel, 0, 1, 0, 0, 1, 1);

        bg = singlePixel[0];

        // The widget is painted over the marker background, so untouched pixels keep the marker
        // value.
        w.paint(0, 0, 0, w.width, g);
        int[] src = new int[w.width * w.height];
        image.getRGB(src, 0, w.width, 0, 0, w.width, w.height);

        //now trim out background at no alpha, adding our desired opacity
        boolean convertOpacity = (opacity != 0xff);
        // ANDing with this mask can only clear alpha bits, so with opacity 0x80 an opaque pixel
        // gets alpha 0x80. Any widget pixel that matches the marker colour becomes transparent
        // too.
        int opacityMask = opacity << 24 | 0x00FFFFFF;

        for (int i = 0; i < src.length; i++) {
            int last = src[i];
            if (last == bg) {
                src[i] = 0x00000000;
            } else if (convertOpacity) {
                src[i] = last & opacityMask;
            }
        }
        return src;
    }

    /**
     * render (and add to) an external array of integer pixel values.
     * @param w the widget to be rendered
     * @param dst the target array to be the receiver for rendered data
     * @param idx horizontal offset in the target array
     * @param y vertical offset in the target array
     * @param width row width of the target array
     */
    public static void renderInto(Item w, int[] dst, int idx, int y, int width) {
        // Renders at the outer size, which may differ from width and height, using the outer paint.
        int w2 = w.boundsWidth;
        int h2 = w.boundsHeight;

        Image image = Image.createImage(w2, h2);
        int bg = 0x12345678;
        Graphics g = image.getGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w2, h2);
        int[] singlePixel = new int[1];
        image.getRGB(singlePixel, 0, 1, 0, 0, 1, 1);

        bg = singlePixel[0];
        w.paint(0, 0, 0, w2, g);
        int[] src = new int[w2 * h2];
        image.getRGB(src, 0, w2, 0, 0, w2, h2);

        //now trim out background, leaving dst as it is there
        int last;
        for (int i = 0; i < h2; i++) {
            for (int j = 0; j < w2; j++) {
                last = src[i * w2 + j];

                // Every widget pixel overwrites dst at row y + i and column idx + j; dst must be
                // large enough, or this may throw.
                if (last != bg) {
                    dst[y * width + i * width + idx + j] = last;
                }
            }
        }
    }

}
