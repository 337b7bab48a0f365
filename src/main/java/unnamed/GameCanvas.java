/*
 * Implements a MIDP canvas screen that lays out, paints and routes input for a header, a menu with
 * a scroll panel, a tooltip, a bottom bar and a logo, all placed from a Style. The first
 * showNotify or paint calls relayout, which applies the style through applyAttributes and then has
 * layoutContent compute the content rectangle that paint and paintMenu draw into. Pointer events
 * go to the header, the panel and the menu in turn, and key events go to the menu through
 * overridable handlers. Painting, rendering and key presses and releases share one lock, and the
 * item positions stored by paint are the ones the pointer hit tests subtract.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen built out of reusable UI pieces.
 *
 * The screen manages a menu plus several screen items, but it doesn't own the meaning of those items. It lays them
 * out, draws them, and routes input and commands to them; subclasses supply the content.
 */
public abstract class GameCanvas extends Canvas implements Renderable {
	/** Optional item drawn at the top of the screen, above the menu. */
	private Item header;

	/**
	 * Height measured for the header in layoutContent; it is added to the space reserved above the
	 * menu.
	 */
	protected int headerHeight;
	/**
	 * Vertical gap used as the header's y position, as part of the reserved top space and as extra
	 * height when shrinkHeight sizes the screen.
	 */
	protected int gap;
	protected Backdrop background;
	protected Decoration2 border;
	protected Style attributes;
	/**
	 * Current layout height; relayout replaces it with getHeight() after layout starts.
	 */
	protected int height;
	/**
	 * Height that sizeChanged compares new sizes against to decide whether to lay out again.
	 */
	protected int lastHeight;
	protected int width;
	private Item bottomBar;
	/**
	 * True when the bottom bar is drawn above the menu instead of below it; set from the style's
	 * bar placement value.
	 */
	private boolean barOnTop;
	protected String title;
	private CommandDispatcher commandHandler;

	/** The main interactive menu area. */
	protected ComponentBase menu;

	/** Alignment flags, updated in {@link #applyAttributes(Style)}. */
	private boolean centerX;

	private boolean alignRight;
	private boolean centerY;
	private boolean alignBottom;
	private boolean shrinkWidth;
	private boolean shrinkHeight;
	/**
	 * Becomes true only once relayout has finished; until then render does nothing and paint lays
	 * out first.
	 */
	private boolean ready;
	/**
	 * Item whose commands were last installed by setCommands; getFocusedWidget returns it when
	 * there is no menu.
	 */
	Item focusWidget;

	/**
	 * Scroll panel painted beside the menu when the menu is taller than the body; its x and y are
	 * also used for pointer hit tests.
	 */
	protected final ScrollBar panel = new ScrollBar();
	/**
	 * Set false by applyAttributes when the animation mode value equals 1.
	 */
	protected boolean animated = true;
	/**
	 * When false, layoutContent reserves no panel width and paint draws no panel.
	 */
	protected boolean panelVisible = true;
	private StringItem tooltip;
	private boolean tooltipVisible;
	/**
	 * Height of the visible tooltip, zero when hidden; it is reserved above the menu together with
	 * the header and gap.
	 */
	protected int tooltipHeight;
	private Image logoImage;
	private int logoX;
	private int logoY;
	/**
	 * Read from the style; not used by the drawing in this class.
	 */
	private boolean stretchLogo;

	/**
	 * Content rectangle computed by layoutContent; paint, paintMenu and the panel all read it.
	 */
	protected int contentX;
	protected int contentY;
	protected int contentWidth;
	/**
	 * Height left for the menu after margins, border, gap, header, tooltip and bottom bar are
	 * taken away.
	 */
	protected int bodyHeight;

	/**
	 * Left and right margins both come from the style's single horizontal margin.
	 */
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	/**
	 * When true, showNotify finds the screen underneath and paint draws it first with the overlay
	 * fill on top.
	 */
	private boolean useOverlay;

	/** The screen behind this one, painted underneath a translucent overlay. */
	private Renderable parentScreen;
	/**
	 * Created in showNotify and dropped in hideNotify, so it exists only while the screen is
	 * shown.
	 */
	private Backdrop overlay;

	/** Receives this screen when input has changed it. */
	protected ActionQueue actionQueue;

	/** Set while this screen is queued, so it is queued only once. */
	private boolean queued;

	/** Optional listener for item notifications from subclasses. */
	protected WidgetListener widgetListener;

	/** Guards painting, rendering and key handling against each other. */
	private final Object lock;

	/** Tracks the commands that were installed on the canvas by this screen. */
	private CommandList commandList;

	/**
	 * Updated on every key and pointer event and on showNotify.
	 */
	protected long lastInputTime;
	/**
	 * True only while a key handler is running; the finally blocks reset it even when a handler
	 * throws.
	 */
	protected boolean inKeyEvent;
	/**
	 * Set by markDirty; paint lays the content out again and clears it.
	 */
	protected boolean relayoutPending;
	/**
	 * Listener stored by the overridden setCommandListener; executeCommand falls back to it when
	 * no item handles a command.
	 */
	private CommandListener commandListener;

