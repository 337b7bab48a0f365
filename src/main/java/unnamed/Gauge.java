/*
 * Draws a progress gauge that is either definite, with a value clamped to 0..maxValue, or
 * indefinite, where the value is one of four state codes and animationPos drives the motion.
 * layout sizes the gauge from the fields applyStyle fills in and builds cachedImage, the offscreen
 * picture that paintContent draws when no fill image is used. setValue, key and pointer input
 * change the value and redraw that buffer. While the gauge is shown and CONTINUOUS_RUNNING, it is
 * registered with Animator, whose tickScroll calls move animationPos. For indefinite gauges,
 * layout must run before setValue, because repaintBuffer draws into cachedImage, which layout
 * creates.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class Gauge extends unnamed.Item {

    /**
     * For indefinite gauges only the four state codes are accepted and any other value throws
     * IllegalArgumentException; definite values are clamped, so with maxValue 10, setValue(15)
     * stores 10 and valueText becomes "10", or "10%" with showPercent.
     */
    public void setValue(int value) {
        if (indefinite) {
            // Leaving the running state must unregister from Animator, otherwise tickScroll() keeps
            // being called for a gauge that no longer moves.
            if (this.value == CONTINUOUS_RUNNING && value != CONTINUOUS_RUNNING)
                Animator.remove(this);

            switch (value) {
            case CONTINUOUS_IDLE:
            case INCREMENTAL_IDLE:
                animationPos = 0;
                break;

            case CONTINUOUS_RUNNING:
                // Register only if visible and not already running, so repeated CONTINUOUS_RUNNING
                // calls do not add the gauge twice; attach() registers it later if hidden.
                if (shown && this.value != CONTINUOUS_RUNNING)
                    Animator.add(this);
                break;

            // Each INCREMENTAL_UPDATING call advances one step and wraps: with maxValue 20,
            // position 20 becomes 21, which is past the limit, so it resets to 0.
            case INCREMENTAL_UPDATING:
                animationPos++;
                if (animationPos > maxValue)
                    animationPos = 0;
                break;
                
            default:
                throw new IllegalArgumentException();                
            }
                
        } else {
            if (value < 0) {
                value = 0;
            } else if (value > maxValue) {
                value = maxValue;
            }
        }

        // An indefinite gauge stores the state code itself, so valueText holds that code; layout
        // hides the label for such gauges.
        this.value = value;

        valueText = Integer.toString(value);
        if (showPercent) {
            valueText += '%';
        }

        // A definite gauge without a fill image rebuilds cachedImage at the width for the new
        // value; an indefinite one redraws its full-width frame.
        if ((popup == null) && this.active) {
            if (indefinite) {
                repaintBuffer();
            } else if ((filledImage == null) && (fillType != Gauge.NO_FILL)) {
                createFillImage();
            }
        }
        if (active)
            refresh();
    }

    /**
     * The width is taken as a whole percentage first and then scaled, so value 1 of maxValue 3 on
     * a 100-pixel bar gives 33 and then 33 pixels. A zero width is raised to 1 because
     * Image.createImage rejects sizes below 1.
     */
    private void createFillImage() {
        int w = (value * 100 / maxValue) * (width - labelWidth) / 100;
        if (w == 0)
            w = 1;

        cachedImage = Image.createImage(w, height);
        Graphics g = cachedImage.getGraphics();

        // Tiles filledImage from the left edge, one image width per step; the last tile is cut off
        // by the image bounds.
        if (filledImage != null) {
            int iw = filledImage.getWidth();
            for (int i = 0; i < w; i += iw) {
                g.drawImage(filledImage, i, 0, Graphics.TOP | Graphics.LEFT);
            }

        } else if (fillType == Gauge.SEGMENTED) {
            // background fill color, then the segments on top
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, height);

            g.setColor(foregroundColor);
            // Segments start one spacing in and repeat every segmentWidth + segmentSpacing pixels;
            // with spacing 2 and width 4 they land at x 2, 8, 14 and so on while below w.
            int segmentX = segmentSpacing;
            while (segmentX < w) {
                g.fillRect(segmentX, 0, segmentWidth, height);
                segmentX += (segmentWidth + segmentSpacing);
            }
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, height);
        }
    }

    /**
     * Paints the current indefinite state into cachedImage. This buffer is width pixels wide,
     * because layout keeps labelWidth at 0 for indefinite gauges.
     */
    private void repaintBuffer() {
        Graphics g = cachedImage.getGraphics();

        switch (value) {
        case CONTINUOUS_IDLE:
        case INCREMENTAL_IDLE:
            g.setColor(foregroundColor);
            g.fillRect(0, 0, width, height);
            break;

        case CONTINUOUS_RUNNING:
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        
            g.setColor(foregroundColor);
            // Stripes start one period to the left and shift by animationPos: with a period of 6,
            // position 0 draws at -6, 0, 6 and position 3 at -3, 3, 9. This makes them slide right
            // until tickScroll wraps the position.
            int spc = segmentSpacing + segmentWidth;
            int x   = animationPos - spc;
            while (x < width) {
                g.fillRect(x, 0, segmentWidth, height);
                x += spc;
            }
            break;

        // INCREMENTAL_UPDATING: the bar is solid foreground, with background gaps cut every period
        // up to fillWidth. With maxValue 20, position 10 and width 100, the gaps reach 50 pixels.
        default:
            int fillWidth = (animationPos * 100 / maxValue) * width / 100;

            g.setColor(foregroundColor);
            g.fillRect(0, 0, width, height);

            g.setColor(backgroundColor);
            spc = segmentSpacing + segmentWidth;
            for (int i = 0; i < fillWidth; i += spc) {
                g.fillRect(i, 0, segmentSpacing, height);
            }
            break;

        }
    }

    /**
     * x and y are the top-left of the content, and lx and rx bound the row for the right and
     * centre labels. A left label is drawn first and pushes the bar right by labelWidth.
     */
    protected void paintContent(int x, int y, int lx, int rx, Graphics g) {
        if ((labelVisible) && (labelAlign == Gauge.LEFT)) {
            g.setFont(labelFont);
            g.setColor(labelColor);
            g.drawString(valueText, x, y, Graphics.LEFT | Graphics.TOP);
            x += labelWidth;
        }
        if (trackImage != null) {
            g.drawImage(trackImage, x, y + imageYOffset,
                        Graphics.TOP | Graphics.LEFT);
        }
        // An indefinite gauge with an image moves that image by animationPos; without one it shows
        // the buffered frame.
        if (indefinite) {
            if (filledImage != null) {
                g.drawImage(filledImage, x + animationPos, y + imageYOffset,
                            Graphics.TOP | Graphics.LEFT);
            } else  {
                if (cachedImage != null) {
                    g.drawImage(cachedImage, x, y + imageYOffset,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (filledImage != null) {
            // With an image, a definite gauge at 0 shows nothing unless it uses the sliding
            // incremental image.
            if (value != 0 || hasIncrementalImage) {
                if (leadingImage != null) {
                    g.drawImage(leadingImage, x, y + height / 2,
                                Graphics.LEFT | Graphics.VCENTER);
                }
                if (hasIncrementalImage) {
                    // The image slides in proportion to the value: shift 80 at value 5 of 10 moves
                    // it 40 pixels.
                    int shift = (incrementalShift * value) / maxValue;
                    g.drawImage(filledImage, x + shift, y + imageYOffset,
                                Graphics.TOP | Graphics.LEFT);
                } else {
                    // Reveals only the filled share of the image (120 pixels wide at value 3 of 4
                    // shows 90). clipRect only narrows the clip, so it is restored to keep the
                    // label that follows from being cut off.
                    int filledWidth = (filledImage.getWidth() * value) / maxValue;
                    // clip to the filled part, then restore the previous clip
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    g.clipRect(x, cy, filledWidth, ch);
                    g.drawImage(filledImage, x, y + imageYOffset,
                                Graphics.TOP | Graphics.LEFT);
                    g.setClip(cx, cy, cw, ch);
                }
            }

        } else if (fillType == Gauge.NO_FILL) {
            g.setColor(backgroundColor);
            // Fills a proportional rectangle one pixel larger each way: with 100 pixels, value 1
            // of 4 fills 26 by height + 1.
            g.fillRect(x, y, ((width - labelWidth) * value / maxValue) + 1, height + 1);
        } else {
            g.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        
        if (labelVisible) {
            if (labelAlign == Gauge.RIGHT) {
                g.setFont(labelFont);
                g.setColor(labelColor);
                g.drawString(valueText, rx, y,
                             Graphics.TOP | Graphics.RIGHT);
            } else if (labelAlign == Gauge.CENTER) {
                g.setFont(labelFont);
                g.setColor(labelColor);
                // A centred label sits at the midpoint between lx and rx.
                g.drawString(valueText, (lx + ((rx - lx) >> 1)), y,
                             Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Sets labelWidth, height, width and imageYOffset; for indefinite gauges also maxValue and the
     * buffer. maxWidth, the first line's width, and availWidth, the whole row's, bound the width.
     */
    protected void layout(int maxWidth, int availWidth) {
        // Reset every pass, so a gauge whose label becomes hidden takes no label space.
        labelWidth = 0;
        int labelHeight = 0;

        if (indefinite)
            labelVisible = false;
        
        if (labelVisible) {
            if (labelFont == null)
                labelFont = Font.getDefaultFont();
            labelHeight = labelFont.getHeight();
            // Room for the label is sized from the text of maxValue plus labelGap.
            labelWidth  = labelFont.stringWidth("" + maxValue) + labelGap;
        }

        if (preferredHeight > 0) {
            height = preferredHeight;

            if (filledImage != null) {
                int h = filledImage.getHeight();
                // Only bottom and vertical-centre layouts move the image within preferredHeight;
                // otherwise imageYOffset keeps its earlier value, 0 unless set before.
                if ((layout & Item.LAYOUT_BOTTOM) == Item.LAYOUT_BOTTOM) {
                    imageYOffset = preferredHeight - h;
                } else if ((layout & Item.LAYOUT_VCENTER) == Item.LAYOUT_VCENTER) {
                    imageYOffset = (preferredHeight - h) / 2;
                }
            }
        } else {
            if (filledImage != null) {
                height = filledImage.getHeight();
            } else {
                height = 10;
            }
        }
        
        // The gauge is never shorter than the label font.
        if (height < labelHeight) {
            height = labelHeight;
        }

        // With no preferred width, an image sets the natural width. A leading image gives
        // incrementalShift = leading minus filled width (100 and 20 give 80), so at maxValue the
        // filled image sits at the right end of the leading one.
        if ((filledImage != null) && (!indefinite) && (preferredWidth == 0)) {
            if (hasIncrementalImage) {
                if (leadingImage != null) {
                    width = leadingImage.getWidth() + labelWidth;
                    incrementalShift = leadingImage.getWidth() - filledImage.getWidth();
                } else {
                    if (preferredWidth > 0) {
                        width = preferredWidth + labelWidth;
                    } else if (fillParent) {
                        width = availWidth;
                    } else {
                        width = maxWidth;
                    }
                    // Without a leading image, the sliding image can travel the whole bar minus
                    // the label and its own width.
                    incrementalShift = width - (labelWidth + filledImage.getWidth());
                }
            } else {
                width = filledImage.getWidth() + labelWidth;
            }
        } else if (preferredWidth > 0) {
            width = preferredWidth + labelWidth;
        } else if (fillParent) {
            width = availWidth;
        } else if ((layout & Item.LAYOUT_SHRINK) == Item.LAYOUT_SHRINK) {
            // A shrinking gauge takes a third of the row, at least 10 pixels: 240 gives 80 and 24
            // gives 10.
            width = Math.max(availWidth / 3, 10);
        } else {
            width = maxWidth;
        }

        // maxValue is derived here for indefinite gauges. With an image, continuous modes move up
        // to width pixels, and incremental ones count whole image widths (width 100, image 25
        // gives 4). Without an image there are 20 steps.
        if (indefinite) {
            
            if (filledImage != null) {
                if (value == CONTINUOUS_IDLE || value == CONTINUOUS_RUNNING) {
                    maxValue = width;
                } else {
                    maxValue = width / filledImage.getWidth();
                }
            } else {
                maxValue = 20;
                
            }
            int w = width - labelWidth;
            int h = height;
            // A non-positive size is rejected before createImage; the buffer is then rebuilt on
            // every layout and painted in the current state.
            if (w <= 0 || h <= 0)
                throw new IllegalArgumentException();
            cachedImage = Image.createImage(w, h);
            repaintBuffer();
            
        } else if ((filledImage == null) && (fillType != Gauge.NO_FILL)) {
            createFillImage();
        }
    }

    protected String getTypeName() {
        return "gauge";
    }

    /**
     * Each style key present overwrites one field; absent keys leave fields unchanged. Key 21
     * selects SEGMENTED for 0 and NO_FILL for any other value. An image that fails to load is
     * ignored, keeping the previous one.
     */
    public void applyStyle(Style attributes) {
        super.applyStyle(attributes);

        Integer integer;
        integer = attributes.getInt(18);
        if (integer != null) {
            backgroundColor = integer.intValue();
        }

        integer = attributes.getInt(19);
        if (integer != null) {
            preferredWidth = integer.intValue();
        }

        integer = attributes.getInt(20);
        if (integer != null) {
            preferredHeight = integer.intValue();
        }
        
        integer = attributes.getInt(21);
        if (integer != null) {
            if (integer.intValue() == 0) {
                this.fillType = Gauge.SEGMENTED;
            } else {
                this.fillType = Gauge.NO_FILL;
            }
        }
        integer = attributes.getInt(22);
        if (integer != null) {
            foregroundColor = integer.intValue();
        }

        integer = attributes.getInt(23);
        if (integer != null) {
            segmentWidth = integer.intValue();
        }

        integer = attributes.getInt(24);
        if (integer != null) {
            segmentSpacing = integer.intValue();
        }

        String url = attributes.getString(17);
        if (url != null) {
            try {
                filledImage = AppUi.loadImage(url, this, false);
            } catch (IOException e) { }
        }

        url = attributes.getString(131);
        if (url != null) {
            try {
                trackImage = AppUi.loadImage(url, null, false);
            } catch (IOException e) { }
        }

        Boolean val;

        // Label styling is read only when maxValue is not -1, and labelColor is then always
        // replaced by the style colour.
        if (maxValue != -1) {
            val = attributes.getBoolean(25);
            if (val != null)
                labelVisible = val.booleanValue();
            Font font = attributes.font;
            if (font != null)
                labelFont = font;
            labelColor = attributes.getColor();

            integer = attributes.getInt(26);
            if (integer != null)
                labelAlign = integer.intValue();
        }

        integer = attributes.getInt(129);
        if (integer != null)
            animationStep = integer.intValue();

        integer = attributes.getInt(130);
        if (integer != null)
            animationMode = integer.intValue();

        // This image replaces the one from key 17 and switches the gauge to sliding rather than
        // clipped drawing.
        url = attributes.getString(151);
        if (url != null) {
            try {
                filledImage = AppUi.loadImage(url, this, false);
                hasIncrementalImage = true;
            } catch (IOException e) { }
        }

        url = attributes.getString(152);
        if (url != null) {
            try {
                leadingImage = AppUi.loadImage(url, this, false);
            } catch (IOException e) { }
        }

        val = attributes.getBoolean(252);
        if (val != null)
            showPercent = val.booleanValue();
    }

    /**
     * Left and right move the value by one within 0..maxValue and notify listeners. At a limit the
     * key is still consumed without any change; other keys return false so they can be handled
     * elsewhere.
     */
    protected boolean handleKey(int keyCode, int gameAction) {
        if (!interactive) 
            return false;

        if (gameAction == Canvas.RIGHT) {
            if (value < maxValue) {
                setValue(++value);
                notifyChanged();
                return true;
            }
            return true;
        } else if (gameAction == Canvas.LEFT) {
            if (value > 0) {
                setValue(--value);
                notifyChanged();
                return true;
            }
            return true;
        }

        return false;
    }

    /**
     * Each tap on a definite gauge steps the value up and wraps after the top: with maxValue 3,
     * value 2 becomes 3 and 3 becomes 0. Listeners are notified on every tap.
     */
    protected boolean handlePointerPressed(int x, int y) {
        if ((!indefinite) && interactive && containsPoint(x, y)) {
            int val = value;
            if (val < maxValue) {
                ++val;
                setValue(val);
            } else 
                setValue(0);
            notifyChanged();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when this gauge moved and needs repainting. It does not animate while a popup
     * is set, passing on the result of super instead.
     */
    public boolean tickScroll() {
        boolean changed = super.tickScroll();
        if (popup != null)
            return changed;
        
        if (indefinite && (value == CONTINUOUS_RUNNING) && active) {
            // The image bounces between 0 and width minus its own width. With width 100, image 20
            // and step 15, the position runs 0, 15 … 75, is clamped to 80, and then reverses.
            if ((filledImage != null) && (animationMode == INCREMENTAL_MODE)) {
                if (reverse) {
                    animationPos -= animationStep;
                    if (animationPos <= 0) {
                        animationPos = 0;
                        reverse = false;
                    }
                } else {
                    animationPos += animationStep;
                    if (animationPos >= (width - filledImage.getWidth())) {
                        animationPos = width - filledImage.getWidth();
                        reverse = true;
                    }
                }
                return true;
            } 
            
            // Without an image, the stripe offset wraps to 0 once past one period and the frame is
            // redrawn. With an image, it slides right past maxValue and re-enters fully off the
            // left edge.
            animationPos += animationStep;
            if (filledImage == null) {
                if (animationPos > segmentSpacing + segmentWidth)
                    animationPos = 0;
                repaintBuffer();
            } else if (animationPos > maxValue) {
                animationPos = -filledImage.getWidth();
            }
            return true;
        }

        return changed;
    }

    /**
     * Stops animation while hidden; attach() restarts it only if the gauge is still running.
     */
    protected void detach() {
        super.detach();

        if (indefinite && (value == CONTINUOUS_RUNNING)) {
            Animator.remove(this);
        }

        shown = false;
    }

    protected void attach() {
        super.attach();

        // Re-registers only a gauge that is still running; shown lets setValue register later
        // transitions itself.
        if (indefinite && (value == CONTINUOUS_RUNNING)) {
            Animator.add(this);
        }
        
        shown = true;
    }
    
    /**
     * State codes stored in value for indefinite gauges; INCREMENTAL_MODE is compared with
     * animationMode from the style.
     */
    private static final int CONTINUOUS_IDLE = 0;
    private static final int INCREMENTAL_IDLE = 1;
    private static final int CONTINUOUS_RUNNING = 2;
    private static final int INCREMENTAL_UPDATING = 3;
    private static int INCREMENTAL_MODE = 1;

    private static final int NO_FILL = 0;
    private static final int SEGMENTED = 1;

    /**
     * Compared with labelAlign from the style.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int CENTER = 2;

    /**
     * 0..maxValue for definite gauges, or a state code for indefinite ones, where layout derives
     * maxValue.
     */
    private int       value;
    private String    valueText;
    private int       maxValue;

    private boolean interactive;
    private int backgroundColor;
    private int fillType;
    private int segmentSpacing;
    private int segmentWidth;
    private int foregroundColor;
    private Image filledImage;
    private boolean hasIncrementalImage;
    /**
     * Pixel offset of the incremental image at maxValue, set by layout.
     */
    private int incrementalShift;
    private Image leadingImage;

    private int imageYOffset;

    /**
     * Offscreen picture: the value-sized fill bar for definite gauges, or the full animation frame
     * for indefinite ones.
     */
    private Image cachedImage;
    private boolean indefinite;
    /**
     * Pixel offset or step count, depending on the mode and state.
     */
    private int animationPos;
    private boolean labelVisible;
    private int labelColor;
    private Font labelFont;
    private int labelWidth;
    private int animationStep;
    private int animationMode;
    /**
     * Direction flag for the bouncing image animation.
     */
    private boolean reverse;
    private Image trackImage;
    private boolean showPercent;
    private int labelAlign;
}
