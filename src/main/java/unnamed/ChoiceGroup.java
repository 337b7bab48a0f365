/*
 * Keeps a list of ChoiceItem entries and tracks the user's choice in step with focus, commands and
 * layout. Exclusive, implicit and drop-down types track it as a single selectedIndex, and the
 * multiple type uses each item's checked flag. All append overloads end in append(ChoiceItem,
 * Style). Selection changes go through setSelectedIndex or setItemChecked, which run layout again
 * once the group is laid out. For the POPUP type a Popup paints the current value while the
 * expanded flag is true, and closePopup and openPopup switch between that view and the in-place
 * item list, carrying state through savedScroll, expandedY and the collapsed size fields.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ComponentBase implements ChoiceListener
{

    /**
     * Shared by every instance. In multiple mode setItemChecked keeps one of these two as each
     * item's default command: mark while the item is unchecked and unmark while it is checked.
     */
    public static final Command markCommand = new Command("Mark", Command.ITEM, 9);
    public static final Command unmarkCommand = new Command("Unmark", Command.ITEM, 10);
    /**
     * -1 means nothing is selected. Multiple mode never sets this; it keeps its state in each
     * item's selected flag, and getSelectedIndex returns -1 for it.
     */
    private int selectedIndex = -1;
    private boolean multipleChoice;
    protected int choiceType;
    /**
     * Set only for the IMPLICIT type. The focused item then counts as the selection in
     * getSelectedIndex and getSelectedFlags, and choosing an item dispatches the select command to
     * the canvas.
     */
    private boolean focusSelect;
    private Command selectCommand;
    /**
     * Static, so it is drawn once with the colours of the first instance that asks for it and then
     * shared. Colours applied to later instances do not redraw it.
     */
    private static Image checkImage;
    private boolean dropdown;
    private int foregroundColor;
    private int backgroundColor;
    private Popup popup;
    /**
     * Drop-down state. While true, the Popup paints in place of the item list and number keys do
     * not choose items. openPopup sets it and closePopup clears it.
     */
    private boolean expanded;
    private boolean wrapAround;
    /**
     * Parent scroll position saved by closePopup and put back by openPopup.
     */
    private int savedScroll;
    /**
     * Size recorded by updateLayout while expanded is false, before height is replaced by the
     * popup height. setPosition and containsPoint use its difference from the current width and
     * height.
     */
    private int collapsedWidth;
    private int collapsedHeight;
    /**
     * Computed in updateLayout from the content height, the padding and a visible label;
     * closePopup copies it into shiftY.
     */
    private int expandedY;
    /**
     * Set by handleKey when a key nobody used reaches a drop-down that is not expanded. The next
     * handleAction that is not FIRE consumes it and calls openPopup.
     */
    private boolean popupRequested;
    private ChoiceListener listener;
    private boolean commandsInitialized;
    /**
     * Set by handlePointerPressed so that the matching release runs handleAction with FIRE exactly
     * once.
     */
    private boolean selectOnRelease;

    /**
     * Starts with no items. Passing Choice.IMPLICIT here throws, because focusSelect is passed as
     * false.
     */
    public ChoiceGroup(String label, int choiceType)
    {
        this(label, choiceType, new String[0], null, null, false);
    }

    /**
     * Builds one ChoiceItem per string. When an images array is given, it must be at least as long
     * as strings.
     */
    public ChoiceGroup(String label, int choiceType, String strings[], Image images[], Style style, boolean focusSelect)
    {
        this(label, choiceType, createItems(strings, images, choiceType, style), style, focusSelect);
    }

    public ChoiceGroup(String label, int choiceType, ChoiceItem items[], Style style, boolean focusSelect)
    {
        super(label, false, style, -1);
        foregroundColor = 0;
        backgroundColor = 0xffffff;
        // Only the four Choice types are accepted. IMPLICIT also requires focusSelect to be true,
        // and anything else throws IllegalArgumentException before any item is appended.
        switch (choiceType)
        {
            case Choice.EXCLUSIVE:
                break;

            case Choice.MULTIPLE:
                multipleChoice = true;
                break;

            // A drop-down starts with expanded set, so the Popup paints, and the first appended
            // item supplies its value.
            case Choice.POPUP:
                dropdown = true;
                expanded = true;
                popup = new Popup(null, null, style);
                popup.setMaxRows(8);
                popup.setColumns(2);
                popup.parent = this;
                break;

            case Choice.IMPLICIT:
                if (!focusSelect)
                {
                    throw new IllegalArgumentException();
                }
                this.focusSelect = true;
                scrollPending = true;
                break;

            default:
                throw new IllegalArgumentException();
        }
        // Must be set before the loop, because append reads choiceType to decide how an item that
        // arrives selected is treated.
        this.choiceType = choiceType;
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                append(items[i]);
            }

        }
    }

    protected static ChoiceItem[] createItems(String strings[], Image images[], int choiceType, Style style)
    {
        ChoiceItem items[] = new ChoiceItem[strings.length];
        for (int i = 0; i < strings.length; i++)
        {
            Image image = null;
            if (images != null)
            {
                image = images[i];
            }
            items[i] = new ChoiceItem(strings[i], image, choiceType, style);
        }

        return items;
    }

    /**
     * Lazily creates the 9x12 check image in foregroundColor on backgroundColor. updateLayout
     * installs it as the Popup icon.
     */
    protected Image getCheckImage()
    {
        if (checkImage == null)
        {
            checkImage = Image.createImage(9, 12);
            Graphics g = checkImage.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 10, 13);
            g.setColor(foregroundColor);
            g.drawLine(0, 0, 9, 0);
            g.drawLine(3, 3, 3, 9);
            g.drawLine(4, 3, 4, 10);
            g.drawLine(5, 3, 5, 9);
            g.drawLine(2, 8, 6, 8);
            g.drawLine(1, 7, 7, 7);
        }
        return checkImage;
    }

    public ChoiceItem getItem(int index)
    {
        return (ChoiceItem)items.elementAt(index);
    }

    public int append(String text, Image image)
    {
        return append(text, image, null);
    }

    public int append(String text, Image image, Style style)
    {
        return append(new ChoiceItem(text, image, choiceType, style), style);
    }

    public int append(ChoiceItem item)
    {
        return append(item, null);
    }

    /**
     * Returns the new item's index, which is size()-1 after addItem. A style is applied only when
     * it is not null.
     */
    public int append(ChoiceItem item, Style style)
    {
        addItem(item);
        if (style != null)
        {
            item.applyStyle(style);
        }
        int index = items.size() - 1;
        // In exclusive mode, an item that arrives selected takes over the selection and the
        // previous item is unchecked. Appending two preselected items therefore leaves only the
        // second one checked.
        if (choiceType == Choice.EXCLUSIVE && item.selected)
        {
            if (selectedIndex != -1)
            {
                ((ChoiceItem)itemAt(selectedIndex)).setChecked(false);
            }
            selectedIndex = index;
        }
        // Applies the item's own flag again so that its mark or unmark command matches that flag,
        // and attaches the group to the item.
        if (multipleChoice)
        {
            setItemChecked(item, item.selected);
            item.attach(this);
        }
        // In an expanded drop-down that has nothing selected yet, the appended item's image
        // becomes the Popup value and selectedIndex becomes 0.
        if (dropdown && expanded && selectedIndex == -1)
        {
            popup.setValue(item.image);
            selectedIndex = 0;
        }
        return index;
    }

    /**
     * Keeps selectedIndex on the same item. Deleting an item before it shifts the index down by
     * one, and deleting the selected item clears it. For example, with 3 selected, deleting 1
     * leaves 2 selected. An expanded drop-down that loses its selected item, with items left,
     * selects item 0 again so the Popup keeps a value.
     */
    public void deleteItem(int index)
    {
        removeItem(index);
        if (dropdown)
        {
            if (selectedIndex == index)
            {
                if (items.size() > 0)
                {
                    selectedIndex = -1;
                    if (expanded)
                    {
                        setSelectedIndex(0, true);
                    }
                } else
                {
                    selectedIndex = -1;
                }
            } else
            if (index < selectedIndex)
            {
                selectedIndex--;
            }
        } else
        if (selectedIndex == index)
        {
            selectedIndex = -1;
        } else
        if (index < selectedIndex)
        {
            selectedIndex--;
        }
    }

    public void deleteAll()
    {
        clearItems();
        selectedIndex = -1;
    }

    public boolean isSelected(int index)
    {
        return ((ChoiceItem)items.elementAt(index)).selected;
    }

    /**
     * Returns -1 in multiple mode and for an empty list. In implicit mode the focused index takes
     * precedence over selectedIndex whenever something has focus.
     */
    public int getSelectedIndex()
    {
        if (!multipleChoice && items.size() != 0)
        {
            if (focusSelect && focusIndex != -1)
            {
                return focusIndex;
            } else
            {
                return selectedIndex;
            }
        } else
        {
            return -1;
        }
    }

    /**
     * Writes one flag per item into flags, which must be at least as long as the list, and returns
     * how many flags are true. In implicit mode the focused item counts as selected, so an
     * unselected focused item adds one to the count.
     */
    public int getSelectedFlags(boolean flags[])
    {
        ChoiceItem items[] = (ChoiceItem[])this.items.toArray(new ChoiceItem[this.items.size()]);
        int count = 0;
        for (int i = 0; i < items.length; i++)
        {
            if (!items[i].selected && (!focusSelect || i != focusIndex))
            {
                flags[i] = false;
            } else
            {
                flags[i] = true;
                count++;
            }
        }

        return count;
    }

    /**
     * In multiple mode only the given item changes. In the other modes, false does nothing, and
     * true unchecks the previous choice before checking the new one, so at most one item stays
     * checked.
     */
    public void setSelectedIndex(int index, boolean selected)
    {
        if (multipleChoice)
        {
            setItemChecked((ChoiceItem)items.elementAt(index), selected);
        } else
        {
            if (!selected)
            {
                return;
            }
            if (selectedIndex != -1)
            {
                ((ChoiceItem)items.elementAt(selectedIndex)).setChecked(false);
            }
            ChoiceItem item = (ChoiceItem)items.elementAt(index);
            item.setChecked(true);
            selectedIndex = index;
            // If the group is on screen but not yet laid out, the index is stored with
            // scrollPending so that the pending scroll can reach it after layout.
            if (shown)
            {
                if (laidOut)
                {
                    placeItem(index, item, 0);
                } else
                {
                    scrollPending = true;
                    scrollIndex = index;
                }
            }
            if (dropdown)
            {
                popup.setValue(item.getImage());
            }
        }
        // Clearing laidOut before calling layoutItems makes layout run again with the new checked
        // states.
        if (laidOut)
        {
            laidOut = false;
            layoutItems();
        }
    }

    /**
     * Ignores null and empty arrays. For single-choice types the first true flag wins, and with no
     * true flag index 0 is chosen: {false,true,true} selects 1 and {false,false} selects 0.
     */
    public void setSelectedFlags(boolean flags[])
    {
        if (flags != null && flags.length != 0)
        {
            if (!multipleChoice)
            {
                int index = 0;
                for (int i = 0; i < flags.length; i++)
                {
                    if (!flags[i])
                    {
                        continue;
                    }
                    index = i;
                    break;
                }

                // An index past the last item is reset here; an empty list selects nothing.
                if (index >= items.size())
                {
                    index = 0;
                }
                if (index < items.size())
                {
                    setSelectedIndex(index, true);
                }
            } else
            {
                // Reads one flag per item, so flags must be at least as long as the list.
                ChoiceItem items[] = (ChoiceItem[])this.items.toArray(new ChoiceItem[this.items.size()]);
                for (int i = 0; i < items.length; i++)
                {
                    setItemChecked(items[i], flags[i]);
                }

            }
            if (laidOut)
            {
                laidOut = false;
                layoutItems();
            }
        }
    }

    public void onItemChanged(int index)
    {
    }

    public void setItemFont(int index, Font font)
    {
        ((ChoiceItem)items.elementAt(index)).setFont(font);
    }

    /**
     * Has an effect only on a drop-down whose expanded flag is false.
     */
    protected void ensurePopupOpen()
    {
        if (dropdown && !expanded)
        {
            openPopup();
        }
    }

    /**
     * When an owner is set, the plain item list is painted whatever the mode.
     */
    public void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if (owner != null)
        {
            super.paintContent(x, y, left, right, g);
            return;
        }
        if (dropdown && expanded)
        {
            int areaWidth = right - left;
            // A Popup wider than right-left is positioned again with the area width before it
            // paints.
            if (areaWidth < popup.width)
            {
                popup.setPosition(areaWidth, areaWidth);
            }
            popup.paintContent(x, y, left, right, g);
        } else
        {
            super.paintContent(x, y, left, right, g);
        }
    }

    /**
     * Skipped when an owner is set, as in updateLayout and paintContent.
     */
    protected void setPosition(int firstLineWidth, int availWidth)
    {
        super.setPosition(firstLineWidth, availWidth);
        if (owner != null)
        {
            return;
        }
        // A drop-down that is not expanded shifts by the difference between its recorded collapsed
        // size and its current size.
        if (dropdown && !expanded)
        {
            shiftX += collapsedWidth - width;
            shiftY += collapsedHeight - height;
        }
    }

    protected void updateLayout(int firstLineWidth, int availWidth)
    {
        super.updateLayout(firstLineWidth, availWidth);
        if (owner != null)
        {
            return;
        }
        if (dropdown)
        {
            // The icon is set only while none is present. applyStyle reads its style settings only
            // in that state.
            if (popup.icon == null)
            {
                popup.setIcon(getCheckImage());
            }
            if (expanded)
            {
                if (popup.getValue() == null && items.size() > 0)
                {
                    ChoiceItem item = (ChoiceItem)items.elementAt(0);
                    popup.setValue(item.getImage());
                }
                if (!popup.laidOut)
                {
                    // Both widths grow by the item's own offset plus the spacing on its right. For
                    // example, x 4, border 1 and both paddings 2 with rightMargin 3 give
                    // 4+1+2+2+1+3 = 13.
                    int offset = this.x + border + leftPadding + rightPadding + border + rightMargin;
                    popup.setPosition(firstLineWidth + offset, availWidth + offset);
                }
                savedY = -9999;
            } else
            {
                collapsedWidth = width;
                collapsedHeight = height;
            }
            // Captures the content height plus padding, and the label when shown, before height is
            // replaced by the popup height on the next line.
            expandedY = height + topPadding + bottomPadding;
            if (!titleHidden && labelItem != null)
            {
                expandedY += labelItem.boundsHeight + gap;
            }
            height = popup.height;
        }
    }

    protected String getTypeName()
    {
        return "choicegroup";
    }

    /**
     * Sets expanded, restores the parent's scroll from savedScroll and clears laidOut so that the
     * next layout computes the sizes again.
     */
    private void openPopup()
    {
        expanded = true;
        if (parent instanceof ComponentBase)
        {
            ((ComponentBase)parent).setScrollPosition(savedScroll);
            savedY = -9999;
        }
        laidOut = false;
    }

    /**
     * Does nothing when expanded is already false. Saves the parent's scroll position before
     * expanded changes.
     */
    private void closePopup()
    {
        if (!expanded)
        {
            return;
        }
        if (parent instanceof ComponentBase)
        {
            savedScroll = ((ComponentBase)parent).getScrollPosition();
        }
        expanded = false;
        // The selected item's position and size are copied into the saved fields. With
        // selectedIndex -1 those fields keep their old values.
        focusItem(selectedIndex);
        if (selectedIndex != -1)
        {
            Item item = (Item)items.elementAt(selectedIndex);
            savedX = item.posX;
            savedHeight = item.boundsHeight;
            savedY = item.posY;
            savedWidth = item.boundsWidth;
        }
        laidOut = false;
        shiftY = expandedY;
    }

    /**
     * An empty list goes straight to the base handler. Otherwise the base handler runs unless a
     * drop-down is expanded. A key it leaves unhandled may wrap focus, confirm with FIRE, pick an
     * item by digit, or, on a drop-down that is not expanded, be stored as popupRequested.
     */
    protected boolean handleKey(int keyCode, int gameAction)
    {
        if (items.size() == 0)
        {
            return super.handleKey(keyCode, gameAction);
        }
        boolean handled = false;
        if (!dropdown || !expanded)
        {
            handled = super.handleKey(keyCode, gameAction);
            // Wrapping applies only when the style turned wrapAround on, to a drop-down that is
            // not expanded and has two or more items, after the base handler declined the key.
            if (!handled && wrapAround && dropdown && !expanded && items.size() > 1)
            {
                int index = -1;
                // DOWN jumps to the first selectable item and UP to the last; the keys KEY_NUM8
                // and KEY_NUM2 are left out so those digits still select items.
                if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                {
                    for (int i = 0; i < items.size(); i++)
                    {
                        if (((Item)items.elementAt(i)).selectable != 0)
                        {
                            index = i;
                            break;
                        }
                    }

                } else
                if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                {
                    for (int i = items.size() - 1; i >= 0; i--)
                    {
                        if (((Item)items.elementAt(i)).selectable != 0)
                        {
                            index = i;
                            break;
                        }
                    }

                }
                if (index != -1)
                {
                    focusItem(index);
                    handled = true;
                }
            }
        }
        if (!handled)
        {
            ChoiceItem item = (ChoiceItem)focusedItem;
            // FIRE is ignored when it comes from KEY_NUM5, so that digit can select item 4.
            if (dropdown && expanded && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
            {
                activate();
                return true;
            }
            // A focused item handles FIRE itself through its own activate.
            if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && item != null)
            {
                item.activate();
                return true;
            }
            // number keys 1-9 select the matching entry directly
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9)
            {
                // KEY_NUM1 maps to index 0 and KEY_NUM9 to index 8, so items past the ninth have
                // no digit. A digit beyond the list size falls through.
                int index = keyCode - Canvas.KEY_NUM1;
                if (index < items.size())
                {
                    Item selectedItem = getItem(index);
                    if (!dropdown || !expanded)
                    {
                        if (selectedItem.selectable != 0)
                        {
                            // In implicit mode the choice is reported by dispatching
                            // selectCommand, or Commands.SELECT when none was set, to the canvas.
                            // Other types only refresh.
                            setSelectedIndex(index, true);
                            if (dropdown)
                            {
                                openPopup();
                            }
                            if (focusSelect)
                            {
                                GameCanvas canvas = getCanvas();
                                if (canvas != null)
                                {
                                    Command command = selectCommand;
                                    if (command == null)
                                    {
                                        command = Commands.SELECT;
                                    }
                                    canvas.dispatchCommand(command);
                                }
                            } else
                            {
                                refresh();
                            }
                            activate();
                            return true;
                        }
                    }
                }
            }
            // Any other key on a drop-down that is not expanded is consumed, and handleAction
            // later acts on it.
            if (dropdown && !expanded)
            {
                popupRequested = true;
                return true;
            }
        }
        return handled;
    }

    /**
     * The popup is used here without a null check, so any drop-down must have created its popup
     * first. The select command is added only once per instance, and only for type 1 with no
     * owner, and not once setDefaultCommand has replaced it.
     */
    public void applyStyle(Style style, boolean paletteChanged)
    {
        super.applyStyle(style, paletteChanged);
        if (dropdown && popup != null)
        {
            popup.applyStyle(style);
        }
        // Title, colours and wrapAround are read only while the Popup has no icon, that is, before
        // updateLayout first installs the check image. Later style changes leave them unchanged.
        if (dropdown && popup.icon == null)
        {
            String title = style.getString(13);
            if (title != null)
            {
                popup.setTitle(title);
            }
            Integer value = style.getInt(14);
            if (value != null)
            {
                foregroundColor = value.intValue();
            }
            value = style.getInt(15);
            if (value != null)
            {
                backgroundColor = value.intValue();
            }
            Boolean bool = style.getBoolean(310);
            if (bool != null)
            {
                wrapAround = bool.booleanValue();
            }
            if (!commandsInitialized && choiceType == Choice.EXCLUSIVE && owner == null)
            {
                if (selectCommand != null)
                {
                    addCommand(selectCommand);
                } else
                {
                    addCommand(Commands.SELECT);
                }
                commandsInitialized = true;
            }
        }
        if (choiceType != Choice.MULTIPLE && choiceType == Choice.EXCLUSIVE && owner == null && selectCommand == null)
        {
            addCommand(Commands.SELECT);
        }
        // Makes the group its own actionHandler. setDefaultCommand later hands the previous
        // actionHandler to the listener only when it differs from this group.
        actionHandler = this;
    }

    /**
     * Commands aimed at other items are ignored.
     */
    public void commandAction(Command command, Item item)
    {
        if (item == this)
        {
            handleCommand(command);
        }
    }

    /**
     * SELECT, mark and the custom select command select the focused item, or close an expanded
     * drop-down when nothing has focus. Unmark unchecks the focused item. Any other command goes
     * to the listener, or to the base class when there is no listener.
     */
    protected boolean handleCommand(Command command)
    {
        if (command == Commands.SELECT || command == markCommand || command == selectCommand)
        {
            if (focusIndex != -1)
            {
                setSelectedIndex(focusIndex, true);
                if (choiceType != Choice.IMPLICIT && (!dropdown || expanded))
                {
                    refresh();
                }
                // Selecting in a drop-down flips expanded through closePopup or openPopup, then
                // lays out the items at once.
                if (dropdown)
                {
                    if (expanded)
                    {
                        closePopup();
                    } else
                    {
                        openPopup();
                    }
                    layoutItems();
                }
                // Reports the command as handled except in implicit mode, where it returns false.
                return !focusSelect;
            }
            if (dropdown && expanded)
            {
                closePopup();
                return true;
            }
        } else
        if (command == unmarkCommand)
        {
            if (focusIndex != -1)
            {
                setSelectedIndex(focusIndex, false);
                if (choiceType != Choice.IMPLICIT && (!dropdown || expanded))
                {
                    refresh();
                }
                return true;
            }
        } else
        if (listener != null)
        {
            listener.commandAction(command, this);
            return true;
        }
        return super.handleCommand(command);
    }

    public void setListener(ChoiceListener listener)
    {
        this.listener = listener;
    }

    /**
     * Swaps out the built-in select or mark command for the given one. If no listener is set, the
     * previous actionHandler becomes the listener, so its commands still arrive; the group itself
     * never does, since it passes unhandled commands to its listener.
     */
    public void setDefaultCommand(Command command)
    {
        // Multiple mode drops the group's mark command. The other modes drop both the built-in
        // select command and any earlier custom one, so only the new command remains.
        if (choiceType == Choice.MULTIPLE)
        {
            removeCommand(markCommand);
        } else
        {
            removeCommand(Commands.SELECT);
            if (selectCommand != null)
            {
                removeCommand(selectCommand);
            }
        }
        if (listener == null && actionHandler != this)
        {
            listener = actionHandler;
        }
        addCommand(command);
        selectCommand = command;
        defaultCommand = command;
        actionHandler = this;
    }

    public void setStyle(Style style)
    {
        if (dropdown)
        {
            boolean needsRefresh = false;
            // A drop-down that is not expanded is switched to expanded and stays that way, and its
            // layout is refreshed at the end.
            if (expanded)
            {
                popup.applyStyle(style);
            } else
            {
                expanded = true;
                needsRefresh = true;
            }
            applyStyle(style);
            GameCanvas canvas = getCanvas();
            if (canvas != null)
            {
                canvas.clearCommands(this);
            }
            // The label takes a sub-style of the new style, or the app default when that sub-style
            // is missing. It is restyled only when its current style differs.
            Style labelStyle = null;
            if (style != null)
            {
                labelStyle = style.getSubStyle(3);
            }
            if (labelStyle == null)
            {
                labelStyle = AppUi.defaultStyle;
            }
            if (labelItem != null && labelStyle != null && labelItem.style != labelStyle)
            {
                labelItem.applyStyle(labelStyle);
            }
            if (needsRefresh)
            {
                refreshLayout();
            }
        } else
        {
            super.setStyle(style);
        }
    }

    /**
     * An expanded drop-down applies the override style when one is set, otherwise the given style,
     * to both the Popup and itself, and resets layout. It returns the style that was active
     * before. Every other case uses the base swap.
     */
    protected Style swapStyle(Style style, int flags)
    {
        if (dropdown && expanded)
        {
            if (overrideStyle != null)
            {
                style = overrideStyle;
            }
            Style prevStyle = this.style;
            popup.applyStyle(style);
            applyStyle(style);
            resetLayout();
            if (labelItem != null)
            {
                Style labelStyle = style.getSubStyle(3);
                if (labelStyle != null)
                {
                    // The label's previous style is kept in savedStyle before the label is
                    // restyled.
                    savedStyle = labelItem.style;
                    labelItem.applyStyle(labelStyle);
                }
            }
            return prevStyle;
        } else
        {
            return super.swapStyle(style, flags);
        }
    }

    protected void setItemChecked(ChoiceItem item, boolean checked)
    {
        item.setChecked(checked);
        if (multipleChoice)
        {
            if (checked)
            {
                item.removeCommand(markCommand);
                item.setDefaultCommand(unmarkCommand);
            } else
            {
                item.removeCommand(unmarkCommand);
                item.setDefaultCommand(markCommand);
            }
        }
    }

    /**
     * FIRE toggles the focused item in multiple mode or selects it in single mode, then opens
     * or closes the drop-down. It always returns true, even with no focused item.
     */
    protected boolean handleAction(int keyCode, int gameAction)
    {
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
        {
            ChoiceItem item = (ChoiceItem)focusedItem;
            if (item != null && (!dropdown || !expanded))
            {
                if (multipleChoice)
                {
                    setItemChecked(item, !item.selected);
                } else
                {
                    setSelectedIndex(focusIndex, true);
                }
                if (choiceType != Choice.IMPLICIT)
                {
                    refresh();
                }
                // Only a pressed item is deselected and, in implicit mode, reports the select
                // command.
                if (item.pressed)
                {
                    item.deselect();
                    if (focusSelect)
                    {
                        GameCanvas canvas = getCanvas();
                        if (canvas != null)
                        {
                            Command command = selectCommand;
                            if (command == null)
                            {
                                command = Commands.SELECT;
                            }
                            canvas.dispatchCommand(command);
                        }
                    }
                }
            }
            // Every FIRE flips a drop-down. An expanded one runs collapse and closePopup;
            // otherwise openPopup runs.
            if (dropdown)
            {
                if (expanded)
                {
                    collapse();
                    closePopup();
                } else
                {
                    openPopup();
                }
            }
            return true;
        }
        if (popupRequested)
        {
            popupRequested = false;
            openPopup();
            return true;
        } else
        {
            return super.handleAction(keyCode, gameAction);
        }
    }

    /**
     * Translates the point into the content area before hit-testing the focused item.
     */
    protected boolean handlePointerPressed(int x, int y)
    {
        int origFocus = focusIndex;
        boolean handled = super.handlePointerPressed(x, y);
        y -= insetTop + insetY;
        x -= insetX;
        // The press counts as a selection when the base handler took it or it lands on the focused
        // item. It does not count when focus moved and the owner is not opaque. FIRE then goes
        // through handleKey with keyCode -1, which the KEY_NUM5 checks do not exclude.
        boolean select = !(!handled && !hitTest(x, y, focusedItem) || origFocus != focusIndex && owner != null && !owner.opaque);
        y += insetTop;
        if (select)
        {
            selectOnRelease = true;
            handled |= handleKey(-1, Canvas.FIRE);
        }
        return handled;
    }

    /**
     * An expanded drop-down is closed by a release inside its area and ignores releases outside
     * it.
     */
    protected boolean handlePointerReleased(int x, int y)
    {
        if (dropdown && expanded)
        {
            if (containsPoint(x, y))
            {
                closePopup();
                return true;
            } else
            {
                return false;
            }
        }
        // A pending press is finished through handleAction, whose FIRE branch always returns true.
        if (selectOnRelease)
        {
            selectOnRelease = false;
            if (handleAction(-1, Canvas.FIRE))
            {
                return true;
            }
        }
        boolean handled = super.handlePointerReleased(x, y);
        // A release that the base handler declines on a drop-down that is not expanded sets
        // expanded through openPopup.
        if (!handled && dropdown && !expanded)
        {
            openPopup();
            handled = true;
        }
        return handled;
    }

    /**
     * A drop-down that is not expanded widens its bounds by collapsedWidth-width and
     * collapsedHeight-height. For example, boundsHeight 30, collapsedHeight 60 and height 20
     * accept y from 0 to 70.
     */
    public boolean containsPoint(int x, int y)
    {
        if (dropdown && !expanded)
        {
            return y >= 0 && y <= boundsHeight + (collapsedHeight - height) && x >= 0 && x <= boundsWidth + (collapsedWidth - width);
        } else
        {
            return super.containsPoint(x, y);
        }
    }
}
