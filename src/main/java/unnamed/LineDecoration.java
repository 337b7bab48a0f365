package unnamed;

import javax.microedition.lcdui.Graphics;

public class LineDecoration extends Decoration2 {

  /** Creates a line decoration with the given color and thickness */
    public LineDecoration(int _color, int _thickness) {
        super();
        color = _color;
        thickness = _thickness;
    }

    public LineDecoration() {
        super();
    }

  // Draws a line along the bottom edge, growing upwards with the thickness
  public void draw(int x, int y, int width, int height, Graphics g) {
     g.setColor(color);
     y+=height;
     x+=width;
     g.drawLine(x - width, y, x, y);
     if (thickness > 1) {
        int adjustY = thickness-1;
        while (adjustY > 0) {
            g.drawLine(x - width, y-adjustY, x, y-adjustY);
            adjustY--;
        }
     }
  }

  private int color;
}
