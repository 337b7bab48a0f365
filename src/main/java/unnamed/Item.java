package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every piece of a screen. An item has a content size (width, height) that its subclass
 * computes in layout, and an outer size (boundsWidth, boundsHeight) that adds the margins, the
 * border, the padding and the label row above the content. It paints its background, label and
 * border around the content, takes focus, keeps its own commands (shown on the screen while it is
 * focused) and receives keys, pointer events and commands.
 *
 * The style is applied lazily, on first layout or show: subclass fields are not yet initialised
 * while this constructor runs.
 */
public abstract class Item {
    /** Screen position of the outer box, set when the item is painted. */
    public int x;
    public int y;
    /** Position of the outer box inside the parent's content. */
    public int posX;
    public int posY;
    /** Content size. */
    public int width;
    public int height;
    /** Outer size. */
    public int boundsWidth;
    public int boundsHeight;
    /** Area of interest inside the content (such as the caret line) that scrolling brings into view; no height means all. */
    protected int paintX;
    protected int paintY;
    protected int paintWidth;
    protected int paintHeight;

    /** Set on the items a screen holds itself (its menu, panel, tooltip). */
    public GameCanvas owner;
    public Item parent;
    protected GameCanvas screen;
    protected Displayable previousScreen;

    public Style style;
    protected Style overrideStyle;
    protected Style savedStyle;
    protected String label;
    protected StringItem labelItem;
    protected boolean titleHidden;
    protected Backdrop background;
    protected Decoration2 frame;

    protected int gap;
    protected int labelGap;
    protected int border;
    protected int topMargin;
    protected int bottomMargin;
    protected int leftMargin;
    protected int rightMargin;
    protected int padding;
    protected int topPadding;
    protected int bottomPadding;
    protected int leftPadding;
    protected int rightPadding;
    protected int lineGap;
    protected int anchor = Graphics.TOP | Graphics.LEFT;
    protected int layout;
    protected boolean centered;
    protected boolean rightAligned;
    protected boolean fillParent;
    protected int preferredWidth;
    protected int preferredHeight;
    protected int minWidth;
    protected int minHeight;
    /** 0 plain, 1 hyperlink, 2 button, 3 input. */
    protected int kind;
    /** 0 when the item cannot take focus. */
    public int selectable;

    /** True while the item is laid out; set to false to have it laid out again. */
    public boolean laidOut;
    public boolean shown;
    public boolean attached;
    public boolean active;
    /** Pressed: between a FIRE or pointer press and its release. */
    public boolean pressed;
    protected boolean focused;
    protected Popup popup;
    protected int[] pixelBuffer;
    protected int fadeLevel;

    protected Command defaultCommand;
    protected ChoiceListener actionHandler;
    protected CommandHandler commandTarget;
    private CommandList commands;

    private boolean styled;
    protected int layoutFirstWidth;
    protected int layoutWidth = -1;
    private int boxX;
    private int boxWidth;

    protected Item() {
        this(null, 0, 0, null);
    }

    protected Item(String label, int layout, int kind, Style style) {
        this.label = label;
        this.kind = kind;
        this.style = style;
        // Kind 0 cannot take focus until a command is added.
        this.selectable = kind != 0 ? 1 : 0;
        this.layout = layout;
        alignFromLayout();
        if (label != null && label.length() > 0) {
            labelItem = new StringItem(null, label);
            // The parent link lets the label's invalidate reach this item.
            labelItem.parent = this;
        }
    }

    private void alignFromLayout() {
        // LAYOUT_CENTER is the LEFT and RIGHT bits together. Right alignment is the RIGHT bit
        // without LEFT.
        centered = (layout & javax.microedition.lcdui.Item.LAYOUT_CENTER) == javax.microedition.lcdui.Item.LAYOUT_CENTER;
        rightAligned = (layout & javax.microedition.lcdui.Item.LAYOUT_CENTER) == javax.microedition.lcdui.Item.LAYOUT_RIGHT;
        anchor = Graphics.TOP | (centered ? Graphics.HCENTER : rightAligned ? Graphics.RIGHT : Graphics.LEFT);
    }

    /** Applies the item's style, or the default for its type, if no style was applied yet. */
    protected void ensureStyle() {
        if (!styled) {
            // The style is looked up by type name only here, once subclass fields exist.
            applyStyle(style != null ? style : AppUi.styleFor(getTypeName()));
        }
    }

    // ---- size and position

