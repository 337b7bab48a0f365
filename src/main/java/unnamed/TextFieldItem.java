/*
 * Implements an editable text item for a custom-drawn canvas UI, with phone-keypad multi-tap
 * entry, password masking and a native TextBox fallback. Key presses go through handleKey to
 * handleDigit, handleBackspace or handleNavigation. A multi-tap press puts a tentative pendingChar
 * straight into the text. Repeated presses of that key overwrite it, and commitPendingChar later
 * steps the caret past it, either from tickScroll after a second of no presses or from the next
 * key or focus change. caretPos, lineIndex, lineOffset, caretX and caretY together describe the
 * caret and must agree. layout and setCaretPos rebuild them from the wrapped lines, navigation
 * moves them step by step through setLine, and tickScroll and handleKey both edit text while
 * holding lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own CommandHandler for item commands and as the CommandListener for both the native
 * TextBox and the shared symbol list.
 */
public class TextFieldItem extends StringItem implements CommandHandler, CommandListener {

    /**
     * Item commands that applyConstraints adds only to editable fields; handleCommand turns Delete
     * into a backspace and Clear into setString(null).
     */
    public static final Command clearCommand = new Command("Clear", Command.CANCEL, 8);
    public static final Command deleteCommand = new Command("Delete", Command.CANCEL, 1);
    private int maxLength;
    private int constraints;
    /**
     * -1 means unset, so applyStyle falls back to textColor when the style gives no caret color.
     */
    private int caretColor = -1;
    /**
     * Sentinel meaning no multi-tap character is pending; pendingChar equals it whenever nothing
     * waits to be committed.
     */
    private char emptyChar = '|';
    /**
     * The uncommitted multi-tap character, already present in the text at caretPos, either
     * inserted there or replacing what was there.
     */
    protected char pendingChar = emptyChar;
    protected boolean caretVisible = false;
    private long lastBlinkTime;
    protected String label;
    /**
     * In password mode holds the real text, while the inherited text holds the same number of
     * asterisks.
     */
    private String rawText;
    private boolean passwordMode;
    private boolean deleteOnFull;
    private CommandHandler textListener;
    /**
     * 0 lower case, 1 capitalise the next letter, 2 upper case, 3 digits, 4 native editor, as
     * labelled by updateIndicator.
     */
    protected int inputMode;
    protected static Commands symbolList;
    /**
     * commandAction indexes this array by the list's selected index, so the list built by
     * initSymbolList must keep the same order.
     */
    protected static String[] symbolChoices = new String[]{"&", "@", "/", "\\", "<", ">", "(", ")", "{", "}", "[", "]", ".", "+", "-", "*", ":", "_", "\"", "#", "$", "%", ":)", ":(", ";)", ":x", ":D", ":P"};
    private static int symbolCommandPriority = 3 * 3;
    public static final Command addSymbolCommand = new Command("Add Symbol", Command.ITEM, symbolCommandPriority);
    /**
     * Set on every key press and cleared on release; tickScroll does not commit a pending
     * character while it is set and needs it for held-key deletion.
     */
    private boolean keyHeld;
    /**
     * When set, the next multi-tap letter is upper-cased. It is set after a space in capitalising
     * mode, after '.' outside e-mail fields, and when the text is emptied in mode 1.
     */
    private boolean shiftPending;
    /**
     * Inherited lines with the whitespace dropped at each wrap point added back, so the sum of
     * their lengths gives positions in text.
     */
    private String[] wrappedLines;
    private String currentLine;
    /**
     * Index in the full text; lineIndex selects a wrappedLines entry and lineOffset is the caret's
     * index inside currentLine.
     */
    private int caretPos;
    private int lineOffset;
    private int lineIndex;
    /**
     * Pixel width of the caret's line, only computed for centered or right-aligned text, where
     * paintContent needs it to place the caret.
     */
    private int lineTextWidth;
    private int caretX;
    private int caretY;
    private int charWidth;
    private boolean showCount;
    /**
     * Key code that started the current multi-tap cycle; a press of a different key commits the
     * pending character first.
     */
    private int lastDigit;
    long lastKeyTime;
    private int cycleIndex;
    /**
     * Null, so the pound key finds no characters and handleDigit returns false for it.
     */
    protected static final String noSymbols = null;
    // Multi-tap characters for keys 0-9
    public static final String[] multiTapTable = {" 0",
        ".,!?¿:/()@_-+1'\";",
        "abc2áâãäåæç",
        "def3èéêë",
        "ghi4ìíîï",
        "jkl5",
        "mno6ñòóôõö",
        "pqrs7ß",
        "tuv8ùúûü",
        "wxyz9ý"};
    // Multi-tap characters for keys 0-9 in e-mail address fields
    private static final String[] mailTapTable = new String[]{".-_@!#$%&'*+/=?^`{|}~0",
        ".-_@!#$%&'*+/=?^`{|}~1",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9"};
    /**
     * multiTapTable, or mailTapTable for EMAILADDR fields, chosen in applyConstraints.
     */
    private String[] activeTapTable;
    private boolean numericOnly;
    private boolean decimalAllowed;
    private boolean emailMode;
    private int lineHeight;
    protected final Object lock;
    /**
     * Counts key repeats of code -8 while the caret is past the start; tickScroll acts on every
     * third one, and release resets it.
     */
    private long repeatCount;
    /**
     * Splits several addresses typed into one e-mail field, so isAcceptableChar checks only the
     * address under the caret.
     */
    protected char separatorChar = ';';
    private TextBox textBox;
    long lastKeyCode = -1;
    protected boolean caretBlinking = true;
    protected boolean readOnly;
    private boolean indicatorEnabled = true;
    private boolean initialized = false;

    public TextFieldItem(String label, String text, int maxLength, int constraints) {
        this(label, text, maxLength, constraints, null);
    }

    /**
     * super gets null text; setString(text) runs afterwards so masking and caret placement apply
     * to the initial value, and lock exists before applyConstraints runs.
     */
    public TextFieldItem(String label, String text, int maxLength, int constraints, Style style) {
        super(label, null, 3, style);

        lock = new Object();

        this.constraints = constraints;
        this.maxLength = maxLength;

        if (label != null) {
            this.label = label;
        } else {
            this.label = "Input";
        }

        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            passwordMode = true;
        }

        applyConstraints(constraints);
        setString(text);
    }

