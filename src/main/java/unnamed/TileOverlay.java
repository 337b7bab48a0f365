package unnamed;

/**
 * An extra tile layer (source ids 8 and 9) drawn over the base map, or instead of it when it is
 * not transparent.
 */
public interface TileOverlay {
	/**
	 * x and y are grid tile indices at the internal zoom; satellite is true for layer 9.
	 */
	public String getTileUrl(int x, int y, int zoom, int gridSize, boolean satellite);

	/**
	 * Whether the base map still shows beneath this layer's tiles.
	 */
	public boolean isTransparent();
}
