/*
 * Caches map tiles in a singly linked list headed by the static head, with the most recently
 * requested tile first. getOrCreateImage finds an entry by x, y, zoom, layer and size, or creates
 * one at the head. processQueue walks the list and loads missing images from the record store
 * "CacheRMS" or from the network. Downloaded bytes get a 15-byte header holding the key and are
 * saved as records; initRms reads these back to rebuild the list when startLoader runs. Records of
 * evicted tiles are kept in freeSlots for reuse, and trimRmsSize shrinks the store as it nears 512
 * KiB. The list, its count and the store are static and shared by all callers, and lock guards the
 * list walks in getOrCreateImage, initRms and parts of processQueue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Each instance is one tile, keyed by tileX, tileY, zoom, layer and tileSize. The state codes are
 * 1 to be loaded, 2 pending, 3 loaded, 4 blank, 5 released with its record kept, and 6 to be
 * unlinked by processQueue.
 */
public class TileBuffer {
		private String url = null;
		private int layer = 0;
		/**
		 * tileX and tileY are pixel positions: buildUrl gets them divided by gridSize. offsetX and
		 * offsetY place a smaller tile inside its gridSize source tile.
		 */
		private int tileX, tileY, tileSize, zoom, offsetX, offsetY;
		/**
		 * Holds the 15-byte header plus the image bytes from readImageData until saveToRms has
		 * stored them; it is null otherwise.
		 */
		private byte[] data = null;
		public Image image;
		static LoaderTask loader = null;
		public int state = 0;
		/**
		 * -1 means no record in the store backs this tile.
		 */
		protected int rmsId = -1;
		/**
		 * Shown for tiles whose download answered with a non-OK code (state 4), so they are not
		 * requested again.
		 */
		protected static Image blankImage = Image.createImage(1, 1);

		/**
		 * Number of entries in the list. insertHead, removeLast, removeSlot and the state-6 unlink
		 * in processQueue keep it in step.
		 */
		static int cachedCount = 0;
		public Object tag = null;
		public static boolean directMode = true;
		/**
		 * maxCached bounds the list length, trimmed from the tail. maxVisible bounds how many
		 * entries processQueue may see holding an image.
		 */
		static int maxCached = 20;
		static int maxVisible = 16;
		/**
		 * Pixel size of a source tile. Tiles of any other size are cut out of one at
		 * offsetX/offsetY.
		 */
		static int gridSize = 256;
		static TileBuffer head = null;
		// pointer to the next image
		private TileBuffer next = null;
		private static RecordStore store = null;
		private static CacheListener listener = null;
		public static String extraParams = null;
		/**
		 * CacheRecord entries for records whose tiles were released but whose records still exist.
		 * saveToRms overwrites them before adding new records.
		 */
		static Vector freeSlots = new Vector();
		public static TileOverlay provider = null;
		public static boolean useProxy = false;
		public static boolean persistEnabled = true;
		/**
		 * Set by a SecurityException in fetchImage. Once set, neither fetchImage nor processQueue
		 * starts a network load.
		 */
		public static boolean downloadFailed = false;
		public static boolean verbose = false;
		static boolean stopRequested = false;
		public String debugInfo = null;
		static Object lock = new Object();
		static public String khVersion = "24";
		static public String mapVersion = "w2.66";
		static public int bytesLoaded = 0;
		static public String cacheUrl = "file:////cache/";
		/**
		 * Reused by each processQueue call to gather the tiles of one batch request.
		 */
		static private Vector pendingList = new Vector();
		public static String[] mapNames = { "GoogleMap", "GoogleSat",
				"MicrosoftMap", "MicrosoftSat", "YahooMap", "YahooSat",
				"AskDotComMap", "AskDotComSat" };

		static public String fetchUrl = "http://mob.tileproxy.example/mob/fetcher.php";
		static boolean threadStarted = false;
		/**
		 * Quadrant symbols for buildQuadKey, in the order top-left, top-right, bottom-left,
		 * bottom-right.
		 */
		private char[] khKeys = { 'q', 'r', 't', 's' }, tileDigits = { '0', '1',
				'2', '3' };
		static Image sharedImage = null;

		
		public static void startLoader() {
			// threadStarted keeps a second call from rebuilding the list and starting a second
			// LoaderTask.
			if (!threadStarted) {
				stopRequested = false;
				// The list is rebuilt from the record store before any tile is asked for, also
				// when the loader is restarted.
				head = null;
				cachedCount = 0;
				freeSlots.removeAllElements();
				initRms();
				loader = new LoaderTask();
				new Thread(loader).start();
				threadStarted = true;
			}
		}

		public static void stopLoader() {
			// Only sets flags. Clearing threadStarted lets a later startLoader rebuild the list
			// and start a new LoaderTask.
			stopRequested = true;
			threadStarted = false;
		}

		// create and delete a temporary record store
		private static void probeRecordStore() {
			try {
				RecordStore probe = RecordStore.openRecordStore("t-temp", true);
				probe.closeRecordStore();
				RecordStore.deleteRecordStore("t-temp");
			} catch (Exception ex) {
			}
		}

		// add the image at the beginning of the list
		protected static void insertHead(TileBuffer tile) {
			// No duplicate or size check is made here; callers trim the list to maxCached
			// afterwards.
			tile.next = head;
			head = tile;
			cachedCount++;
		}