    /**
     * Builds the native editor lazily with the real text (rawText in password mode) and the same
     * maxLength and constraints. Back is offered only when editable, and commandAction receives
     * the result because this item is the listener.
     */
    private void createTextBox() {
        String value = passwordMode ? rawText : text;
        textBox = new TextBox(label, value, maxLength, constraints);
        textBox.addCommand(AppUi.okCommand);

        if (!readOnly) {
            textBox.addCommand(AppUi.backCommand);
        }

        textBox.setCommandListener(this);
    }

    /**
     * Returns the real text in password mode and never returns null; an unset value reads as "".
     */
    public String getString() {
        if (passwordMode) {
            if (rawText == null) {
                return "";
            }
            return rawText;
        }
        if (text == null) {
            return "";
        }
        return text;
    }

    /**
     * In password mode the real value goes to rawText and only an equal-length run of '*' reaches
     * setText, so getLength still matches the real length.
     */
    public void setString(String value) {
        if (passwordMode) {
            rawText = value;

            // Only the masked text is shown
            if (value != null) {
                int length = value.length();
                StringBuffer buffer = new StringBuffer(length);

                for (int i = 0; i < length; i++) {
                    buffer.append('*');
                }

                value = buffer.toString();
            }
        }

        if (value == null) {
            caretPos = 0;
            lineOffset = caretPos;
            lineIndex = caretPos;
            caretX = caretPos;
            caretY = caretPos;
        } else if (caretPos == 0 && (text == null || text.length() == 0) || caretPos > value.length() || text != null && value != null && value.length() > text.length() + 1) {
            caretPos = value.length();
        }

        // updateDeleteCommand compares against the old text, so it must run before setText
        // replaces it.
        if (attached) {
            updateDeleteCommand(value);
        }

        setText(value);

        // In capitalising mode an emptied field capitalises its next letter again.
        if ((value == null || value.length() == 0) && inputMode == 1) {
            shiftPending = true;
        }

        if (attached && showCount) {
            updateIndicator();
        }
    }

    /**
     * Reads caretPos, pendingChar and the current text. It drops Delete when there is nothing
     * before the caret and nothing pending, and adds it when the field was empty or the caret sits
     * at 1; in other states the command is left as it is.
     */
    protected void updateDeleteCommand(String value) {

        if (readOnly) {
            return;
        }

        if (value == null || caretPos == 0 && pendingChar == emptyChar) {
            removeItemCommand(deleteCommand);
        } else if (text == null || text.length() == 0 || caretPos == 1) {
            addItemCommand(deleteCommand);
        }
    }

    /**
     * position must lie between 0 and the real text length, or substring throws
     * StringIndexOutOfBoundsException; in password mode the splice uses rawText so setString can
     * re-mask the whole result.
     */
    public void insertText(String insert, int position) {
        String current = text;

        if (current == null) {
            current = "";
        }

        if (passwordMode) {
            current = rawText != null ? rawText : "";
        }

        String before = current.substring(0, position);
        String after = current.substring(position);

        setString(new StringBuffer().append(before).append(insert).append(after).toString());

        if (position == caretPos) {
            caretPos += insert.length();
        }

    }

    /**
     * Length of the displayed text, which in password mode equals the real length because masking
     * keeps it.
     */
    public int getLength() {
        if (text == null) {
            return 0;
        }
        return text.length();
    }

    public void setCaretPos(int pos) {

        caretPos = pos;

        if (marquee || lines == null) {
            return;
        }

        int lineNo = 0;
        int offsetInLine = 0;
        int acc = 0;
        String marker = null;

        for (int idx = 0; idx < lines.length; idx++) {

            String s = lines[idx];
            acc += s.length();

            if (acc >= pos) {
                lineNo = idx;
                offsetInLine = s.length() - (acc - pos);
                break;
            }
        }

        lineIndex = lineNo;
        lineOffset = offsetInLine;
        String line = lines[lineIndex];
        String part;

        if (lineOffset < line.length()) {
            part = line.substring(0, lineOffset);
        } else {
            part = line;
        }

        caretX = measureWidth(part);

        // paintY follows the caret line so the painted region tracks the caret.
        paintY = lineIndex * lineHeight;
        caretY = paintY;

        refreshCaret();
    }

    /**
     * The low 16 bits hold the MIDP constraint type (NUMERIC, DECIMAL, EMAILADDR and so on); the
     * flags PASSWORD, UNEDITABLE and INITIAL_CAPS_WORD sit above them.
     */
    public void applyConstraints(int constraints) {

        this.constraints = constraints;
        int type = constraints & 0xffff;

        // Uneditable fields scroll and get no editing commands.
        readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
        scrollEnabled = readOnly;
        activeTapTable = multiTapTable;

        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            passwordMode = true;
        }