	/** Font of the items that set none; null for the platform default. */
	public Font defaultFont;

	/** Whether the screen hides what lies under it; a press that moves the focus selects only then. */
	public boolean opaque = true;

	/**
	 * Builds the optional menu and installs a CommandDispatcher as the canvas's actual listener,
	 * so a listener passed later to setCommandListener is only stored, not installed. The lock is
	 * assigned last; sizeChanged checks it for null and so ignores calls that arrive before
	 * construction has finished.
	 */
	public GameCanvas(String title, Style attributes, boolean hasMenu) {
		panel.owner = this;

		if (hasMenu) {
			this.menu = new ComponentBase(true);
			this.menu.owner = this;
			this.menu.fillWidth = true;
		}

		this.attributes = attributes;
		commandHandler = new CommandDispatcher(this);
		super.setCommandListener(commandHandler);
		this.setTitle(title);
		this.lock = new Object();
	}

	/** Sets the screen size, applies the attributes and lays out all content. */
	private void relayout(int w, int h) {
		// A zero size returns without setting ready, so the next paint or showNotify tries again.
		if (h == 0) {
			return;
		}

		if (w == 0) {
			return;
		}

		this.height = h;
		this.lastHeight = h;
		this.width = w;

		boolean startedAnimator;
		// The shared animator is created lazily, and only the call that created it starts it,
		// after the layout below is done.
		if (AppUi.animator == null) {
			AppUi.animator = new Animator();
			startedAnimator = true;
		} else {
			startedAnimator = false;
		}

		if (this.attributes != null) {
			this.applyAttributes(this.attributes);
		}

		// With no style, applyAttributes installs the default one, which also sets
		// this.attributes, so later layouts take the other branch and read the title from the
		// style.
		if (this.attributes == null) {
			this.title = this.createTitle();
			this.applyAttributes(AppUi.defaultAttributes(this));
		} else {
			this.title = this.attributes.title;
		}

		if (this.menu != null) {
			this.menu.owner = this;
		}

		int usableWidth = this.width - this.marginLeft + this.marginRight;

		if (this.border != null) {
			usableWidth -= this.border.thickness << 1;
		}

		// The height passed in is replaced by the canvas's reported height before laying out.
		this.height = this.getHeight();
		this.layoutContent(0, 0, this.width, this.height);
		this.ready = true;

		if (startedAnimator) {
			AppUi.animator.start();
		}
	}

	/** When the content size drives the layout, marks it stale so {@link #paint(Graphics)} lays it out again. */
	protected void markDirty() {
		// Only screens whose width or height follows the menu's size need a new layout when
		// content changes; for other screens this does nothing.
		if (this.shrinkWidth) {
			this.relayoutPending = true;
		} else if (this.shrinkHeight) {
			this.relayoutPending = true;
		}
	}

	/** Assigns the header and body bounds for the supplied rectangle. */
	protected void layoutContent(int rectX, int rectY, int rectWidth, int rectHeight) {
		// Empty or negative rectangles are skipped and leave the previous layout in place.
		if (rectWidth < 1) {
			return;
		}

		if (rectHeight < 1) {
			return;
		}

		// Example: width 240, margins 5 and 5, border 2 gives bodyWidth 240 - 10 - 4 = 226 for
		// measuring the header.
		int bodyWidth = this.width - this.marginLeft - this.marginRight;
		int startX;
		int startY;
		int totalHeight;
		int bottomHeight;

		if (this.border != null) {
			bodyWidth -= this.border.thickness << 1;
		}

		if (this.header != null) {
			this.header.x = this.marginLeft;
			this.header.y = this.gap;
			this.headerHeight = this.header.measure(bodyWidth, bodyWidth);
		}

		// Example: with marginTop 4, marginBottom 4, border 2 and a 320 high rectangle, startY is
		// 6 and rectHeight becomes 320 - 8 - 4 = 308.
		startX = rectX + this.marginLeft;
		rectWidth -= this.marginLeft + this.marginRight;
		startY = rectY + this.marginTop;
		rectHeight -= this.marginTop + this.marginBottom;
		if (this.border != null) {
			startX += this.border.thickness;
			startY += this.border.thickness;
			rectWidth -= this.border.thickness << 1;
			rectHeight -= this.border.thickness << 1;
		}

		// Example: gap 2, header 20, no tooltip gives 22 reserved on top; with a 30 high bottom
		// bar the body gets 308 - 52 = 256.
		totalHeight = this.gap + this.headerHeight + this.tooltipHeight;
		startY += totalHeight;
		bottomHeight = 0;
		if (this.bottomBar != null) {
			bottomHeight = this.bottomBar.measure(rectWidth, rectWidth);
		}

		int bodyHeight = rectHeight - (totalHeight + bottomHeight);
		if (this.panelVisible && this.menu != null) {
			this.panel.barHeight = bodyHeight;
			int panelWidth = this.panel.fit(rectWidth, rectWidth);
			// A floating panel is drawn over the content and takes no width.
			if (this.panel.floating) {
				panelWidth = 0;
			}

			// The panel only takes space when the menu does not fit without it.
			int contentWidth = rectWidth - panelWidth;
			if (this.menu.measure(contentWidth, contentWidth) > bodyHeight) {
				rectWidth -= panelWidth;
			} else if (panelWidth != 0) {
				// The menu was measured at the narrower width above, so it is invalidated to be
				// measured again at the full width.
				this.menu.invalidate();
			}
		}

		this.contentX = startX;

		int menuStartY = startY;
		// With the bar above the menu, the menu starts below the bar; otherwise the bar is placed
		// under the body in paint.
		if (this.barOnTop) {
			menuStartY += bottomHeight;
		}

		this.contentY = menuStartY;
		this.contentWidth = rectWidth;
		this.bodyHeight = bodyHeight;
		// The local bodyHeight is stored in the field and caps the menu's height.
		if (this.menu != null) {
			this.menu.setMaxHeight(bodyHeight);
		}
	}

