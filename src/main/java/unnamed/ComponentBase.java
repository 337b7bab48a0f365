package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item holding items one under the other. It moves the focus between its selectable items
 * with UP and DOWN, scrolls when it is given a maximum height (a screen's menu), hands keys,
 * pointer events and commands to the focused item first, and paints the focused item last, so
 * that an item reaching beyond its own box (an open drop-down) lies on top.
 */
public class ComponentBase extends Item {
    /**
     * Items are kept in their on-screen order, top to bottom.
     */
    protected Vector items = new Vector();
    /**
     * focusIndex and focusedItem change together: -1 and null when nothing has focus.
     */
    protected int focusIndex = -1;
    protected Item focusedItem;
    /**
     * Follows every focus change.
     */
    public Item defaultItem;
    public int firstIndex;
    public boolean scrollable;
    public boolean fillWidth;
    /** Scroll state: viewTop is the content offset (0 or negative), viewHeight the visible height. */
    public int maxFitHeight;
    public int maxScroll;
    public int viewTop;
    public int viewHeight;
    public int scrollFocusIndex;
    /** Offsets from the outer box to the scrolled content, for pointer hit tests. */
    protected int insetTop;
    protected int insetX;
    protected int insetY;
    protected boolean scrollPending;
    protected int scrollIndex;
    protected int savedX;
    protected int savedY;
    protected int savedWidth;
    protected int savedHeight;
    protected int shiftX;
    protected int shiftY;

    private final boolean focusFirst;
    private Style childStyle;
    private int childrenHeight;
    private int fitPolicy = -1;

    /** focusFirst: the first selectable item takes focus when the container is shown. */
    public ComponentBase(boolean focusFirst) {
        this(null, focusFirst, null, -1);
    }

    /** maxHeight: the visible height, -1 for none. */
    public ComponentBase(String label, boolean focusFirst, Style style, int maxHeight) {
        super(label, 0, 0, style);
        this.focusFirst = focusFirst;
        // A maxHeight of zero or less leaves the container unscrolled, growing with its items.
        if (maxHeight > 0) {
            viewHeight = maxHeight;
            maxFitHeight = maxHeight;
        }
    }

    // ---- the items

    public void addItem(Item item) {
        items.addElement(item);
        item.parent = this;
        // Items added after setFitPolicy take its policy too.
        if (fitPolicy != -1 && item instanceof StringItem) {
            ((StringItem) item).marquee = fitPolicy == Choice.TEXT_WRAP_OFF;
        }
        // The container is selectable as soon as any item is; removeItem works this out again.
        if (item.selectable != 0) {
            selectable = 1;
        }
        if (shown) {
            item.show();
            // A new selectable item takes focus only while the container is shown and nothing has
            // focus yet.
            if (focusIndex == -1 && focusFirst && item.selectable != 0) {
                focusItem(items.size() - 1);
            }
        }
        invalidate();
    }

    public void removeItem(int index) {
        Item item = itemAt(index);
        // The focus is dropped before removal, so the item is unfocused while it is still in the
        // list.
        boolean hadFocus = item == focusedItem;
        if (hadFocus) {
            focusItem(-1);
        } else if (index < focusIndex) {
            // An item removed before the focus shifts the focus index down, keeping it on the same
            // item.
            focusIndex--;
        }
        items.removeElementAt(index);
        item.parent = null;
        item.hide();
        // Recomputed from the items that remain.
        selectable = 0;
        for (int i = 0; i < items.size(); i++) {
            selectable |= itemAt(i).selectable;
        }
        if (hadFocus && shown) {
            // After the removal, index holds the item that followed, so the focus goes there
            // first, then to the nearest selectable item before it.
            int next = nextSelectable(index - 1, 1);
            focusItem(next != -1 ? next : nextSelectable(index, -1));
        }
        invalidate();
    }

    public void clearItems() {
        // The focus is dropped first, so the focused item is unfocused before it is hidden.
        focusItem(-1);
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(i);
            item.parent = null;
            item.hide();
        }
        items.removeAllElements();
        selectable = 0;
        // Back to the top, since the old offset may lie beyond the new content.
        viewTop = 0;
        invalidate();
    }

    public Item itemAt(int index) {
        return (Item) items.elementAt(index);
    }

    public Item[] getItems() {
        Item[] result = new Item[items.size()];
        items.copyInto(result);
        return result;
    }

    public int size() {
        return items.size();
    }

    public void setFont(int index, Font font) {
        ((StringItem) itemAt(index)).setFont(font);
    }

    /** Choice.TEXT_WRAP_OFF shows long texts on one scrolling line; the other policies wrap them. */
    public void setFitPolicy(int policy) {
        // Remembered so that items added later follow the policy.
        fitPolicy = policy;
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i) instanceof StringItem) {
                ((StringItem) itemAt(i)).marquee = policy == Choice.TEXT_WRAP_OFF;
            }
        }
        invalidate();
    }

    public void applyAttributes(Style style, boolean paletteChanged) {
        applyStyle(style, paletteChanged);
    }

    // ---- focus

    public void focusItem(int index) {
        focusItem(index, 0);
    }

    /** Moves the focus to the item at index (-1: none), entering it from the given direction. */
    protected void focusItem(int index, int direction) {
        // An index out of range means no focus, the same as -1.
        Item next = index >= 0 && index < items.size() ? itemAt(index) : null;
        Item old = focusedItem;
        // Only an item that really holds the focus style is unfocused, so its own style is
        // restored just once.
        if (old != null && old != next && old.focused) {
            old.unfocus(childStyle);
        }
        focusIndex = next == null ? -1 : index;
        focusedItem = next;
        defaultItem = next;
        // The focus style is applied only while this container has focus; otherwise only the index
        // moves. childStyle keeps the item's own style for unfocus.
        if (next != null && !next.focused && hasFocus()) {
            // Items that hold items get the group focus style.
            childStyle = next.swapStyle(next instanceof ComponentBase ? AppUi.groupFocusStyle : AppUi.focusStyle, direction);
            next.focused = true;
        }
        if (next != null) {
            // Scrolls the new item into view and passes the area up to the parent.
            notifyChild(0, next);
        }
        installCommands();
        refresh();
    }

    /** The top container of a screen always has focus; others while they are focused. */
    protected boolean hasFocus() {
        return focused || owner != null;
    }

    protected Style focus(Style focusStyle, int direction) {
        Style previous = super.focus(focusStyle, direction);
        int index = focusIndex;
        // Entered from above, or with nothing focused before, the first selectable item takes
        // focus; entered from below, the last one. Otherwise the earlier focus is kept.
        if (direction == Canvas.DOWN || index == -1) {
            index = nextSelectable(-1, 1);
        } else if (direction == Canvas.UP) {
            index = nextSelectable(items.size(), -1);
        }
        // Unfocused first so that focusItem finds it unfocused and applies the focus style again.
        if (focusedItem != null && focusedItem.focused) {
            focusedItem.unfocus(childStyle);
        }
        focusItem(index, direction);
        return previous;
    }

    protected void unfocus(Style previous) {
        if (focusedItem != null && focusedItem.focused) {
            focusedItem.unfocus(childStyle);
        }
        super.unfocus(previous);
    }

    /** The next selectable index after from in the given step direction, or -1. */
    protected int nextSelectable(int from, int step) {
        // Starts one step past from, so from itself is never returned. From -1 with step 1, the
        // scan starts at the first item; from size() with step -1, at the last.
        for (int i = from + step; i >= 0 && i < items.size(); i += step) {
            if (itemAt(i).selectable != 0) {
                return i;
            }
        }
        return -1;
    }

    /** Ends the press on this container and its focused item. */
    public void collapse() {
        deselect();
        if (focusedItem != null) {
            focusedItem.deselect();
        }
    }

    // ---- layout and scrolling

    protected void setPosition(int firstLineWidth, int availWidth) {
        super.setPosition(firstLineWidth, availWidth);
        // The scroll range depends on the height just measured, so it must follow
        // super.setPosition.
        updateScrollRange();
        // A pending request to bring an item into view is served once positions exist; otherwise
        // the focused item is kept in view.
        if (scrollPending && scrollIndex < items.size()) {
            scrollPending = false;
            placeItem(scrollIndex, itemAt(scrollIndex), 0);
        } else if (focusedItem != null) {
            notifyChild(0, focusedItem);
        }
    }

    protected void updateLayout(int firstLineWidth, int availWidth) {
        int top = 0;
        int widest = 0;
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(i);
            // The parent is set again on every pass.
            item.parent = this;
            item.posX = 0;
            item.posY = top;
            // Items stack with no gap; the value measure returns is the vertical space the item
            // takes.
            top += item.measure(availWidth, availWidth);
            widest = Math.max(widest, item.boundsWidth);
        }
        childrenHeight = top;
        // With fillWidth, the container takes the whole available width whatever its items need.
        width = fillWidth ? availWidth : widest;
        height = top;
    }

    protected boolean isLaidOut() {
        // The container counts as laid out only when it and every one of its items are.
        if (!laidOut) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!itemAt(i).isLaidOut()) {
                return false;
            }
        }
        return true;
    }

    /** Lays the items out again at the last widths. */
    protected void layoutItems() {
        // A negative layoutWidth means the container was never laid out; then only the parent is
        // told.
        if (layoutWidth >= 0) {
            setPosition(layoutFirstWidth, layoutWidth);
        }
        if (parent != null) {
            parent.invalidate();
        }
        refresh();
    }

    public void refreshLayout() {
        invalidate();
    }

    public void resetLayout() {
        invalidate();
    }

    public void setMaxHeight(int maxHeight) {
        viewHeight = maxHeight;
        maxFitHeight = maxHeight;
        updateScrollRange();
    }

    private void updateScrollRange() {
        // How far the content can move up. Content 300 tall in a 200 view gives 100. Without a
        // view height there is no scrolling.
        maxScroll = viewHeight > 0 ? Math.max(0, boundsHeight - viewHeight) : 0;
        // Clamps the current offset to the new range.
        setScroll(viewTop);
        scrollFocusIndex = focusIndex;
    }

    public int getScroll() {
        return viewTop;
    }

    public void setScroll(int offset) {
        int old = viewTop;
        // Offsets stay in [-maxScroll, 0]. With maxScroll 100, -150 becomes -100 and 20 becomes 0.
        viewTop = Math.min(0, Math.max(-maxScroll, offset));
        if (viewTop != old) {
            // Refreshes only when the offset actually changed.
            refresh();
        }
    }

    public int getScrollPosition() {
        return getScroll();
    }

    public void setScrollPosition(int offset) {
        setScroll(offset);
    }

    public int getScrollRange() {
        // Counts items, not pixels, unlike getScroll.
        return items.size();
    }

    /** Brings the item at index into view. */
    protected void placeItem(int index, Item item, int flags) {
        paintX = item.posX;
        paintY = item.posY;
        paintWidth = item.boundsWidth;
        paintHeight = item.boundsHeight;
        showArea();
    }

    /**
     * A child changed where its area of interest lies (its focus or its caret): this container
     * records that area in its own content, scrolls it into view and tells its own parent.
     */
    public void notifyChild(int reason, Item child) {
        // Only the focused, laid-out child can steer the scroll; calls from any other child are
        // ignored.
        if (child != focusedItem || !child.laidOut) {
            return;
        }
        int top = child.posY;
        int height = child.boundsHeight;
        // For a container, or an item taller than the view, the child's own area of interest is
        // used rather than its whole box.
        if (child.paintHeight > 0 && (child instanceof ComponentBase || height > viewHeight && viewHeight > 0)) {
            top += child.contentTop() + child.paintY;
            height = child.paintHeight;
        }
        paintX = child.posX;
        paintY = top;
        paintWidth = child.boundsWidth;
        paintHeight = height;
        showArea();
    }

    private void showArea() {
        // The visible content runs from -viewTop to viewHeight - viewTop. An area taller than the
        // view is aligned by its top. Example: view 100, viewTop -50, area 160 to 180 gives
        // setScroll(-80).
        if (maxScroll > 0) {
            int top = contentTop() + paintY;
            int bottom = top + Math.min(paintHeight, viewHeight);
            if (top < -viewTop) {
                setScroll(-top);
            } else if (bottom > viewHeight - viewTop) {
                setScroll(viewHeight - bottom);
            }
        }
        // Passing the area up lets outer scrolling containers bring the same area into view.
        if (parent instanceof ComponentBase) {
            ((ComponentBase) parent).notifyChild(0, this);
        }
    }

    // ---- painting and animation

    protected void paintContent(int x, int y, int left, int right, Graphics g) {
        // Recorded on each paint for pointer handling; they stay zero until the first paint.
        insetX = x - this.x;
        insetTop = y - this.y;
        insetY = viewTop;
        if (childrenHeight > height) {
            // the items reach beyond the box: an opaque panel keeps what lies under them hidden
            g.setColor(0xffffff);
            g.fillRect(left, y, right - left, childrenHeight);
            g.setColor(0x808080);
            g.drawRect(left, y, right - left - 1, childrenHeight - 1);
        }
        // Items lying wholly outside the clip are not painted.
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(i);
            int itemY = y + viewTop + item.posY;
            // The focused item is skipped here and painted last, so it lies on top.
            if (i != focusIndex && itemY < clipBottom && itemY + item.boundsHeight > clipTop) {
                item.paint(x + item.posX, itemY, left, right, g);
            }
        }
        if (focusedItem != null) {
            // The focused item is painted even when it lies outside the clip.
            focusedItem.paint(x + focusedItem.posX, y + viewTop + focusedItem.posY, left, right, g);
        }
    }

    /** Updates every item, and steps the animation of the focused one only. */
    public void render(long time, ClipRegion clip) {
        super.render(time, clip);
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(i);
            // Only the focused item of a container that has focus gets render; every other item
            // gets update.
            if (item == focusedItem && hasFocus()) {
                item.render(time, clip);
            } else {
                item.update(time, clip);
            }
        }
    }

    public void show() {
        super.show();
        for (int i = 0; i < items.size(); i++) {
            itemAt(i).show();
        }
        // The first selectable item takes focus as if entered from above.
        if (focusIndex == -1 && focusFirst) {
            focusItem(nextSelectable(-1, 1), Canvas.DOWN);
        } else if (focusedItem != null) {
            // An item that already has focus gets its commands installed again.
            installCommands();
        }
    }

    public void hide() {
        // The items are hidden before the container itself.
        for (int i = 0; i < items.size(); i++) {
            itemAt(i).hide();
        }
        super.hide();
    }

    // ---- input

    /** The focused item first; then UP and DOWN (not from the digits 2 and 8) move the focus or scroll. */
    protected boolean handleKey(int keyCode, int gameAction) {
        // The focused item sees every key first; navigation gets only the keys it declines.
        if (focusedItem != null && focusedItem.handleKey(keyCode, gameAction)) {
            return true;
        }
        return navigate(keyCode, gameAction);
    }

    protected boolean handleKeyRepeat(int keyCode, int gameAction) {
        if (focusedItem != null && focusedItem.handleKeyRepeat(keyCode, gameAction)) {
            return true;
        }
        return navigate(keyCode, gameAction);
    }

    private boolean navigate(int keyCode, int gameAction) {
        // The digits 2 and 8 also map to UP and DOWN, but they never move the focus here.
        boolean down = gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8;
        if (!down && (gameAction != Canvas.UP || keyCode == Canvas.KEY_NUM2)) {
            return false;
        }
        int step = down ? 1 : -1;
        int next = nextSelectable(focusIndex, step);
        if (maxScroll > 0) {
            // the next item is taken when it starts less than a scroll step out of view
            int scrollStep = Math.max(viewHeight / 3, 1);
            boolean near = false;
            if (next != -1) {
                Item item = itemAt(next);
                int top = contentTop() + item.posY + viewTop;
                // Down: the next item's top lies within the view plus one step. Up: its bottom
                // lies above minus one step.
                near = down ? top < viewHeight + scrollStep : top + item.boundsHeight > -scrollStep;
            }
            // When the next item is farther off and there is room to scroll, the view scrolls
            // instead of moving the focus.
            if (!near && (down ? viewTop > -maxScroll : viewTop < 0)) {
                setScroll(viewTop - step * scrollStep);
                return true;
            }
        }
        if (next != -1) {
            focusItem(next, gameAction);
            return true;
        }
        // No item to move to: false lets the key go on to whoever handles it next.
        return false;
    }

    protected boolean handleKeyRelease(int keyCode, int gameAction) {
        return handleAction(keyCode, gameAction);
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        return handleAction(keyCode, gameAction);
    }

    /** A key release goes to the focused item. */
    protected boolean handleAction(int keyCode, int gameAction) {
        return focusedItem != null && focusedItem.handleKeyReleased(keyCode, gameAction);
    }

    protected boolean hitTest(int x, int y, Item item) {
        // Coordinates are relative to the content. The width tested is the larger of the
        // container's and the item's.
        return item != null && x >= 0 && x < Math.max(width, item.boundsWidth)
                && y >= item.posY && y < item.posY + item.boundsHeight;
    }

    /** A press focuses the item under it and goes on to that item. */
    protected boolean handlePointerPressed(int x, int y) {
        // Converted to content coordinates, taking the scroll into account.
        int contentX = x - contentLeft();
        int contentY = y - contentTop() - viewTop;
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(i);
            // Only selectable items take presses, and the first hit in order wins.
            if (item.selectable != 0 && hitTest(contentX, contentY, item)) {
                boolean moved = i != focusIndex;
                if (moved) {
                    focusItem(i);
                }
                // Counts as handled if the focus moved, even when the item ignores the press.
                return item.handlePointerPressed(contentX - item.posX, contentY - item.posY) || moved;
            }
        }
        return false;
    }

    protected boolean handlePointerReleased(int x, int y) {
        // The release goes to the focused item even if the pointer is no longer over it.
        Item item = focusedItem;
        if (item == null) {
            return false;
        }
        return item.handlePointerReleased(x - contentLeft() - item.posX, y - contentTop() - viewTop - item.posY);
    }

    /** A command goes to this container first, then to its focused item. */
    protected boolean executeCommand(Command command) {
        // The container's own handleCommand runs before the focused item's.
        if (handleCommand(command)) {
            return true;
        }
        return focusedItem != null && focusedItem.executeCommand(command);
    }
}