        // DECIMAL first clears numericOnly here and then sets it again in the next branch, so both
        // numeric types and DECIMAL end with numericOnly true and digit mode 3.
        if (type == TextField.PHONENUMBER || type == TextField.NUMERIC) {
            numericOnly = true;
            inputMode = 3;
        } else {
            numericOnly = false;
        }

        if (type == TextField.DECIMAL) {
            numericOnly = true;
            decimalAllowed = true;
            inputMode = 3;
        } else {
            decimalAllowed = false;
        }

        if (type == TextField.EMAILADDR) {
            emailMode = true;
            activeTapTable = mailTapTable;
        }

        // Word-capitalising fields start in mode 1 with shift pending.
        if ((constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD) {
            inputMode = 1;
            shiftPending = true;
        }

        updateIndicator();

        // All three commands are removed first so a repeated call neither duplicates them nor
        // keeps ones the new constraints forbid.
        removeItemCommand(deleteCommand);
        removeItemCommand(clearCommand);
        removeItemCommand(addSymbolCommand);

        if (initialized) {
            return;
        }

        if (attached) {
            getScreen().clearCommands(this);
        }

        if (!readOnly) {
            addItemCommand(deleteCommand);
        }

        if (!readOnly) {
            addItemCommand(clearCommand);
        }

        // Item commands are routed back to this item's handleCommand.
        commandTarget = this;

        if (attached) {
            invalidateLayout();
        }

        // Add Symbol is offered only for editable non-numeric fields.
        if (!numericOnly && !readOnly) {
            addItemCommand(addSymbolCommand);
        }
    }