		// remove the last element of the list and release it
		protected static boolean deleteLast() {
			if (Debug.enabled)
				System.out.println("delete last");
			boolean found = false;
			TileBuffer tile = removeLast();
			if (tile != null) {
				tile.release();
				found = true;
			}
			return found;
		}

		// remove the last element of the list
		protected static TileBuffer removeLast() {
			if (Debug.enabled)
				System.out.println("remove last");
			// Walks the whole list to find the tail. beforeLast stays null when the list has one
			// element, and in that case head is cleared instead.
			TileBuffer found = head, beforeLast = null;
			if (found != null) {
				while (found.next != null) {
					beforeLast = found;
					found = found.next;
				}
				if (beforeLast != null)
					beforeLast.next = null;
				else
					head = null;
				// The count drops whether the list had one entry or many.
				cachedCount--;
			}
			return (found);
		}

		// remove the element from the list (without deleting it)
		protected static void removeSlot(TileBuffer toRemove) {
			if (Debug.enabled)
				System.out.println("remove " + toRemove);
			// If toRemove is not in the list, nothing changes and cachedCount is left as it is.
			TileBuffer tp = head;
			if (head == toRemove) {
				head = toRemove.next;
				toRemove.next = null;
				cachedCount--;
			} else if (head != null)
				while (tp.next != null) {
					if (tp.next == toRemove) {
						tp.next = toRemove.next;
						toRemove.next = null;
						cachedCount--;
						break;
					}
					tp = tp.next;
				}
		}

		public static void setBufferSize(int n) {
			if (Debug.enabled)
				System.out.println("Set buffer size:" + n + " current:"
						+ maxCached);
			// Evicts from the tail, the least recently requested end, since hits are moved to the
			// head. For example, with 12 entries and n = 10 there are two deleteLast calls, and
			// each released record goes into freeSlots.
			while (cachedCount > n)
				TileBuffer.deleteLast();
			maxCached = n;
		}

		public static void setListener(CacheListener listen) {
			listener = listen;
		}

		public static int countPending() {
			TileBuffer tp = head;
			int count = 0;
			// Counts only state 1. Tiles already in a batch (state 2) are not included.
			while (tp != null) {
				if (tp.state == 1)
					count++;
				tp = tp.next;
			}
			return count;
		}

		/**
		 * Tries a bundled resource named after cacheKey first. If it exists, image is set and
		 * state stays 1; processQueue then skips the tile because its image is not null.
		 */
		protected TileBuffer(int x, int y, int z, int sat, int size) {
			tileX = x;
			tileY = y;
			zoom = z;
			layer = sat;
			tileSize = size;
			state = 1; // not loaded
			offsetX = 0;
			offsetY = 0;
			// check if it is in the file
			Image im;
			try {
				String fileUrl = "/cache/" + cacheKey();
				if (Debug.enabled)
					System.out.println("checking:" + fileUrl);
				im = Image.createImage(fileUrl);
				if (Debug.enabled)
					System.out.println("OK----------");
				url = fileUrl;
				image = im;
			} catch (Exception ex) {
				debugInfo = "not in file, id:" + rmsId;
				if (image != null)
					return;
				String u;
				// With size 64 and gridSize 256, tileX 450 lies in source column 450/256 = 1.
				// There xInGrid is 194, so offsetX = (194/64)*64 = 192.
				if (TileBuffer.gridSize == size) {
					u = buildUrl(tileX / TileBuffer.gridSize, tileY / TileBuffer.gridSize, z,
							sat);
					// useProxy is set by readImageData after an IOException, so only tiles built
					// afterwards are wrapped in the conversion URL.
					if (useProxy) {
						u = "http://tileproxy.example/convert.php?in=jpg&out=png&url="
								+ Debug.urlEncode(u);
						if (extraParams != null)
							u += extraParams;
					}
				} else {
					/* crop the image */
					int xInGrid = tileX % TileBuffer.gridSize, yInGrid = tileY % TileBuffer.gridSize;
					offsetX = (xInGrid / size) * size;
					offsetY = (yInGrid / size) * size;
					u = buildUrl(tileX / TileBuffer.gridSize, tileY / TileBuffer.gridSize, z,
							sat);
					// In direct mode the raw source URL is kept, and the offsets travel in
					// sendBatchRequest instead; otherwise the proxy URL does the crop.
					if (!directMode)
						 u = ("http://tileproxy.example/convert.php?in="
							+ (sat % 2 == 1 ? "jpg" : "png") + "&out=png&offx="
							+ offsetX + "&offy=" + offsetY + "&sizex=" + size
							+ "&sizey=" + size + "&url=" + Debug.urlEncode(u));
					if (Debug.enabled)
						System.out.println("URL:" + u);
				}
				url = u;
			}
		}

		public String cacheKey() {
			// tileX 512, tileY 256, zoom 10, layer 1 and size 256 give "2-1-10-1-256", which is
			// also the bundled resource name.
			return (tileX / tileSize) + "-" + (tileY / tileSize) + "-" + zoom
					+ "-" + layer + "-" + tileSize;
		}

