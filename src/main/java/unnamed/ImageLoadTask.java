package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Fetches one image on its own thread and puts it into ImageLoader's cache in place of the
 * placeholder.
 */
class ImageLoadTask implements Runnable {
	private String url;

	ImageLoadTask(String url) {
		this.url = url;
	}

	public void run() {
		Image image = ImageLoader.fetchImage(url);
		// When the fetch fails, the placeholder stays in the cache.
		if (image != null) {
			ImageLoader.cache.put(url, image);
		}
	}
}
