/*
 * Outlines a map rectangle given by two corner coordinates. The constructor anchors the Marker at
 * the midpoint, updatePosition projects the corners through MapCanvas, and drawMarker scales them
 * to the screen by the zoom shift.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class RectOutline extends Marker {
    public RectOutline(float startX, float startY, float endX, float endY) {
        super((endX + startX) / 2, (endY + startY) / 2);
        this.startX = startX;
        this.startY = startY;
        this.endX   = endX;
        this.endY   = endY;
        updatePosition();
    }

    public boolean updatePosition() {
        super.updatePosition();
        left   = MapCanvas.lonToX(startX);
        top    = MapCanvas.latToY(startY);
        right  = MapCanvas.lonToX(endX);
        bottom = MapCanvas.latToY(endY);
        return true;
    }

    /**
     * Offsets are divided by 2^baseZoom, so 400 projected units right of centre at baseZoom 2
     * draws 100 pixels right of the middle.
     */
    public void drawMarker(Graphics g, int centerX, int centerY, int originX, int originY, int width, int height, int baseZoom) {
        // Type 2 (hidden) is not drawn.
        if (this.markerType == 2) return;

        int x1, y1, x2, y2;

        int x = width / 2 + (screenX - centerX) / (1 << baseZoom);
        int y = height / 2 + (screenY - centerY) / (1 << baseZoom);
        
        // Visibility is judged from the marker centre only, so an outline whose centre is off
        // screen is skipped.
        if ((x > -w / 2) && (y > -h / 2) &&
            (x < width) && (y < height)) {
            
            x1 = width / 2 + (left - centerX) / (1 << baseZoom);
            y1 = height / 2 + (top - centerY) / (1 << baseZoom);
            x2 = width / 2 + (right - centerX) / (1 << baseZoom);
            y2 = height / 2 + (bottom - centerY) / (1 << baseZoom);
            // A white outline with a black one offset by a pixel keeps the edge visible on both
            // light and dark map areas.
            g.setColor(0xFFFFFF);
            g.drawRect(x1, y1, x2 - x1, y2 - y1);
            g.setColor(0x000000);
            g.drawRect(x1 + 1, y1 + 1 , x2 - x1, y2 - y1);
        }
    }
    /**
     * Corner coordinates: X values go through lonToX and Y values through latToY.
     */
    float startX, startY, endX, endY;
    int left, top, right, bottom;
}
