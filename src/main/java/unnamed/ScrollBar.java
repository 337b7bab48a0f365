package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scroll indicator whose thumb position and size come from startScroll.
 */
public class ScrollBar extends Item {

    protected int barColor;
    protected int barWidth = 2;
    protected Image thumbImage;
    protected boolean tiled;
    protected int tileCount;
    protected int scrollMode = 2;
    protected boolean showTrack = true;
    protected int thumbY;
    protected int thumbHeight;
    protected int scrollOffset;
    private int scrollSpeed;
    private boolean active;
    protected boolean fadeEnabled;
    /** A floating bar is drawn over the content and takes no width from it. */
    protected boolean floating;
    
	/**
	 * Returns 0 and hides the bar when start>=end. Modes 1 and 0 fall back to the last formula
	 * when bottom is -1 or top is 0. Mode 1 divides by numLines, so numLines must not be 0.
	 */
	public int startScroll(int y, int start, int end, int maxY, int height, int top, int bottom, int numLines) {
		if (start>=end) {
			active=false;
			return 0;
		}
		int prevY=thumbY;
		int prevHeight=thumbHeight;
		active=true;

		scrollOffset=start;
		if (scrollMode==1 && bottom!=-1) {
			// 8-bit fixed-point ratio, e.g. start 10 and 40 lines give 64, a quarter.
			int ratiod8=(start<<8)/numLines;
			thumbY=(ratiod8*bottom)>>>8;
			thumbHeight=ratiod8>>>8;
		} else if (scrollMode==0 && top != 0) {
			thumbY=((height-maxY)*start)/end;
			thumbHeight=(top*start)/end;
		} else {
			thumbY=(-maxY*start)/end;
			thumbHeight=(start*start)/end;
		}
		if (thumbImage != null) {
			if (tiled && thumbHeight > thumbImage.getHeight()) {
				tileCount=thumbHeight/thumbImage.getHeight();
			} else {
				tileCount=1;
			}
		}
		if (!needsLayout)
			setPosition(y, y);
		// a moved or resized thumb drops the cached pixels and restarts the fade
		if (prevY!=thumbY || prevHeight!=thumbHeight) {
			pixelBuffer=null;
			fadeLevel=scrollSpeed;
		}
		return boundsWidth;
	}

	public void resetFadeTimer() {
		fadeLevel=scrollSpeed;
	}

	/**
	 * Each call lowers fadeLevel by 10 and writes it into the alpha byte of the cached pixels, so
	 * the fade ends after scrollSpeed/10 steps.
	 */
	public boolean updateFade() {
		boolean updated=false;
		int[] buf=pixelBuffer;
		if (fadeEnabled && buf!=null && fadeLevel>0) {
			fadeLevel-=10;
			if (fadeLevel<=0) {
				fadeLevel=0;
			} else {
				// lower the alpha of the cached pixels
				int alpha=fadeLevel<<24;
				for(int i=0;i<buf.length;i++)
					buf[i]=(buf[i]&0xffffff)|alpha;
			}
			updated=true;
		}
		updated=updated|super.updateFade();
		return updated;
	}

	protected void updateLayout(int maxWidth, int maxHeight) {
		width=barWidth;
		// Height is scrollOffset minus the margins, padding and both borders.
		height=scrollOffset-(topMargin+bottomMargin+topPadding+bottomPadding+(border<<1));
	}

	public void paint(int offset,int currentY,int width,int R, Graphics g) {
		if (active==false)
			return;
		super.paint(offset,currentY,width,R,g);
	}

	protected void paintContent(int x, int y, int width, int height, Graphics g) {
		if (thumbImage != null) {
			int imgH = thumbImage.getHeight();
			int tCY = y + thumbY;
			int tCI = tileCount;
			while (--tCI >= 0) {
				g.drawImage(thumbImage, x, tCY, Graphics.TOP | Graphics.LEFT);
				tCY += imgH;
			}
		} else {
			g.setColor(barColor);
			g.fillRect(x, y + thumbY, barWidth, thumbHeight);
		}
	}

	protected String getTypeName() {
		return "scrollbar";
	}

	/**
	 * A thumb image that fails to load is ignored. An explicit width style still takes precedence
	 * over the image width.
	 */
	public void applyStyle(Style newStyle) {
		super.applyStyle(newStyle);

		String thumb = newStyle.getString(121);
		if (thumb != null) {
			try {
				thumbImage=AppUi.loadImage(thumb, thumb, false);
				barWidth = thumbImage.getWidth();
			} catch (Exception e) { }
		}
		Boolean tiledStyle=newStyle.getBoolean(122);
		if (tiledStyle!=null) {
			tiled=tiledStyle;
		}
		Integer barwidth=newStyle.getInt(119);
		if (barwidth!=null) {
			barWidth=barwidth;
		}
		Integer colorStyle=newStyle.getInt(120);
		if (colorStyle!=null) {
			barColor=colorStyle;
		}
		Integer scrollMode=newStyle.getInt(123);
		if (scrollMode!=null) {
			this.scrollMode=scrollMode;
		}
		Integer scrollSpeed=newStyle.getInt(31);
		if (scrollSpeed!=null) {
			this.scrollSpeed=scrollSpeed;
		}
		Boolean fade=newStyle.getBoolean(303);
		if (fade!=null) {
			fadeEnabled=fade;
		}
	}

	/**
	 * A tap above the thumb scrolls by 30 and a tap below by -30. It always returns false, so the
	 * event still travels on.
	 */
	protected boolean handlePointerPressed(int x, int y) {
		if (containsPoint(x,y)) {
			int amount=0;
			if (y<thumbY)
				amount=30;
			else if (y>thumbY+thumbHeight)
				amount=-30;
			if (amount!=0)
				getCanvas().scroll(amount);
		}
		return false;
	}
}
