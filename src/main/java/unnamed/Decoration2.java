package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Decoration2 {

     public abstract void draw(int x, int y, int width, int height, Graphics g);

     /**
      * Does nothing unless isVisible is overridden to return true. With no item, only the clip is
      * set to the canvas layout area.
      */
     public void render(GameCanvas canvas, Item item, long currentTime, ClipRegion clip) {
         if (isVisible()) {
             if (item != null) {
                 item.paintInto(null, this, clip, 0, 0, item.width, item.height);
             } else { // set the clip region to be the area covered by the canvas
                 clip.setClip(0, 0, canvas.getWidth(), canvas.getLayoutHeight());
             }
         }
     }

     /**
      * Default is false, so render is a no-op for subclasses that keep this.
      */
     public boolean isVisible() {
         return false;
     }

     // Hook for subclasses; empty by default.
     public void onAttach() {

     }

     // Hook for subclasses; empty by default.
     public void onDetach() {

     }

     public int thickness = 1;
}