    protected void paintContent(int x, int y, int left, int right, Graphics graphics) {
        int caretLeft;

        super.paintContent(x, y, left, right, graphics);

        if (readOnly || !attached) {
            return;
        }

        super.paintContent(x, y, left, right, graphics);

        // In marquee mode the caret shifts with the scrolled text.
        if (marquee) {
            x += scrollOffset;
        }

        if (caretVisible) {

            graphics.setColor(caretColor);

            // For centered text the caret starts half the free width into the line: subtraction
            // binds tighter than >>, so right 100 minus left 0 and lineTextWidth 40 give 30, and
            // caretX 10 puts the caret at x + 40.
            if (centered || rightAligned) {
                if (centered) {
                    caretLeft = x + (right - left - lineTextWidth >> 1) + caretX;
                } else {
                    caretLeft = right - lineTextWidth + caretX;
                }
            } else {
                caretLeft = x + caretX;
            }

            int caretTop = y + caretY;

            // A pending multi-tap character is drawn inverted; otherwise a line caret
            if (pendingChar != emptyChar) {
                // A box of the pending character's width with the character drawn in the inverted
                // colour marks the letter still being cycled.
                graphics.fillRect(caretLeft, caretTop, charWidth, getLineHeight());
                graphics.setColor(ColorUtil.invert(graphics.getColor()));
                // Graphics.TOP | Graphics.LEFT anchors the character inside the
                // filled box.
                graphics.drawChar(pendingChar, caretLeft, caretTop, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawLine(caretLeft, caretTop, caretLeft, caretTop + getLineHeight() - 2);
            }
        }
    }

    /**
     * After sizing, rebuilds the caret from caretPos and the inherited wrapped lines, then makes
     * the caret's line the paint region.
     */
    protected void layout(int width, int height) {
        super.layout(width, height);

        if (font == null) {
            font = Font.getDefaultFont();
        }

        if (this.width < minWidth) {
            this.width = minWidth;
        }

        if (this.height < minHeight) {
            this.height = minHeight;
        } else if (this.height < getLineHeight()) {
            this.height = getLineHeight();
        }

        // Row pitch used for caretY and for up/down movement includes the style padding.
        lineHeight = getLineHeight() + padding;

        // With no lines or empty text the caret goes back to the origin and wrappedLines is
        // dropped, which makes handleNavigation return false.
        if (lines == null || text.length() == 0) {
            caretX = 0;
            caretY = caretX;
            caretPos = caretX;
            lineOffset = caretX;
            lineIndex = caretX;
            currentLine = "";
            wrappedLines = null;

            if (marquee) {
                scrollOffset = caretX;
            }

        } else {

            int length = lines.length;
            int consumed = 0;
            int textLength = text.length();
            String[] wrapped = wrappedLines;

            if (wrapped == null || wrapped.length != length) {
                wrapped = new String[length];
            }

            boolean done = false;
            int caret = caretPos;

            // Re-attach the whitespace dropped by line wrapping and locate the caret line
            for (int index = 0; index < length; index++) {

                String line = lines[index];
                consumed += line.length();

                if (consumed < textLength) {

                    char ch = text.charAt(consumed);

                    if (ch == ' ' || ch == '\t' || ch == '\n') {
                        line = new StringBuffer().append(line).append(ch).toString();
                        consumed++;
                    }
                }

                wrapped[index] = line;

                // consumed == caret counts only on the last line, so a caret exactly at a wrap
                // point is placed at the start of the following line, not the end of the previous
                // one.
                if (!done && (consumed > caret || consumed == caret && index == length - 1)) {

                    lineIndex = index;

                    setLine(line, line.length() - (consumed - caret));

                    caretY = lineIndex * lineHeight;
                    done = true;
                }
            }

            wrappedLines = wrapped;

            // When no line held the caret, a field without an icon gets the caret at the end of
            // the first line, less any trailing newline. setLine clamps the unstripped length, and
            // caretPos is then set from lineOffset. With an icon, the caret sits at the text end
            // using the icon's caret metrics.
            if (!done) {
                if (icon == null) {

                    lineIndex = 0;

                    String line = wrappedLines[lineIndex];
                    int lineLength = line.length();

                    if (lineLength > 0 && line.charAt(lineLength - 1) == '\n') {
                        line = line.substring(0, lineLength - 1);
                    }

                    setLine(line, lineLength);

                    caretPos = lineOffset;

                    caretY = 0;

                    lines[0] = new StringBuffer().append(lines[0]).append(" ").toString();
                } else {
                    caretPos = text.length();
                    caretX = icon.getCaretWidth();
                    caretY = icon.getCaretTop() - icon.getCaretOffset();
                }
            }
        }

        paintX = 0;
        paintY = caretY;
        paintWidth = this.width;
        paintHeight = lineHeight;
        screen = getScreen();

        if (attached && parent instanceof ComponentBase) {
            ((ComponentBase) parent).notifyChild(0, this);
        }
    }

    /**
     * Makes line the caret line and clamps offset to its length. A caret at the end, or just
     * before a trailing newline, measures the line without the newline and counts as trailing, so
     * lineTextWidth can reuse caretX instead of measuring again.
     */
    private void setLine(String line, int offset) {

        currentLine = line;

        int length = line.length();

        if (offset > length) {
            offset = length;
        }

        lineOffset = offset;

        boolean newline = length >= 1 && line.charAt(length - 1) == '\n';
        boolean trailing = false;
        String part;

        if (offset == length || newline && offset == length - 1) {
            if (newline) {
                part = line.substring(0, length - 1);
            } else {
                part = line;
            }

            trailing = true;
        } else {
            part = line.substring(0, offset);
        }

        caretX = measureWidth(part);

        if (centered || rightAligned) {
            if (trailing) {
                lineTextWidth = caretX;
            } else {
                lineTextWidth = measureWidth(line);
            }
        }

        // Keeps the caret visible in marquee mode: width 100, caretX 130 and charWidth 6 give
        // scrollOffset 100 - 130 - 6 - 5 = -41.
        if (marquee) {
            if (caretX > width) {
                scrollOffset = width - caretX - charWidth - 5;
            } else {
                scrollOffset = 0;
            }
        }
    }

    protected String getTagName() {
        return "textfield";
    }

    /**
     * Style values are read by numeric key, and any key the style lacks leaves the current field
     * value in place.
     */
    public void applyStyle(Style style) {
        super.applyStyle(style);

        if (font == null) {
            font = Font.getDefaultFont();
        }

        Integer minWidthValue = style.getInteger(27);

        if (minWidthValue != null) {
            minWidth = minWidthValue.intValue();
        }

        Integer minHeightValue = style.getInteger(28);

        if (minHeightValue != null) {
            minHeight = minHeightValue.intValue();
        }

        Boolean deleteOnFullValue = style.getBoolean(29);

        if (deleteOnFullValue != null) {
            deleteOnFull = deleteOnFullValue.booleanValue();
        }

        ColorValue colorValue = style.getColorValue(30);

        if (colorValue != null) {
            caretColor = colorValue.getValue();
        } else if (caretColor == -1) {
            caretColor = textColor;
        }

        Boolean showCountValue = style.getBoolean(32);

        if (showCountValue != null) {
            showCount = showCountValue.booleanValue();
        }

        Boolean caretBlinkValue = style.getBoolean(80);

        if (caretBlinkValue != null) {
            caretBlinking = caretBlinkValue.booleanValue();

            // Turning blinking off pins the caret visible, since tickScroll toggles it only while
            // blinking.
            if (!caretBlinking) {
                caretVisible = true;
            }
        }
    }

    // In e-mail fields, restricts punctuation depending on the position relative to '@'
    protected boolean isAcceptableChar(char c, int position, String current) {

        if (!emailMode) {
            return true;
        }

        char lower = Character.toLowerCase(c);

        boolean valid = c >= '0' && c <= '9' || lower >= 'a' && lower <= 'z';

        if (!valid) {

            boolean noAt = true;
            String part = current;
            int atIndex = -1;
            int localCaret = caretPos;

            if (part != null) {

                int sep;

                // With several addresses split by separatorChar, narrows the check to the address
                // that contains the caret; localCaret is the caret's place in that address.
                while ((sep = part.indexOf(separatorChar)) != -1) {

                    if (sep >= localCaret) {
                        part = part.substring(0, sep);
                        break;
                    }

                    part = part.substring(sep + 1);
                    localCaret -= sep + 1;
                }

                atIndex = part.indexOf('@');
                // A caret at or before an existing '@' still counts as the local part.
                noAt = atIndex == -1 || atIndex >= localCaret;
            }

            // Before the '@', local-part punctuation is allowed, except '.' or '@' at the start,
            // and '@' only if none exists yet or the caret sits on the existing one. After it only
            // '.', '_' and '-' pass. Example: "a@b;cd" with caret 6 narrows to "cd" with caret 2,
            // so '@' is accepted there.
            if (noAt) {
                boolean atStart = part == null || localCaret == 0;
                valid = ".-_@!#$%&\'*+/=?^`{|}~".indexOf(c) != -1 && (c != '.' || !atStart) && (atIndex == -1 || c != '@' || atIndex == localCaret) && (c != '@' || !atStart);
            } else {
                valid = "._-".indexOf(c) != -1;
            }
        }

        return valid;
    }

    /**
     * The pending character is already in the text, so committing only clears pendingChar and
     * moves the caret past it by one character width. A character failing isAcceptableChar stays
     * pending.
     */
    protected void commitPendingChar() {

        String current;

        if (passwordMode) {
            current = rawText;
        } else {
            current = text;
        }

        char pending = pendingChar;

        if (!isAcceptableChar(pending, caretPos, current)) {
            return;
        }

        pendingChar = emptyChar;
        caretPos++;
        lineOffset++;
        caretX += charWidth;

        boolean changed = false;
        boolean wasShift = shiftPending;

        // Grouping is (capitalising and space) or (dot outside e-mail), so any '.' in ordinary
        // text capitalises the next letter.
        if ((inputMode == 1 || shiftPending) && pending == ' ' || pending == '.' && !emailMode) {
            shiftPending = true;
        } else {
            shiftPending = false;
        }

        changed = shiftPending != wasShift;

        // Mode 1 capitalises a single character, then drops to lower case.
        if (inputMode == 1) {
            inputMode = 0;
        }

        if (showCount || changed) {
            updateIndicator();
        }

        notifyChanged();

        // Without blinking nothing else redraws the moved caret, so it is refreshed here.
        if (!caretBlinking) {
            refreshCaret();
        }
    }

    /**
     * insert true adds c at the caret, while false overwrites the character there, which is how
     * repeated presses of one key swap the pending letter. advance true commits at once by
     * stepping past c and clearing pendingChar.
     */
    protected void insertChar(char c, boolean insert, boolean advance) {

        // The length limit applies only to insertion, because overwriting keeps the length.
        if (insert && text != null && text.length() >= maxLength) {
            return;
        }

        String current;

        if (passwordMode) {
            current = rawText;
        } else {
            current = text;
        }

        int pos = caretPos;

        if (!isAcceptableChar(c, pos, current)) {
            return;
        }

        String updated;

        if (current != null && current.length() != 0) {
            if (insert) {
                StringBuffer buffer = new StringBuffer(current.length() + 1);
                buffer.append(current.substring(0, pos)).append(c);

                if (pos < current.length()) {
                    buffer.append(current.substring(pos));
                }

                updated = buffer.toString();
            } else {
                // Replace the character at the caret
                StringBuffer buffer = new StringBuffer(current.length());
                // Example: "abcd" with caret 1 and 'x' gives "a" + "x" + "cd" = "axcd"; with "abd"
                // and caret 2 no tail is added, giving "abe" for 'e'.
                buffer.append(current.substring(0, pos)).append(c);

                if (pos < current.length() - 1) {
                    buffer.append(current.substring(caretPos + 1));
                }

                updated = buffer.toString();
            }
        } else {
            updated = new StringBuffer().append("").append(c).toString();
        }

        boolean changed = false;

        if (advance) {

            // The caret advances before setString, so setString's move-to-end rule sees the new
            // position and single-character growth keeps it.
            caretPos++;
            lineOffset++;

            boolean wasShift = shiftPending;

            if ((inputMode == 1 || shiftPending) && c == ' ' || c == '.' && !emailMode) {
                shiftPending = true;
            } else {
                shiftPending = false;
            }

            changed = shiftPending != wasShift;

            if (inputMode == 1) {
                inputMode = 0;
            }

            pendingChar = emptyChar;
        }

        setString(updated);

        if (!advance) {
            // A one-character text keeps the caret at 0, because setString moves the caret to the
            // end when the field was empty.
            if (updated.length() == 1) {
                caretPos = 0;
            }
        } else {
            notifyChanged();

            if (showCount || changed) {
                updateIndicator();
            }
        }
    }

    /**
     * Shows the input mode on the screen's tooltip, prefixed with the length when showCount is
     * set, for example "5 | abc". Mode 0 with shift pending shows "Abc".
     */
    public void updateIndicator() {

        if (readOnly || !indicatorEnabled) {
            return;
        }

        String modeText;

        switch (inputMode) {
            case 0:
                if (shiftPending) {
                    modeText = "Abc";
                } else {
                    modeText = "abc";
                }
                break;
            case 1:
                modeText = "Abc";
                break;
            case 2:
                modeText = "ABC";
                break;
            case 4:
                modeText = "Nat.";
                break;
            default:
                modeText = "123";
                break;
        }

        if (showCount) {
            int count = text == null ? 0 : text.length();
            modeText = new StringBuffer().append(count).append(" | ").append(modeText).toString();
        }

        if (screen == null) {
            screen = getScreen();
        }

        if (screen != null) {
            screen.setTooltip(modeText);
        }
    }

    public void update(long time, ClipRegion clip) {
        super.update(time, clip);
    }

    /**
     * Returns true only when the caret's visibility flipped, which happens at most every 500 ms
     * while blinking on an editable field, so the caller knows to repaint.
     */
    public boolean tickScroll() {

        if (!attached) {
            return false;
        }

        long now = System.currentTimeMillis();

        synchronized (lock) {

            if (pendingChar != emptyChar) {
                // A pending character commits once a second passes after the last press, unless
                // the key is still held.
                if (!keyHeld && now - lastKeyTime >= 1000) {
                    commitPendingChar();
                }
            } else if (keyHeld && repeatCount != 0 && repeatCount % 3 == 0 && text != null && caretPos > 0) {
                // Holding backspace deletes words, and after long enough the whole text
                if (repeatCount >= 9) {
                    String current = text;

                    if (current != null && current.length() > 0) {
                        setString(null);
                        notifyChanged();
                    }
                } else if (caretPos > 0) {

                    // The scan stops at the nearest space before the caret or at index 0, and
                    // everything from there up to the caret is removed, the space included.
                    // Example: "foo bar" with caret 7 stops at 3 and leaves "foo"; setString then
                    // pulls the caret back to 3.
                    String full = getString();

                    int i;

                    for (i = caretPos - 1; full.charAt(i) != ' ' && i > 0; i--);

                    setString(new StringBuffer().append(full.substring(0, i)).append(full.substring(caretPos)).toString());
                    notifyChanged();
                }
            }
        }

        if (caretBlinking && !readOnly) {
            if (now - lastBlinkTime > 500) {

                lastBlinkTime = now;
                caretVisible = !caretVisible;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected boolean handleKey(int keyCode, int keyType) {

        // In mode 4, direction keys that do not come from number keys return false so focus can
        // move; any other key except pound opens the native editor.
        if (inputMode == 4) {

            if (keyType == Canvas.UP && keyCode != Canvas.KEY_NUM2 || keyType == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || keyType == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || keyType == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                return false;
            }
        }

        keyHeld = true;

        if (inputMode == 4 && keyCode != Canvas.KEY_POUND) {
            showTextBox();
            return true;
        }

        synchronized (lock) {
            if (readOnly) {
                return false;
            }

            boolean handled = false;

            // Pound is skipped here and handled on release by handleModeKey; digits are tried
            // first, then the -8 key code, then navigation.
            if (!handled && keyCode != Canvas.KEY_POUND) {
                handled = handleDigit(keyCode, keyType);
            }

            if (keyCode == -8 && !handled) {
                handled = handleBackspace(keyCode, keyType);
            }

            if ((keyType == Canvas.UP || keyType == Canvas.DOWN || keyType == Canvas.LEFT || keyType == Canvas.RIGHT || keyType == Canvas.FIRE) && !handled) {
                handled = handleNavigation(keyCode, keyType);
            }

            return handled;
        }
    }

    /**
     * In digit mode, digits are inserted and committed at once, and DECIMAL fields turn '#' or '*'
     * into a single '.'.
     */
    protected boolean handleDigit(int keyCode, int keyType) {

        int count = text == null ? 0 : text.length();

        if (inputMode == 3 && !readOnly) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                if (count >= maxLength) {
                    return true;
                }

                insertChar(Integer.toString(keyCode - Canvas.KEY_NUM0).charAt(0), true, true);
                return true;
            }

            if (decimalAllowed && count < maxLength && (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) && (text == null || text.indexOf('.') == -1)) {
                insertChar('.', true, true);
                return true;
            }
        }

        // Rejects numeric or read-only fields, keys other than digits, '*' and '#', and full
        // fields. A full field still lets the same key cycle its pending letter: with maxLength 5,
        // five characters and 'a' pending from key 2, pressing 2 gives 'b' while pressing 3
        // returns false.
        if (numericOnly || readOnly || count >= maxLength && (count != maxLength || pendingChar == emptyChar || keyCode != lastDigit) || (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
            return false;
        }

        boolean newChar;
        String chars;

        if (keyCode == Canvas.KEY_POUND) {
            chars = noSymbols;
        } else if (keyCode == Canvas.KEY_STAR) {
            chars = ".,!?¿:/@_-+1'\";";
        } else {
            chars = activeTapTable[keyCode - Canvas.KEY_NUM0];
        }

        if (chars == null || chars.length() == 0) {
            return false;
        }

        lastKeyTime = System.currentTimeMillis();

        int length = chars.length();
        newChar = false;

        // Repeated presses of the same key cycle through its characters
        if (keyCode == lastDigit && pendingChar != emptyChar) {
            cycleIndex++;

            if (cycleIndex >= length) {
                cycleIndex = 0;
            }
        } else {
            // count already includes the pending character because it sits in the text, so if
            // committing it filled the field the new press is consumed without inserting.
            if (pendingChar != emptyChar) {
                commitPendingChar();

                if (count + 1 > maxLength) {
                    return true;
                }
            }

            newChar = true;
            cycleIndex = 0;
            lastDigit = keyCode;
        }

        char ch = chars.charAt(cycleIndex);

        if (inputMode == 2 || shiftPending) {
            ch = Character.toUpperCase(ch);
        }

        // This width sizes the pending-character box in paintContent and the caret step in
        // commitPendingChar.
        if (imageSet != null) {
            charWidth = imageSet.getCharWidth(ch);
        } else {
            charWidth = font.charWidth(ch);
        }

        pendingChar = ch;

        // A key with one character is committed at once. Otherwise the first press inserts the
        // pending letter without advancing, and later presses overwrite it in place.
        if (length == 1) {
            insertChar(ch, true, true);
        } else {
            insertChar(ch, newChar, false);
        }

        return true;

    }

    protected boolean handleBackspace(int keyCode, int keyType) {

        if (readOnly) {
            return false;
        }

        if (text != null && text.length() > 0) {
            return deleteChar();
        }

        return false;
    }

    /**
     * Pound cycles modes 0, 1, 2, 3 and back to 0, so cycling never reaches mode 4. In mode 0 with
     * shift pending, the first press only cancels the shift.
     */
    protected boolean handleModeKey(int keyCode, int keyType) {
        if (keyCode == Canvas.KEY_POUND && !numericOnly && !readOnly) {
            if (shiftPending && inputMode == 0) {
                shiftPending = false;
            } else {
                inputMode++;
            }

            if (inputMode > 3) {
                inputMode = 0;
            }

            updateIndicator();

            // A pending letter is committed so the mode change does not alter its case.
            if (pendingChar != emptyChar) {
                commitPendingChar();
            }

            if (inputMode == 1) {
                shiftPending = true;
            } else {
                shiftPending = false;
            }

            return true;
        }

        return false;
    }

    /**
     * Any pending character is committed first so movement starts from a settled caret. Game
     * actions that come from number keys are left alone here so they stay text input.
     */
    protected boolean handleNavigation(int keyCode, int keyType) {

        if (wrappedLines == null) {
            return false;
        }

        char pending = pendingChar;
        boolean hasPending = pending != emptyChar;

        if (hasPending) {
            commitPendingChar();
        }

        if (keyType == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (defaultCommand != null && commandTarget != null) {
                commandTarget.handleCommand(defaultCommand, this);
                return true;
            }

            return false;
        }

        if (keyType == Canvas.UP && keyCode != Canvas.KEY_NUM2) {

            if (icon != null) {
                return false;
            }

            if (lineIndex == 0) {
                return false;
            }

            lineIndex--;
            caretY -= lineHeight;
            paintY = caretY;

            String s = wrappedLines[lineIndex];

            int previousOffset = lineOffset;
            setLine(s, lineOffset);

            // The caret steps back over the start of its own line and then over the part of the
            // previous line after the new column. Example: previous line "hello " of length 6 and
            // column 3, so caretPos drops by 3 + 3 = 6; setLine's clamp keeps this right when the
            // previous line is shorter.
            caretPos -= previousOffset + (currentLine.length() - lineOffset);
            paintX = 0;
            paintY = lineIndex * lineHeight;

            updateDeleteCommand(text);

            return true;
        }

        if (keyType == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            if (icon != null) {
                return false;
            }

            // Uses lines for the bound; after layout wrappedLines has the same length.
            if (lines == null || lineIndex >= lines.length - 1) {
                return false;
            }

            int length = currentLine.length();
            lineIndex++;
            caretY += lineHeight;
            paintY = caretY;

            int remaining = length - lineOffset;

            setLine(wrappedLines[lineIndex], lineOffset);

            // The rest of the current line plus the new column: current line length 6 at column 2
            // with caretPos 2, moving to "world", gives 2 + 4 + 2 = 8.
            caretPos += remaining + lineOffset;

            paintY = lineIndex * lineHeight;

            updateDeleteCommand(text);

            return true;
        }

        if (keyType == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {

            // With an icon, LEFT deletes the character before the caret.
            if (icon != null) {
                return deleteChar();
            }

            int offset = lineOffset;

            if (offset > 0) {
                caretPos--;
                offset--;
                setLine(currentLine, offset);

                updateDeleteCommand(text);

                return true;
            }

            // At a line start the caret moves to the end of the previous line, which is the same
            // text index, unless that line ends in a newline, in which case the caret goes before
            // it and caretPos drops by one.
            if (lineIndex > 0) {
                lineIndex--;

                String s = wrappedLines[lineIndex];
                int length = s.length();

                boolean newline = s.charAt(length - 1) == '\n';

                if (newline) {
                    caretPos--;
                    length--;
                }

                setLine(s, length);

                caretY -= lineHeight;
                paintY = caretY;

                updateDeleteCommand(text);

                return true;
            }

            return false;
        }

        if (keyType == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {

            // A RIGHT press that found a pending character only commits it (done above), which
            // already advanced the caret.
            if (hasPending) {
                return true;
            }

            if (icon != null) {
                return false;
            }

            boolean hasNewline = lineOffset < currentLine.length() && currentLine.charAt(lineOffset) == '\n';

            // The caret does not step onto a newline inside the line; it moves to the next line
            // instead, counting the newline in caretPos.
            if (lineOffset < currentLine.length() && !hasNewline) {

                lineOffset++;
                caretPos++;

                setLine(currentLine, lineOffset);

                updateDeleteCommand(text);

                return true;
            }

            if (lineIndex < wrappedLines.length - 1) {
                lineIndex++;

                if (hasNewline) {
                    caretPos++;
                }

                currentLine = wrappedLines[lineIndex];

                if (hasPending) {
                    caretX = font.charWidth(pending);
                    lineOffset = 1;
                } else {
                    setLine(currentLine, 0);
                }

                caretY += lineHeight;
                paintY = caretY;

                updateDeleteCommand(text);

                return true;
            }

            if (hasPending) {
                caretX += charWidth;
                lineOffset++;
                caretPos++;

                updateDeleteCommand(text);

                return true;
            }
        }

        return false;
    }

    /**
     * Holding a digit key in a text mode swaps the pending letter at the caret for the digit
     * itself without advancing; the ch != pendingChar check keeps later repeats from rewriting it.
     */
    protected boolean handleKeyRepeat(int keyCode, int keyType) {

        // A held digit key enters the digit itself
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            if (numericOnly || inputMode == 3) {
                return false;
            }

            int count = text == null ? 0 : text.length();

            // <= rather than < because the digit overwrites the letter the first press already
            // inserted.
            if (!readOnly && count <= maxLength) {
                lastKeyTime = System.currentTimeMillis();
                char ch = Integer.toString(keyCode - Canvas.KEY_NUM0).charAt(0);

                if (imageSet != null) {
                    charWidth = imageSet.getCharWidth(ch);
                } else {
                    charWidth = font.charWidth(ch);
                }

                if (ch != pendingChar) {
                    pendingChar = ch;
                    insertChar(ch, false, false);
                }

                return true;
            }
        }

        if (keyCode == -8 && caretPos > 0 && text != null) {
            repeatCount++;
        }

        return super.handleKeyRepeat(keyCode, keyType);
    }

    /**
     * Clears held-key state, and pound switches modes on release, since handleKey ignores it on
     * press.
     */
    protected boolean handleKeyReleased(int keyCode, int keyType) {

        keyHeld = false;
        repeatCount = 0;

        if (keyCode == Canvas.KEY_POUND && !numericOnly && !readOnly) {
            lastKeyCode = -1;
            return handleModeKey(keyCode, keyType);
        }

        return super.handleKeyReleased(keyCode, keyType);
    }

    private synchronized boolean deleteChar() {

        String current;

        if (passwordMode) {
            current = rawText;
        } else {
            current = text;
        }

        int pos = caretPos;

        // A pending character sits at the caret, so it is removed from there without moving the
        // caret and without notifyChanged.
        if (pendingChar != emptyChar) {

            String updated = new StringBuffer().append(current.substring(0, pos)).append(current.substring(pos + 1)).toString();

            pendingChar = emptyChar;
            caretPos = pos;

            setString(updated);

            return true;
        }

        // Otherwise the character before the caret goes: "abc" with caret 2 becomes "ac" with
        // caret 1. caretPos is set before setString so the caret rule there sees the new position.
        if (pos > 0) {
            pos--;

            String updated = new StringBuffer().append(current.substring(0, pos)).append(current.substring(pos + 1)).toString();

            caretPos = pos;

            setString(updated);

            if (showCount) {
                updateIndicator();
            }

            notifyChanged();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Remembers the screen to return to, preferring AppUi.currentScreen, then shows the native
     * editor.
     */
    private void showTextBox() {

        if (textBox == null) {
            createTextBox();
        }

        if (AppUi.currentScreen != null) {
            screen = AppUi.currentScreen;
        } else if (screen == null) {
            screen = getScreen();
        }

        AppUi.setCurrent(AppUi.display, textBox);
    }

    public void commandAction(Command command, Displayable displayable) {

        // Events from the symbol list, a Commands instance, insert the chosen symbol at the caret
        // unless Back was pressed; both cases return to the saved screen.
        if (displayable instanceof Commands) {
            if (command != AppUi.backCommand) {

                int index = symbolList.getSelectedIndex();

                insertText(symbolChoices[index], caretPos);
                AppUi.currentScreen = screen;
                updateDeleteCommand(text);
            } else {
                AppUi.currentScreen = screen;
            }

            AppUi.setCurrent(AppUi.display, screen);
            notifyChanged();

            return;
        }

        // Back discards edits by resetting the text box to the field's text (the real one in
        // password mode). Otherwise the result is copied back and the caret moves to the end.
        if (command == AppUi.backCommand) {
            textBox.setString(passwordMode ? rawText : text);
        } else if (!readOnly) {
            setString(textBox.getString());
            setCaretPos(getLength());
            notifyChanged();
        }

        AppUi.setCurrent(AppUi.display, screen);
    }

    /**
     * Commands the field does not handle itself go to this listener before the canvas's own
     * listener is tried.
     */
    public void setListener(CommandHandler listener) {
        textListener = listener;
    }

    /**
     * Builds the symbol list once, shared by every field; showSymbolList registers the opening
     * field as listener each time so a selection reaches it.
     */
    public static void initSymbolList() {

        if (symbolList == null) {

            symbolList = new Commands(addSymbolCommand.getLabel(), Choice.IMPLICIT, AppUi.listStyle);

            int i = 0;

            for (int length = symbolChoices.length; i < length; i++) {
                symbolList.appendWithStyle(symbolChoices[i], null, AppUi.symbolIcon);
            }

            symbolList.addCommand(AppUi.backCommand);
        }
    }

    private void showSymbolList() {

        // A pending character is committed so the symbol goes after it and not over it.
        if (pendingChar != emptyChar) {
            commitPendingChar();
        }

        initSymbolList();
        symbolList.setCommandListener(this);
        AppUi.setCurrent(AppUi.display, symbolList);
    }

    public void handleCommand(Command command, Item item) {

        if (command == addSymbolCommand) {
            showSymbolList();
            return;
        }

        if (command == deleteCommand) {
            if (text != null && text.length() > 0) {
                // Delete behaves like the -8 key code, removing the character before the caret, or
                // the pending one.
                handleBackspace(-8, 0);
            }
        } else if (command == clearCommand) {
            setString(null);
            notifyChanged();
        } else if (textListener != null) {
            textListener.handleCommand(command, item);
        } else {
            GameCanvas canvas = getScreen();

            if (canvas != null) {

                // With no text listener, the command goes to the canvas's listener with the canvas
                // as the displayable.
                CommandListener listener = canvas.getCommandListener();

                if (listener != null) {
                    listener.commandAction(command, canvas);
                }
            }
        }
    }

    /**
     * Leaving the field clears the tooltip and commits any pending character so it becomes
     * permanent text.
     */
    protected void unfocus(Style style) {
        super.unfocus(style);

        if (screen != null) {
            screen.setTooltip(null);
        }

        if (emptyChar != pendingChar) {
            commitPendingChar();
            notifyChanged();
        }
    }

    /**
     * On focus the mode tooltip is shown and the caret moves to the end of the real text before
     * the superclass applies the focus style.
     */
    protected Style focus(Style style, int flags) {
        updateIndicator();
        setCaretPos(getString().length());

        Style result = super.focus(style, flags);

        updateDeleteCommand(text);

        return result;
    }

    /**
     * Brings the Delete command in line with the current text before the item is attached.
     */
    protected void attach() {
        updateDeleteCommand(text);
        super.attach();
    }

    /**
     * Commits a pending character so the caret moves past it and pendingChar resets before
     * detaching.
     */
    protected void detach() {
        if (pendingChar != emptyChar) {
            commitPendingChar();
        }

        super.detach();
    }

}