	public void showNotify() {
		// A screen that is already current and shown does nothing more.
		if (AppUi.currentScreen == this) {
			if (this.isShown()) {
				return;
			}
		}

		// Any exception during layout or overlay setup is swallowed; the screen still becomes
		// current and its background and border still start.
		try {
			if (!this.ready) {
				this.relayout(this.screenWidth(), this.screenHeight());
			}

			if (this.useOverlay) {
				// The fill uses a fixed color value and is painted over the parent screen in
				// paint.
				this.overlay = new SolidFill(-1778384896);
				Displayable currentDisplay = AppUi.display.getCurrent();

				// When the display already shows this screen, the previously current screen is
				// taken as the one underneath, and a ScreenWrapper is unwrapped to its wrapped
				// screen.
				if (currentDisplay == this) {
					currentDisplay = AppUi.currentScreen;
				}

				if (currentDisplay instanceof ScreenWrapper) {
					currentDisplay = (Displayable) ((ScreenWrapper) currentDisplay).wrapped;
				}

				if (currentDisplay != this && currentDisplay instanceof Renderable) {
					GameCanvas parent = currentDisplay instanceof GameCanvas ? (GameCanvas) currentDisplay : null;
					if (parent != null) {
						// Walks the parent chain of the screen underneath; if this screen is found
						// there, the screen behind this one is used instead, so the chain cannot
						// loop back to this screen.
						GameCanvas ancestor = parent;

						// If this screen already lies behind the current one, use what lies behind this screen.
						while (ancestor != null) {
							if (!(ancestor.parentScreen instanceof GameCanvas)) {
								break;
							}

							ancestor = (GameCanvas) ancestor.parentScreen;
							if (ancestor == this) {
								currentDisplay = (Displayable) ancestor.parentScreen;
								parent = currentDisplay instanceof GameCanvas ? (GameCanvas) currentDisplay : null;
								break;
							}
						}
					}

					// When this screen already has a parent and the screen underneath points back
					// to this one, the back link is cleared instead of linking the two screens to
					// each other.
					if (this.parentScreen != null && parent != null) {
						if (parent.parentScreen != this) {
							this.parentScreen = parent;
						} else {
							parent.parentScreen = null;
						}
					} else {
						this.parentScreen = (Renderable) currentDisplay;
					}
				}
			}

			// Each widget gets this screen as owner before being shown, so later notifications
			// reach it.
			Item[] items = this.getWidgets();
			for (int i = 0; i < items.length; ++i) {
				Item item = items[i];
				item.owner = this;
				item.show();
			}

			if (this.menu != null) {
				this.menu.show();
			}

			if (this.bottomBar != null) {
				this.bottomBar.show();
			}

			// On a later show, items that lost their layout are resized to the width inside the
			// margins and the content is laid out again.
			if (this.ready) {
				int layoutWidth = this.width - (this.marginLeft + this.marginRight);

				if (this.menu != null && !this.menu.laidOut) {
					this.menu.resize(layoutWidth, layoutWidth);
				}

				if (this.bottomBar != null && !this.bottomBar.laidOut) {
					this.bottomBar.resize(layoutWidth, layoutWidth);
				}

				this.layoutContent(0, 0, this.width, this.height);
			}
		} catch (Exception error) {
		}

		// Set even if setup above failed, so the early return at the top applies on the next call.
		AppUi.currentScreen = this;
		if (this.background != null) {
			this.background.start();
		}

		if (this.border != null) {
			this.border.onAttach();
		}

		this.lastInputTime = System.currentTimeMillis();
	}

