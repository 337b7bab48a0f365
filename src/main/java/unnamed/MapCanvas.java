/*
 * Shows a tiled map on a full-screen canvas and lets the user pan, zoom, pick markers and record
 * GPS tracks. Positions are integer world coordinates, and one screen pixel spans 2^zoom world
 * units. paint turns the center into a grid of tiles and asks TileBuffer for each one, falling
 * back to a scaled part of a coarser tile. It then draws tracks, markers, a target arrow, the GPS
 * fix and text on top. Keys, on-screen buttons and drags change the center, zoom or selection and
 * call repaint, while a thread started by startLoading clears toasts, applies a pending zoom after
 * a second without keys and reports an idle view to listeners.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own MenuHandler; tile and marker update callbacks only repaint, and run is the body
 * of its refresh thread.
 */
public class MapCanvas extends Canvas implements MenuHandler, CacheListener,
		Runnable, Viewable {

	/**
	 * Origine de la vue
	 */
	protected int originX=0;

	/**
	 * Offset of the view inside the Graphics target, added to most screen positions in paint, tile
	 * drawing and the buttons.
	 */
	protected int originY=0;

	/**
	 * Largeur de la vue
	 */
	protected int viewWidth;

	/**
	 * Hauteur de la vue
	 */
	protected int viewHeight;

	/**
	 * Image d'arriere plan
	 */
	Image backImage = null;

	String message = null;

	/**
	 * 180 degres
	 */
	static Float maxDegrees = new Float(180f);

	/**
	 * 1
	 */
	static Float unitFloat = new Float(1);
	
	/**
	 * Buffer de ligne source
	 */
	int[] srcRow = null;
	
	/**
	 * Buffer de destination
	 */
	int[] dstRow = null;
	
	/**
	 * Table de correspondance
	 */
	int[] rowMap = null;
	
	public int[] trackPoints = null;

	/**
	 * Flat array of world coordinates in y, x pairs, where -1 in a y slot ends the list early;
	 * paint draws it as a green path.
	 */
	public int[] routePoints = null;
	
	int lastSeen = 0;

	long startTime = 0;

	/**
	 * The current selected vertex or <code>null</code> if none selected.
	 */
	public Marker selected = null;

	/**
	 * List des marqueurs sur la carte
	 */
	public Vector markers = new Vector();
	
	/**
	 * Markers drawn and searched by findNearestMarker alongside the track points; each is
	 * projected on its first visit.
	 */
	public Vector overlays = new Vector();

	/**
	 * Position en X
	 */
	protected int centerX = 0x00800000;

	/**
	 * Position en Y
	 */
	protected int centerY = 0x00800000;

	static int baseTileSize = 128;

	/**
	 * Taille d'une tuile
	 */
	protected static int tileSize = baseTileSize;

	/**
	 * Kept in 0..17 by setZoom; one screen pixel spans 2^zoom world units, so 17 is the farthest
	 * out and the status line shows 17-zoom.
	 */
	protected int zoom = 17;

	private Font labelFont;

	public boolean satellite = false;

	public boolean showLatLon = false;

	/**
	 * Affichage du reticule
	 */
	public boolean crosshair = false;

	public boolean showScaleBar = true;

	public boolean ready = false;

	/**
	 * Source des donnees (Google, MSN, Ask.com, Yahoo)
	 */
	protected static int mapType = 0;

	/**
	 * Set by setZoom and drawn below the network line in paint.
	 */
	private String statusLine = "";
	
	final private double metersPerMile = 1609.347;

	/**
	 * Set by showToast; the run loop clears it on a one-second tick once it is more than a second
	 * old, so it stays up for one to about two seconds.
	 */
	private String toastText = null;

	/**
	 * Last fix from setGpsFix, in world coordinates with precomputed arrow offsets; null until the
	 * first fix arrives.
	 */
	public LayoutParams gpsPosition = null;

	public boolean gpsEnabled;

	/**
	 * Level the zoom preview will apply; it equals zoom when nothing is pending, which is what the
	 * run loop tests.
	 */
	private int pendingZoom = 0;

	private boolean zoomPreview = false;

	/**
	 * Screen center of the preview box, moved 4 pixels per arrow key while the preview is shown.
	 */
	private int previewX = 0;
	
	private int previewY = 0;
	
	/**
	 * When false, drawTile skips the coarser-tile fallback and goes straight to the image or
	 * placeholder.
	 */
	public boolean loadTiles = true;

	/**
	 * Time of the last handled key, zeroed once the run loop has acted on it; drawTile also waits
	 * a second past it before scaling coarser tiles.
	 */
	private long lastInteraction = 0;

	private long lastMessageTime = 0;

	/**
	 * Target of the arrow and distance text, set by stepSelection; getBearing returns NaN and
	 * drawTarget draws nothing while it is null.
	 */
	public Marker focus = null;

	/**
	 * While true, drawMenu shows the help lines and the next key goes to the menu handler instead
	 * of the map.
	 */
	public boolean menuOpen = false;

	/**
	 * While true each GPS fix recenters the map; arrow-key panning and stepping the selection with
	 * GPS on turn it off.
	 */
	public boolean trackingOn = true;

	public boolean recording= false;

	/**
	 * Has effect only while recording; setGpsFix writes no samples while it is set.
	 */
	public boolean pausedRecording = false;
	
	// the registered tracks, the recorded one among them
	private Vector trackList = GpsTrack.tracks;
	private Vector pendingTracks = new Vector();
	/**
	 * Track receiving GPS samples, created when menu command 4 starts recording and saved when it
	 * stops.
	 */
	public GpsTrack currentTrack = null;

	private static Font smallFont = null;

	public static Font textFont = null;

	private static Font bigFont = null;

	/**
	 * Font height at the start of paint, reused for the bottom lines and the recording icon.
	 */
	private static int fontHeight;

	/**
	 * Affichage bar de fonction
	 */
	private boolean fullScreen = true;

	public static int counter = 0;

	/**
	 * Optional text drawn at the bottom left, above the scale bar.
	 */
	public String footerText = null;
	
	/**
	 * Names shown at the bottom left, indexed by mapType in 0..3.
	 */
	private static String[] searchEngines = {
		"Google",
		"MSN",
		"Ask.com",
		"Yahoo"
	};

	public boolean showMemory=true;
	public int selectedIndex = -1;
	/**
	 * Optional tile overlay; when set paint draws its tiles over the base tiles, and leaves out
	 * the base tiles when it is not transparent.
	 */
	private TileOverlay overlayFilter = null;
	private boolean started;
	private boolean running = true;
	
	/**
	 * Lines shown by drawMenu; each digit entry matches a case of handleMenuCommand.
	 */
	protected String[] helpLines = {
			"Extended Menu:",
			"'1' Enable/Dis Lat/Lon",
			"'2' Enable Scale Bar",
			"'3' Center to GPS pos (GPS)",
			"'4' Record (GPS)",
			"'5' Pause",
			"'6' Do not use network",
			
	};

	/**
	 * Fonts are created here into static fields, markers are anchored at the horizontal center a
	 * third of the way down, and loading starts at once, so the refresh thread runs from
	 * construction.
	 */
	public MapCanvas() {
		this.setFullScreenMode(true);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		// Start position in world units, replacing the field defaults.
		centerX = 16994944;
		centerY = 11543168;
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Marker.anchorX = viewWidth / 2;
		Marker.anchorY = viewHeight / 3;
		this.startLoading();
		this.setMenuHandler(this);
		this.showToast("Use 1 and 3 to zoom/unzoom");
	}

	private MenuHandler menuHandler=null;
	
	/**
	 * The handler supplies the menu lines and gets the digit pressed while the menu is open; with
	 * null no menu is drawn.
	 */
	public void setMenuHandler(MenuHandler handler){
		menuHandler=handler;
	}
	
	/**
	 * Does nothing while started is set; otherwise it registers this canvas for tile callbacks,
	 * starts the loader and launches a new thread running run.
	 */
	public void startLoading(){
		if (!started){
			TileBuffer.setListener(this);
			TileBuffer.startLoader();
			running=true;
			new Thread(this).start();
			started=true;
		}
	}

	/**
	 * Stops the refresh thread and the tile loader when the map is left.
	 */
	public void stopLoading(){
		// The refresh thread sees the cleared flag after its current one-second sleep and leaves
		// its loop.
		running=false;
		started=false;
		TileBuffer.stopLoader();
	}

	/**
	 * A map shown again after stopLoading loads again.
	 */
	protected void showNotify(){
		startLoading();
	}
	
	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	public int getZoom() {
		return zoom;
	}
	
	/**
	 * A real change drops the tile buffer, since tiles differ per level, updates the status text
	 * and aligns pendingZoom so the run loop does not apply it again; the preview is cleared
	 * either way.
	 */
	public void setZoom(int newZoom){
		if (newZoom<0){
			newZoom=0;
		}
		if (newZoom>17){
			newZoom=17;
		}
		if (newZoom!=zoom){
			zoom = newZoom;
			statusLine = "Zoom:" + (17-zoom);
			TileBuffer.cleanBuffer();
			pendingZoom = zoom;
		}
		zoomPreview = false;
	}
	
	/**
	 * Wakes once a second to clear an expired toast, apply a pending zoom once a second has passed
	 * since the last key, and check for an idle view; exceptions are printed and the loop goes on.
	 */
	public void run(){
		while (running) {
			try {
				Thread.sleep(1000);
				if (lastMessageTime != 0) {
					long ml = System.currentTimeMillis() - lastMessageTime;
					if (ml > 1000) {
						lastMessageTime = 0;
						toastText = null;
						repaint();
					}
				}
				if (lastInteraction != 0) {
					long ml = System.currentTimeMillis() - lastInteraction;
					if (ml > 1000) {
						lastInteraction = 0;
						// A zoom preview left alone is applied here through setZoom, which keeps
						// the current center instead of moving to the box as applyZoomPreview
						// does.
						if (pendingZoom != zoom) {
							setZoom(pendingZoom);
						}
						repaint();
					}
				}
				checkIdle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Recherche du point le plus proche
	 */
	public Marker findNearestMarker(Graphics g, int mx, int my, int zoomLevel,
			int maxDistance, boolean selectOnly) {
		// Drawing and searching share one pass: with g set each track point and overlay marker is
		// drawn, and unless selectOnly is set the closest one under maxDistance is kept. The
		// current selection is tried first and later candidates must be strictly closer, so it
		// wins ties. With selectOnly the result is the current selection, which paint uses on
		// touch devices so only taps change it.
		Marker nearest = null;
		int best = maxDistance;
		if (selected != null) {
			int d = selected.distanceTo(mx, my, zoomLevel);
			if (d < best) {
				nearest = selected;
				best = d;
			}
		}

		for (Enumeration te = trackList.elements(); te.hasMoreElements();) {
			GpsTrack track = (GpsTrack) te.nextElement();
			for (Enumeration e = track.getPoints().elements(); e.hasMoreElements();) {
				Marker m = (Marker) e.nextElement();
				// Force la projection
				if (m.projection == null) {
					// Projection happens on the first visit, before the marker is drawn or
					// measured.
					m.project(this);
				}
				if (g != null) {
					m.draw(g, this);
				}

				if (!selectOnly) {
					// Recherche la position la plus proche
					int d = m.distanceTo(mx, my, zoomLevel);
					if (d < best) {
						best = d;
						nearest = m;
					}
				}
			}
		}

		for (Enumeration e = overlays.elements(); e.hasMoreElements();) {
			Marker m = (Marker) e.nextElement();

			// Force la projection
			if (m.projection == null) {
				m.project(this);
			}

			if (g != null) {
				m.drawMarker(g, centerX, centerY, originX, originY, viewWidth, viewHeight, zoomLevel);
			}

			if (!selectOnly) {
				//Recherche la position la plus proche
				int d = m.distanceTo(mx, my, zoomLevel);
				if (d < best) {
					best = d;
					nearest = m;
				}
			}
		}
		if (selectOnly) {
			// keep current selection
			nearest = selected;
		}
		return nearest;
	}
	
	/**
	 * Only the view size changes; the Marker anchors set in the constructor keep their values.
	 */
	public void sizeChanged(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Draws in layers: tiles, crosshair, network and status text, tracks and route, target arrow,
	 * markers and selection, bottom lines, GPS fix, zoom preview, toast, menu, buttons and the
	 * data counter; the caller's clip is saved and restored around it.
	 */
	public void paint(Graphics g) {
		// Sauvegarde du clip
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(originX, originY, viewWidth, viewHeight);
		if (zoom == 17) {
			g.setColor(0x000000);
			g.fillRect(originX, originY, viewWidth, viewHeight);
		}
		fontHeight = g.getFont().getHeight();

		int iz = zoom;
		// oz is the number of world units per screen pixel at this zoom.
		int oz = 1 << iz;
		int inset = 10;
		int linePos = viewHeight - fontHeight - fontHeight - inset;
		int leftInset = 10;

		// Coin haut gauche de la vue, en pixels de carte
		int srcOffX = centerX / oz - viewWidth / 2;
		int srcOffY = centerY / oz - viewHeight / 2;

		// Tiles start at minus the remainder of the offset, so partial tiles fill the top and
		// left. Example: srcOffY 300 with 128-pixel tiles puts the first row at originY-44, and
		// drawTile rounds tileY 300 down to 256.
		int y = originY - srcOffY % tileSize;
		int tileY = srcOffY;
		// do-while draws at least one row and one column even for an empty view.
		do {
			int x = originX - srcOffX % tileSize;
			int tileX = srcOffX;
			do {
				int mt = mapType;
				TileBuffer.provider = overlayFilter;
				if (overlayFilter == null || overlayFilter.isTransparent()) {
					drawTile(g, x, y, tileX, tileY, iz, false);
				}
				if (overlayFilter != null) {
					// mapType is switched to 4 only for the overlay pass, which gives drawTile a
					// source index of 8 or 9, and is restored right after because it is a shared
					// static field.
					mapType = 4;
					drawTile(g, x, y, tileX, tileY, iz, true);
				}
				mapType = mt;
				x += tileSize;
				tileX += tileSize;
			} while (x < viewWidth);
			y += tileSize;
			tileY += tileSize;
		} while (y < viewHeight);

		int hl = 20;
		if (crosshair) {
			g.setColor(0xff0000);
			g.drawRect(originX + (viewWidth / 2) - hl / 2, originY
					+ (viewHeight / 2) - hl / 2, hl, hl);
		}

		g.setFont(textFont);

		// Etat du reseau
		if (!TileBuffer.downloadFailed) {
			int downloading = TileBuffer.countPending();
			if (downloading > 0) {
				drawText(g, " To load:" + downloading, leftInset + originX, 1 + originY);
			}
		} else {
			drawText(g, "Network disabled", leftInset+originX, originY+1);
		}

		// textY stacks lines below the network line, each one fontHeight plus one lower.
		int textY = originY + 1 + fontHeight + 2;
		drawText(g, statusLine, leftInset+originX, textY);
		textY += fontHeight + 1;
		
		if (showLatLon) {
			drawText(g, "Lon:"
					+ formatCoordinate(true, getLongitude(), true), originX, textY);
			textY += fontHeight + 1;
			drawText(g, "Lat:"
					+ formatCoordinate(false, getLatitude(), true), originY, textY);
			textY += fontHeight + 1;
		}

		// Each registered track with coordinates is drawn with color 0xff, blue.
		for (Enumeration e = trackList.elements(); e.hasMoreElements();) {
			GpsTrack track = (GpsTrack) e.nextElement();
			int[] points = track.getCoordinates();
			if (points != null) {
				drawPath(g, points, srcOffX, srcOffY, oz,0xff);
			}
		}

		if (routePoints != null) {
			drawPath(g, routePoints, srcOffX, srcOffY, oz, 0x00ff00);
		}
		
		//Affichage d'une fleche en direction du point selectionne
		drawTarget(g);

		//Force une reactualisation du champ selectionne
		Marker nearest = findNearestMarker(g, centerX, centerY + 0, iz, hl, hasPointerEvents());
		// Without pointer events, the marker nearest the screen center within hl (20, as measured
		// by Marker.distanceTo) becomes the selection on each paint, so panning over a marker
		// selects it.
		if (nearest != null) {
			nearest.draw(g, this);
			nearest.drawBalloon(g, this);
			select(nearest);
		} else {
			select(null);
		}

		//Message divers
		g.setFont(textFont);
		drawExtras(g,linePos);

		//Position GPS
		drawGpsStatus(g,linePos);
		int requiredSpace = 10;

		//search engine
		if (mapType < searchEngines.length) {
			int w = g.getFont().stringWidth(searchEngines[mapType]);
			if (w > requiredSpace) {
				requiredSpace = w;
			}
		}
		if (mapType < searchEngines.length) {
			g.setColor(0xa0a0a0);
			drawText(g, searchEngines[mapType], 1, linePos);
		}

		int lineY = linePos - fontHeight;

		//Affichage de la bar d'echelle
		if (showScaleBar) {
			// The bar shows a round distance: unit climbs by tens until the view width in metres
			// is at most ten units, then doubles if more than four fit or halves if only one does.
			// Example: 8000 m across 240 pixels gives unit 1000, div 8, unit 2000, a 60-pixel bar
			// labelled 2 km; 1500 m gives 500 m.
			int dist = pixelsToMeters(viewWidth);
			int unit = 1;
			while (dist/unit>10){
				unit*=10;
			}
			int div = dist / unit;
			if (div > 4){
				unit *=2;
			}else if (div==1){
				unit/=2;
			}

			// Pixels pour la largeur
			int pw = unit * viewWidth / dist;

			String uString = "";
			// Units of 1000 m or more are relabelled in km.
			if (unit<1000){
				uString =" m";
			}else {
				uString =" km";
				unit /=1000;
			}

			g.setColor(0xffffff);
			g.fillRect(0, lineY+fontHeight-4, pw+2, 5);
			g.setColor(0xff0000);
			g.fillRect(1, lineY+fontHeight-3, pw, 3);
			drawText(g, unit+uString, 1, lineY-4);
			lineY -= fontHeight;
		}

		if (footerText != null) {
			// Affichage d'infos utilisateurs
			drawText(g, footerText, 1, lineY);
			lineY -= fontHeight;
		}

		//Position GPS/compteur
		if (gpsPosition != null) {
			drawGpsFix(g, gpsPosition, centerX, centerY, viewWidth, viewHeight, zoom);
		}

		//Affichage de la preview du zoom
		if (zoomPreview) {

			// Preparation du curseur
			int dz = 1;
			// Preview is only active while zooming in, and the box marks the area that will fill
			// the view: two levels in gives a box a quarter of the view's width and height, drawn
			// black one pixel up-left and then cyan.
			if (zoom > pendingZoom) {
				dz = 1 << (zoom - pendingZoom);
			} else {
				dz = 1 << (-zoom + pendingZoom);
			}

			g.setColor(0x000000);
			int rw = viewWidth / dz;
			int rh = viewHeight / dz;
			g.drawRect(originX + (previewX - 1) - rw / 2, originY
					+ (previewY - 1) - rh / 2, rw, rh);
			g.setColor(0x10ffff);
			g.drawRect(originX + previewX - rw / 2, originY + previewY - rh / 2, rw, rh);
		}

		// Affichage d'un message d'info
		String toast = toastText;
		if (toast != null) {
			drawLabelBox(g, toast, 10, viewHeight - 50,0,0xffffff);
		}

		// Affichage taille memoire
		if (Debug.enabled) {
			drawText(g, "Mem:" + Runtime.getRuntime().freeMemory(), 0, 90);
		}

		g.setFont(labelFont);
		if (menuHandler!=null){
			drawMenu(g,menuHandler.getMenuItems());
		}
		
		g.setFont(textFont);
		if (this.hasPointerEvents()) {
			drawButtons(g);
		}

		//Volume de donnees charge
		if (showMemory) {
			// Above 900 KB the total is shown in MB with two decimals: 1536 KB gives 150
			// hundredths, printed 1.50 Mb, and 1050 KB gives 102, printed 1.02 Mb with the padded
			// zero.
			int kb = TileBuffer.bytesLoaded / 1024;
			String mString;
			if (kb > 900) {
				int hundredthsOfMb = (kb * 100) / 1024;
				int mb=kb/1024;
				mString=mb+"."+(hundredthsOfMb%100 < 10 ? "0" : "")+(hundredthsOfMb%100)+" Mb";
			} else {
				mString=kb+" Kb";
			}
			drawText(g,mString,10, textY);
			textY += fontHeight + 1;
		}
		// Restaure le clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Empty method, called by paint with the y of the bottom line; a subclass can override it to
	 * draw there.
	 */
	public void drawExtras(Graphics g,int y) {
	}
	
	/**
	 * Builds the bottom-right status from right to left: GPS, then TRACK/ while tracking, then
	 * while recording the sample count and a red icon, a rounded square when paused or a triangle
	 * otherwise. Nothing is drawn until a fix has set gpsEnabled.
	 */
	public void drawGpsStatus(Graphics g,int y) {
		int posW = this.getWidth() - 10;
		if (gpsEnabled) {
			String str = "GPS";
			int stWidth = g.getFont().stringWidth(str);
			drawText(g, str, posW - stWidth, y);
			posW -= stWidth;
			if (trackingOn) {
				str = "TRACK/";
				stWidth = g.getFont().stringWidth(str);
				drawText(g, str, posW - stWidth, y);
				posW -= stWidth;
				posW -= 4;
			}

			int p = posW;

			if (recording) {
				g.setColor(0xff0000);
				String num=Integer.toString(GpsTrack.sampleCount);
				g.drawString(num, p -fontHeight-6, y,Graphics.TOP|Graphics.RIGHT);

				//On dessine l'icone rec/pause
				if (pausedRecording) {
					g.fillRoundRect(p - fontHeight-4, y, fontHeight, fontHeight, 5, 5);
					g.setColor(0x000000);
					g.drawRoundRect(p - fontHeight-4, y, fontHeight, fontHeight, 5, 5);
				} else {
					g.fillTriangle(p - fontHeight - 4,y,p - fontHeight - 4,y+fontHeight,p - 4,y+fontHeight/2);
					g.drawLine(p - fontHeight - 4,y,p - fontHeight - 4,y+fontHeight);
					g.drawLine(p - fontHeight - 4,y+fontHeight,p - 4,y+fontHeight/2);
					g.drawLine(p - fontHeight - 4,y,p - 4,y+fontHeight/2);
				}
			}
		}
	}
	
	/**
	 * The ground width covered by that many pixels at the current zoom, found from the scale at
	 * the equator for the most detailed level multiplied by cos(latitude). The result is truncated
	 * to whole metres.
	 */
	public int pixelsToMeters(int pixels) {
		double degrees = yToLat(centerY + zoom * (viewHeight / 2));
		// metres par pixel au niveau le plus detaille, a l'equateur
		double metersPerPixel = 1.194302913224441;
		// Example: if the sampled latitude is 0, at zoom 3 a width of 100 pixels gives 1.194 x 8 x
		// 100, about 955 m.
		double meters = metersPerPixel * Math.cos(Math.toRadians(degrees)) * ((1 << zoom) * pixels);
		return (int) meters;
	}

	// Approximation rapide de la norme, sans racine carree
	int approxDistance(int x, int y) {
		// Takes the smaller of the largest coordinate times 256 and the coordinate sum times 179,
		// then scales, so the result is not in pixels. Example: (3, 4) gives min(1024, 1253) =
		// 1024, then 1024 x (256 + 98) / 512 = 708.
		if (x<0)x=-x;
		if (y<0)y=-y;
		long a=179;
		long m = (x>y?x:y) << 8;
		long s = (x+y)* a;
		
		// element mini
		m = m < s ? m : s;
		return (int)(m * (256 + 65536 / (1024 - 2 * a)) / 512);
	}
	
	/**
	 * Draws each segment as a thick band made of two triangles. The offset (cx, cy) is
	 * perpendicular to the segment, and its size comes from dividing by the scaled length that
	 * approxDistance returns.
	 */
	public void drawPath(Graphics g, int[] points, int posX, int posY, int oz, int color) {
		// Draw points
		int prevX = 0;
		int prevY = 0;
		g.setColor(color);
		for (int i = 0; i < points.length; i += 2) {
			// -1 in a y slot stops the path, so the array may be longer than its data.
			if (points[i] == -1) {
				break;
			}
			int pL = points[i + 1] / oz - posX;
			int pT = points[i] / oz - posY;
			
			if (i > 0) {
				int dist=approxDistance(prevX-pL,prevY-pT);
				
				// A zero length becomes 256 so that coincident points do not divide by zero;
				// segments measuring 65536 or more are skipped.
				if (dist==0){
					dist=256;
				}
				if (dist < 65536) {
					// Example: a 10-pixel horizontal step measures 1237, so cy is -5120/1237 = -4,
					// giving a band four pixels to each side.
					int cx = (pT - prevY) * 2 * 256 / dist;
					int cy = -(pL-prevX) * 2 * 256 / dist;

					g.fillTriangle(prevX - cx, prevY - cy, pL - cx, pT - cy, pL + cx, pT + cy);
					g.fillTriangle(prevX - cx, prevY - cy, prevX + cx, prevY + cy, pL + cx, pT + cy);
				}
			}
			prevX = pL;
			prevY = pT;
		}
	}
	
	/**
	 * x is replaced by a horizontally centered position, so only y places the box; it is filled in
	 * boxColor and outlined and lettered in textColor.
	 */
	protected void drawLabelBox(Graphics g, String text, int x, int y,int textColor,int boxColor) {

		int w = g.getFont().stringWidth(text);
		int h = g.getFont().getHeight();
		
		x=(getWidth()-w)/2;
		
		g.setColor(boxColor);
		g.fillRoundRect(x-2, y-2, w + 4, h + 4, 5, 5);
		g.setColor(textColor);
		g.drawRoundRect(x-2, y-2, w + 4, h + 4, 5, 5);
		g.drawString(text, x, y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Nearest-neighbour enlargement of the w-pixel square at (x3, y3) of img to s pixels at screen
	 * (x2, y2), one row at a time through drawRGB. The three buffers are kept between calls and
	 * reallocated only when a size changes.
	 */
	void drawScaledImage(Graphics g, Image img, int x2, int y2, int x3, int y3, int w, int s) {
		if (Debug.enabled) {
			System.out.println("size:" + x3 + " " + y3 + " " + w);
		}
		// A one-pixel-wide image is skipped.
		if (img.getWidth()==1){
			return;
		}
		if (srcRow==null || srcRow.length!=w){
			srcRow = new int[w];
		}
		if (dstRow==null || dstRow.length!=s){
			dstRow = new int[s];
		}
		if (rowMap==null || rowMap.length!=s){
			rowMap = new int[s];
		}
		// rowMap gives the source column for each destination column; for w 64 and s 128 it reads
		// 0, 0, 1, 1, and so on.
		for (int i=0;i<s;i++){
			rowMap[i]=(i*w/s)%w;
		}
		int lastSline=-1;
		for (int y = 0; y < s; y++) {
			// Rows off the view are skipped without reading any pixels.
			if (y2+y<0 || y2+y>=viewHeight){
				continue;
			}
			int sline = (y3 + y * w / s);
			// A source row is read and expanded only when it differs from the last one, so
			// repeated rows reuse dstRow.
			if (sline!=lastSline){
				img.getRGB(srcRow, 0, w, x3, sline, w, 1);
				lastSline=sline;
				for (int p=0;p<s;p++){
					dstRow[p]=srcRow[rowMap[p]];
				}
			}
			try{
				// With a negative x2 the row is read from offset -x2 and drawn at x 0 with a
				// narrower width, so only the visible part is passed; a failing row is ignored and
				// the next is tried.
				if (x2<0){
					g.drawRGB(dstRow, -x2, s, 0, y2 + y, s+x2, 1, false);
				}else{
					g.drawRGB(dstRow, 0, s, x2, y2 + y, s, 1, false);
				}
			}catch (Exception e){
			}
		}
	}

	/**
	 * Draws the tile containing map pixel (tileX, tileY) at screen (x, y). With no image it walks
	 * to coarser levels and scales up the matching part of a loaded ancestor. Otherwise it draws
	 * the image, or a crossed placeholder for base tiles.
	 */
	private void drawTile(Graphics g, int x, int y, int tileX, int tileY,
			int zoomLevel, boolean overlay) {

		// ox and oy round down to the tile's corner in map pixels.
		int ox = tileX - tileX % tileSize;
		int oy = tileY - tileY % tileSize;
		// Each provider has a map source and a satellite source: index 2 x mapType, plus one for
		// satellite.
		int src = (satellite ? 1 : 0) + mapType * 2;

		TileBuffer tile = TileBuffer.getImage(ox, oy, zoomLevel, src, tileSize);
		TileBuffer img=tile;

		int x3=0;
		int y3=0;
		int w=tileSize;
		int level=zoomLevel;
		int ioy=oy;
		int iox=ox;
		
		// The fallback runs only once a second has passed since the last key, so quick zoom or pan
		// steps show placeholders instead of scaling.
		if (loadTiles && (System.currentTimeMillis()-lastInteraction)>1000){
			while ((img==null || img.image==null) && level<17 && w>1) {
				level++;
				// On remonte un cran
				int px = iox / 2;
				int py = ioy / 2;
				// Halving coordinates moves to the parent tile, and x3, y3 track where this tile
				// sits inside it. Example with 128-pixel tiles: ox 384 at level 10 gives px 192,
				// x3 64 and iox 128, so the tile is the 64-pixel square at x 64 of the level-11
				// tile at 128; w halves each step and the walk stops at level 17 or w 1.
				x3 = x3 / 2 + px % tileSize;
				y3 = y3 / 2 + py % tileSize;
				iox = (px / tileSize) * tileSize;
				ioy = (py / tileSize) * tileSize;
				// On cree une image si besoin
				TileBuffer newImg = TileBuffer.getOrCreateImage(iox, ioy, level, src, tileSize, false);
				// On verifie que l'image n'est pas vide
				if (newImg != null) {
					img=newImg;
				}
				w /= 2;
				// On boucle sur les miniatures
			}

			// On rabat le popol sur la miniature
			if ((tile == null || tile.image == null) && img!=null && img.image!=null) {
				// The scaled ancestor stands in only when this tile itself has no image; the
				// ancestor's state is then set to 1.
				drawScaledImage(g, img.image, x, y, x3, y3, w, tileSize);
				img.state = 1;
				return;
			}
		}

		if (img!=null && img.image != null) {
			g.drawImage(img.image, x, y,Graphics.TOP|Graphics.LEFT);
			if(Debug.enabled)drawText(g, ""+TileBuffer.cachedCount,x,y);
			// State 4 covers base tiles with a dark red NOT AVAILABLE panel; overlay tiles are
			// drawn unchanged.
			if (img.state==4 && !overlay) {
				g.setColor(0x800000);
				g.fillRect(x, y, tileSize, tileSize);
				drawText(g, "NOT AVAILABLE", x+50, y+tileSize/2);
			}
			if (Debug.enabled && img.debugInfo!=null) {
				g.setColor(0xff0000);
				g.drawString(img.debugInfo, x,y+10,Graphics.TOP|Graphics.LEFT);
				g.drawString(("id:"+img.rmsId)+" "+img.state, x,y+20,Graphics.TOP|Graphics.LEFT);
			}
		} else {
			// Overlay tiles without an image draw nothing, leaving the base visible. Base tiles
			// get a black or white fill depending on the mode, grey with Loading... in state 2,
			// and red diagonals with top and left edges.
			if (!overlay) {
				if (satellite) {
					// Fond noir
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				if (img!=null && img.state == 2) {
					g.setColor(0x808080);
				}
				g.fillRect(x, y, tileSize, tileSize);
				g.setColor(255, 0, 0);
				g.drawLine(x, y, x + tileSize, y + tileSize);
				g.drawLine(x, y + tileSize, x + tileSize, y);
				g.drawLine(x, y, x + tileSize, y);
				g.drawLine(x, y, x, y + tileSize);
				if (img!=null && img.state == 2) {
					drawText(g, "Loading...", x+50, y+tileSize/2);
				}
			}
		}
	}

	/**
	 * The hemisphere letter comes from the sign, so zero shows as W or S. With addcents the
	 * fraction becomes minutes, seconds and hundredths: 48.8566 gives about N 48°51'23.76, and
	 * float rounding can shift the last digit. Without it, the first two decimal digits follow the
	 * degree sign, then an apostrophe and the next three digits: 48.8566 gives 48°85' and then
	 * about 660.
	 */
	public static String formatCoordinate(boolean lon,float a,boolean addcents){
		StringBuffer sb=new StringBuffer();
		if (lon){
			sb.append(a>0?'E':'W');
		}else{
			sb.append(a>0?'N':'S');
		}
		if (a<0){
			a=-a;
		}
		sb.append(' ');
		sb.append(Integer.toString((int)a));
		sb.append('\u00b0');
		int degrees = (int)a;
		a-=degrees;
		
		int minutes;
		int seconds;
		int centiseconds = 0;
		if (addcents){
			float fMinutes = a*60;
			minutes=(int)Math.floor(fMinutes);
			float fSeconds=(fMinutes-minutes)*60;
			seconds = (int)fSeconds;
			centiseconds = (int)(((fMinutes-minutes)*60)*100)%100;
		}else{
			minutes = (int)(a*100);
			seconds = (int)(a*100000)%1000;
		}
		String endString=Integer.toString(centiseconds);
		sb.append(minutes+"'"+seconds);

		// Hundredths below ten get a leading zero, so 5 prints as .05.
		while (endString.length()<2){
			endString='0'+endString;
		}
		if (addcents){
			sb.append("."+endString);
		}
		return sb.toString();
	}

	/**
	 * Angle from the GPS fix, or from the map center without one, to focus, in degrees clockwise
	 * from north since y grows southward. A target due north gives 0, east 90, south 180, west -90
	 * and south-west 225. NaN when there is no focus or the two points coincide.
	 */
	public double getBearing(){
		double degrees = Double.NaN;
		if (focus!=null){
			int x = centerX;
			int y = centerY;
			if (gpsPosition!=null){
				x = gpsPosition.x;
				y = gpsPosition.y;
			}
			float dy=-(focus.screenY-y);
			float dx=-(focus.screenX-x);
			
			double modulus = Math.sqrt(dx*dx + dy*dy);
			if (modulus != 0) {
				double a = -MathUtil.arcsin(dx / modulus);
				if (dy<0){
					a=Math.PI-a;
				}
				degrees = Math.toDegrees(a);
			}
		}
		return degrees;
	}
	
	public void drawTarget(Graphics g) {
		// Dessin fleche pointant sur cible
		if (focus!=null){
			int gx = focus.screenX-centerX;
			int gy = focus.screenY-centerY;
			if (gpsPosition!=null){
				gx = focus.screenX-gpsPosition.x;
				gy = focus.screenY-gpsPosition.y;
			}
			
			// Offsets are reduced to screen pixels; within one pixel the target counts as reached
			// and a blue double ring is drawn.
			int screenDx=gx / (1 << zoom);
			int screenDy=gy / (1 << zoom);
			if (screenDx==0 && screenDy==0){
				g.setColor(0xff);
				g.drawArc(originX+viewWidth/2-20, originY+viewHeight/2-20, 40, 40, 0, 360);
				g.drawArc(originY+viewWidth/2-19, originY+viewHeight/2-19, 38, 38, 0, 360);
			}else{
				int dist=(int)(Math.sqrt((double)screenDx*screenDx+(double)screenDy*screenDy));
				int mdis=pixelsToMeters(dist);
				
				String distText=null;
				// Example: 1500 m prints as 1500 m, 2345 m as 2.3 km, and 250000 m as 250 km with
				// no decimal.
				if (mdis>1999){
					if (mdis>200000){
						distText="Dist:" + (mdis/1000)+" km";
					}else{
						distText="Dist:" + (mdis/1000)+"."+(mdis / 100)%10+" km";
					}
				}else{
					distText="Dist:" + mdis+" m";
				}
				
				g.setColor(0x0);
				g.drawString(distText, originX+viewWidth/2+1, originY+40+1,Graphics.TOP|Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString(distText, originX+viewWidth/2, originY+40,Graphics.TOP|Graphics.HCENTER);
				
				// (dx, dy) is a 20-pixel step toward the target and the arrow point lands at fx +
				// 2dx. A far target puts it 60 pixels from the center; below 60 pixels the shift
				// moves the point onto the target, so for dist 30 it sits at center + 1.5dx, 30
				// pixels out.
				int dx = 20 * screenDx / dist;
				int dy = 20 * screenDy / dist;
				g.setColor(0xff);
				int fx = originX+(viewWidth/2 + dx);
				int fy = originY+(viewHeight/2 + dy);
				if (dist==0){
					dist=1;
				}
				if (dist < 60){
					fx += (dx * dist / 20) - 3* dx;
					fy += (dy * dist / 20) - 3* dy;
				}
				
				// Barre
				g.fillTriangle(fx - dy/4, fy + dx/4,
						fx + dx	- dy/4, fy + dy + dx/4, fx + dx + dy/4, fy + dy - dx/4);
				g.fillTriangle(fx - dy/4, fy + dx/4,
						fx + dx	+ dy/4, fy + dy - dx/4, fx + dy/4, fy - dx/4);
				// Pointe
				int tipX = (fx + dx), tipY = (fy + dy);
				g.fillTriangle(tipX+dx, tipY+dy, tipX - dy/2, tipY+ dx/2, tipX + dy/2, tipY - dx/2);
				g.setColor(0);
				
				int dl=tipX-dx;
				int dt=tipY-dy;

				// Black outline traced around the shaft and the point.
				g.drawLine(dl - dy / 4,		dt+ dx / 4	, dl + dx	- dy / 4, dt+ dy + dx / 4);
				g.drawLine(dl + dx - dy / 4,	dt+ dy + dx / 4	, dl + dx - dy / 2, dt+ dy + dx / 2);
				g.drawLine(dl + 2 * dx,	dt+ 2 * dy	, dl + dx - dy / 2, dt+ dy + dx / 2);
				g.drawLine(dl + 2 * dx,	dt+ 2 * dy	, dl + dx + dy / 2, dt+ dy - dx / 2);
				g.drawLine(dl + dx + dy / 4, dt+ dy - dx / 4	, dl + dx + dy / 2, dt+ dy - dx / 2);
				g.drawLine(dl + dy / 4, dt-	dx / 4		, dl + dx + dy / 4, dt+ dy - dx / 4);
				g.drawLine(dl + dy / 4, dt-	dx / 4		, dl - dy / 4, dt+ dx / 4);
			}
			// The focus marker is drawn after the arrow, so it stays on top.
			focus.drawMarker(g,centerX,centerY,originX,originY,viewWidth,viewHeight, zoom);
			
			float hdg=(float)getBearing();
			
			int headingEndX = (int)(Math.sin(hdg) * 50);
			int headingEndY = -(int)(Math.cos(hdg) * 50);
			g.setColor(0xffff00);
			int shiftX = viewWidth/2;
			int shiftY = viewHeight/2;
		}
	}

	/**
	 * Dessin du menu
	 */
	protected  void drawMenu(Graphics g, String[] values) {
		// The box is as wide as the longest line plus margins and sits at the left edge, one line
		// height plus five pixels above the bottom.
		if (menuOpen) {
			int vl = values.length;
			int w = 0;
			Font labelFont = g.getFont();
			int vSpace = labelFont.getHeight()+5;

			for (int i = 0; i < vl; i++) {
				int sw = labelFont.stringWidth(values[i]);
				if (sw > w) {
					w = sw;
				}
			}

			int margin=2;
			int dlw = w+margin*2;
			int dlh = labelFont.getHeight()*vl+margin*2;

			g.setColor(0xffffff);
			g.fillRoundRect(0, viewHeight-dlh-vSpace, dlw, dlh, 6, 6);
			g.setColor(0);
			g.drawRoundRect(0, viewHeight-dlh-vSpace, dlw, dlh, 6, 6);

			for (int i = 0; i < vl; i++) {
				g.drawString(values[i], 2, viewHeight-dlh-vSpace+2 + i
						* labelFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public String[] getMenuItems() {
		return helpLines;
	}
	
	/**
	 * Runs the menu entry chosen by digit n. Only the Lat/Lon and scale bar toggles return true;
	 * the others act but return false, and numbers without a case do nothing.
	 */
	public boolean handleMenuCommand(int n) {
		boolean handled = false;
		switch (n) {
		case 1: // Display Lat/Lon
			showLatLon = !showLatLon;
			if (showLatLon) {
				showToast("Display Lat/Lon");
			} else {
				showToast("Hide Lat/Lon");
			}
			if (Debug.enabled) {
				TileBuffer.dumpCache();
			}
			handled = true;
			break;
		case 2: // Display Scale bar
			showScaleBar = !showScaleBar;
			if (showScaleBar) {
				showToast("Show scale bar");
			} else {
				showToast("Remove scale bar");
			}
			handled = true;
			break;
		case 3: // Tracking
			trackingOn = !trackingOn;
			break;
		case 4: // Start/Stop recording
			// Stopping saves the track; starting makes a new track and resets the shared sample
			// counter shown in the status.
			recording = !recording;
			if (!recording) {
				saveTrack();
			} else {
				// on demarre un nouvel enregistrement
				currentTrack = GpsTrack.create(null, "New Track");
				GpsTrack.sampleCount = 0;
			}
			break;
		case 5: // Pause
			if (recording) {
				pausedRecording = !pausedRecording;
			}
			break;
		case 6: // Lock network
			// downloadFailed doubles as a user switch for the network; paint shows Network
			// disabled while it is set.
			TileBuffer.downloadFailed = !TileBuffer.downloadFailed;
			if (TileBuffer.downloadFailed) {
				showToast("Network disabeld");
			} else {
				showToast("Network enabeld");
			}
			break;
		case 7: // Dump cache
			TileBuffer.dumpCache();
			break;
		}
		return handled;
	}

	/**
	 * Shadowed text, black one pixel down and right and then white on top; the color is left
	 * white.
	 */
	public void drawText(Graphics g, String text, int x, int y) {
		g.setColor(0, 0, 0);
		g.drawString(text, x + 1, y + 1,Graphics.TOP|Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Maps longitude -180..180 to world x 0..2^25, so 0° lands on 2^24.
	 */
	public static int lonToX(float degrees) {
		return (int) (16777216f*(degrees + 180f) / 180f);
	}

	/**
	 * Mercator y on the same scale as lonToX, with the equator at 2^24 and north giving smaller
	 * values; latitude is clamped to ±89 because the logarithm grows without bound at the poles.
	 */
	public static int latToY(float degrees) {
		if (degrees < -89f) {
			degrees = -89f;
		}
		if (degrees > 89f) {
			degrees = 89f;
		}
		double sin = Math.sin(Math.toRadians(degrees));
		return (int) ((1.0 - MathUtil.ln((1.0 + sin) / (1.0 - sin)) / (Math.PI * 2)) * 16777216.0);
	}

	/**
	 * Recenters on lon, lat and sets zoom and mode. A jump of more than a screen width or height
	 * at the new zoom drops the tile buffer, as setZoom already does when the zoom changes.
	 */
	public void goTo(float lon, float lat, int newZoom, boolean satellite) {
		if (Debug.enabled) {
			System.out.println("Goto  lon:" + lon + " lat:" + lat);
		}
		int x0 = centerX;
		int y0 = centerY;
		int oz = 1 << newZoom;
		centerX = lonToX(lon);
		centerY = latToY(lat);
		// Force le chargement des tuiles
		setZoom(newZoom);
		this.satellite = satellite;
		if (Math.abs((x0 - centerX) / oz) > this.getWidth() || Math.abs((y0 - centerY) / oz) > viewHeight) {
			TileBuffer.cleanBuffer();
		}
	}

	public float getLongitude() {
		return xToLon(centerX);
	}

	/**
	 * Inverse of lonToX.
	 */
	public static float xToLon(int x) {
		return x * 180f / 16777216f - 180f;
	}

	public float getLatitude() {
		return yToLat(centerY);
	}

	/**
	 * These GPS getters return 0 until a fix exists.
	 */
	public float getSpeed() {
		if (gpsPosition == null) {
			return 0;
		}
		return (float) gpsPosition.speed;
	}

	public float getHeading() {
		if (gpsPosition == null) {
			return 0;
		}
		return (float) gpsPosition.course;
	}

	public float getAltitude() {
		if (gpsPosition == null) {
			return 0;
		}
		return (float) gpsPosition.altitude;
	}

	/**
	 * Inverse of latToY.
	 */
	public static float yToLat(int y0) {
		return (float) Math.toDegrees(2.0 * MathUtil.arctan(MathUtil.exp((y0-1.6777216e7F)/ -5.340353715440872E06)) - (Math.PI/2));
	}

	/**
	 * Selectionne l'element suivant ou le premier si le dernier est atteint
	 */
	public boolean stepSelection(int offset) {
		// Moves offset places through markers, wrapping at both ends; with no selection it goes to
		// index 0 whatever the offset. A selection not in markers has index -1, so +1 gives the
		// first and -1 wraps to the last. The map centers on the new marker at the same zoom, it
		// becomes the focus, and GPS tracking is turned off. Returns false only for an empty list.
		if (markers.size() != 0) {
			int pos = 0;
			if (selected != null) {
				pos = markers.indexOf(selected) + offset;
			}
			if (pos >= markers.size()) {
				pos = 0;
			}
			if (pos < 0) {
				pos = markers.size() - 1;
			}
			select((Marker) markers.elementAt(pos));
			if (Debug.enabled) {
				System.out.println("new pos:" + pos);
			}
			goTo(selected.lon, selected.lat, zoom, satellite);
			focus = selected;
			// Desactivation tracking
			if (gpsEnabled) {
				trackingOn = false;
			}
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * Affiche un message d'informations
	 */
	public void showToast(String string) {
		toastText = string;
		lastMessageTime = System.currentTimeMillis();
		repaint();
	}

	/**
	 * Button height, reset to the text font height by each drawButtons and used by buttonAt.
	 */
	static int lineHeight = 20;

	/**
	 * Right edge of the button row
	 */
	static int buttonRight = 30;
	/**
	 * Last pointer position, so each drag moves the map by the change since the previous event.
	 */
	int dragX;
	int dragY;	
	/**
	 * Left x and width of the five buttons, written when they are drawn and read by buttonAt.
	 */
	int[][] buttonBounds = new int[5][2];

	/**
	 * Right-aligns the button near pos and records its bounds under index n; the returned width
	 * lets the caller place the next button to its left.
	 */
	int drawButton(Graphics g, int n, String text, int pos, int offset){
		int w = g.getFont().stringWidth(text) + 8;
		int x = pos - (w - 2);
		g.setColor(0);
		g.fillRoundRect(x, offset, w, lineHeight, 6, 6);
		g.setColor(0xffffff);
		g.drawRoundRect(x, offset, w, lineHeight, 6, 6);
		g.drawString(text, x + (w / 2), offset,
				Graphics.TOP | Graphics.HCENTER);
		buttonBounds[n][0] = x;
		buttonBounds[n][1] = w;
		return w;
	}
	
	/**
	 * Buttons go right to left: X for full screen, +, -, the map/satellite switch, and > for the
	 * data source.
	 */
	public void drawButtons(Graphics g) {
		g.setFont(textFont);
		lineHeight = g.getFont().getHeight();
		buttonRight = originX + viewWidth - 4;
		int w;
		int rx = buttonRight;
		int oy = 4 + originY;
		w = drawButton(g, 0, "X", rx, oy);
		rx -= (w + 4);
		w = drawButton(g, 1, "+", rx, oy);
		rx -= (w + 4);
		w = drawButton(g, 2, "-", rx, oy);
		rx -= (w + 4);
		w = drawButton(g, 3, (satellite) ? "Map" : "Sat", rx, oy);
		rx-=(w+4);
		w = drawButton(g, 4, ">", rx, oy);
	}

	/**
	 * Hit test on the row from 4 to 4+lineHeight pixels; the first button whose x range holds x
	 * wins, and -1 means none.
	 */
	int buttonAt(int x, int y) {
		if (y < 4 || y > 4 + lineHeight) {
			return -1;
		}
		for (int i = 0; i < buttonBounds.length; i++) {
			if (x < buttonBounds[i][0]
					|| x > buttonBounds[i][0] + buttonBounds[i][1]) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Buttons 1 and 2 step zoom by one level at once, with no preview; button 4 behaves like key
	 * '0'.
	 */
	protected void pointerPressed(int x, int y) {
		int button = buttonAt(x, y);
		switch (button) {
		case 0:
			fullScreen = !fullScreen;
			setFullScreenMode(fullScreen);
			if (fullScreen) {
				showToast("FullScreen");
			} else {
				showToast("Normal");
			}
			break;
		case 1: // Zoom +
			showToast("Zoom +");
			setZoom(zoom-1);
			break;
		case 2: // Zoom -
			showToast("Zoom -");
			setZoom(zoom+1);
			break;
		case 3:// Type carte
			toggleMapType();
			break;
		case 4:// Source des donnees
			handleKeyCode('0');
			break;
		}
		if (button == -1) {
			dragX = x;
			dragY = y;
			// A tap away from the buttons is turned into world coordinates, and the nearest marker
			// within 10 becomes the selection. When the tap leaves the selection unchanged, as
			// when tapping the selected marker again, it counts as activation: a track holding the
			// marker may handle it through checkItem, and otherwise listeners get
			// onMarkerSelected.
			Marker current = selected;
			select(findNearestMarker(null, centerX + (dragX - (viewWidth / 2)) * (1 << zoom),
					centerY + (dragY - (viewHeight / 2)) * (1 << zoom), zoom, 10, false));
			// Selectionne un waypoint de trace
			if (current == selected) {
				boolean notifyListeners = true;
				for (Enumeration e = trackList.elements(); e.hasMoreElements();) {
					GpsTrack t = (GpsTrack) e.nextElement();
					if (t.points.contains(selected)) {
						// le point d'une trace
						notifyListeners = !t.checkItem(selected);
					}
				}
				if (notifyListeners & selected != null) {
					notifySelected(selected);
				}
			}
		}
		repaint();
	}

	/**
	 * View state at the previous checkIdle; the -1 start makes the first check count as movement.
	 */
	int lastCenterX = -1;
	int lastCenterY = -1;
	int lastZoom = 0;
	long idleSince = 0;
	Vector listeners = new Vector();
	
	/**
	 * Called each second by run. Any change of center or zoom restarts the timer; once the view
	 * has stayed still for more than three seconds, tracks with refreshOnStop 1 reload and
	 * listeners get onViewIdle. idleSince is then zeroed, so this happens once per stop.
	 */
	protected void checkIdle() {
		// Check idle:
		if (centerX == lastCenterX && centerY == lastCenterY && lastZoom == zoom) {
			if (idleSince != 0 && (System.currentTimeMillis() - idleSince) > 3000) {
				// 3s sans deplacement
				idleSince = 0;
				// Reload dynamic layers
				for (Enumeration e = trackList.elements(); e.hasMoreElements();) {
					GpsTrack t = (GpsTrack) e.nextElement();
					if (t.refreshOnStop==1) {
						// reload
						t.loadWithFilter(this);
					}
				}
				notifyRefresh();
			}
		} else {
			idleSince = System.currentTimeMillis();
		}
		lastCenterX = centerX;
		lastCenterY = centerY;
		lastZoom = zoom;
	}
	
	// Like setSelection but will scan markers to notify ones that belongs to
	// a track
	protected void select(Marker marker) {
		// Only a real change notifies: each track containing the new marker gets notifyItem, and
		// clearing the selection notifies no track.
		if (marker != selected) {
			if (marker != null) {
				for (Enumeration e = trackList.elements(); e.hasMoreElements();) {
					GpsTrack t = (GpsTrack) e.nextElement();
					if (t.points.contains(marker)) {
						// le point d'une trace
						t.notifyItem(marker);
					}
				}
			}
			selected = marker;
		}
	}

	/**
	 * The center moves against the pointer by the pixel change times 2^zoom, so the map follows
	 * the finger.
	 */
	protected void pointerDragged(int x, int y) {
		if (Debug.enabled) {
			System.out.println("dragged:" + x + " " + y);
		}
		// recentrage -droite/gauche
		int dx = x - dragX;
		int dy = y - dragY;
		centerX -= dx * (1 << zoom);
		centerY -= dy * (1 << zoom);
		dragX = x;
		dragY = y;
		repaint();
	}

	public void keyRepeated(int keyCode) {
	}

	/**
	 * Listeners can veto a key through allowKey; the superclass handler runs either way.
	 */
	public void keyPressed(int keyCode) {
		if (allowKey(keyCode)) {
			handleKeyCode(keyCode);
		}
		super.keyPressed(keyCode);
	}

	/**
	 * Setting lastInteraction first delays both the pending zoom in run and the coarse-tile
	 * fallback in drawTile by a second.
	 */
	public void handleKeyCode(int keyCode) {
		boolean noaction=false;
		lastInteraction = System.currentTimeMillis();
		int action = this.getGameAction(keyCode);
		if (Debug.enabled) {
			System.out.println("code :" + keyCode + "(" + ((char) keyCode)
					+ ") action:" + action);
		}
		int oz = (1 << zoom);
		// Menu ouvert : la touche choisit une entree
		if (menuOpen) {
			if (menuHandler != null) {
				menuHandler.handleMenuCommand(keyCode - '0');
			}
			menuOpen = false;
			repaint();
			return;
		}
		switch (keyCode) {
		case '#':
		case 'q':
			showScaleBar = !showScaleBar;
			if (showScaleBar) {
				showToast("Show scale bar");
			} else {
				showToast("Remove scale bar");
			}
			TileBuffer.dumpCache();
			noaction=true;
			break;
		case '*':
		case 'a':
		case 'm':
			menuOpen = !menuOpen;
			break;
		case '2': // Refresh: the queued and pending tiles are dropped and requested again
			TileBuffer.cleanBuffer();
			showToast("Refresh...");
			noaction = true;
			break;
		case ' ':
		case '5':
			if (zoomPreview) {
				applyZoomPreview();
			} else {
				toggleMapType();
			}
			noaction = true;
			break;
		case '0':
		case 'd':
			// setMapType's modulo makes this cycle through 0..3.
			setMapType(getMapType() + 1);
			switch (getMapType()) {
			case 0:
				showToast("Using Google data");
				break;
			case 1:
				showToast("Using VirtualEarth data");
				break;
			case 2:
				showToast("Using Ask.com data");
				break;
			case 3:
				showToast("Using Yahoo.com data");
				break;
			}
			zoomPreview = false;
			noaction = true;
			break;
		case '9':
		case 'p':
			if (stepSelection(1)) {
				showToast("Sel next element...");
			} else {
				showToast("No element to select.");
			}
			noaction = true;
			break;
		case '7':
		case 'o':
			if (stepSelection(-1)) {
				showToast("Sel previous element...");
			} else {
				showToast("No element to select.");
			}
			noaction = true;
			break;
		case '1':
		case 'u':
		case '-':
			// While a zoom-in preview is shown this moves the pending level back one step and ends
			// the preview once it meets the current level; otherwise it zooms out at once.
			if (zoom<17){
				if (zoomPreview) {
					pendingZoom++;
					if (pendingZoom == zoom) {
						zoomPreview = false;
					}
				} else {
					setZoom(zoom + 1);
				}
				showToast("Zoom out...");
			}
			noaction = true;
			break;
		case 'i':
		case '+':
		case '3':
			// The first press copies zoom to pendingZoom and centers the box; each press lowers
			// pendingZoom down to -2, which setZoom later clamps to 0.
			if (zoom>-2){
				if (!zoomPreview) {
					previewX = viewWidth/2;
					previewY = viewHeight/2;
					pendingZoom = zoom;
				}
				if (pendingZoom>-2){
					pendingZoom--;
				}
				zoomPreview = true;
				showToast("Zoom in...");
			}
			noaction = true;
			break;
		}
		// Keys not handled above act as game actions: arrows pan 20 screen pixels and stop GPS
		// tracking, and FIRE activates the selection. During a preview, arrows move the box 4
		// pixels and FIRE applies it.
		if (!noaction){
			// Default behavior
			if (!zoomPreview) {
				switch (action) {
				case Canvas.UP:
					centerY -= 20 * oz;
					trackingOn = false;
					break;
				case Canvas.RIGHT:
					centerX += 20 * oz;
					trackingOn = false;
					break;
				case Canvas.LEFT:
					centerX -= 20 * oz;
					trackingOn = false;
					break;
				case Canvas.DOWN:
					centerY += 20 * oz;
					trackingOn = false;
					break;
				case Canvas.FIRE:
					for (Enumeration e = trackList.elements(); e.hasMoreElements();) {
						GpsTrack t = (GpsTrack) e.nextElement();
						// A track that handles the selected point through checkItem ends the key
						// with no listener call and no repaint.
						if (t.points.contains(selected) && t.checkItem(selected)) {
							return;
						}
					}
					notifySelected(selected);
					break;
				}
			}else{
				// Preview zoom
				switch (action) {
				case Canvas.UP:
					previewY -= 4;
					break;
				case Canvas.RIGHT:
					previewX += 4;
					break;
				case Canvas.LEFT:
					previewX -= 4;
					break;
				case Canvas.DOWN:
					previewY += 4;
					break;
				case Canvas.FIRE:
					applyZoomPreview();
					break;
				}
			}
		}
		repaint();
	}

	/**
	 * The center moves to the box center at the current scale before the zoom changes, so the box
	 * area fills the view. Example: a box 40 pixels right of center at zoom 10 moves centerX by 40
	 * x 1024.
	 */
	public void applyZoomPreview() {
		zoomPreview = false;
		int oz = 1 << zoom;
		centerX += (previewX - viewWidth / 2) * oz;
		centerY += (previewY - viewHeight / 2) * oz;
		setZoom(pendingZoom);
	}

	/**
	 * Map and satellite tiles come from separate sources, so switching drops the buffer.
	 */
	public boolean toggleMapType() {
		satellite = !satellite;
		TileBuffer.cleanBuffer();
		if (satellite) {
			showToast("Switching to satellite mode");
		} else {
			showToast("Switching to map mode");
		}
		return satellite;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		int newType = type % 4;
		if (newType != mapType) {
			mapType = newType;
			TileBuffer.cleanBuffer();
		}
	}

	private void notifySelected(Marker marker) {
		if (marker != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((CanvasListener) listeners.elementAt(i)).onMarkerSelected(this,marker);
			}
		}
	}

	private void notifyRefresh() {
		for (int i = 0; i < listeners.size(); i++) {
			((CanvasListener) listeners.elementAt(i)).onViewIdle(this);
		}
	}

	/**
	 * Every listener must accept the key; the first refusal stops the others being asked.
	 */
	private boolean allowKey(int keyCode) {
		for (int i = 0; i < listeners.size(); i++) {
			if (!((CanvasListener) listeners.elementAt(i)).onKeyPressed(this,keyCode)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marker and tile callbacks only schedule a repaint.
	 */
	public void onUpdate(Marker r) {
		repaint();
	}

	/**
	 * Arrow with its point at (x, y), made of two triangles from the point to each back corner and
	 * the notch. The second corner is the first turned 90°, (-cornerDy, cornerDx), and the shape
	 * is outlined in black.
	 */
	public void drawGpsArrow(Graphics g, LayoutParams gpsPosition, int x,
			int y,int color) {
		g.setColor(color);
		int cx=x;
		int cy=y;
		// NaN means there is no course, so a circle is drawn instead of an arrow.
		if (!Double.isNaN(gpsPosition.course)) {
			// draw an arrow
			g.fillTriangle(cx, cy, cx + gpsPosition.cornerDx, cy
					+ gpsPosition.cornerDy, cx + gpsPosition.notchDx,
					cy + gpsPosition.notchDy);
			g.fillTriangle(cx, cy, cx - gpsPosition.cornerDy, cy
					+ gpsPosition.cornerDx, cx + gpsPosition.notchDx,
					cy + gpsPosition.notchDy);
			g.setColor(0x000000);
			g.drawLine(cx, cy, cx + gpsPosition.cornerDx, cy
					+ gpsPosition.cornerDy);
			g.drawLine(cx, cy, cx - gpsPosition.cornerDy, cy
					+ gpsPosition.cornerDx);
			g.drawLine(cx + gpsPosition.notchDx, cy + gpsPosition.notchDy, cx
					- gpsPosition.cornerDy, cy + gpsPosition.cornerDx);
			g.drawLine(cx + gpsPosition.notchDx, cy + gpsPosition.notchDy, cx
					+ gpsPosition.cornerDx, cy + gpsPosition.cornerDy);
		} else {
			// no valid heading, draw a circle
			g.drawArc(cx - 20, cy - 20, 39, 39, 0, 360);
			g.drawArc(cx - 20, cy - 20, 40, 40, 0, 360);
		}
	}
	
	/**
	 * The fix is drawn twice, first in black offset by one pixel to act as a shadow. A non-NaN
	 * speed is printed large at the right edge.
	 */
	public void drawGpsFix(Graphics g, LayoutParams gpsPosition, int mapCenterX,
			int mapCenterY, int viewWidth, int viewHeight,int zoom) {
		// Deduction coordonnees ecran
		int cx=viewWidth/2+(gpsPosition.x-mapCenterX)/(1<<zoom);
		// The fix's screen position is the view center plus its world offset from the map center
		// divided by 2^zoom.
		int cy=viewHeight/2+(gpsPosition.y-mapCenterY)/(1<<zoom);
		
		// contour
		g.setColor(0xffffff);
		// The shadow uses color 0, black, one pixel left and two down; a valid fix is then drawn
		// green, an invalid one grey with a warning box.
		drawGpsArrow(g, gpsPosition, cx-1, cy+2,0x00);
		if (gpsPosition.valid) {
			drawGpsArrow(g, gpsPosition, cx, cy, 0xff00);
		} else {
			drawGpsArrow(g, gpsPosition, cx, cy, 0x808080);
			drawLabelBox(g, "No valid positionning data", 10, 10,0xff0000,0xffffff);
		}

		if (!Double.isNaN(gpsPosition.speed)) {
			// Only the integer part of the speed is shown.
			String speedStr = Integer.toString((int) gpsPosition.speed);
			g.setColor(0);
			Font oldFont = g.getFont();
			g.setFont(bigFont);
			g.drawString(speedStr, this.viewWidth, this.viewHeight / 2, Graphics.BASELINE | Graphics.RIGHT);
			g.setColor(0xffffff);
			g.drawString(speedStr, this.viewWidth -1, this.viewHeight / 2+1, Graphics.BASELINE | Graphics.RIGHT);
			g.setFont(oldFont);
		}
	}
	
	/**
	 * A fix of the GPS, from GpsScreen: drawn as an arrow along the course, followed while
	 * tracking is on, and appended to the recording as one sample (float lon, lat, altitude,
	 * course, speed, long time) while recording and not paused.
	 */
	public void setGpsFix(float lat, float lon, float speed, float course, float altitude, boolean valid) {
		LayoutParams fix = new LayoutParams();
		fix.x = lonToX(lon);
		fix.y = latToY(lat);
		fix.speed = speed;
		fix.course = course;
		fix.altitude = altitude;
		fix.valid = valid;
		// the tip is at the fix; the back corners 16 px away at course +-135 degrees, the notch
		// 8 px behind
		double a = Math.toRadians(course);
		// Example: for course 0 the corner is (11, 11), the second corner (-11, 11) and the notch
		// (0, 8), so the arrow points up with its point on the fix.
		fix.cornerDx = (int) (16 * Math.sin(a + 3 * Math.PI / 4));
		fix.cornerDy = (int) (-16 * Math.cos(a + 3 * Math.PI / 4));
		fix.notchDx = (int) (-8 * Math.sin(a));
		fix.notchDy = (int) (8 * Math.cos(a));
		gpsPosition = fix;
		gpsEnabled = true;
		if (trackingOn) {
			centerX = fix.x;
			centerY = fix.y;
		}
		// Samples need the currentTrack made by menu command 4; each one writes 28 bytes to the
		// shared GpsTrack.dataOut after initBuffer, and invalid fixes are not recorded.
		if (recording && !pausedRecording && valid) {
			currentTrack.initBuffer();
			try {
				GpsTrack.dataOut.writeFloat(lon);
				GpsTrack.dataOut.writeFloat(lat);
				GpsTrack.dataOut.writeFloat(altitude);
				GpsTrack.dataOut.writeFloat(course);
				GpsTrack.dataOut.writeFloat(speed);
				GpsTrack.dataOut.writeLong(System.currentTimeMillis());
				GpsTrack.sampleCount++;
			} catch (IOException e) {
				Debug.logException(e);
			}
		}
		repaint();
	}

	/**
	 * The toast shows the sample count before save runs; currentTrack must exist.
	 */
	public void saveTrack() {
		showToast("Saving "+GpsTrack.sampleCount+" datas...");
		currentTrack.save();
	}

	public void tileUpdated(TileBuffer buffer) {
		repaint();
	}
	
	/**
	 * Fills placeholders in a URL template from the current view: position and GPS values, plus a
	 * bounding box covering 90% of the view each way. Example: a 240-pixel wide view at zoom 10
	 * spans 245760 world units, trimmed to 221184, half on each side of the center.
	 */
	public String buildUrl(String url) {
		url=Debug.replace(url, "!lat!",getLatitude());
		url=Debug.replace(url, "!lon!", getLongitude());
		url = Debug.replace(url, "!alt!", getAltitude());
		url = Debug.replace(url, "!dir!", getHeading());
		url = Debug.replace(url, "!speed!", getSpeed());
		int cx=getCenterX();
		int cy=getCenterY();
		int borderZoom = 1 << getZoom();
		int dx = viewWidth * borderZoom;
		int dy = viewHeight * borderZoom;
		dx = (dx * 9) / 10;
		dy = (dy * 9) / 10;

		float minLat = yToLat(cy - dy / 2);
		float maxLat = yToLat(cy + dy / 2);

		// Larger y lies further south, so the top edge gives the larger latitude; the swap keeps
		// minLat the southern one.
		if (minLat > maxLat) {
			// Interverti
			float lTmp = minLat;
			minLat = maxLat;
			maxLat = lTmp;
		}

		url = Debug.replace(url, "!minlon!", xToLon(cx - dx / 2));
		url = Debug.replace(url, "!minlat!", minLat);
		url = Debug.replace(url, "!maxlon!", xToLon(cx + dx / 2));
		url = Debug.replace(url, "!maxlat!", maxLat);
		// !zoom! gets the same inverted level the status line shows.
		url = Debug.replace(url, "!zoom!", 17-zoom);
		
		url = Debug.replace(url,"[bboxWest]", xToLon(cx - dx / 2));
		url = Debug.replace(url,"[bboxSouth]", minLat);
		url = Debug.replace(url,"[bboxEast]", xToLon(cx + dx / 2));
		url = Debug.replace(url,"[bboxNorth]", maxLat);

		url = Debug.replace(url,"[lookatLon]", getLongitude());
		url = Debug.replace(url,"[lookatLat]", getLatitude());
		url = Debug.replace(url,"[lookatTilt]", "0.0");
		url = Debug.replace(url,"[lookatHeading]", "0.0");
		// The look-at range grows with the view scale: 2000 x 2^zoom.
		url = Debug.replace(url,"[lookatRange]", 2000*(1 << zoom));

		return url;
	}
}
