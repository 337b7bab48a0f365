/*
 * Shared static helpers for the rest of the program: logging to the console, an in-memory buffer
 * and an optional output stream; alerts on a shared Display; image decoding that can switch to a
 * buffered decode; nearest-neighbour image scaling; and string routines for splitting, URL
 * escaping, first-match replacement, entity decoding and tag stripping. State lives in public
 * static fields. display must be assigned before showAlert or showError is called. Once
 * streamImageFallback becomes true, every later loadImage call takes the buffered path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * utility class for logging, alerts, images and text handling
 *  */
public class Debug {

    public static String message = "";

    /**
     * Starts false and is set true by loadImage after a stream decode throws an IOException;
     * nothing here sets it back.
     */
    public static boolean streamImageFallback = false;
    /**
     * When true, explode prints every piece it produces to the console.
     */
    public static boolean debugLog = false;
    /**
     * Debug output of the map and its tile cache; traceLoading also runs the tiles' load hooks.
     */
    public static boolean enabled = false;
    public static boolean traceLoading = false;

  public static boolean isReady = true;
  public static boolean isRunning = true;

  /**
   * Each logged text is appended with no separator, so successive entries run together.
   */
  public static StringBuffer logBuffer = new StringBuffer();

    public static boolean isBusy = false;

    public static boolean isLoading = false;
    public static boolean isConnected = false;
    public static boolean isDirty = false;
    /**
     * reference to the Display interface, used for showing alerts
     */
    public static Display display;
/**
 * default font
 */
public static Font font;

    /**
     * If an Alert is already current, the new alert is dropped. Otherwise it is shown and then
     * returns to the screen that was current.
     */
    public static void showAlert(
            String title,
            String text,
            AlertType type,
            int timeout) {
        Alert a = new Alert(title, text, null, type);
        a.setTimeout(timeout);
        // Display.setCurrent(Alert, Displayable) rejects an Alert as the next screen, so an alert
        // must not be chained behind another one.
        if (!(display.getCurrent() instanceof Alert)) {
            display.setCurrent(a, display.getCurrent());
        }
    }

  /**
   * Only the exception's toString is logged, not its stack trace.
   */
  public static void logException(Exception e) {
    log("Exception: " + e);
  }

