package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A marker drawn on the map viewer, either as a small symbol, as a picture
// or as a balloon with its name, description and address.
// The marker coordinates are stored in the map's absolute coordinate system.
public class Marker implements Runnable {
    // Geographic position and the matching absolute map coordinates
    public float lon, lat;
    /**
     * Full-resolution map coordinates. Drawing divides the offset from the map centre by 2^zoom.
     */
    public int screenX, screenY;

    // Dimensions
    int w = 90, h = 80;
    public static int defaultWidth = 90, defaultHeight = 80;
    /**
     * Vertical gap between the marker point and the bottom of the balloon.
     */
    int balloonOffset = 15;
    int balloonOffsetX = 30;

    public String name = "", description = "", phone = null, address = "";

    // Image to load for this marker (resource path or http URL)
    public String imageUrl = null;
    // Image might be already loaded and not in the URL
    public Image image = null;

    // Thumbnail URL for the balloon display
    public String thumbUrl = null;

    public Viewable listener = null;
    
    // zoom level of this marker
    public int zoom = 1;

    // Group id, identify marker as part of a group
    public String tag = null;
    public boolean satellite = false;

    // Offset at which a picture marker is drawn
    public int imx = 0, imy = 0;

    public int selectionState = 0;

    // Marker shape: 1 dot on a stick, 2 hidden, 3 diamond, 4 circle,
    // 5 picture only, anything else a pin
    public int markerType = 0;

    public int bgColor = 0xff8080, textColor = 0xffffff;

    public int category = 0;

    /**
     * Where the map draws markers: the horizontal middle of the view and one third down.
     */
    public static int anchorX, anchorY;

    // The view this marker was projected for, told when its image arrives
    public MapCanvas projection = null;

    /**
     * Shared by all markers. run() waits while this is above 2, so at most about three images load
     * at once.
     */
    private static int loadingCount = 0;

    public void setListener(Viewable v) {
	listener = v;
    }

    static synchronized int getLoadingCount() {
	return loadingCount;
    }

    /**
     * Returns the count before the increment.
     */
    static synchronized int beginLoad() {
	return loadingCount++;
    }

    static synchronized int endLoad() {
    	return loadingCount--;
    }

    /**
     * Set while run() is working, so drawMarker starts no second loading thread for this marker.
     */
    private boolean loading = false;

    public Marker() {}

    // Set a coordinate point as the marker location.
    public Marker(float lon, float lat) {
	this.lon = lon;
	this.lat = lat;
	updatePosition();
    }

    public int distanceTo(int x2, int y2, int zoom) {
	return computeDistance(screenX, screenY, x2, y2, zoom);
    }

    /**
     * Both differences are scaled by 2^zoom before squaring, with integer truncation. Example: dx
     * 300, dy 400 at zoom 2 gives 75 and 100, so the result is 125.
     */
    public static int computeDistance(int x1, int y1, int x2, int y2, int zoom) {
	long dx=(x1-x2)/(1<<zoom);
	long dy=(y1-y2)/(1<<zoom);
	return (int)Math.sqrt((float)(dx*dx+dy*dy));
    }

    // Compute the map coordinates for this view, which is then told of the image's arrival
    public void project(MapCanvas map) {
	projection = map;
	setListener(map);
	updatePosition();
    }

    // Display the marker on the screen
    public void draw(Graphics g, MapCanvas map) {
        drawMarker(g, map.centerX, map.centerY, map.originX, map.originY, map.viewWidth, map.viewHeight, map.getZoom());
    }

