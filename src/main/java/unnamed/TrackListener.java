package unnamed;

/**
 * Told when a track is registered, when its load ends and when it has been saved.
 */
public interface TrackListener {
	public void trackAdded(GpsTrack track);

	/**
	 * A call separate from trackAdded: registration and end of loading are told apart.
	 */
	public void trackLoaded(GpsTrack track);

	public void trackSaved(GpsTrack track);
}
