package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * class responsible for loading images and caching them
 *
 */
public class ImageLoader {
    public ImageLoader() {
    }

    static Hashtable cache = new Hashtable();

    public static Image loadImage(String url) {
        return loadImageFrom(url, null);
    }

    /**
     *
     * @param url - url of the image, can be relative to realUploadUrl
     * @param realUploadUrl only used if url is a relative URL
     * @return Image
     */
    public static Image loadImageFrom(String url, String realUploadUrl) {

        return loadImageInBackground(url, realUploadUrl, false);
    }

    public static Image loadImageInBackground(String url,
            String realUploadUrl,
            boolean background) {
        if (url == null)return null;

        if (!url.startsWith("http://") && realUploadUrl != null) {
            url = realUploadUrl + url;
        }
        try {
            // The cache key is the resolved URL, so the same relative path under different bases
            // is cached separately.
            Image image = (Image) cache.get(url);
            if (image == null) {
                System.out.println((("Tryinbg to get:" + url)));
                // A ':' means a network URL; otherwise a name longer than one character is loaded
                // as a resource.
                if (url.indexOf(':') != -1) {
                    System.out.println(("Loading from web"));

                    if (background == false) {
                        image = ImageLoader.fetchImage(url);
                    } else {
                        // The background task gets its own copy of the URL; this call gets no
                        // image back, so the placeholder is cached under the URL.
                        new Thread(new ImageLoadTask(url)).start();
                    }
                } else if (url.length() > 1)
                    image = Image.createImage(url);
                // A missing or failed image becomes "/wait.png" and is cached, so later calls for
                // this URL return the placeholder instead of retrying.
                if (image == null) {
                    //OOps use default image:
                    image = Image.createImage("/wait.png");
                }
                cache.put(url, image);
                System.out.println(("Ima creation ok.."));

            }
            return image;
        } catch (Exception e) {
            System.out.println(("Error while creating image:" + url));
            e.printStackTrace();

            return null;
        }
    }

    static boolean isLoadingFromWeb = false;

    /**
     * fetch image from URL, following redirects
     * @param url
     * @return
     */
    static Image fetchImage(String url) {
        Image image = null;
        HttpConnection hc = null;
        InputStream is = null;
        try {
            boolean redirect;
            // Redirects are followed with no limit, so a redirect loop never ends.
            do {

                redirect = false;
                hc = HttpLoader.openConnection(url);

                int res = hc.getResponseCode();

                if (res == HttpConnection.HTTP_TEMP_REDIRECT ||
                        res == HttpConnection.HTTP_MOVED_TEMP ||
                        res == HttpConnection.HTTP_MOVED_PERM) {
                    url = hc.getHeaderField("Location");
                    // A relative Location is resolved against the current host and port. A
                    // missing Location header throws, and the exception is caught below,
                    // returning null.
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + hc.getHost() + ":" + hc.getPort() + url;
                    redirect = true;
                    hc.close();
                } else if (res != HttpConnection.HTTP_OK) {
                } else {
                    is = hc.openInputStream();
                    image = Debug.loadImage(is);
                }
            } while (redirect);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HttpLoader.close(is, hc);
        }
        return image;
    }

}