    public void drawMarker(Graphics g, int centerX, int centerY, int originX, int originY, int viewWidth, int viewHeight, int zoom) {
	if (markerType == 2) {
	    // Hidden marker
	    return;
	}

        // Offset from the map centre, scaled down by 2^zoom, is added to the view centre. Example:
        // 800 map units right of centre at zoom 3 is 100 pixels right.
        int x = originX + viewWidth/2 + (screenX-centerX)/(1<<zoom);
        int y = originY + viewHeight/2 + (screenY-centerY) /(1<<zoom);
	
	// Check if inside the view rectangle
	if (x > -w && y > -h && x < originX + viewWidth && y < originY + viewHeight) {
	    if (image == null) {
		// Distance from the view centre (unused)
		int dx = x - viewWidth/2;
		if (dx < 0) dx = -dx;
		int dy = y - viewHeight/2;
		if (dy < 0) dy = -dy;

		g.setColor(bgColor);
		switch (markerType) {
		case 1:
		    // Dot on a stick
		    g.fillArc(x+10, y-16, 8, 8, 0, 360);
		    g.setColor(0x000000);
		    g.drawLine(x, y, x+10, y-10);
		    g.drawArc(x+10, y-16, 7, 7, 0, 360);
		    break;
		case 3:
		    // Diamond
		    g.fillTriangle(x-5,y, x,y-5, x,y+5);
		    g.fillTriangle(x+5,y, x,y-5, x,y+5);
		    g.setColor(0x000000);
		    g.drawLine(x-5,y, x,y-5);
		    g.drawLine(x,y-5, x+5,y);
		    g.drawLine(x+5,y, x,y+5);
		    g.drawLine(x,y+5, x-5,y);
		    break;
		case 4:
		    // Circle
		    g.fillArc(x-5, y-5, 10, 10, 0, 360);
		    g.setColor(0x000000);
		    g.drawArc(x-5, y-5, 10, 10, 0, 360);
		    break;
		default:
		    // Pin
		    g.fillRoundRect(x+5, y-25, 12, 12, 9, 9);
		    g.setColor(0x000000);
		    g.drawRoundRect(x+5, y-25, 12, 12, 9, 9);
		    g.setColor(bgColor);
		    g.fillTriangle(x, y, x+11, y-13, x+6, y-17);
		    g.setColor(0x000000);
		    g.drawLine(x,y,x+11,y-13);
		    g.drawLine(x, y,x+6,y-17);
		    break;
		}
	    } else if (markerType != 5) {
		// Image inside a frame with a pointer
		g.setColor(textColor);
		// The image's bottom edge sits 10 pixels above the point. This frame extends 2 pixels past
		// it on every side.
		g.fillRoundRect(x-image.getWidth()/2-2, y-10-(image.getHeight()+2),
				image.getWidth()+4, image.getHeight()+4, 6, 6);
		g.fillTriangle(x, y, x+11, y-13, x+6, y-17);
		g.drawImage(image, x-image.getWidth()/2, y-10, g.BOTTOM|g.LEFT);
	    } else {
		// Draw only the picture
		g.drawImage(image, x+imx, y+imy, g.BOTTOM|g.LEFT);
	    }
	}

	// The image is loaded lazily on the first paint. run() clears imageUrl on failure, so a failed
	// load is not retried.
	if (image==null && imageUrl != null && !loading) {
	    // Load the image
	    new Thread(this).start();
	}
    }

    // Draw also the full ballon info with the marker
    public void drawBalloon(Graphics g, MapCanvas map) {
        drawBalloonAt(g, map.centerX, map.centerY, map.originX, map.originY, map.viewWidth, map.viewHeight, map.getZoom());
    }