    /** Outer height for the given widths; lays the item out when needed. */
    public int measure(int firstLineWidth, int availWidth) {
        // The item is laid out again only when invalidated or when either width changed.
        if (!isLaidOut() || availWidth != layoutWidth || firstLineWidth != layoutFirstWidth) {
            setPosition(firstLineWidth, availWidth);
        }
        return boundsHeight;
    }

    /** Outer width for the given widths. */
    public int fit(int firstLineWidth, int availWidth) {
        measure(firstLineWidth, availWidth);
        return boundsWidth;
    }

    public void resize(int firstLineWidth, int availWidth) {
        setPosition(firstLineWidth, availWidth);
    }

    /** Lays the item out for the given outer widths: content by layout, then the outer size. */
    protected void setPosition(int firstLineWidth, int availWidth) {
        ensureStyle();
        // laidOut stays false until the new sizes are all set.
        laidOut = false;
        layoutFirstWidth = firstLineWidth;
        layoutWidth = availWidth;
        // For example, margins of 2 and 2, a border of 1 and padding of 3 give 2+2+2+3+3 = 14. The
        // content then gets availWidth - 14.
        int insetWidth = leftMargin + rightMargin + (border << 1) + leftPadding + rightPadding;
        int labelHeight = 0;
        if (hasLabel()) {
            // The label gets the full content width on every line. The gap separates it from the
            // content.
            labelHeight = labelItem.measure(availWidth - insetWidth, availWidth - insetWidth) + gap;
        }
        layout(firstLineWidth - insetWidth, availWidth - insetWidth);
        boundsWidth = width + insetWidth;
        boundsHeight = height + labelHeight + topMargin + bottomMargin + (border << 1) + topPadding + bottomPadding;
        laidOut = true;
    }

    protected boolean isLaidOut() {
        return laidOut;
    }

    /** Computes the content size (width, height) for the content widths given. */
    protected void layout(int firstLineWidth, int availWidth) {
        updateLayout(firstLineWidth, availWidth);
    }

    protected void updateLayout(int firstLineWidth, int availWidth) {
        width = 0;
        height = 0;
    }

    /** Has the item laid out again before it is next painted. */
    public void invalidate() {
        // Every container above is marked too, so the whole chain is laid out again before the
        // repaint.
        laidOut = false;
        if (parent != null) {
            parent.invalidate();
        }
        refresh();
    }

    public void requestRelayout() {
        invalidate();
    }

    public void invalidateLayout() {
        invalidate();
    }

    public void setLayout(int layout) {
        this.layout = layout;
        alignFromLayout();
        invalidate();
    }

    protected boolean hasLabel() {
        return labelItem != null && !titleHidden;
    }

    /** Distance from the top of the outer box to the content. */
    protected int contentTop() {
        int top = topMargin + border + topPadding;
        if (hasLabel()) {
            top += labelItem.boundsHeight + gap;
        }
        return top;
    }

    protected int contentLeft() {
        return leftMargin + border + leftPadding;
    }

    // ---- painting

    /**
     * Paints the outer box at x, y. Inside a container the box spans the row from left to right;
     * elsewhere it is boundsWidth wide.
     */
    public void paint(int x, int y, int left, int right, Graphics g) {
        // A layoutWidth of -1 means the item was never measured, so there are no widths to lay it
        // out again with.
        if (!isLaidOut() && layoutWidth >= 0) {
            setPosition(layoutFirstWidth, layoutWidth);
        }
        this.x = x;
        this.y = y;
        int boxLeft = (parent != null ? left : x) + leftMargin;
        int boxRight = (parent != null ? right : x + boundsWidth) - rightMargin;
        int boxTop = y + topMargin;
        int boxHeight = boundsHeight - topMargin - bottomMargin;
        // Kept for tick and containsPoint, which run outside paint.
        boxX = boxLeft;
        boxWidth = boxRight - boxLeft;
        if (background != null) {
            // The background is painted first and the frame last, over the label and the content.
            background.paint(boxLeft, boxTop, boxWidth, boxHeight, g);
        }
        int contentLeft = boxLeft + border + leftPadding;
        int contentRight = boxRight - border - rightPadding;
        int contentY = boxTop + border + topPadding;
        if (hasLabel()) {
            labelItem.paint(contentLeft, contentY, contentLeft, contentRight, g);
            contentY += labelItem.boundsHeight + gap;
        }
        paintContent(contentLeft, contentY, contentLeft, contentRight, g);
        if (frame != null) {
            frame.draw(boxLeft, boxTop, boxWidth, boxHeight, g);
        }
    }

