package unnamed;

/**
 * Told by the tile loader thread that a tile changed (loaded, read from the cache or failed), so
 * the view can repaint.
 */
public interface CacheListener {
	/**
	 * Called on the tile loader thread, not the event thread.
	 */
	public void tileUpdated(TileBuffer tile);
}
