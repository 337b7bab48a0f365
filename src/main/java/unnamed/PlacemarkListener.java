/*
 * Two callbacks, each given a GpsTrack and a Marker.
 */
package unnamed;

public interface PlacemarkListener {
	public void handle(GpsTrack track, Marker marker);
	public boolean accept(GpsTrack track, Marker marker);
}