    /** Paints the content at x, y; left and right bound the content row. */
    protected void paintContent(int x, int y, int left, int right, Graphics g) {
    }

    /** Adds the item's box to clip, the area a decoration of the item repaints. */
    public void paintInto(Backdrop backdrop, Decoration2 decoration, ClipRegion clip, int x, int y, int w, int h) {
        // The clip is never smaller than the item's outer box.
        clip.setClip(this.x + x, this.y + y, Math.max(w, boundsWidth), Math.max(h, boundsHeight));
    }

    // ---- showing and animation

    public void show() {
        // Calling show twice attaches only once. hide likewise detaches only once.
        if (!shown) {
            shown = true;
            attached = true;
            active = true;
            ensureStyle();
            attach();
        }
    }

    public void hide() {
        if (shown) {
            // detach runs while the item still counts as shown.
            detach();
            shown = false;
            attached = false;
            active = false;
        }
    }

    /** Hook: the item is now on a visible screen. */
    protected void attach() {
    }

    /** Hook: the item left the visible screen. */
    protected void detach() {
    }

    /** Time-driven effects that run whether or not the item has focus. */
    public void update(long time, ClipRegion clip) {
    }

    /** One animation step; true when the item must be repainted. */
    public boolean tickScroll() {
        return false;
    }

    public boolean updateFade() {
        return false;
    }

    /** Renders the item for the given time: updates it, steps its animation and marks what changed. */
    public void render(long time, ClipRegion clip) {
        update(time, clip);
        // tick runs here only for items that Animator.has does not report.
        if (!Animator.has(this)) {
            tick(clip);
        }
    }

    void tick(ClipRegion clip) {
        boolean changed = tickScroll();
        // A plain |= so updateFade runs even when tickScroll already changed something.
        changed |= updateFade();
        if (changed) {
            // The width is the wider of the painted box and the outer size, as in containsPoint.
            clip.setClip(boxX, y, Math.max(boxWidth, boundsWidth), boundsHeight);
        }
    }

    public void refresh() {
        GameCanvas canvas = getCanvas();
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public void refreshCaret() {
        refresh();
    }

    // ---- style and focus

    public void applyStyle(Style style) {
        applyStyle(style, false);
    }

    /** Takes the item's margins, padding, background, border and label style from the style. */
    public void applyStyle(Style style, boolean paletteChanged) {
        // This only marks the item for layout. setStyle also invalidates it and repaints.
        styled = true;
        this.style = style;
        background = style.background;
        frame = style.border;
        // With no frame, the border is 0.
        border = frame != null ? frame.thickness : 0;
        topMargin = style.marginTop;
        bottomMargin = style.marginBottom;
        leftMargin = style.horizontalMargin;
        // Both sides share one horizontal margin, and the padding is the same on all four sides.
        rightMargin = style.horizontalMargin;
        padding = style.padding;
        topPadding = padding;
        bottomPadding = padding;
        leftPadding = padding;
        rightPadding = padding;
        if (labelItem != null) {
            // Sub-style 3 styles the label. Without it, the label takes the default style.
            Style labelStyle = style.getSubStyle(3);
            labelItem.applyStyle(labelStyle != null ? labelStyle : AppUi.defaultStyle);
        }
        laidOut = false;
    }

    public void setStyle(Style style) {
        applyStyle(style);
        invalidate();
    }

    /** Gives the item focus, entering from the given direction (a game action, or 0); returns the style to restore. */
    protected Style swapStyle(Style focusStyle, int direction) {
        return focus(focusStyle, direction);
    }

    protected Style focus(Style focusStyle, int direction) {
        ensureStyle();
        // The caller passes this style back to unfocus to restore it.
        Style previous = style;
        focused = true;
        if (focusStyle != null) {
            applyStyle(focusStyle);
        }
        // Runs after focused is set, so this item's commands are included.
        installCommands();
        return previous;
    }

    /** Takes focus away and restores the given style. */
    protected void unfocus(Style previous) {
        focused = false;
        // Losing focus also ends a press in progress.
        pressed = false;
        if (previous != null) {
            applyStyle(previous);
        }
        installCommands();
    }

    protected String getTypeName() {
        return getTagName();
    }

    protected String getTagName() {
        return "item";
    }

    // ---- input

    /** FIRE runs the default command. */
    protected boolean handleKey(int keyCode, int gameAction) {
        // The 5 key may also report FIRE. It does not run the default command.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && defaultCommand != null) {
            return handleCommand(defaultCommand);
        }
        return false;
    }

