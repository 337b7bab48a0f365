/*
 * Callbacks for an HttpLoader: named and whole loads, raw response streams with their connection,
 * and status codes.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public interface ResourceListener {
    public boolean onLoadedNamed(HttpLoader loader, String name);
    
    public boolean handleStream(InputStream in, HttpConnection conn);

    public void onLoaded(HttpLoader loader);
    
    public void onStatus(int status);
}