		public static String buildQuadKey(int x, int y, int zoom, char[] keys) {
			// Produces 17 - zoom symbols, halving mm each step to choose a quadrant. At zoom 15
			// with x=3, y=1 and tileDigits: mm=2 gives '1' and x=1; then mm=1 gives '3'; the
			// result is "13".
			int mm = 1 << (17 - zoom);
			StringBuffer buf = new StringBuffer();
			// create the quad key string
			for (int i = 16; i >= zoom; i--) {
				mm /= 2;
				if (y < mm)
					if (x < mm)
						buf.append(keys[0]);
					else {
						buf.append(keys[1]);
						x -= mm;
					}
				else if (x < mm) {
					buf.append(keys[2]);
					y -= mm;
				} else {
					buf.append(keys[3]);
					x -= mm;
					y -= mm;
				}
			}
			return buf.toString();
		}

		protected String buildUrl(int x, int y, int zoom, int sat) {
			String url = null;
			// The switch below branches on the layer field, while sat only picks variants within a
			// branch. The constructor passes the same value for both.
			boolean satellite = false;
			if (sat % 2 == 1) // if equals 1 or 3 , it is sat
				satellite = true;
			switch (layer) {
			case 0: {
				// //http://mt0.google.com/mt?n=404&v=w2t.99&x=140&y=154&zoom=11
				url = "http://mt.google.com/mt?v=" + mapVersion + "&x=" + x
						+ "&y=" + y + "&zoom=" + zoom;
			}
				break;
			case 1:
			case 2:
			case 3: {
				// n is the tile count per axis. Rows outside 0..n-1 get a transparent image, while
				// columns wrap: at zoom 15, n=4, so x=5 becomes 1 and x=-1 becomes 3.
				int n = 1 << (17 - zoom);
				if ((y < 0) || ((n - 1) < y))
					return "http://www.google.com/mapfiles/transparent.gif";
				if ((x < 0) || (((n - 1) < x))) {
					x = x % n;
					if (x < 0)
						x += n;
				}
				// Sat
				StringBuffer buf = new StringBuffer();
				char[] keys;
				
				if (sat == 1) {
					// Google sat or terrain
					keys = khKeys;
					buf.append("http://kh.google.com/kh?v=" + khVersion
							+ "&t=t");
				} else {
					keys = tileDigits;
					// Virtualearth
					buf.append("http://");
					
					if (sat == 3) {
						buf.append("h0");
					} else {
						buf.append("r0");
						
					}
					buf.append(".ortho.tiles.virtualearth.net/tiles/");
					if (sat == 3) {
						buf.append('h');
					} else {
						buf.append('r');
					}
				}
				buf.append(buildQuadKey(x, y, zoom, keys));
				char lastKey = buf.charAt(buf.length() - 1);
				if (sat == 3) {
					buf.append(".jpg?g=1");
					buf.setCharAt(8, lastKey);
				} else if (sat == 2) {
					buf.append(".png?g=1");
					buf.setCharAt(8, lastKey);
				}
				url = buf.toString();
			}
				break;
			case 8:
			case 9:
				// With no provider the URL stays null, and fetchImage then marks the tile state 6.
				if (provider != null)
					url = provider.getTileUrl(x, y, zoom, gridSize, sat != 8);
				break;
			case 4:
			case 5:
				/**
				 * http://tiles.ask.com/map/15/ 16370/ 13246
				 * http://tiles.ask.com/sat/15/ 16370/ 13246
				 **/
				int n = 1 << (17 - zoom);
				x = x - n / 2;
				y = y - n / 2;
				String path = "map/";
				if (satellite)
					path = "sat/";
				url = "http://tiles.ask.com/" + path + (zoom + 2) + "/" + x
						+ "/" + y;
				break;
			case 6:
			case 7: {
				// API:
				// aerialtile.maps.yimg.com/tile?v=1.4&t=a&x=124&y=94&z=19
				// map:
				// http://png.maps.yimg.com/png?v=3.1.0&t=m&x=8&y=5&z=4&r=1
				url = (layer == 6 ? "http://png.maps.yimg.com/png?v=3.1.0"
						: "http://aerial.maps.yimg.com/tile?v=1.4&t=a");
				// the y axis is inverted
				int mm = (1 << (17 - zoom)) >> 1;
				url += "&x=" + x + "&y=" + (mm - 1 - y) + "&z=" + (zoom + 1);
			}
				break;
			}
			return (url);
		}

		public static void cleanBuffer() {
			if (Debug.enabled)
				System.out.println("SYNCHRO: clean buffer");

			TileBuffer tp = head;
			while (tp != null) {
				// Tiles still loading are dropped. A tile with a record goes to 5, which
				// getOrCreateImage turns back to 1 on the next request; one without goes to 6 for
				// processQueue to unlink.
				if (tp.state == 1 || tp.state == 2) {
					if (tp.rmsId != -1) {
						tp.state = 5; // release
					} else {
						tp.state = 6; // delete
					}
				}
				tp = tp.next;
			}
			if (Debug.enabled)
				System.out.println("SYNCHRO: clean buffer done");

		}

		// convert the byte array to an int (big-endian)
		protected static int readBigEndian(byte[] data, int start, int nb) {
			int val = 0;
			while (nb-- > 0) {
				// Bytes are signed in Java, so negatives are shifted back to 0..255. For example,
				// bytes 0x01 and 0xFF read as 1*256 + 255 = 511.
				int a = data[start++];
				if (a < 0)
					a = 256 + a;
				val = (val << 8) + a;
			}
			return (val);
		}