    public void drawBalloonAt(Graphics g, int centerX, int centerY,
			       int originX, int originY, int viewWidth,
			       int viewHeight, int zoom) {
        int x = originX + viewWidth/2 + (screenX-centerX)/(1<<zoom);
        int y = originY + viewHeight/2 + (screenY-centerY) /(1<<zoom);

	{
	    // Distance from the view centre (unused)
	    int dx = x - viewWidth/2;
	    if (dx < 0) dx = -dx;
	    int dy = y - viewHeight/2;
	    if (dy < 0) dy = -dy;

	    g.setColor(0xff8080);
	    g.setColor(0xffffff);
	    int abY = balloonOffset;

            g.setFont(Debug.font);

	    Font f = g.getFont();
	    int liney = f.getHeight();

	    String line;

	    if (description.equals("") && address.equals("") && name.equals("")) {
		// Nothing to write: draw only the highlighted marker

		if (image != null) {
		    balloonOffset = image.getHeight() - imy;
		    balloonOffsetX += imx;

		    // Picture markers fill their frame with textColor, so the highlight swaps that colour.
		    // Symbol markers use bgColor below.
		    int cTemp = textColor;
		    textColor = 0xff0000;
		    drawMarker(g, centerX, centerY, originX, originY, viewWidth, viewHeight, zoom);
		    textColor = cTemp;
		    balloonOffset = abY;
		    balloonOffsetX -= imx;

		} else {

		    int cBGtemp = bgColor;
		    bgColor = 0xff0000;
		    drawMarker(g, centerX, centerY, originX, originY, viewWidth, viewHeight, zoom);
		    bgColor = cBGtemp;
		}
		return;
	    }

	    if (thumbUrl == null) { 
		thumbUrl = Debug.extractImageSrc(description);
	    }

	    Image thumb = null;
	    if (thumbUrl != null) {
		thumb = ImageLoader.loadImageInBackground("http://thumbs.example/img.php?out=png&sizex=30&url="+Debug.urlEncode(thumbUrl), null, true);
	    }

	    // Stripping overwrites the fields, so it happens once. thumbUrl was already taken from the
	    // raw description above and is kept for later calls.
	    description = Debug.stripTags(description);
	    address = Debug.stripTags(address);

	    // Name, description and address each start a new line. Empty parts leave blank lines.
	    String s = name+"\n"+description+"\n"+address;

	    g.fillRoundRect(x-balloonOffsetX,y-(h+abY),w,h, 10,10);

	    g.fillTriangle(x+8,y-8, x+10,y-abY, x+15,y-abY);

            g.setColor(0x000000);
            g.drawRoundRect(x-balloonOffsetX,y-(h+abY),w,h, 10,10);
            g.drawLine(x+8,y-8, x+10, y-abY);
            g.drawLine(x+8,y-8, x+15, y-abY);
	    
	    int tx = 4+x-balloonOffsetX, ty = y-(abY+h)+2;

	    if (thumb != null) {
		g.drawImage(thumb, tx, ty, g.TOP|g.LEFT);
		ty += thumb.getHeight();
	    }

	    int maxTextWidth = (w-2)/5;
	    Font font = g.getFont();

	    // Output the text, wrapping to multiway lines
	    while (true) {
                // Trimming drops the newline or space left at the front by the previous split.
                line = s.trim();
		int newlinepos = line.indexOf('\n');
		int len;
		if (newlinepos != -1)
		    len = newlinepos;
		else
		    len = line.length();

		// Wrapping is measured against the whole balloon width w.
		if (font.substringWidth(line,0,len)>w) {
		    // Find how many characters fit in the balloon width
                    int i = 0;
		    // On exit the first i characters fit. If no separator is found further back, the line
		    // is cut at i-1 characters.
		    while (i+1 < line.length() &&
                           font.substringWidth(line,0,i+1) < w) i++;
		    len = i-1;
		    // Go back to the previous word separator to split
                    char ch;
		    while ((ch = line.charAt(i--)) != '\n'
                           && ch != ' ' && ch != '-' && ch != '.' && i>0);

                    // len becomes the separator's position. The separator starts the remaining
                    // text, where trim drops a space or newline.
                    if (i != 0) len = i+1;
		}

                 g.drawString(line.substring(0,len),
                             x-balloonOffsetX+2+2, ty, g.TOP | g.LEFT);

                 s = line.substring(len);

		ty += liney;
		// Text stops when it runs out or when the next line would pass the balloon bottom. Any
		// remaining text is not drawn.
		if (!(s.length()>0 && ty + liney < y-abY))
		    break;
	    }

	    g.setColor(0xffffff);
	    // Overdraws the outline where the pointer meets the balloon, joining the two shapes.
	    g.drawLine(x+10,y-abY, x+15, y-abY);

	    balloonOffset = abY;
        }
    }

    public void setImage(Image image, int imx, int imy) {
	markerType = 5;
	this.image = image;
	this.imx = imx;
	this.imy = imy;
    }

