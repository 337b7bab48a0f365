package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A platform screen that shows a Renderable; a screen over it takes the wrapped one as its parent.
 */
public class ScreenWrapper extends Canvas {
    public Renderable wrapped;

    public ScreenWrapper(Renderable wrapped) {
        this.wrapped = wrapped;
    }

    protected void paint(Graphics g) {
        // Painting is passed on whole, so wrapped must be set before the platform paints.
        wrapped.paint(g);
    }
}
