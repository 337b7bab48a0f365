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
    protected int barHeight;
    private int scrollSpeed;
    private boolean barVisible;
    protected boolean fadeEnabled;
    /** A floating bar is drawn over the content and takes no width from it. */
    protected boolean floating;
    
	/**
	 * Returns 0 and hides the bar when bodyHeight>=contentHeight. Modes 1 and 0 fall back to the
	 * last formula when focusIndex is -1 or maxScroll is 0. Mode 1 divides by itemCount, so
	 * itemCount must not be 0.
	 */
	public int startScroll(int availWidth, int bodyHeight, int contentHeight, int viewTop, int viewHeight, int maxScroll, int focusIndex, int itemCount) {
		if (bodyHeight>=contentHeight) {
			barVisible=false;
			return 0;
		}
		int prevY=thumbY;
		int prevHeight=thumbHeight;
		barVisible=true;

		barHeight=bodyHeight;
		if (scrollMode==1 && focusIndex!=-1) {
			// 8-bit fixed-point ratio, e.g. bodyHeight 10 and 40 items give 64, a quarter.
			int ratio=(bodyHeight<<8)/itemCount;
			thumbY=(ratio*focusIndex)>>>8;
			thumbHeight=ratio>>>8;
		} else if (scrollMode==0 && maxScroll != 0) {
			thumbY=((viewHeight-viewTop)*bodyHeight)/contentHeight;
			thumbHeight=(maxScroll*bodyHeight)/contentHeight;
		} else {
			thumbY=(-viewTop*bodyHeight)/contentHeight;
			thumbHeight=(bodyHeight*bodyHeight)/contentHeight;
		}
		if (thumbImage != null) {
			if (tiled && thumbHeight > thumbImage.getHeight()) {
				tileCount=thumbHeight/thumbImage.getHeight();
			} else {
				tileCount=1;
			}
		}
		if (!laidOut)
			setPosition(availWidth, availWidth);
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

	protected void updateLayout(int firstLineWidth, int availWidth) {
		width=barWidth;
		// Height is barHeight minus the margins, padding and both borders.
		height=barHeight-(topMargin+bottomMargin+topPadding+bottomPadding+(border<<1));
	}

	public void paint(int x,int y,int left,int right, Graphics g) {
		if (barVisible==false)
			return;
		super.paint(x,y,left,right,g);
	}

	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		if (thumbImage != null) {
			int imgH = thumbImage.getHeight();
			int tileY = y + thumbY;
			int tilesLeft = tileCount;
			while (--tilesLeft >= 0) {
				g.drawImage(thumbImage, x, tileY, Graphics.TOP | Graphics.LEFT);
				tileY += imgH;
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
		Integer widthStyle=newStyle.getInt(119);
		if (widthStyle!=null) {
			barWidth=widthStyle;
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