    public void run() {
	loading = true;
	HttpConnection c = null;
	InputStream is = null;
	try {
	    if (imageUrl != null && image == null) {
		// Wait while too many images are loading
		while (getLoadingCount()>2) {
		    Thread.sleep(500);
		}
		
		beginLoad();

		if (!imageUrl.startsWith("http://")) {
		    image = ImageLoader.loadImage(imageUrl);
		    if (listener!=null)
			listener.onUpdate(this);
		} else {
		    c = HttpLoader.openConnection(imageUrl);
		    if (c.getResponseCode() != HttpConnection.HTTP_OK) {
		    	// Clearing the URL stops drawMarker from starting further loads for this marker.
		    	imageUrl = null;
		    } else {
			is = c.openInputStream();
			image = Debug.loadImage(is);
			if (image.getWidth() > 40)
			    image = Debug.drawScaledDefault(null, 0, 0, image, 40);
			// Tells the view that the image arrived, so it can repaint.
			if (listener!=null)
			    listener.onUpdate(this);
		    }
		}

		endLoad();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    endLoad();
	    // Any failure also clears the URL, so the image is not requested again.
	    imageUrl = null;
	} finally {
	    HttpLoader.close(is, c);
	}
	loading = false;
    }

    // Compute the map coordinates corresponding to the marker's longitude and latitude
    public boolean updatePosition() {
	screenX = MapCanvas.lonToX(lon);
	screenY = MapCanvas.latToY(lat);
	
	// Also resets the size to the class defaults. copyAt calls copyFrom after the constructor, so
	// copied sizes win.
	w = defaultWidth;
	h = defaultHeight;

	// Always true, so parse returns null only through an exception.
	return true;
    }

    // Parse a marker from "key:value!key:value..." as written by toRecordString
    public static Marker parse(String s) {
	int start, end;
	// Fields are separated by '!'. The key runs to the first ':', so values may contain ':' but
	// not '!'. Unknown keys are ignored. A null phone is written by toRecordString as the text
	// "null" and reads back as that string.
	Marker m = new Marker(0,0);
	try {
	    start = 0;
	    end = s.indexOf('!', start+1);
	    while (true) {
		if (end==-1)
		    end=s.length();
		int colon = s.indexOf(':', start+1);
		// Ends after the last field, when no ':' remains past start.
		if (colon==-1)
		    break;

		String key = s.substring(start,colon);
	    	String value = s.substring(colon+1,end);
		
		if (key.equals("name")) m.name = value;
		else if (key.equals("lon")) m.lon = Float.parseFloat(value);
		else if (key.equals("lat")) m.lat = Float.parseFloat(value);
		else if (key.equals("phone")) m.phone = value;
		else if (key.equals("desc")) m.description = value;
		else if (key.equals("adr")) m.address = value;
		else if (key.equals("zoom")) m.zoom = Integer.parseInt(value);
		else if (key.equals("sat")) m.satellite = value.equals("true");

		start = end+1;
		end = s.indexOf('!', start+1);
	    }
	    if (m.updatePosition())
		return m;
	    return null;
	} catch (Exception e) {
	    // A malformed number or a field without ':' makes the whole parse return null.
	    return null;
	}
    }

    Hashtable data = null;

    public void putExtra(String key, Object o) {
	if (data==null) {
	    data = new Hashtable();
	}
 	data.put(key, o);
    }

    public String toRecordString() {
	return "name:"+name+"!lon:"+lon+"!lat:"+lat+
	    "!desc:"+description+"!adr:"+address+"!phone:"+phone+"!zoom:"+zoom+
	    "!sat:"+satellite;
    }

    // Compare name, description and map position
    public boolean equals(Object o) {
	// Throws for null or a non-Marker. Only name, description and map position decide equality.
	Marker m = (Marker)o;
	if (name.equals(m.name) &&
	    screenX == m.screenX &&
	    screenY == m.screenY &&
	    description.equals(m.description)) {
	    return true;
	}
	return false;
    }

    public Marker copyAt(float newlon, float newlat) {
	Marker marker = new Marker(newlon, newlat);

	marker.copyFrom(this);

	return marker;
    }

    /**
     * Copies appearance only. Name, texts, position, zoom and tag stay. The image is shared, not
     * duplicated.
     */
    public void copyFrom(final Marker marker) {
	bgColor = marker.bgColor;
	textColor = marker.textColor;
	markerType = marker.markerType;
	balloonOffsetX = marker.balloonOffsetX;
	balloonOffset = marker.balloonOffset;
	image = marker.image;
	thumbUrl = marker.thumbUrl;
	imageUrl = marker.imageUrl;
	imx = marker.imx;
	imy = marker.imy;
	w = marker.w;
	h = marker.h;
    }    
}
