package unnamed;

/**
 * Told by the map of a selected marker, of a view left still for a while, and of each key, which
 * it may veto by returning false.
 */
public interface CanvasListener {
	/**
	 * canvas is the map that raised the event, so one listener can serve several maps.
	 */
	public void onMarkerSelected(MapCanvas canvas, Marker marker);

	public void onViewIdle(MapCanvas canvas);

	public boolean onKeyPressed(MapCanvas canvas, int keyCode);
}
