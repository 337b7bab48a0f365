/*
 * Downloads one URL in a background thread and passes the result to an optional ResourceListener.
 * A "res:" URL is read as a class resource and given only to the listener's handleStream. Other
 * URLs are opened through openConnection, which adds the shared queryString. Up to ten redirects
 * are followed, and Basic credentials are sent only to the first URL's origin. The body is then
 * read line by line as UTF-8 into response, with each line offered to onLoadedNamed, which can
 * stop the load; the Base64 helpers build the credential value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads one URL on its own thread (start), gathers the body in response and reports to the
 * listener if one is set.
 */
public class HttpLoader implements Runnable {
	/**
	 * Receives the body, or "Error:" and the status for a reply other than 200.
	 */
	public StringBuffer response = new StringBuffer();
	private String url;
	boolean busy = false;
	ResourceListener listener = null;
	
	private String username;
	private String password;
	private String method = HttpConnection.GET;
	
	/**
	 * Shared by all loaders and added to every URL opened through openConnection.
	 */
	public static String queryString = null;
	
	public HttpLoader(String url) {
		this.url = url;
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	public static HttpConnection openConnection(String url) throws IOException {
		// Joined with ? or &: "/p?a=1" with queryString "k=v" becomes "/p?a=1&k=v".
		if(queryString != null) {
			if(url.indexOf('?') == -1) {
				url = url + "?" + queryString;
			} else {
				url = url + "&" + queryString;
			}
		}
		return (HttpConnection) Connector.open(url);
	}
	
	public void setListener(ResourceListener listener) {
		this.listener = listener;
	}

	public void run() {
		HttpConnection c = null;
		InputStream is = null;

		String curl = url;
		// Without a listener nothing is read. onLoaded is not called on this path, and a failure
		// reports status -1.
		if(url.startsWith("res:")) {
			if(listener != null) {
				try {
					is = getClass().getResourceAsStream(url.substring(4));
					listener.handleStream(is, null);
				} catch(Exception e) {
					e.printStackTrace();
					listener.onStatus(-1);
				} finally {
					close(is, null);
				}
			}
			return;
		}
		
		try {
			int status = -1;
			String authOrigin = null;
			// Try up to 10 redirects
			for(int i = 0; i++ < 10;) {

				Debug.log("URL:" + curl);

				c = openConnection(curl);
				c.setRequestMethod(method);
				// The origin of the first request is kept, so a redirect to another scheme, host
				// or port gets no Authorization header.
				if(authOrigin == null) {
					authOrigin = originOf(c);
				}
				if(username != null && authOrigin.equals(originOf(c))) {
					String auth = encodeString(username + ":" + password);
					c.setRequestProperty("Authorization","Basic " + auth);
				}

				status = c.getResponseCode();
				String type = c.getType();

				if(status == HttpConnection.HTTP_TEMP_REDIRECT || status == HttpConnection.HTTP_MOVED_TEMP || status == HttpConnection.HTTP_MOVED_PERM) {
					curl = c.getHeaderField("Location");

					// if we don't have a full url, add our host and port
					if(!curl.startsWith("http://") && !curl.startsWith("https://")) {
						curl = "http://" + c.getHost() + ":" + c.getPort() + curl;
					}

					c.close();
					Debug.log("Status:" + status + " Redirecting to " + curl);
					continue;
				}

				break; // not a redirect
			}

			// If every pass redirected, status still holds the last redirect code and ends up
			// here. With a listener this returns after onStatus without calling onLoaded; without
			// one the exception is caught below.
			if(status != HttpConnection.HTTP_OK) {
				response.append("Error:" + status);
				if(listener != null) {
					listener.onStatus(status);
					return;
				}
				throw new IOException("Response status not OK [" + status + "]");
			}



			is = c.openInputStream();
			// A handleStream result of false skips the reading, but onLoaded is still called.
			if(listener == null || listener.handleStream(is, c)) {
				int ch;

				// collect the bytes of each line and decode them as UTF-8
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// Whole lines, including their newline, are decoded at once, so a multibyte UTF-8
				// character is never split. onLoadedNamed returning false ends the load at once
				// without onLoaded.
				while ((ch = is.read()) != -1) {
					bos.write(ch);
					if((char) ch == '\n') {
						String s = new String(bos.toByteArray(), "UTF-8");
						if(listener == null || listener.onLoadedNamed(this, s)) {
							bos.reset();
							response.append(s);
							System.out.println(s);
						} else {
							return;
						}
					}
				}

				// Bytes after the last newline.
				response.append(new String(bos.toByteArray(), "UTF-8"));
				Debug.log("\nLu:" + response.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Debug.showError(e);
		} finally {
			close(is, c);
		}

		// Reached after success and after a caught exception.
		if(listener != null) {
			listener.onLoaded(this);
		}
	}
	
	
    static final char[] base64Alphabet =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
	public static String encode(byte[] data) {
        return encodeInto(data, 0, data.length, null).toString();
    }
	
	public static String encodeString(String s) {
		// Uses the platform default encoding.
		return encode(s.getBytes());
	}
	
	/**
	 * Closes a stream and then a connection; either may be null.
	 */
	static void close(InputStream is, HttpConnection c) {
		try {
			if(is != null) is.close();
			if(c != null) c.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String originOf(HttpConnection c) {
		String host = c.getHost();
		// Host is lowercased so hosts that differ only in case match; a null host becomes empty.
		return c.getProtocol() + "://" + (host == null ? "" : host.toLowerCase()) + ":" + c.getPort();
	}
	
    /**
     * Base64 on one line: each 3 bytes become 4 characters.
     */
    public static StringBuffer encodeInto(byte[] data, int offset, int len, StringBuffer output) {
        if (output == null)
            output = new StringBuffer(data.length * 3 / 2);

        // end is the last index where a full 3-byte group starts; for len 5 the loop runs once and
        // leaves a 2-byte tail.
        int end = offset + len - 3;
        int i = offset;
        while (i <= end) {
            int d = ((data[i] & 0x0ff) << 16)
                    | ((data[i + 1] & 0x0ff) << 8)
                    |(data[i + 2] & 0x0ff);

            output.append(base64Alphabet[(d >> 18) & 63]);
            output.append(base64Alphabet[(d >> 12) & 63]);
            output.append(base64Alphabet[(d >> 6) & 63]);
            output.append(base64Alphabet[d & 63]);

            i += 3;
        }
        // Two bytes left give three characters and one '='; "Ma" encodes to TWE=.
        if (i == offset + len - 2) {
            int d = ((data[i] & 0x0ff) << 16)
                    | ((data[i + 1] & 255) << 8);

            output.append(base64Alphabet[(d >> 18) & 63]);
            output.append(base64Alphabet[(d >> 12) & 63]);
            output.append(base64Alphabet[(d >> 6) & 63]);
            output.append("=");
        } else if (i == offset + len - 1) {
            // One byte left gives two characters and '=='.
            int d = (data[i] & 0x0ff) << 16;

            output.append(base64Alphabet[(d >> 18) & 63]);
            output.append(base64Alphabet[(d >> 12) & 63]);
            output.append("==");
        }
        return output;
    }
}
