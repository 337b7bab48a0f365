/*
 * Shows a date, a time or both as text in a styled item, formatted as MM-DD-YYYY, hh:mm or both
 * according to the mode, with that pattern as placeholder when no value is set. setDate rebuilds
 * the text and asks for relayout. layout records the text's own size so paintContent can draw a
 * '|' cursor just after it, which tickScroll toggles. A digit key or fire opens a platform date
 * picker on a separate form, and commandAction copies the picked value back on OK or resets the
 * picker on cancel, then returns to the previous screen.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class DateField extends StringItem implements CommandListener {
	/**
	 * Shown value; null makes setDate show the format pattern instead.
	 */
	private Date date;
	private int mode;
	private TimeZone timeZone;
	private boolean cursorVisible;
	/**
	 * Text width from layout, taken before minWidth widens the item; the cursor is drawn just
	 * after it.
	 */
	private int textWidth;
	
	/** Height of the text measured in layout, used to place the cursor */
	private int savedHeight;
	
	
	private long lastBlinkTime;
	/**
	 * Created lazily in timeZone and reused by each later setDate call.
	 */
	private Calendar calendar;
	/**
	 * The picker and its form are built on the first openPicker and reused afterwards.
	 */
	private javax.microedition.lcdui.DateField dateField;
	private Form editForm;
	
	public DateField(String label, int mode) {
		this(label, mode, null, null);
	}
	
	public DateField(String label, int mode, TimeZone timeZone, Style style) {
		super(label, null, 3, style);
		this.mode = mode;
		if(timeZone != null) {
			this.timeZone = timeZone;
		} else {
			this.timeZone = TimeZone.getDefault();
		}
		// Fills text with the placeholder pattern for the mode.
		setDate(null);
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		// In TIME mode, a date later than one day after the epoch is moved to January 1, 1970,
		// keeping its time of day in timeZone. For example, 14:30:05 becomes 14:30:05 on that day
		// (52,205,000 in UTC). The Date object passed in is changed in place.
		if(date != null && mode == javax.microedition.lcdui.DateField.TIME && date.getTime() > 1000*3600*24) {
			if(calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTimeZone(timeZone);
			}
			calendar.setTime(date);
			// keep only the time of day
			calendar.set(Calendar.YEAR, 1970);
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			date.setTime(calendar.getTime().getTime());
		}
		
		// The picker, if already built, is kept in step so reopening it shows this value.
		this.date = date;
		if(dateField != null) {
			dateField.setDate(date);
		}
		
		// For a mode other than DATE, TIME or DATE_TIME the text is left unchanged.
		if(date == null) {
			if(mode == javax.microedition.lcdui.DateField.DATE || mode == javax.microedition.lcdui.DateField.DATE_TIME) {
				text = "MM-DD-YYYY";
				if(mode == javax.microedition.lcdui.DateField.DATE_TIME) {
					text = text + " hh:mm";
				}
			} else if(mode == javax.microedition.lcdui.DateField.TIME) {
				text = "hh:mm";
			} 
		} else {
			if(calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTimeZone(timeZone);
			}
			
			calendar.setTime(date);
			
			StringBuffer sb = new StringBuffer(10);
			
			if(mode == javax.microedition.lcdui.DateField.DATE || mode == javax.microedition.lcdui.DateField.DATE_TIME) {
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				
				// MONTH is zero-based, so values 0 to 8 print as 01 to 09; March is 2 and gives
				// 03.
				if(month < 9) {
					sb.append('0');
				}
				
				sb.append(month + 1).append("-");
				
				if(day < 10) {
					sb.append('0');
				}
				
				sb.append(day).append("-");
				
				// Years are padded to four digits, for example 987 gives 0987.
				if(year < 10) {
					sb.append("000");
				} else if(year < 100) {
					sb.append("00");
				} else if(year < 1000) {
					sb.append("0");
				}
				sb.append(year);
				
				if(mode == javax.microedition.lcdui.DateField.DATE_TIME) {
					sb.append(' ');
				}
			}
			
			if(mode == javax.microedition.lcdui.DateField.TIME || mode == javax.microedition.lcdui.DateField.DATE_TIME) {
				// 24-hour clock; 9:05 in the evening gives 21:05.
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				if(hour < 10) {
					sb.append('0');
				}
				sb.append(hour).append(':');
				
				int min = calendar.get(Calendar.MINUTE);
				if(min < 10) {
					sb.append('0');
				}
				sb.append(min);
			}
			
			text = sb.toString();
		}
		
		// Clearing laidOut makes the relayout measure the new text, whose length differs between
		// placeholder and value.
		if(laidOut) {
			// if not we'll get layout called by the caller
			laidOut = false;
			requestRelayout();
		}
	}
	
	protected void paintContent(int x, int y, int left, int right, Graphics g) {
		super.paintContent(x, y, left, right, g);

		if(cursorVisible) {
			// With no text the parent drew nothing, so font and colour are set here for the
			// cursor.
			if(text == null) {
				g.setFont(font);
				g.setColor(textColor);
			}
			
			if(centered) {
				// Centered text ends half its width right of the middle; with left 0, right 200
				// and textWidth 80 the cursor sits at 142.
				int px = left + (right - left)/2 + textWidth/2 + 2;
				// For text taller than one font line, the cursor moves down to the last line.
				if(savedHeight > 0) {
					y += savedHeight - font.getHeight();
				}
				g.drawChar('|', px, y, Graphics.TOP|Graphics.LEFT);
			} else {
				// Left-aligned text: the cursor goes two pixels past the text end.
				int px = x + (textWidth + 2);
				if(savedHeight > 0) {
					y += savedHeight - font.getHeight();
				}
				g.drawChar('|', px, y, Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	protected void layout(int width, int height) {
		// Rebuilds the placeholder before the parent measures it.
		if(date == null) {
			setDate(null);
		}

		super.layout(width, height);
		// Width and height are saved before the minimums below enlarge the item, so the cursor
		// follows the text rather than the box.
		textWidth = this.width;
		savedHeight = this.height;
		if(this.width < minWidth) {
			this.width = minWidth;
		}
		
		if(this.height < minHeight) {
			this.height = minHeight;
		} else if(this.height < font.getHeight()) {
			this.height = font.getHeight();
			savedHeight = this.height;
		}
	}

	protected String getTagName() {
		return "datefield";
	}
	
	public void applyStyle(Style style) {
		super.applyStyle(style);
		
		// minimum width
		Integer minWidth = style.getInteger(33);
		// A missing key keeps the previous minimum.
		if(minWidth != null) {
			this.minWidth = minWidth.intValue();
		}

		// minimum height
		Integer minHeight = style.getInteger(34);
		if(minHeight != null) {
			this.minHeight = minHeight.intValue();
		}
	}
	
	/**
	 * Flips cursor visibility at most every 500 ms and returns true so the caller redraws. It does
	 * not call the parent's tickScroll, so no marquee step happens here.
	 */
	public boolean tickScroll() {
		long time = System.currentTimeMillis();
		if(time - lastBlinkTime > 500) {
			lastBlinkTime = time;
			
			cursorVisible = !cursorVisible;
			return true;
		}
		
		return false;
	}
	
	protected void unfocus(Style style) {
		super.unfocus(style);
		// Hides the cursor so it is not left drawn after focus moves away.
		cursorVisible = false;
	}
	
	protected synchronized boolean handleKey(int keyCode, int gameAction) {
		// Any digit or fire opens the picker; other keys return false for the caller to handle.
		if((keyCode >= '0' && keyCode <= '9') || gameAction == Canvas.FIRE) {
			openPicker();
			return true;
		} else {
			return false;
		}
	}

	private void openPicker() {
		// The form title comes from the screen that is current at the first opening only.
		if(dateField == null) {
			dateField = new javax.microedition.lcdui.DateField(getLabel(), mode, timeZone);
			dateField.setDate(this.date);
			editForm = new Form(AppUi.currentScreen.getTitle());
			editForm.append(dateField);
			editForm.addCommand(AppUi.okCommand);
			editForm.addCommand(AppUi.cancelCommand);
			editForm.setCommandListener(this);
		}
		
		// Saved on every opening so commandAction returns to the screen that opened the picker.
		previousScreen = AppUi.currentScreen;
		AppUi.setCurrent(AppUi.display, editForm);
	}

	public void commandAction(Command cmd, Displayable d) {
		// Cancel resets the picker to the stored date so its edits are dropped; any other command
		// from the form takes the picker's value and reports a change.
		if(cmd == AppUi.cancelCommand) {
			dateField.setDate(date);
		} else {
			this.setDate(dateField.getDate());
			// TODO: add check to avoid unnecessary events
			onChanged();
		}
		
		AppUi.setCurrent(AppUi.display, previousScreen);
	}
	

}
