package unnamed;

/**
 * A record of the "CacheRMS" store that a released tile left free, kept so that a later save can
 * overwrite it.
 */
class CacheRecord {
	/**
	 * Stays -1 until the caller sets a real record id.
	 */
	int recordId = -1;
	int size;

	/**
	 * The tile is the one that gave the record up; recordId and size are set by the caller.
	 */
	CacheRecord(TileBuffer released) {
	}
}