	public void hideNotify() {
		// Dropping the overlay means a later show creates it again; widgets, menu, bottom bar,
		// background and border are stopped in the reverse role of showNotify.
		this.overlay = null;
		Item[] items = this.getWidgets();
		int i = 0;

		while (i < items.length) {
			Item item = items[i];
			item.hide();
			i += 1;
		}

		if (this.menu != null) {
			this.menu.hide();
		}

		if (this.bottomBar != null) {
			this.bottomBar.hide();
		}

		if (this.background != null) {
			this.background.stop();
		}

		if (this.border != null) {
			this.border.onDetach();
		}
	}

	/**
	 * Applies a new attribute set and refreshes the margins, decorations, alignment, panel, logo, bottom bar and
	 * overlay settings taken from it.
	 */
	public void applyAttributes(Style newAttributes) {
		// The previous style is disposed only when it is a different object, so applying the
		// current style again keeps it usable.
		if (newAttributes != this.attributes) {
			if (this.attributes != null) {
				this.attributes.dispose();
			}
		}

		this.attributes = newAttributes;
		this.background = newAttributes.background;
		this.border = newAttributes.border;
		this.marginTop = newAttributes.marginTop;
		this.marginBottom = newAttributes.marginBottom;
		this.marginLeft = newAttributes.horizontalMargin;
		this.marginRight = newAttributes.horizontalMargin;

		if (this.menu != null) {
			this.menu.applyAttributes(newAttributes, true);
		}

		// Vertical centering needs both bits of mask 48 set; bottom alignment is checked only when
		// not centered. Example: flags 32 give centerY false and alignBottom true, flags 48 give
		// centerY true and alignBottom false.
		this.centerY = (newAttributes.layoutFlags & 48) == 48;
		this.alignBottom = !this.centerY;
		if (this.alignBottom) {
			this.alignBottom = (newAttributes.layoutFlags & 32) == 32;
		}

		// The same pattern for the horizontal flags: both bits of mask 3 centers, otherwise bit 2
		// alone aligns right.
		this.centerX = (newAttributes.layoutFlags & 3) == 3;
		this.alignRight = !this.centerX;
		if (this.alignRight) {
			this.alignRight = (newAttributes.layoutFlags & 2) == 2;
		}

		// These two flags make paint size the drawn box to the menu instead of the full screen,
		// and make markDirty request a new layout.
		this.shrinkWidth = (newAttributes.layoutFlags & 1024) == 1024;
		this.shrinkHeight = (newAttributes.layoutFlags & 4096) == 4096;

		Style scrollArrowStyle = (Style) newAttributes.getAttribute(126);
		if (scrollArrowStyle != null) {
			this.panel.applyStyle(scrollArrowStyle);
		}

		// The screen's own value wins; the panel's style is consulted only when the screen style
		// has none.
		Integer animatedMode = newAttributes.getInt(118);
		if (animatedMode == null && this.panel.style != null) {
			animatedMode = this.panel.style.getInt(118);
		}

		if (animatedMode != null) {
			this.animated = animatedMode.intValue() != 1;
		}

		Boolean scrollbarEnabled = newAttributes.getBoolean(258);
		if (scrollbarEnabled != null) {
			this.panelVisible = scrollbarEnabled;
		}

		// this.attributes is already the new style here; without the logo key the logo is removed,
		// and a failed load is ignored, leaving the logo fields as they were.
		String imageLocator = this.attributes.getString(52);
		if (imageLocator == null) {
			this.logoImage = null;
		} else {
			try {
				this.logoImage = AppUi.loadImage(imageLocator, null, true);

				Integer imageX = this.attributes.getInt(53);
				if (imageX != null) {
					this.logoX = imageX;
				}

				Integer imageY = this.attributes.getInt(54);
				if (imageY != null) {
					this.logoY = imageY;
				}
			} catch (IOException error) {
			}
		}

		Boolean stretchFlag = newAttributes.getBoolean(87);
		if (stretchFlag != null) {
			this.stretchLogo = stretchFlag;
		}

		// A placement of 0 puts the bar above the menu and any other value below it; when the
		// style has no value the bottom bar's own style is consulted, and with neither the
		// previous placement stays.
		Integer barPlacement = newAttributes.getInt(114);
		if (barPlacement == null && this.bottomBar != null && this.bottomBar.style != null) {
			barPlacement = this.bottomBar.style.getInt(114);
		}

		if (barPlacement != null) {
			this.barOnTop = barPlacement.intValue() == 0;
		}

		Boolean overlayEnabled = newAttributes.getBoolean(116);
		if (overlayEnabled != null) {
			this.useOverlay = overlayEnabled;
		}
	}