    protected boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        return false;
    }

    /** x and y are relative to the outer box. */
    protected boolean handlePointerPressed(int x, int y) {
        // Only an item that can take focus starts a press.
        if (selectable != 0 && containsPoint(x, y)) {
            activate();
            return true;
        }
        return false;
    }

    protected boolean handlePointerReleased(int x, int y) {
        // A release counts only after this item's own press. A release outside the box ends the
        // press without running the command.
        if (!pressed) {
            return false;
        }
        deselect();
        if (containsPoint(x, y) && defaultCommand != null) {
            handleCommand(defaultCommand);
        }
        return true;
    }

    public boolean containsPoint(int x, int y) {
        return x >= 0 && y >= 0 && x < Math.max(boxWidth, boundsWidth) && y < boundsHeight;
    }

    public void activate() {
        pressed = true;
        refresh();
    }

    public void deselect() {
        pressed = false;
        refresh();
    }

    // ---- commands

    public void addCommand(Command command) {
        if (commands == null) {
            // The list is created on the first command.
            commands = new CommandList(4);
        }
        commands.add(command);
        // A command makes the item focusable, and its direct parent too, but no item higher up.
        selectable = 1;
        if (parent != null && parent.selectable == 0) {
            parent.selectable = 1;
        }
        // A focused item puts the new command on the screen at once.
        if (focused) {
            installCommands();
        }
    }

    public void removeCommand(Command command) {
        if (commands != null) {
            commands.remove(command);
        }
        // Removing the default command also stops FIRE and release from running it.
        if (command == defaultCommand) {
            defaultCommand = null;
        }
        if (focused) {
            installCommands();
        }
    }

    public void addItemCommand(Command command) {
        addCommand(command);
    }

    public void removeItemCommand(Command command) {
        removeCommand(command);
    }

    public void setDefaultCommand(Command command) {
        defaultCommand = command;
        if (command != null) {
            addCommand(command);
        }
    }

    public void setItemCommandListener(ChoiceListener listener) {
        actionHandler = listener;
    }

    protected boolean executeCommand(Command command) {
        return handleCommand(command);
    }

    /** Passes one of the item's own commands to its handler; false for other commands. */
    protected boolean handleCommand(Command command) {
        // Only the item's own commands are handled. commandTarget comes before actionHandler, and
        // an actionHandler that is the item itself is skipped.
        if (commands == null || !commands.contains(command)) {
            return false;
        }
        if (commandTarget != null) {
            commandTarget.handleCommand(command, this);
            return true;
        }
        if (actionHandler != null && actionHandler != this) {
            actionHandler.commandAction(command, this);
            return true;
        }
        return false;
    }

    /** Puts the commands of the focused items, from the screen's menu down, on the screen. */
    protected void installCommands() {
        GameCanvas canvas = getCanvas();
        if (canvas == null || canvas.menu == null) {
            return;
        }
        // The commands are rebuilt from nothing. The menu's commands are always shown, and any
        // other item's only while it is focused.
        canvas.clearCommands(canvas.focusWidget);
        canvas.setCommands(null, null);
        Item item = canvas.menu;
        while (item != null) {
            if (item.commands != null && (item.focused || item == canvas.menu)) {
                canvas.setCommands(item.commands, item);
            }
            // The chain follows focusedItem and ends at the first item that is not a
            // ComponentBase.
            item = item instanceof ComponentBase ? ((ComponentBase) item).focusedItem : null;
        }
    }

    /** Tells the screen's listener that the user changed the item. */
    public void notifyChanged() {
        GameCanvas canvas = getCanvas();
        if (canvas != null) {
            canvas.notifyWidget(this);
        }
        refresh();
    }

    public void onChanged() {
        notifyChanged();
    }

    public String getLabel() {
        return label;
    }

    /** The screen the item is on: its own owner or its nearest container's. */
    public GameCanvas getCanvas() {
        // Returns null when no item up the chain has an owner. refresh, notifyChanged and
        // installCommands then do nothing.
        for (Item item = this; item != null; item = item.parent) {
            if (item.owner != null) {
                return item.owner;
            }
        }
        return null;
    }

    public GameCanvas getScreen() {
        return getCanvas();
    }
}
