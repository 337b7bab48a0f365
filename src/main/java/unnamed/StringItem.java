/*
 * Displays text, or an icon made from it, either wrapped over several lines or as one line that
 * scrolls when too wide. applyStyle takes the font, colour, image set, margins, renderer and the
 * wrap and scroll flags from a style. layout then builds lines or the icon and sets width, height
 * and overflowing. paintContent draws from those results, shifted by scrollOffset when
 * overflowing, while tickScroll moves that offset back and forth. Widths and line heights come
 * from the image set first, then the renderer, then the font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StringItem extends Item {
	protected String text; 
	/**
	 * Built by layout; null when text is null.
	 */
	protected String[] lines;
	protected int textColor;
	protected Font font;
	
	protected ImageSet imageSet;
	protected IconImage icon;
	
	/** Whether text overflows and is put in a marquee */
	protected boolean marquee;
	
	/** Whether text overflows */
	protected boolean overflowing;

	/**
	 * Horizontal shift in pixels of overflowing content, kept at zero or below by tickScroll.
	 */
	protected int scrollOffset;

	/** If we truncate, we only use part of the total nominal width */
	private int textWidth;

	/**
	 * True while the marquee moves back to the right.
	 */
	private boolean scrollReverse;
	
	protected boolean scrollEnabled = true;

	/**
	 * Added to x and to both bounds when drawing.
	 */
	protected int marginLeft;
	
	/** Vertical offset of the content */
	protected int marginTop;
	
	/**
	 * When set, it measures, wraps and draws the text in place of the font.
	 */
	protected TextRenderer renderer;

	public StringItem(String label, String text) {
		this(label, text, 0);
	}

	public StringItem(String label, String text, Style style) {
		this(label, text, 0, style);
	}

	public StringItem(String label, String text, int kind) {
		this(label, text, kind, null);
	}
	
	public StringItem(String label, String text, int kind, Style style) {
		super(label, 0, kind, style);
		this.text = text;
	}
	
	public void update(long time, ClipRegion region) {
		super.update(time, region);
		if(renderer != null) {
			renderer.update(this, time, region);
		}
	}
	
	public boolean tickScroll() {
		boolean redraw = super.tickScroll();
		// The marquee moves left until the text end passes the right edge, then back to 0. For
		// example, textWidth 150 and width 100 reverse at offset -51.
		if(scrollEnabled && marquee && overflowing) {
			if(scrollReverse) {
				scrollOffset++;
				if(scrollOffset >= 0) {
					scrollReverse = false;
				}
			} else {
				scrollOffset--;
				if(scrollOffset + textWidth < width) {
					scrollReverse = true;
				}
			}
			// Each step while scrolling asks for a redraw.
			redraw = true;
		}
		return redraw;
	}
	
	protected void unfocus(Style fromStyle) {
		super.unfocus(fromStyle);
		if(overflowing) {
			// An unfocused overflowing item shows its text from the start again.
			scrollOffset = 0;
		}
	}
	
	protected void detach() {
		// The renderer is detached, and below attached, before the parent item.
		if(renderer != null) {
			renderer.detach();
		}
		super.detach();
	}
	
	protected void attach() {
		if(renderer != null) {
			renderer.attach();
		}
		super.attach();
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		setTextWithStyle(text, null);
	}
	
	public void setTextWithStyle(String text, Style style) {
		// The style is applied first so the next layout uses its font; invalidate then marks the
		// item for relayout.
		if(style != null) {
			applyStyle(style);
		}
		this.text = text;
		if(text == null) {
			lines = null;
		}
		invalidate();
	}
	
	/** Skips the look&feel and sets the font directly */
	public void setFont(Font font) {
		// ensureStyle runs first; clearing laidOut makes the next layout measure with this font.
		ensureStyle();
		this.font = font;
		laidOut = false;
	}
	
	public Font getFont() {
		// The fallback, the owner's default font and then the platform default, is cached in font.
		if(font == null) {
			if(owner != null) {
				font = owner.defaultFont;
			} 
			
			if(font == null) {
				font = Font.getDefaultFont();
			}
		}
		
		return font;
	}

	protected void paintContent(int x, int y, int l, int r, Graphics g) {
		if(text != null) {
			int rx = 0;
			int ry = 0;
			int rw = 0;
			int rh = 0;

			// The current clip is saved and narrowed to the item's box so scrolled content outside
			// it is cut off; it is restored after drawing.
			if(marquee && overflowing) {
				rx = g.getClipX();
				ry = g.getClipY();
				rw = g.getClipWidth();
				rh = g.getClipHeight();
				g.clipRect(x, y, width, height);
			}

			y += marginTop;

			if(icon != null) {
				if(marquee && overflowing) {
					x += scrollOffset;
				} else if(centered) {
					x = l + (r - l)/2;
				} else if(rightAligned) {
					x = r;
				}
						
				x += marginLeft;
				icon.drawAt(x, y, g);
				
				if(marquee && overflowing) {
					g.setClip(rx, ry, rw, rh);
				}
			} else {
				g.setFont(font);
				g.setColor(textColor);
				// Distance between line tops.
				int lineHeight = getLineHeight() + lineGap;
				int centerX = 0;
				if(centered) {
					centerX = l + (r - l)/2 + marginLeft;
				}
				
				x += marginLeft;
				
				// The bounds shift by the same margin as x.
				l += marginLeft;
				r += marginLeft;
				
				if(renderer != null) {
					if(marquee && overflowing) {
						renderer.drawLines(lines, textColor, x + scrollOffset, y, l, r, lineHeight, width, Graphics.TOP | Graphics.LEFT, g);
					} else {
						renderer.drawLines(lines, textColor, x, y, l, r, lineHeight, width, anchor, g);
					}
				} else {
					for(int i=0; i<lines.length;i++) {
						String s = lines[i];
						int lx = x, ly = y;
						int anchor;
						if(rightAligned) {
							lx = r;
							anchor = Graphics.TOP | Graphics.RIGHT;
						} else if(centered) {
							lx = centerX;
							anchor = Graphics.TOP | Graphics.HCENTER;
						} else {
							anchor = Graphics.TOP | Graphics.LEFT;
						}
						
						// Overflowing text is always left-anchored at x plus scrollOffset.
						if(overflowing) {
							lx = x + scrollOffset;
							anchor = Graphics.TOP | Graphics.LEFT;
						}
	
						g.drawString(s, lx, ly, anchor);
						// After the first line x returns to the left bound, so only the first line
						// starts at the given x.
						x = l;
						y += lineHeight;
					}
				}
				
				if(marquee && overflowing) {
					g.setClip(rx, ry, rw, rh);
				}
			}
		}
	}

	public int measureWidth(String text) {
		if(imageSet != null) {
			return imageSet.measureWidth(text);
		} else if(renderer != null) {
			return renderer.measureWidth(text);
		} else {
			return getFont().stringWidth(text);
		}
	}
	
	public int getLineHeight() {
		if(imageSet != null) {
			return imageSet.getLineHeight();
		} else if(renderer != null) {
			return renderer.getLineHeight();
		} else {
			return getFont().getHeight();
		}
	}

	protected void layout(int firstLineWidth, int maxWidth) {
		if(text != null && font == null) {
			// we have some text, but no font - set default font
			font = Font.getDefaultFont();
		}

		// No text: zero size and no lines.
		if(text == null) {
			this.height = 0;
			this.width = 0;
			this.lines = null;
			return;
		}
		
		if(imageSet != null) {
			int anchor = Graphics.LEFT;
			if(centered) {
				anchor = Graphics.HCENTER;
			} else if(rightAligned) {
				anchor = Graphics.RIGHT;
			}
			// we have an image set
			icon = imageSet.createIcon(text);

			// If no icon is made, the text is laid out normally below.
			if(icon != null) {
				if(marquee) {
					this.height = icon.getHeight();
					int w = icon.getWidth();
					// As a marquee the icon is capped at maxWidth and left-anchored; its full
					// width goes to textWidth for tickScroll.
					if(w > maxWidth) {
						overflowing = true;
						textWidth = w;
						w = maxWidth;
						icon.setMode(Graphics.LEFT);
					} else {
						icon.setMode(anchor);
						overflowing = false;
					}
					this.width = w;
				} else {
					icon.layoutIn(firstLineWidth, maxWidth, lineGap, anchor);
					
					this.height = icon.getHeight();
					this.width = icon.getWidth();
				}
				return;
			}
		}
		
		if(marquee) {
			lines = new String[] {text};
			int w = measureWidth(text);
			// The width is capped at maxWidth. textWidth keeps the full width for tickScroll.
			if(w > maxWidth) {
				overflowing = true;
				textWidth = w;
				// Scrolling restarts leftward.
				scrollReverse = false;
				this.width = maxWidth;
			} else {
				overflowing = false;
				this.width = w;
			}
			this.height = getLineHeight();
		} else {
			// Wrap our text	
			String[] lines;
			if(renderer != null) {
				lines = renderer.wrap(text, font, firstLineWidth, maxWidth);
			} else {
				lines = TextWrapper.wrap(text, font, firstLineWidth, maxWidth);
			}
			
			int h = getLineHeight();
			// Gaps fall only between lines: 3 lines of height 12 with gap 2 give 3 * 14 - 2 = 40.
			this.height = lines.length * (h + lineGap) - lineGap;

			int maxLineWidth = 0;
			for(int i=0;i<lines.length;i++) {
				int w = measureWidth(lines[i]);
				if(w > maxLineWidth) {
					maxLineWidth = w;
				}
			}
			// Width is that of the widest wrapped line.
			this.width = maxLineWidth;
			this.lines = lines;
		}
	}

	public void applyStyle(Style style) {
		super.applyStyle(style);

		textColor = style.getColor();
		// Replaced even when the style has no font; layout then falls back to the default font.
		font = style.font;
		
		// See if we have an icon-set
		String iconSetName = style.getString(38);
		// Without an icon-set name, both the image set and the icon are cleared.
		if(iconSetName != null) {
			imageSet = ImageSet.fromName(iconSetName);
		} else {
			imageSet = null;
			icon = null;
		}
		
		Integer marginLeft = style.getInteger(83);
		// Margins keep their previous value when the key is missing.
		if(marginLeft != null) {
			this.marginLeft = marginLeft.intValue();
		}
		
		Integer marginTop = style.getInteger(84);
		if(marginTop != null) {
			this.marginTop = marginTop.intValue();
		}
		
		TextRenderer renderer = (TextRenderer) style.getObject(88);
		// The style's renderer is given the style too; without one the renderer is cleared.
		if(renderer != null) {
			this.renderer = renderer;
			renderer.applyStyle(style);
		} else {
			this.renderer = null;
		}		
		
		// whether the text wraps; if not it is shown as a marquee
		Boolean wrap = style.getBoolean(150);
		// A missing key keeps the current marquee setting.
		if(wrap != null) {
			marquee = !wrap.booleanValue();
		}
		
		// Key 253 turns marquee scrolling on or off; a missing key keeps the current setting.
		Boolean scroll = style.getBoolean(253);
		if(scroll != null) {
			scrollEnabled = scroll.booleanValue();
		}
	}

	protected String getTagName() {
		// Kind 2 is tagged button, 1 is tagged a, and any other kind p.
		if(kind == 2) {
			return "button";
		} else if(kind == 1) {
			return "a";
		} else {
			return "p";
		}
	}
}