	/** Renders the animated parts of the screen for the given time while holding the screen lock. */
	public void render(long timeMs, ClipRegion painter) {
		// Nothing is rendered before the first layout, since the sizes read below are not set yet.
		if (!this.ready) {
			return;
		}

		Object renderLock = this.lock;
		synchronized (renderLock) {
			// Layers are rendered in the same order paint draws them: background, border, menu,
			// then panel; exceptions are swallowed so a failing layer does not end the render
			// call.
			try {
				if (this.isFullRepaint()) {
					painter.setClip(0, 0, this.width, this.height);
				}

				if (this.background != null) {
					this.background.render(this, null, timeMs, painter);
				}

				if (this.border != null) {
					this.border.render(this, null, timeMs, painter);
				}

				if (this.menu != null) {
					this.menu.render(timeMs, painter);
				}

				this.panel.render(timeMs, painter);
			} catch (Exception error) {
			}
		}
	}

	/** Subclasses return true to have the whole screen marked before each render pass. */
	public boolean isFullRepaint() {
		return false;
	}

	public void paint(Graphics graphics) {
		// Layout runs before taking the lock, either the full first layout or the pending relayout
		// requested by markDirty.
		if (!this.ready) {
			this.relayout(this.screenWidth(), this.screenHeight());
		} else if (this.relayoutPending) {
			this.layoutContent(0, 0, this.width, this.height);
			this.relayoutPending = false;
		}

		Object renderLock = this.lock;
		synchronized (renderLock) {
			// The parent screen is painted first and the overlay fill covers it, so this screen's
			// content below ends up on top of a dimmed copy of the screen behind it.
			if (this.useOverlay) {
				if (this.parentScreen != null) {
					this.parentScreen.paint(graphics);
					if (this.overlay != null) {
						this.overlay.paint(0, 0, this.width, this.height, graphics);
					}
				}
			}

			int borderThickness = 0;
			if (this.border != null) {
				borderThickness = this.border.thickness;
			}

			// The box inside margins and border; shrinkWidth and shrinkHeight may narrow it to the
			// menu's size below.
			int elementWidth = this.width - this.marginLeft - this.marginRight - (borderThickness << 1);
			int x = this.marginLeft + borderThickness;
			int x2Position = x + elementWidth;
			int elementHeight = this.height - this.marginTop - this.marginBottom - (borderThickness << 1);
			int y = this.marginTop + borderThickness;

			if (this.shrinkWidth) {
				int fittedWidth = this.contentWidth;
				if (this.menu != null) {
					fittedWidth = this.menu.fit(elementWidth, elementWidth);
				}

				// Example: x 7, x2Position 233 and a menu fitting 150 wide: right alignment gives
				// x 83; centering gives free space 76, halved to 38, so x 45 and x2Position 195;
				// otherwise x2Position becomes 157.
				elementWidth = fittedWidth;
				if (this.alignRight) {
					x = x2Position - elementWidth;
				} else if (this.centerX) {
					int freeSpace = x2Position - x - elementWidth;
					freeSpace >>= 1;
					x += freeSpace;
					x2Position -= freeSpace;
				} else {
					x2Position = x + elementWidth;
				}
			}

			if (this.shrinkHeight) {
				int chosenHeight = this.bodyHeight;
				if (this.menu != null) {
					int menuHeight = this.menu.measure(elementWidth, elementWidth);
					if (menuHeight < chosenHeight) {
						chosenHeight = menuHeight;
					}
				}

				// The box height is the smaller of the body and the menu height, plus the gap.
				elementHeight = chosenHeight + this.gap;
				if (this.alignBottom) {
					y = this.height - (this.marginBottom + elementHeight + 1);
				} else if (this.centerY) {
					// Subtraction binds before the shift, so this halves the space left after the
					// margins and box, e.g. (320 - (4 + 4 + 200)) >> 1 = 56.
					y = this.height - (this.marginBottom + this.marginTop + elementHeight) >> 1;
				}
			}

			graphics.getClipY();
			int innerHeight = elementHeight - (borderThickness << 1);
			int innerY = y + borderThickness;
			if (this.background != null) {
				this.background.paint(x, innerY, elementWidth, innerHeight, graphics);
			} else {
				// Without a background the box is filled white.
				graphics.setColor(16777215);
				graphics.fillRect(x, innerY, elementWidth, innerHeight);
			}

			int rowY = y;
			if (this.header != null) {
				this.header.paint(x, rowY, x, x2Position, graphics);
				// The stored y is what pointerPressed subtracts to turn screen coordinates into
				// header coordinates.
				this.header.y = rowY;
				rowY += this.headerHeight;
			}

			if (this.barOnTop && this.bottomBar != null) {
				this.bottomBar.y = rowY;
				this.bottomBar.x = x;
				this.bottomBar.paint(x, rowY, x, x2Position, graphics);
				rowY += this.bottomBar.height;
			}

			// The tooltip is drawn at the row just below the header and any top bar, the same
			// space layoutContent reserved for it.
			int tooltipY = rowY;
			if (this.menu != null) {
				this.paintMenu(graphics);
			}
			if (this.panelVisible) {
				if (this.menu != null) {
					// The panel is drawn only when the menu is taller than the body; its x is the
					// right edge minus the value startScroll returns, and its position is stored
					// for pointer hit tests.
					if (this.menu.height > this.bodyHeight) {
						int panelX = elementWidth + this.marginLeft - this.panel.startScroll(elementWidth, this.bodyHeight, this.menu.height, this.menu.viewTop, this.menu.viewHeight, this.menu.maxScroll, this.menu.scrollFocusIndex, this.menu.getScrollRange());
						this.panel.x = panelX;
						this.panel.y = this.contentY;
						this.panel.paint(panelX, this.contentY, panelX, x2Position, graphics);
					}
				}
			}

			if (this.tooltipVisible) {
				this.tooltip.paint(this.marginLeft, tooltipY, this.marginLeft, x2Position, graphics);
			}

			// A bottom bar below the menu sits directly under the body computed in layoutContent.
			int bottomY = this.contentY + this.bodyHeight;
			if (!this.barOnTop) {
				if (this.bottomBar != null) {
					this.bottomBar.x = this.marginLeft;
					this.bottomBar.y = bottomY;
					this.bottomBar.paint(this.marginLeft, bottomY, this.marginLeft, x2Position, graphics);
					bottomY += this.bottomBar.height;
				}
			}

			if (this.border != null) {
				// The border is drawn after the content around the outer box, so content never
				// covers it.
				this.border.draw(x - borderThickness, y - borderThickness, elementWidth + (borderThickness << 1), elementHeight + (borderThickness << 1), graphics);
			}

			if (this.logoImage != null) {
				// logoX and logoY give the image's top-left corner.
				graphics.drawImage(this.logoImage, this.logoX, this.logoY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Paints the menu inside the content rectangle, aligned according to the layout flags. */
	protected void paintMenu(Graphics graphics) {
		// The caller's clip is saved and restored at the end, so the clip to the content rectangle
		// does not affect anything painted after the menu.
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipWidth = graphics.getClipWidth();
		int prevClipHeight = graphics.getClipHeight();
		int menuY = this.contentY;
		int contentStartX = this.contentX;
		int contentAreaHeight = this.bodyHeight;
		int contentAreaWidth = this.contentWidth;
		int menuWidgetHeight = this.menu.measure(contentAreaWidth, contentAreaWidth);

		graphics.clipRect(contentStartX, menuY, contentAreaWidth, contentAreaHeight);
		// When the content rectangle is fully outside the current clip, the menu is not painted at
		// all.
		if (graphics.getClipHeight() > 0) {
			// Vertical alignment applies only when the menu fits within its maximum fit height; a
			// taller menu is drawn from the top of the content area.
			if (menuWidgetHeight <= this.menu.maxFitHeight) {
				if (this.centerY) {
					menuY += contentAreaHeight - menuWidgetHeight >> 1;
				} else if (this.alignBottom) {
					menuY += contentAreaHeight - menuWidgetHeight;
				}
			}

			int renderedWidth = this.menu.width;
			// Example: area 200 wide, menu 150 wide: centering moves x by (200 - 150) >> 1 = 25
			// and narrows the area to 150; right alignment moves x by 50.
			if (this.centerX) {
				contentStartX += contentAreaWidth - renderedWidth >> 1;
				contentAreaWidth -= contentAreaWidth - renderedWidth;
			} else if (this.alignRight) {
				int freeSpace = contentAreaWidth - renderedWidth;
				contentStartX += freeSpace;
				contentAreaWidth -= freeSpace;
			}

			// The stored position is what the pointer handlers subtract to get menu-local
			// coordinates.
			this.menu.x = contentStartX;
			this.menu.y = menuY;
			this.menu.paint(contentStartX, menuY, contentStartX, contentStartX + contentAreaWidth, graphics);
		}

		graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
	}

	public void setTooltip(String text) {
		// The tooltip item is created on first use and reused afterwards.
		if (this.tooltip == null) {
			this.tooltip = new StringItem(null, text, AppUi.tooltipStyle);
			this.tooltip.owner = this;
		} else {
			this.tooltip.setText(text);
		}

		int oldHeight = this.tooltipHeight;
		// Null text hides the tooltip and frees its space; other text is measured at the full
		// screen width.
		if (text == null) {
			this.tooltipHeight = 0;
			this.tooltipVisible = false;
		} else {
			this.tooltipHeight = this.tooltip.measure(this.width, this.width);
			this.tooltipVisible = true;
		}

		// A new layout is requested only when the reserved height changed.
		if (this.tooltipHeight != oldHeight) {
			this.markDirty();
		}
	}

	public void keyPressed(int keyCode) {
		// The input time is taken before waiting for the lock.
		this.lastInputTime = System.currentTimeMillis();

		Object keyLock = this.lock;
		synchronized (keyLock) {
			try {
				this.inKeyEvent = true;
				// Stays -1 when the platform cannot map the key to a game action.
				int gameAction = -1;

				try {
					gameAction = this.getGameAction(keyCode);
				} catch (Exception error) {
				}

				if (this.handleKey(keyCode, gameAction)) {
					// A vertical move restarts the panel's fade timer.
					if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
						this.panel.resetFadeTimer();
					}

					this.dispatchActions();
					this.repaint();
				}
			} catch (Exception error) {
				error.printStackTrace();
			} finally {
				this.inKeyEvent = false;
				// Clearing queued lets the next input queue the screen again.
				this.queued = false;
			}

		}
	}

	public void keyRepeated(int keyCode) {
		try {
			this.inKeyEvent = true;
			this.lastInputTime = System.currentTimeMillis();
			// Unlike keyPressed, a repeat uses 0 when no game action is found, and the handler
			// runs without the screen lock.
			int gameAction = 0;

			try {
				gameAction = this.getGameAction(keyCode);
			} catch (Exception error) {
			}

			if (this.handleKeyRepeat(keyCode, gameAction)) {
				this.repaint();
			}
		} finally {
			this.inKeyEvent = false;
		}
	}

	public void keyReleased(int keyCode) {
		// Release handling takes the lock like keyPressed but does not queue the screen.
		int gameAction = 0;

		try {
			Object keyLock = this.lock;
			synchronized (keyLock) {
				this.inKeyEvent = true;
				this.lastInputTime = System.currentTimeMillis();
				gameAction = 0;

				try {
					gameAction = this.getGameAction(keyCode);
				} catch (Exception error) {
				}

				if (this.handleKeyRelease(keyCode, gameAction)) {
					this.repaint();
				}
			}
		} finally {
			this.inKeyEvent = false;
		}
	}

	protected void notifyWidget(Item item) {
		if (this.widgetListener != null) {
			// Exceptions thrown by the listener are swallowed so an item notification never breaks
			// input handling.
			try {
				this.widgetListener.onWidget(item);
			} catch (Exception error) {
			}
		}

	}

	/**
	 * Called by relayout only when the screen has no style; the result becomes the screen title.
	 */
	protected abstract String createTitle();

	/**
	 * Subclasses return the items to show and hide along with the screen; showNotify makes this
	 * screen their owner.
	 */
	protected Item[] getWidgets() {
		return new Item[0];
	}

	/**
	 * By default keys go to the menu; a screen without a menu handles none, so nothing is
	 * repainted.
	 */
	protected boolean handleKey(int keyCode, int gameAction) {
		if (this.menu == null) {
			return false;
		} else {
			return this.menu.handleKey(keyCode, gameAction);
		}
	}

	protected boolean handleKeyRepeat(int keyCode, int gameAction) {
		if (this.menu == null) {
			return false;
		} else {
			return this.menu.handleKeyRepeat(keyCode, gameAction);
		}
	}

	protected boolean handleKeyRelease(int keyCode, int gameAction) {
		if (this.menu == null) {
			return false;
		} else {
			return this.menu.handleKeyRelease(keyCode, gameAction);
		}
	}

	/**
	 * The screen is added at most once until an input handler clears queued in its finally block.
	 */
	public void dispatchActions() {
		if (this.actionQueue != null) {
			if (!this.queued) {
				this.queued = true;
				this.actionQueue.add(this);
			}
		}
	}

	/**
	 * Stores the listener instead of installing it on the canvas, whose installed listener remains
	 * the CommandDispatcher.
	 */
	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	public CommandListener getCommandListener() {
		return this.commandListener;
	}

	/**
	 * Remembers the item whose commands these are and installs each command on the canvas,
	 * stopping at the first null entry. A null list only empties the record; clearCommands is what
	 * removes commands from the canvas.
	 */
	protected void setCommands(CommandList commands, Item item) {
		this.focusWidget = item;
		Object[] arrayCommands;
		int i;

		if (commands != null) {
			arrayCommands = commands.toArray();
			if (this.commandList == null) {
				this.commandList = new CommandList(arrayCommands.length);
			}

			for (i = 0; i < arrayCommands.length; ++i) {
				Command command = (Command) arrayCommands[i];
				if (command == null) {
					break;
				}

				this.addCommand(command);
				this.commandList.add(command);
			}
		} else {
			if (this.commandList != null) {
				this.commandList.clear();
			}
		}

	}

	/**
	 * Removes every recorded command from the canvas up to the first null entry; the focus record
	 * is cleared only when it belongs to the given item.
	 */
	protected void clearCommands(Item item) {
		Object[] installed;
		int i;
		if (this.commandList != null) {
			installed = this.commandList.toArray();
			i = 0;

			while (true) {
				if (i >= installed.length) {
					break;
				}

				Command command = (Command) installed[i];
				if (command == null) {
					break;
				}

				this.removeCommand(command);
				i += 1;
			}
		}

		if (this.focusWidget == item) {
			this.focusWidget = null;
		}

	}

	/**
	 * Routes the command through the installed CommandDispatcher as if the platform had fired it
	 * on this screen, swallowing any exception.
	 */
	protected void dispatchCommand(Command command) {
		if (this.commandHandler != null) {
			try {
				this.commandHandler.commandAction(command, this);
			} catch (Exception error) {
			}
		}

	}

	/**
	 * The first of header, panel and menu that handles the press wins, each given coordinates
	 * relative to the position paint stored for it; only a menu press triggers a repaint here.
	 */
	public void pointerPressed(int x, int y) {
		this.lastInputTime = System.currentTimeMillis();

		try {
			if (this.header != null) {
				if (this.header.handlePointerPressed(x - this.header.x, y - this.header.y)) {
					return;
				}
			}

			if (this.panel.handlePointerPressed(x - this.panel.x, y - this.panel.y)) {
				return;
			}

			if (this.handleMenuPointer(x, y)) {
				this.repaint();
			}
		} catch (Exception error) {
		} finally {
			this.queued = false;
		}

	}

	/**
	 * Uses the same order as pointerPressed, but without the exception guard or the queued reset.
	 */
	protected void pointerReleased(int x, int y) {
		this.lastInputTime = System.currentTimeMillis();

		if (this.header != null) {
			if (this.header.handlePointerReleased(x - this.header.x, y - this.header.y)) {
				return;
			}
		}

		if (this.panel.handlePointerReleased(x - this.panel.x, y - this.panel.y)) {
			return;
		}

		if (this.handleMenuRelease(x, y)) {
			this.repaint();
		}

	}

	protected boolean handleMenuPointer(int x, int y) {
		if (this.menu == null) {
			return false;
		} else {
			return this.menu.handlePointerPressed(x - this.menu.x, y - this.menu.y);
		}
	}

	protected boolean handleMenuRelease(int x, int y) {
		if (this.menu == null) {
			return false;
		} else {
			return this.menu.handlePointerReleased(x - this.menu.x, y - this.menu.y);
		}
	}

	/**
	 * The menu, or without one the focused widget, gets the first chance; the stored listener
	 * handles anything left, and markDirty runs on every path through the finally block.
	 */
	protected boolean executeCommand(Command command) {
		boolean result = false;

		try {
			Item currentFocus = this.menu;
			if (this.menu == null) {
				currentFocus = this.getFocusedWidget();
			}

			if (currentFocus != null) {
				if (currentFocus.executeCommand(command)) {
					result = true;
					return result;
				}
			}

			if (this.commandListener != null) {
				this.commandListener.commandAction(command, this);
				result = true;
				return result;
			}

			return false;
		} finally {
			this.markDirty();
		}
	}

	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
		// Full-screen mode changes the drawable area, so the screen is repainted.
		this.repaint();
	}

	public void sizeChanged(int newWidth, int newHeight) {
		// The lock is null only while the constructor is still running, so early size notices are
		// ignored.
		if (this.lock == null) {
			return;
		}

		// Example: same width, height 320 against a lastHeight of 300 counts as a change; the menu
		// is invalidated and the screen laid out again.
		int sizeChanged = newWidth == this.width ? newHeight == this.lastHeight ? 0 : 1 : 1;
		if (sizeChanged != 0) {
			this.lastHeight = this.height;
			this.width = newWidth;
			this.height = newHeight;
		}

		if (sizeChanged != 0) {
			if (this.menu != null) {
				this.menu.invalidate();
			}

			this.relayout(newWidth, newHeight);
		}

	}

	public int getLayoutHeight() {
		return this.height;
	}

	public Item getFocusedWidget() {
		if (this.menu == null) {
			return this.focusWidget;
		} else {
			// For a scrollable menu, the first selectable item at or after firstIndex is the
			// focus; with none, the menu's default item is returned.
			if (this.menu.scrollable) {
				Item[] items = this.menu.getItems();
				int i = 0;

				while (i < items.length) {
					if (i >= this.menu.firstIndex && items[i].selectable != 0) {
						return items[i];
					}

					i += 1;
				}
			}

			return this.menu.defaultItem;
		}
	}

	public void scroll(int amount) {
		if (this.menu != null) {
			// The amount is relative and is added to the menu's current scroll before repainting.
			this.menu.setScroll(this.menu.getScroll() + amount);
			this.repaint();
		}

	}

	protected int getSidebarWidth() {
		int width = 0;
		// The panel's width counts only when the panel is enabled.
		if (this.panelVisible) {
			width = this.panel.width;
		}

		return width;
	}

	/**
	 * Layout uses these so subclasses can report a size other than the canvas's.
	 */
	public int screenHeight() {
		return this.getHeight();
	}

	public int screenWidth() {
		return this.getWidth();
	}
}