  /**
   * logs to the console, the log buffer and the log stream (if set)
   * @param text
   */
  public static void log(String text){
    System.out.println(text);
    logBuffer.append(text);
    // logStream is null unless set within the package, and null turns stream output off. Each
    // entry gets a trailing newline and is encoded with the platform default charset. A write
    // error is printed and not rethrown.
    if (logStream!=null){
      try {
        logStream.write((text+"\n").getBytes());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
     * method for loading images which fallbacks to old behavior if an exception
     * is caught while creating the image from the stream
     * @param is
     * @return
     */
    public static Image loadImage(InputStream is) {
        Image tmpImg = null;
        byte[] imageData = null;
        // The buffered path reads the whole stream into memory one byte at a time and decodes from
        // the array. Any failure here returns null.
        if (streamImageFallback) {
            ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
            try {
                for (int read; (read = is.read()) != -1; )
                    baos.write(read);
                imageData = baos.toByteArray();
                tmpImg =
                        Image.createImage(imageData, 0, imageData.length);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("CA MERDE... length:" +
                        (imageData == null ? 0 : imageData.length));
            }
        } else {
            // Only an IOException is caught. It sets the fallback flag for later calls, but this
            // call still returns null without retrying.
            try {
                tmpImg =
                        Image.createImage(is);
            } catch (IOException e) {
                streamImageFallback = true;
                System.out.println("GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
            }
        }
        return tmpImg;
    }

    public static String [] splitOnBang(String str) {
        return explode(str, '!');
    }
    /**
     * Every delimiter splits, and empty pieces are kept: "a!!b" gives "a", "", "b", and "a!" gives
     * "a", "". An empty string gives one empty piece.
     */
    public static String [] explode(String str, char delimiter) {
        Vector v = new Vector();
        String result;
        int index = 0;
        int delimiterLoc;
        do {
            delimiterLoc = str.indexOf(delimiter, index);
            if (delimiterLoc != -1) {
                result = str.substring(index, delimiterLoc);
            } else {
                result = str.substring(index);
            }

            if (debugLog) System.out.println("----------Explode:" + result);
            // A found delimiter makes index at least 1. Only indexOf returning -1 makes it 0,
            // which ends the loop after the last piece is added.
            index = delimiterLoc + 1;

            v.addElement(result);
        } while (index != 0);

        String[] results = new String[v.size()];
        for (int i = 0; i < results.length; ++i) {
            results[i] = (String) v.elementAt(i);
        }
        return results;
    }

    public static void showError(Exception e) {
        e.printStackTrace();

        // Alert.FOREVER keeps the alert up until the user dismisses it.
        showAlert("ERROR", e.toString(), AlertType.ALARM, Alert.FOREVER);
    }

    /**
     * Utility function for drawing scaled background images (like a Zzoom on the image)
     * @return an Image if g is null, the image to be drawn (scaled)
     */
    public static Image drawScaledDefault(Graphics g, int x, int y, Image image, int width) {
        // The flag goes to drawRGB as its processAlpha argument, so false draws every pixel opaque
        // and ignores its alpha.
        return drawScaled(g, x, y, image, width, false);
    }
    
    	public static Image drawScaled(Graphics g, int x, int y, Image image,
			int width, boolean assumeRgb) {
		// Height keeps the aspect ratio with integer division: a 200x100 image scaled to width 50
		// gives height 25.
		int height = image.getHeight() * width / image.getWidth();
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();

		Image scaled = null;

		// With no target Graphics, a new mutable image of the scaled size is drawn at 0,0 and
		// returned. With a target, drawing goes there and null is returned.
		if (g == null) {
			scaled = Image.createImage(width, image.getHeight() * width
					/ image.getWidth());
			g = scaled.getGraphics();
			x = 0;
			y = 0;
		}
		int srcRow[] = new int[srcWidth];
		int row[] = new int[width];
		int cols[] = new int[width];
		for (int w = 0; w < width; w++) {
			// Nearest-neighbour column map: scaling 200 wide to 50 picks source columns 0, 4, 8
			// and so on.
			cols[w] = (w * srcWidth) / width;
		}

		for (int h = 0, prevSrcY = -1; h < height; h++) {
			int srcY = (h * srcHeight) / height;
			// A source row is read once and reused while consecutive output rows map to it, which
			// happens when the image is enlarged.
			if (srcY != prevSrcY) {
				image.getRGB(srcRow, 0, srcWidth, 0, srcY, srcWidth, 1);
				prevSrcY = srcY;
				for (int w = 0; w < width; w++) {
					row[w] = srcRow[cols[w]];
				}
			}

			// Output is drawn one row at a time at y + h.
			g.drawRGB(row, 0, width, x, y+h, width, 1, assumeRgb);
		}
		return scaled;
	}

    /**
     * Only these seven characters are escaped, as '%' plus lowercase hex: ' ' becomes "%20" and
     * ':' becomes "%3a". All other characters, including '%' and '/', pass through unchanged.
     */
    public static String urlEncode(String text) {
        StringBuffer sb = new StringBuffer();
        for (int cpt = 0; cpt < text.length(); cpt++) {
            char c = text.charAt(cpt);
            switch (c) {
                case ' ':
                case '?':
                case ':':
                case '&':
                case '@':
                case '(':
                case ')':
                    sb.append("%" + Integer.toHexString(c));
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Only the first match is replaced: "page=%d" with "%d" and 3 gives "page=3". An empty repl
     * matches at index 0, so the number is inserted at the front.
     */
    public static String replaceFirstInt(
            String src,
            String repl,
            int toRep) {
        int index = src.indexOf(repl);

        if (index != -1) {
            //remplacer
            String res = src.substring(0, index);
            res += Integer.toString(toRep);
            res += src.substring(index + repl.length());
            return res;

        }
        return src;
    }

    public static String replaceFirstString(
            String src,
            String repl,
            String toRep) {
        int index = src.indexOf(repl);

        if (index != -1) {
            //remplacer
            String res = src.substring(0, index);
            res += toRep;
            res += src.substring(index + repl.length());
            return res;

        }
        return src;
    }

        /**
         * The value is written with Float.toString, so 2 becomes "2.0".
         */
        public static String replaceFirstFloat(
            String src,
            String repl,
            float toRep) {
        int index = src.indexOf(repl);

        if (index != -1) {
            //remplacer
            String res = src.substring(0, index);
            res += Float.toString(toRep);
            res += src.substring(index + repl.length());
            return res;

        }
        return src;
    }

    /**
     * decodes HTML Entities like &lt; &gt; &#39; and &amp;
     * @param text
     * @return
     */
    public static String decodeEntities(String text) {
        if (text == null) return null;

        int index;
        // Text with no '&' is returned as the same object, with no copying.
        if (text.indexOf('&') == -1) {
            return text;
        }
        int start = 0;
        StringBuffer sb=new StringBuffer();
        do {
            //find the next &

            index = text.indexOf('&', start);
            if (index == -1) {
                sb.append(text.substring(start));
            } else {
                sb.append(text.substring(start, index));
                int end = text.indexOf(';', index);
                // An '&' with no later ';' makes the method return the input unchanged, including
                // any entities already decoded before it.
                if (end == -1) return text;
                else {
                    // ent starts at '&' and stops before ';'. The prefixes checked below do not
                    // overlap, so at most one of them matches.
                    String ent = text.substring(index,end);

                    // An unrecognised entity such as "&nbsp;" becomes empty text, not the raw
                    // entity.
                    String rep = "";

                    // Matching is by prefix on the text up to ';', so "&ltx;" is also read as '<'.
                    if (ent.startsWith("&#39")) rep = "'";
                    if (ent.startsWith("&amp")) rep = "&";
                    if (ent.startsWith("&lt")) rep = "<";
                    if (ent.startsWith("&quot")) rep = "\"";
                    if (ent.startsWith("&gt")) rep = ">";
                    if (ent.startsWith("&hellip")) rep="...";

                    sb.append(rep);
                    // Scanning resumes after ';', so a decoded '&' is not read again: "&amp;lt;"
                    // becomes "&lt;", not "<".
                    start = end + 1;
                }
            }
        } while (index != -1);

        return sb.toString();
    }

    /**
     * remove tags and decode entities
     * @param text
     * @return
     */
    public static String stripTags(String text) {
        if (text == null)return null;

        StringBuffer res = new StringBuffer();
        // Without any '<', only entities are decoded.
        if (text.indexOf('<') == -1) {
            //optimisation
            return decodeEntities(text);
        }
        // Characters from '<' through the next '>' are dropped: "<b>hi</b> x" becomes "hi x". A
        // stray '>' is also dropped, and an unclosed '<' drops the rest of the text.
        boolean echo = true;
        char c;
        for (int cpt = 0; cpt < text.length(); cpt++) {
            c = text.charAt(cpt);
            if (c == '<') echo = false;
            else if (c == '>') echo = true;
            else if (echo) res.append(c);
        }

        // Entities are decoded after tags are removed, so "&lt;b&gt;" comes out as the literal
        // "<b>".
        return decodeEntities(res.toString());
    }

    public static String extractImageSrc(String input) {
        if (input==null) return null;

        String res = null;
        int index = input.indexOf("<img");
        if (index != -1) {
            // The src=" search starts at the first "<img" but is not limited to that tag, so it
            // can match in a later element. Only double-quoted values are found.
            int srcIndex = input.indexOf("src=\"", index);

            if (srcIndex != -1) {
                int valueEnd = input.indexOf("\"", srcIndex + 5);
                if (valueEnd != -1) {
                    // srcIndex + 5 skips over the text src=" to the first character of the value.
                    res = input.substring(srcIndex + 5, valueEnd);
                    System.out.println("Found:" + res);
                }
            }
        }
        return res;
    }

    public static float parseFloat(String str) {
    	// Float.parseFloat throws NumberFormatException on text it cannot parse and
    	// NullPointerException on null.
    	return Float.parseFloat(str);
    }

    public static float toFloat(String str) {
        return parseFloat(str);
    }

    /**
     * Replace the first occurrence, as replaceFirstString, replaceFirstInt and replaceFirstFloat do.
     */
    public static String replace(String src, String repl, String toRep) {
        return replaceFirstString(src, repl, toRep);
    }

    public static String replace(String src, String repl, int toRep) {
        return replaceFirstInt(src, repl, toRep);
    }

    public static String replace(String src, String repl, float toRep) {
        return replaceFirstFloat(src, repl, toRep);
    }

  /**
   * Written by log when non-null. Package-private, so only code in this package can set it.
   */
  static OutputStream logStream=null;
}