		// write the value as count big-endian bytes
		protected static void writeBigEndian(ByteArrayOutputStream out,
				int value, int count) {
			// Writes the lowest count bytes, most significant first, so with count 2 values of 65536
			// or more are truncated.
			while (count-- > 0) {
				// value 300 with count 2 writes 1 then 44.
				out.write((value >> (count * 8)) & 0xFF);
			}
		}

		protected static void initRms() {
			synchronized (lock) {
				try {
					// Record layout: x, y and zoom as 4 bytes each, layer as 1 byte, size as 2
					// bytes, then the image bytes from offset 15.
					store = RecordStore.openRecordStore("CacheRMS", true);
					if (Debug.enabled) {
						System.out.println("RMS: There are: "
								+ store.getNumRecords() + "records... Size:"
								+ store.getSize() + " Avail:"
								+ store.getSizeAvailable());
					}
					RecordEnumeration re = store.enumerateRecords(null, null,
							true);

					while (re.hasNextElement()) {
						int currentId = re.nextRecordId();
						if (Debug.enabled)
							System.out.println("Trying to read:" + currentId
									+ " size:" + store.getRecordSize(currentId));
						byte[] data = store.getRecord(currentId);
						try {
							int x = readBigEndian(data, 0, 4);
							int y = readBigEndian(data, 4, 4);
							int z = readBigEndian(data, 8, 4);
							// The layer byte is read signed, the same width readImageData wrote it
							// with.
							int sat = data[12];
							int size = readBigEndian(data, 13, 2);
							if (Debug.enabled)
								System.out.println("RSM, reading" + x + " "
										+ y + " " + z + " numsat:" + sat
										+ " size:" + size);
							TileBuffer currentImage = new TileBuffer(x, y, z,
									sat, size);
							currentImage.rmsId = currentId;
							// Only the key is restored here; the image bytes are read later by
							// loadFromRms once the tile is requested and processed.
							currentImage.state = 5; // released | RMS
							// Beyond maxCached the tile is released rather than listed, so its
							// record joins freeSlots for reuse instead of being deleted.
							if (cachedCount >= maxCached) {
								if (Debug.enabled) {
									System.out.println("delete, count:"
											+ cachedCount + " nbima:"
											+ maxCached);
								}
								currentImage.release();
							} else {
								insertHead(currentImage);
							}
						} catch (Exception ex2) {
							System.out
									.println("ERROR: RMS initialisation, (removing it) cache:"
											+ currentId);
							store.deleteRecord(currentId);
						}
					}
					store.closeRecordStore();
					store = null;
				} catch (Exception ex) {
					try {
						if (store != null) {
							System.out.println("I am closing it...");
							store.closeRecordStore();
							System.out.println("Close ok...");
						}
					} catch (Exception ex2) {
						ex.printStackTrace();
					}
					store = null;
					System.out
							.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n"
									+ ex);
					removeAllRms();
				}
			}
		}

		public static void removeAllRms() {
			// The store is deleted only when persistence is on, but freeSlots is always emptied,
			// since its record ids refer to the store.
			if (persistEnabled) {
				try {
					if (Debug.enabled)
						System.out.println("removing all RMS " + store);
					if (store != null)
						store.closeRecordStore();
					if (Debug.enabled)
						System.out.println("removing all RMS 1");
					RecordStore.deleteRecordStore("CacheRMS");
					System.out.println("remving all RMS OK");

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			freeSlots.setSize(0);
		}

		protected boolean loadFromRms() {
			// Works only for a tile that has a record and no image. The header fields overwrite
			// the tile's key with what the record holds.
			if (rmsId != -1 && image == null) {
				try {
					if (store == null)
						store = RecordStore.openRecordStore("CacheRMS", true);
					if (Debug.enabled)
						System.out.println("Trying to read:" + rmsId
								+ " size:" + store.getRecordSize(rmsId));
					byte[] data = store.getRecord(rmsId);
					try {
						tileX = readBigEndian(data, 0, 4);
						tileY = readBigEndian(data, 4, 4);
						zoom = readBigEndian(data, 8, 4);
						layer = data[12];
						tileSize = readBigEndian(data, 13, 2);
						image = Image.createImage(data, 15, data.length - 15);
						state = 3;
						if (Debug.enabled) {
							System.out.println("getFrom RMS: Create image:"
									+ image + " at pos:" + rmsId);
						}
						return (true);
					} catch (Exception ex2) {
						// A record that fails to decode is deleted and the tile drops back to
						// state 1, so the caller may download it instead.
						store.deleteRecord(rmsId);
						state = 1; // not loaded..but not good
						rmsId = -1;
						System.out
								.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:"
										+ rmsId	+ " exception:" + ex2);
						return (false);
					}
				} catch (InvalidRecordIDException ex0) {
					System.out
							.println("getFromRMS: Exception during RMS invalid recordid: \n"
									+ rmsId);
					// The record no longer exists, so the id is forgotten and a later pass
					// downloads the tile.
					rmsId=-1;
					return (false);
				} catch (Exception ex) {
					System.out
							.println("getFromRMS: Exception during RMS reading...I \n"
									+ ex);
					return false;
				}
			}
			return false;
		}

		protected void preLoad() {
		}

		protected void postLoad() {
		}

		// find the smallest free record larger than size
		CacheRecord findFreeSlot(int size) {
			System.out
					.println("trying to find space for my :" + size);
			int bestSize = 1024 * 1024;
			CacheRecord cur = null;
			Enumeration e = freeSlots.elements();
			while (e.hasMoreElements()) {
				CacheRecord elem = (CacheRecord) e.nextElement();
				// Best fit among records strictly larger than size and under 1 MiB. For size 6000
				// among 5000, 9000 and 7000 it picks 7000; an equal size is never chosen.
				if (elem.size > size && elem.size < bestSize) {
					bestSize = elem.size;
					cur = elem;
				}
			}
			if (cur != null) {
				System.out.println("Found cur:" + cur.recordId + " Size:"
						+ cur.size);
			} else {
				System.out.println("Not found...");
			}
			return cur;
		}

		void trimRmsSize() {
			try {
				if (store == null)
					store = RecordStore.openRecordStore("CacheRMS", true);

				System.out.println("Checkd used RMS, size:" + store.getSize());
				final int delta = 32 * 1024;
				int target = store.getSize() + delta;
				// Loops while the store size plus 32 KiB exceeds 512 KiB. Each pass deletes a free
				// record or, with none left, evicts the tail tile, whose record then becomes free
				// for the next pass.
				while (target > 512*1024) {
					System.out.println("Checkd used RMS, size:" + store.getSize());
					if (freeSlots.size() > 0) {
						CacheRecord elem = (CacheRecord) freeSlots
								.firstElement();
						System.out.println("Deleting element:" + elem.recordId
								+ " size:" + elem.size);
						store.deleteRecord(elem.recordId);
						freeSlots.removeElement(elem);
					} else {
						deleteLast();
					}
					int newSize = store.getSize() + delta;
					// If a pass frees nothing, the loop stops here instead of spinning.
					if (target == newSize) {
						System.out
								.println("Size did not changed...might be an error!");
						return;
					}
					target = newSize;
				}
				probeRecordStore();
			} catch (Exception e) {
				
			}
		}

		protected void saveToRms() {
			try {
				if (store == null)
					store = RecordStore.openRecordStore("CacheRMS", true);
				// Needs data as built by readImageData. A free record is overwritten first;
				// otherwise a new record is added.
				CacheRecord slotFree = findFreeSlot(data.length);
				if (slotFree != null) {
					store.setRecord(slotFree.recordId, data, 0, data.length);
					rmsId = slotFree.recordId;
					freeSlots.removeElement(slotFree);
				} else {
					// A new record needs 10000 bytes of headroom above its length. Without that
					// room the cache shrinks by one entry instead.
					if (store.getSizeAvailable() > (data.length + 10000)) {
						rmsId = store.addRecord(data, 0, data.length);
						if (Debug.enabled)
							System.out.println("RMS: Save one RMS:" + rmsId);
						if (Debug.enabled) {
							System.out
									.println("--------------------------\nsaveOneRMS:!\nCurrent size:"
											+ store.getSize()
											+ "\nsize avail:"
											+ store.getSizeAvailable() + "\n");
						}
						// The store is closed after an add; the lazy open in other methods reopens
						// it.
						store.closeRecordStore();
						store = null;
					} else {
						System.out
								.println("saveOneRMS: not enoug space in RMS (remaining:"
										+ store.getSizeAvailable());
							setBufferSize(maxCached - 1);
					}
				}
				trimRmsSize();
			} catch (RecordStoreFullException ex) {
				try {
					System.out
							.println("saveOneRMS: record store full!\nCurrent size:"
									+ store.getSize()
									+ "\nsize avail:"
									+ store.getSizeAvailable()
									+ "\n"
									+ ex);
				} catch (Exception e) {
				}
				setBufferSize(maxCached - 1);
			} catch (Exception ex) {
				try {
					if (store != null)
						store.closeRecordStore();
				} catch (Exception e) {
					System.out.println("Error while closing record store...");
				}
				store = null;
				ex.printStackTrace();
			}
		}

		protected void readImageData(InputStream is, int len) {
			data = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The header goes first, so the saved record has the layout initRms and loadFromRms
			// read.
			writeBigEndian(out, tileX, 4);
			writeBigEndian(out, tileY, 4);
			writeBigEndian(out, zoom, 4);
			out.write(layer);
			// The size field holds the tile size that initRms and loadFromRms read back. When len is
			// 0 (a plain GET), the loop reads until end of stream, because --len never reaches 0 again.
			writeBigEndian(out, tileSize, 2);


			try {
				if (Debug.enabled)
					System.out.println("Start loading...");
				while (true) {
					int b = is.read();
					if (b == -1)
						break;
					bytesLoaded++;

					out.write(b);
					if (--len == 0)
						break;
				}
				if (Debug.enabled)
					System.out.println("loading ok2...");
				data = out.toByteArray();
				if (Debug.enabled)
					System.out.println("loading ok2.1...");
				// The 15 header bytes are stripped before decoding; data keeps them for saveToRms.
				byte[] resData = new byte[data.length - 15];
				System.arraycopy(data, 15, resData, 0, resData.length);
				if (Debug.enabled)
					System.out.println("array copy ok..."+resData.length+" ");
				image = Image.createImage(resData, 0, resData.length);
				if (Debug.enabled)
					System.out.println("loading ok3...");
				if (Debug.traceLoading && verbose) {
					postLoad();
				}
				// With persistence off the image is kept only in memory and nothing is written to
				// the store.
				if (!persistEnabled) {
					if (Debug.enabled)
						System.out.println("Je met buff a null");
					data = null;
					return;
				}
				// image is loaded, save it to the RMS

				if (Debug.enabled)
					System.out.println("Image loading ok....");
				saveToRms();
				
				data = null;
			} catch (IOException ex) {
				System.out.println("Switching to proxy download....");
				// Affects only tiles constructed afterwards, because the constructor reads
				// useProxy when it builds the URL.
				useProxy = true;
			} catch (Exception e) {
				System.out.println("EXCEPTION in CreateImage...");

				e.printStackTrace();
				System.out.println("CA MERDE... length:" + (data == null ? 0 : data.length));
				data = null;
			}
		}

		/**
		 * Walks the list once. In direct mode, every tile in state 1 without an image is read from
		 * the record store or else, unless the network is locked, gathered into one batch;
		 * otherwise only the first such tile is fetched, synchronously. The walk
		 * also unlinks state-6 tiles and unloads one tile when more than maxVisible images are
		 * loaded.
		 */
		public static boolean processQueue() {
			boolean pendingLoading = false;
			int loadedCount = 0;
			int steps = 0;
			TileBuffer tp = head, t_prev = null;
		
			pendingList.removeAllElements();
			try {
				while (tp != null) {
					// In non-direct mode pendingLoading limits each pass to one synchronous fetch.
					if (tp.image == null && tp.state == 1 && !pendingLoading) {
						try {
							if (Debug.traceLoading && verbose) {
								tp.preLoad();
							}
							if (tp.state == 1) {
								if (directMode) {
									// A stored copy is used in preference to the network, which
									// the lock keeps out.
									if (tp.loadFromRms()) {
										if (listener != null)
											listener.tileUpdated(tp);
									} else if (!downloadFailed)
										pendingList.addElement(tp);
								} else {
									tp.fetchImage();
									pendingLoading = true;
								}
							}
						} catch (OutOfMemoryError ex) {
							new Alert("ERROR",
									"You are running out of memory. Reduce the cache size...",
									null, AlertType.ERROR);
							System.gc();
						} catch (Exception ex) {
							new Alert("ERROR",
									"Critic error. Please report it to support@tileproxy.example. \n\nError:"
											+ ex, null, AlertType.ERROR)
									.setTimeout(Alert.FOREVER);
							ex.printStackTrace();
						}
                        // if the state is 6, it means we can delete it
					} else if (tp.state == 6) {
						synchronized (lock) {
							if (t_prev != null)
								t_prev.next = tp.next;
							else
								head = tp.next;
							cachedCount--;
							tp.release();
							// Stepping back to t_prev makes the advance below go to the entry
							// after the removed one. When the head itself is removed, tp becomes
							// null and the walk ends for this pass.
							tp = t_prev;
						}
					} else {
						if (tp.image != null) {
							loadedCount++;
						}
					}
					synchronized (lock) {
						if (tp != null) {
							t_prev = tp;
							tp = tp.next;
						}
					}
					steps++;
					// Only reports a suspected cycle; the walk continues.
					if (steps > 1000) {
						System.out.println("Error in get Image");
						dumpCache();
					}
				}
				if (pendingList.size() > 0) {
					sendBatchRequest(pendingList);
					// The batch can fill new tiles, so the list is cut back to maxCached
					// afterwards.
					while (cachedCount > maxCached) {
						TileBuffer.deleteLast();
					}
				}
				// check if there is no to much visible tiles
				if (loadedCount > maxVisible) {
					// Picks the last loaded tile in the list, which is the least recently used. A
					// tile with a record stays in the list and keeps it for a later reload; any
					// other tile is removed and released.
					TileBuffer cur = head;
					TileBuffer ima = null;
					// Only one tile is unloaded per call, so a larger excess is drained over
					// several calls.
					synchronized (lock) {
						while (cur != null) {
							if (cur.state == 3)
								ima = cur;
							cur = cur.next;
						}
						// unload the last image
						if (ima != null) {
							if (ima.rmsId != -1) {
								ima.image = null;
								ima.state = 5; // its a flag
							} else {
								removeSlot(ima);
								ima.release();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pendingLoading;
		}

		public static void sendBatchRequest(Vector newTile) {
			HttpConnection conn = null;
			DataInputStream din = null;
			DataOutputStream dos = null;
			StringBuffer resp = new StringBuffer();
			if (newTile.size() == 0)
				return;
			// Each reqN is input format|png|offsetX|offsetY|size|size|index into the deduplicated
			// source URLs, sent as tileN. For example, one layer-1 tile cropped at 64,0 with size
			// 64 gives "nbReq=1&req0=jpg|png|64|0|64|64|0&tile0=...". Crops of one source share a
			// tile index.
			StringBuffer body = new StringBuffer("nbReq=" + newTile.size());
			// Example:
			// req0=png|png|0|0|256|256&req1
			// =jpg|png|256|256|256|256&tile0=http://ta0.virtualearth.net&tile1=
			// http://ta1.virtualearth.net
			Vector sourceUrls = new Vector();
			for (int i = 0; i < newTile.size(); i++) {
				TileBuffer tp = (TileBuffer)newTile.elementAt(i);
				// Marked pending before the request, so later passes do not queue the tile again.
				tp.state = 2; // pending
				String baseUrl = Debug.urlEncode(tp.url);
				if (sourceUrls.indexOf(baseUrl) == -1)
					sourceUrls.addElement(baseUrl);
				body.append("&req" + i + "=" + (tp.layer % 2 == 1 ? "jpg" : "png")
						+ "|png|" + tp.offsetX + "|" + tp.offsetY + "|"
						+ tp.tileSize + "|" + tp.tileSize + "|"
						+ sourceUrls.indexOf(baseUrl));
			}
			for (int i = 0; i < sourceUrls.size(); i++)
				body.append("&tile" + i + "=" + sourceUrls.elementAt(i));
			if (TileBuffer.extraParams != null)
				body.append(TileBuffer.extraParams);
			System.out.println(body);
			try {
				try {
					Debug.log("before open");
					System.out.println("Sending:" + fetchUrl.toString());
					conn = HttpLoader.openConnection(fetchUrl);
					conn.setRequestMethod(HttpConnection.POST);
					Debug.log("before post");
					byte[] bodyBytes = body.toString().getBytes();
					conn.setRequestProperty("Content-Length", Integer
							.toString(bodyBytes.length));
					conn
							.setRequestProperty("Content-type",
									"application/x-www-form-urlencoded");
					dos = conn.openDataOutputStream();
					for (int i = 0; i < bodyBytes.length; i++) {
						dos.writeByte(bodyBytes[i]);
					}
					resp.append(conn.getResponseMessage() + "\r\n");
					din = new DataInputStream(conn.openInputStream());
					conn.getLength();
					// The response is read in request order: for each tile, a short status and an
					// int length, then, on OK, that many image bytes.
					for (int i = 0; i < newTile.size(); i++) {
						int code = din.readShort();
						int size = din.readInt();
						try {
							TileBuffer tp = (TileBuffer) newTile.elementAt(i);

							if (code == HttpConnection.HTTP_OK)
								tp.readImageData(din, size);
							else {
								tp.image = null;
								System.out.println("Null ima...");
							}
							// Loaded, or a blank "NOT AVAILABLE" tile as a failed GET gives.
							tp.state = (tp.image != null) ? 3 : 4;
							if (tp.image == null)
								tp.image = blankImage;
							if (listener != null)
								listener.tileUpdated(tp);
						} catch (Exception e) {
							e.printStackTrace();
							Debug.logException(e);
							Debug.log(e.toString());
						}
					}
					din.close();
				} catch (IOException e) {
					e.printStackTrace();
					resp.append("ERROR!");
				}
			} finally {
				try {
					// Close errors are ignored so each of the three closes is attempted.
					if (conn != null)
						conn.close();
				} catch (IOException e) {
				}
				try {
					if (din != null)
						din.close();
				} catch (IOException e) {
				}
				try {
					if (dos != null)
						dos.close();
				} catch (IOException e) {
				}
			}
		}

		public void release() {
			releaseImage(false);
		}

		public void releaseImage(boolean freeRms) {
			try {
				// With freeRms the record is deleted. Otherwise it joins freeSlots with its
				// current size for saveToRms to overwrite. In both cases the tile loses its
				// record, so a reload must come from the network.
				if (rmsId != -1) {
					if (store == null)
						store = RecordStore.openRecordStore("CacheRMS", true);
					if (freeRms) {
						if (Debug.enabled)
							System.out.println("Deleting record:" + rmsId);
						store.deleteRecord(rmsId);
					} else {
						// keep the entry for reuse
						CacheRecord elem = new CacheRecord(this);
						elem.recordId = rmsId;
						elem.size = store.getRecordSize(rmsId);
						freeSlots.addElement(elem);
						System.out.println("Adding element:" + elem.recordId
								+ " size:" + elem.size);
					}
					rmsId = -1;
				}
				image = null;
				data = null;
			} catch (Exception ex) {
				System.out.println("ERROR in bufferImage.delete()");

				ex.printStackTrace();
			}
		}

		void fetchImage() {
			HttpConnection hc = null;
			InputStream is = null;
			try {
				// A stored copy is used before any network access.
				if (loadFromRms()) {
					if (listener != null)
						listener.tileUpdated(this);
					return;
				}
				if (downloadFailed)
					return;
				if (Debug.enabled) {
					System.out.println("Try to load:" + url);
				}
				if (url == null) {
					state = 6; // kill that buffer next
					return;
				}
				hc = HttpLoader.openConnection(url);
				hc.setRequestMethod(HttpConnection.GET);
				hc.setRequestProperty("Referer", "http://tiles.ask.com");
				hc
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) Gecko/20061010 Firefox/2.0");
				int rc = hc.getResponseCode();
				if (rc == HttpConnection.HTTP_OK) {
					// Listeners are told twice: once when the body starts (state 2) and once after
					// decoding (state 3).
					state = 2; // load pending
					if (listener != null)
						listener.tileUpdated(this);
					is = hc.openInputStream();
					String type = hc.getType();
					if (Debug.enabled) System.out.println("Type:" + type);
					readImageData(is, 0);
					
					state = 3; // loaded
					// A new image may push the list over maxCached, so the tail is evicted here.
					while (cachedCount > maxCached) {
						TileBuffer.deleteLast();
					}
					if (listener != null)
						listener.tileUpdated(this);
					// The URL is dropped after success. If the tile later needs a network load
					// again, the null check above marks it state 6.
					url = null;
				} else {
					if (Debug.enabled) System.out.println("Response code:"+ rc);
					state = 4; // blank image
					image = blankImage;
					if (listener != null)
						listener.tileUpdated(this);
				}
			} catch (IllegalArgumentException e) {
				System.out.println("Illegal argument exception: url:"	+ url);				
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("ERROR while fetching image:"	+ e);
				// A network error marks the tile for removal by processQueue; a later request
				// creates it anew.
				state = 6;
			} catch (SecurityException e) {
				downloadFailed = true;
			} catch (ClassCastException ex) {
				System.out.println("URL was:" + url);
				throw new IllegalArgumentException("Not an HTTP URL");
			} finally {
				try {
					if (is != null)
						is.close();
					
					if (hc != null)
						hc.close();
				} catch (IOException ioe) {
					// A close failure is rethrown unchecked through rethrow, since fetchImage
					// declares no checked exceptions.
					throw TileBuffer.<RuntimeException>rethrow(ioe);
				}
			}
		}

		boolean matchesKey(int x, int y, int z, int s, int size) {
			// All five key fields must be equal; tiles of the same place in other sizes or layers
			// are separate entries.
			if (tileX != x)
				return (false);
			if (tileY != y)
				return (false);
			if (zoom != z)
				return (false);
			if (layer != s)
				return (false);
			if (tileSize != size)
				return (false);
			return (true);
		}

		public static void dumpCache() {
			System.out
					.println("----------------------------------------------");
			System.out.println(describeCache());
			System.out
					.println("----------------------------------------------");

		}

		public static String describeCache() {
			StringBuffer res = new StringBuffer();
			TileBuffer tp = head;
			int slot = 1;
			res.append("Total: " + cachedCount + " m_nbIma:" + maxCached
					+ " m_nbImaVis:" + maxVisible + "\n");
			try {
				// If the store cannot be opened, its summary line is left out and the rest is
				// still listed.
				if (store == null)
					store = RecordStore.openRecordStore("CacheRMS", true);
				res.append("RecordStore, size:" + store.getSize() + " avail:"
						+ store.getSizeAvailable() + " Number:"
						+ store.getNumRecords() + "\n");
				res.append("*********************\n");
			} catch (Exception ex) {
			}

			Enumeration e = freeSlots.elements();
			while (e.hasMoreElements()) {
				CacheRecord elem = (CacheRecord) e.nextElement();
				res.append("elemRms:" + elem.recordId + " size:" + elem.size + "\n");

			}
			while (tp != null) {
				res.append("Slot[" + slot++ + "]:");
				res.append(" rmsID:" + tp.rmsId + " state:" + tp.state
						+ " ima:" + (tp.image == null ? "null" : "ok")
						+ " c:" + cachedCount + " x:" + tp.tileX + " y:"
						+ tp.tileY + " " + tp.zoom + " sat:" + tp.layer
						+ " " + tp + " next:" + tp.next + " \n");
				tp = tp.next;
			}
			return res.toString();
		}

		public static TileBuffer getImage(int x, int y, int z, int sat,
				int size) {
			return getOrCreateImage(x, y, z, sat, size, true);
		}

		public static TileBuffer getOrCreateImage(int x, int y, int z, int sat,
				int size, boolean createIfNotExisting) {
			int n = 0;
			TileBuffer tp, tp_prev = null;
			int steps = 0;
			// The whole search and any insert run under lock, so two callers cannot add the same
			// key twice.
			synchronized (lock) {
				tp = head;
				try {
					while (tp != null) {
						if (tp.matchesKey(x, y, z, sat, size)) {
							synchronized (lock) {
								// A hit is moved to the head, which keeps the tail as the eviction
								// end.
								if (tp != head) {
									if (tp_prev != null)
										tp_prev.next = tp.next;
									tp.next = head;
									head = tp;
								}
							}
							// A released tile goes back to state 1, so processQueue reloads it,
							// first from its record if it still has one.
							if (tp.state == 5) // released
								tp.state = 1; // to be loaded again
							return (tp);
						}
						tp_prev = tp;
						tp = tp.next;
						steps++;
						if (steps > 1000) {
							System.out.println("Error in get Image");
							dumpCache();
						}
					}
					if (createIfNotExisting) {
						if (Debug.enabled) {
							System.out.println(" Image not in cache, loading....at pos:" + n);
						}
						// The list is not trimmed here; processQueue and fetchImage cut it back to
						// maxCached.
						TileBuffer tile = new TileBuffer(x, y, z, sat, size);
						insertHead(tile);
						return (tile);
					} else
						return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		public String toString() {
			return "bufferImage, x:" + tileX + " y:" + tileY + " zoom:" + zoom
					+ " size:" + tileSize + " sat:" + layer;
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is unchecked and erased, so the checked exception leaves without being
			// declared. The return type lets callers write throw before the call.
			throw (T) thrown;
		}

	}
