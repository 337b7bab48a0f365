package unnamed;

/**
 * A view told when a marker changed, e.g. when its image has arrived.
 */
public interface Viewable {
	/**
	 * The argument is the marker that changed.
	 */
	public void onUpdate(Marker marker);
}
