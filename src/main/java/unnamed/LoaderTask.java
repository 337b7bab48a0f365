package unnamed;

/**
 * The tile loader thread: sends the queued tiles until TileBuffer.stopLoader is called or a newer
 * loader has replaced this one.
 */
class LoaderTask implements Runnable {
	public void run() {
		// Ends once a stop is requested or a newer LoaderTask becomes TileBuffer.loader.
		while (!TileBuffer.stopRequested && TileBuffer.loader == this) {
			TileBuffer.processQueue();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt also ends the thread.
				return;
			}
		}
	}
}
