/*
 * Holds one map track: a list of samples kept as projected coordinate pairs, plus a Vector of
 * Marker points. It fills them either from an XML document fetched over HTTP or from a record in
 * the "GPSTrack" record store. load hands the URL to an HttpLoader with this object as its
 * listener, and handleStream feeds the stream to parseXml, which walks the XML events once,
 * collects markers, styles and track coordinates, and then notifies the static listener and the
 * per-track secondListener. Stored tracks use an 88-byte header, then 28-byte samples, then
 * length-prefixed marker strings; save writes that layout, readHeader reads the header back, and
 * getCoordinates decodes the rest on first use. The static buffer, dataOut, tracks and listener
 * are shared by every track.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the ResourceListener that load passes to its HttpLoader, so loading results come back
 * through the methods of this class.
 */
public class GpsTrack implements ResourceListener
{
	Display display;
    /**
     * When set, parseXml writes a progress line into it, with the last description and the current
     * point count.
     */
    Alert alert;
    /**
     * The source URL as given to load, before buildUrl fills its placeholders; parseXml may
     * replace it with a network link target and append the view format to it.
     */
    String url;
    

    /**
     * Set only by loadRecord after a successful read, so the record is fetched from the store once
     * per track.
     */
    public boolean recordLoaded = false;
    /**
     * A value of -1 means not stored yet; save then adds a new record and keeps the id it returns.
     */
    int recordId = -1;  // RMS id of the gps track
    /**
     * Projected pairs: the even index holds latToY and the odd index holds lonToX, so point k sits
     * at 2k and 2k+1 and trackSize is length / 2.
     */
    public int [] coords ;
    /**
     * Per-sample time, altitude, direction and speed are filled only by getCoordinates from a
     * stored record; index i matches coordinate pair i.
     */
    public long [] times = null;
    public float [] altitudes = null;
    public float[] directions = null;
    public float[] speeds = null;
    /**
     * A single template Marker shared by all tracks; the end of an IconStyle copies it through
     * copyAt, so the template itself is not changed there.
     */
    public static Marker defaultStyle = new Marker(0.0F, 0.0F);
    /**
     * Template for new markers through copyAt; it starts as the shared defaultStyle object, and
     * parseXml replaces it on styleUrl and at the end of each IconStyle.
     */
    public Marker currentStyle = defaultStyle;
    public String name = "Noname";
    public Vector points = new Vector();
    /**
     * Bytes of the whole stored record (header, samples, markers); save builds it from buffer only
     * while it is still null.
     */
    public byte[] rawData = null;
    /**
     * One listener for all tracks, told of registration, loads and saves.
     */
    static TrackListener listener = null;
    /**
     * Per-track listener, told only when a load ends.
     */
    TrackListener secondListener = null;
    /**
     * Number of Marker entries; save writes it into header bytes 68 to 71.
     */
    int pointCount = 0;
    /**
     * Number of samples or coordinate pairs; it lives in header bytes 65 to 67.
     */
    int trackSize = 0;
    /**
     * Set when a load ends: at the end of the document, after a parse error, on an HTTP status
     * error, or in onLoaded.
     */
    boolean finished  = false;
    /**
     * Header byte 64, read by readHeader.
     */
    int trackType = 0;
    /**
     * Header bytes 72 to 79; initBuffer sets them to the current time when it writes a fresh
     * header.
     */
    long timestamp;

    public boolean modified = false;


    /**
     * Shared by all tracks; save treats every byte after its 88-byte header as 28-byte samples and
     * resets it once rawData is built.
     */
    static ByteArrayOutputStream buffer = null;
    static DataOutputStream dataOut = null;

    public static int sampleCount = 0;
    static int maxSize = 1000;
    public static int defaultIcon  = 5;

    static long lastStamp = -1;
    // all registered tracks
    public static Vector tracks = new Vector();

    /**
     * Set to 1 when a viewRefreshMode element reads exactly "onStop".
     */
    public int refreshOnStop = 0;
    private PlacemarkListener itemListener;
    // the view whose bounds fill the url placeholders, also for a network link's document
    private MapCanvas mapCanvas;

    /**
     * Does not add the track to tracks; create does that.
     */
    protected GpsTrack (Display d, String name)
    {
       this.display = d;
       this.name = name;
    }

    /**
     * Builds and registers in one step, so the shared listener hears of the new track.
     */
    public static GpsTrack create (Display d, String name)
    {
      GpsTrack t = new GpsTrack(d, name);
      GpsTrack.register(t);
      return t;
    }

    /**
     * Appends to the static list before telling the listener, so the listener already sees the
     * track in tracks.
     */
    public static void register (GpsTrack t)
    {
      tracks.addElement(t);
      if (listener != null)
         listener.trackAdded(t);
    }

    /**
     * Reads len bytes big-endian, each mapped from signed to 0..255. For example, bytes 0x01 0xFF
     * with len 2 give 1 * 256 + 255 = 511.
     */
    protected long readUnsigned (byte[] data, int ofs, int len)
    {
        long val = 0;
        while (len-- > 0)
        {
          int o = data[ofs++];
          if (o < 0)
              o = 256 + o;
          val = (val << 8) + o;
        }
        return val;
    }

    // big-endian counterpart of readUnsigned
    protected static void writeUnsigned (byte[] data, int ofs, int len, long val)
    {
        // Fills from the last byte backwards, taking the low 8 bits each time. For example, 300 in
        // 4 bytes gives 00 00 01 2C; bits above len bytes are dropped.
        while (len-- > 0)
        {
          data[ofs+len] = (byte)(val & 0xFF);
          val >>= 8;
        }
    }

    /**
     * Keeps the unfilled URL in url so that later reloads can fill the placeholders again with the
     * view at that time.
     */
    public void load(String u, MapCanvas mc)
    {
        url = u;
        mapCanvas = mc;
        // Without a canvas, the URL is fetched as it stands, placeholders included.
        if (mc != null)
           u = mc.buildUrl(u);
        HttpLoader loader = new HttpLoader(u);
        loader.setListener(this);
        loader.start();
    }

    // read from the RMS file header section
    protected void readHeader()
    {
       // Needs recordId to point at a stored record. It reads the name from bytes 0 to 63, then
       // byte 64, the 3-byte size at 65, the 4-byte point count at 68 and the 8-byte timestamp at
       // 72.
       RecordStore recordStore = null;
       try
       {
            // Open (create) the record store
            recordStore = RecordStore.openRecordStore("GPSTrack", true );

            byte[] rec = recordStore.getRecord(recordId);
            // trackname
            int cnt = 63;
            // This scans backwards from byte 63 past the zero padding; an empty name leaves cnt -1.
            while (cnt >= 0 && rec[cnt] == 0)
               cnt--;
            try
            {
                // Decodes bytes 0 to cnt as UTF-8, the encoding save writes; if that throws, the
                // platform default encoding is used.
                name = new String(rec, 0, cnt + 1, "UTF-8");
            }
            catch (Exception e)
            {
                name = new String (rec, 0, cnt + 1);
            }
            name = name.trim();

            // save writes trackSize as 4 bytes at 64, so a size of 300 is stored as 00 00 01 2C;
            // this reads byte 64 as type 0 and bytes 65 to 67 as 300.
            trackType = (int)readUnsigned(rec, 64, 1);
            trackSize = (int)readUnsigned(rec, 64+1, 3);
            pointCount = (int)readUnsigned(rec, 64+4, 4);
            timestamp = readUnsigned(rec, 72, 8);
            if (Debug.enabled)
                System.out.println("Header:"+trackSize+" waypoints:"+pointCount+" time:"+timestamp);

            if (Debug.enabled)
                System.out.println("Trying to read:"+recordId+" size:"+recordStore.getRecordSize(recordId));

            rec = null;
       }
       catch (RecordStoreException e)
       {
            e.printStackTrace();
       }
       finally
       {
            // Close the record store, also after an error
            close(recordStore);
       }
    }

    /**
     * Clears the counters and points but not coords, so a document with no track points keeps the
     * earlier coords.
     */
    public void reset()
    {
        pointCount= 0;
        points.removeAllElements();
        trackSize = 0;
    }

    // read the tracks from the input stream...

    public boolean handleStream(InputStream is , HttpConnection conn)
    {
        // Returns false on every path, because parseXml always returns false.
        try
        {
            XmlReader details = new XmlReader();
            details.setInput(is, null);
            return parseXml(details);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // XML parser for GPS data
    // XML input could be either raw kml or some other gps specific XML

    public boolean parseXml (XmlReader details)
    {
        // keep the points of the last read; points read again are replaced by the old objects
        Vector oldPoints = new Vector();
        for (int j = 0; j < points.size(); j++)
           oldPoints.addElement(points.elementAt(j));
        // Empties points before parsing, so the new document's markers replace the earlier ones
        // rather than adding to them.
        reset();
        int i = 0;
        try
        {
            // True while inside an item-like element such as a placemark, item, poi or flag;
            // coordinates and text then go to the pending marker rather than to the track.
            boolean coordtag = false;
            boolean token = true;
            // Non-zero only between the opening and closing LineString tag, so only those
            // coordinates become the track.
            int inLineString = 0;
            boolean inWaypoint = false;
            boolean iconStyle = false;
            int inLink = 0;
            int inIcon = 0;
            // -1 means no color or marker type has been read; both reset to -1 after each item.
            int shouldColor = -1;
            int shouldType = -1;
            String lonText = "";
            String latText = "";
            String itemName = "";
            String desc = "";
            String iconUrl = null;
            String photoUrl = null;
            String phone = null;
            String address = null;
            String vframe = null;
            Marker waypoint = null;
            int[] coordArray = null;
            int coordCount = 0;
            float hotspotx = 0, hotspoty = 0;
            boolean fractionX = false, fractionY = false;
            boolean inBlocks = false;
            boolean reloadAfterImport = false;
            String styleIconUrl = null;
            // Holds "values" attributes seen outside a waypoint until the next item end copies
            // them into that marker with putExtra.
            Hashtable dataHash = new Hashtable();
            String id = null;
            // Maps a Style id to the Marker built for it, so a later styleUrl "#id" can pick it
            // up.
            Hashtable styles = new Hashtable();

            // token never changes, so the loop ends only through the return at the end of the
            // document or through an exception.
            while(token)
            {
               int type = details.next();
               String str = "";

               switch (type)
               {
                case 1: // end of the document
                    System.out.println("end doc...");
                    // Each new point that equals an old one is replaced by the old object, which
                    // takes the new data table; if several old points match, the last match wins.
                    for (int j = 0; j < points.size(); j++)
                    {
                        Object o = points.elementAt(j);
                        for (int k = 0; k < oldPoints.size(); k++)
                        {
                            Marker old = (Marker)oldPoints.elementAt(k);
                            if (o.equals(old))
                            {
                                old.data = ((Marker)o).data;
                                points.setElementAt(old, j);
                            }
                        }
                    }
                    if (points != null)
                        pointCount = points.size();
                    // Trims the grown array to its filled part. For example, 3 trkpt elements give
                    // coordCount 6, so coords has 6 ints and trackSize is 3.
                    if (coordArray != null)
                    {
                        coords = new int[coordCount];
                        trackSize = coordCount / 2;
                        System.arraycopy(coordArray, 0, coords, 0, coordCount);
                    }
                    if (listener != null)
                        listener.trackLoaded(this);
                    if (secondListener != null)
                        secondListener.trackLoaded(this);
                    finished = true;
                    // A link href found in the document triggers a fresh fetch of that URL, which
                    // starts a new parse of its own.
                    if (reloadAfterImport)
                        load(url, mapCanvas);
                    return false;

                case 2:
                    str = details.getName().toLowerCase();
                    // Inside a blocks element only b children count; each becomes a RectOutline
                    // from x1, y1, x2 and y2, with t as its description.
                    if (inBlocks)
                    {
                        if (str.equals("b"))
                        {
                            Marker block = new RectOutline(Debug.toFloat(details.getAttributeValue(null, "x1")),
                                                           Debug.toFloat(details.getAttributeValue(null, "y1")),
                                                           Debug.toFloat(details.getAttributeValue(null, "x2")),
                                                           Debug.toFloat(details.getAttributeValue(null, "y2")));
                            block.description = details.getAttributeValue(null, "t");
                            points.addElement(block);
                        }
                    }
                    else if (str.equals("link")||str.equals("networklink"))
                    {
                        // The default view format; the !name! placeholders are left for buildUrl
                        // to fill when the link is loaded.
                        vframe = "BBOX=!minlon!,!minlat!,!maxlon!,!maxlat!";
                        inLink = 1;
                    }
                    else if (str.equals("blocks"))
                    {
                        inBlocks = true;
                    }
                    else if (str.equals("href"))
                    {
                        // Reads the text and then consumes the closing tag, so the end-tag branch
                        // never sees href.
                        type = details.next();
                        String href = details.getText();
                        if (inLink != 0)
                        {
                            url = href;
                            // A kmz target is fetched through a fixed proxy URL, with the href
                            // URL-encoded as its url parameter.
                            if (href.endsWith("kmz"))
                            {
                                url = "http://proxy.example/tools/kmlProxy.php?url="+Debug.urlEncode(href);
                            }

                            reloadAfterImport = true;
                        }
                        else if (inIcon == 1)
                        {
                            // Inside an Icon, the href becomes the image for the enclosing
                            // IconStyle.
                            styleIconUrl = href;
                        }

                        type = details.next();
                    }
                    else if (str.equals("viewformat"))
                    {
                        // A viewFormat element replaces the default BBOX template that is appended
                        // when the network link closes.
                        vframe = readElementText(details);
                    }
                    else if (str.equals("viewrefreshtime"))
                    {
                        type = details.next();
                        details.getText();
                        type = details.next();
                    }
                    else if (str.equals("viewrefreshmode"))
                    {
                        type = details.next();
                        String mode = details.getText();
                        type = details.next();
                        // The comparison is exact and case-sensitive, so only "onStop" sets the
                        // flag.
                        if (mode.equals("onStop"))
                        {
                            refreshOnStop = 1;
                        }
                    }
                    else if (str.equals("item") || str.equals("waypoint") || str.equals("placemark") ||
                             str.equals("groundoverlay") || str.equals("poi") || str.equals("flag"))
                    {
                        coordtag = true;
                    }
                    else if (str.equals("name"))
                    {
                        type = details.next();
                        itemName = details.getText();
                        type = details.next();
                        // Outside an item, a name renames the whole track; inside a waypoint
                        // element, it names that waypoint.
                        if (!coordtag)
                        {
                            name = itemName;
                        }
                        if (inWaypoint)
                        {
                            waypoint.name = itemName;
                        }
                    }
                    else if (str.equals("street")||str.equals("address"))
                    {
                        type = details.next();
                        address = details.getText();
                        type = details.next();
                        if (!coordtag)
                        {
                            name = itemName;
                        }
                    }
                    else if (str.equals("styleurl"))
                    {
                        type = details.next();
                        String styleName = details.getText();
                        // Drops a leading '#' and switches currentStyle only when a style with
                        // that id was already defined; an empty text makes charAt throw, which
                        // ends the parse through the outer catch.
                        if (styleName.charAt(0) == '#')
                        {
                            styleName = styleName.substring(1);
                        }
                        Marker style = (Marker)styles.get(styleName);
                        if (style != null)
                        {
                            currentStyle = style;
                        }
                    }
                    else if (str.equals("style"))
                    {
                        // The id is kept until the matching Style closes, where the style built by
                        // then is stored under it.
                        id = details.getAttributeValue(null, "id");
                    }
                    else if (str.equals("iconstyle"))
                    {
                        iconStyle = true;
                        hotspotx = 0;
                        hotspoty = 0;
                    }
                    else if (details.getName().equals("hotSpot"))
                    {
                        // Matched on the exact-case name "hotSpot", unlike the other tags, which
                        // are compared in lower case. Missing x or y leaves 0.
                        String x = details.getAttributeValue(null, "x");
                        String y = details.getAttributeValue(null, "y");
                        if (x != null)
                            hotspotx = Debug.toFloat(x);
                        if (y != null)
                            hotspoty = Debug.toFloat(y);
                        // a fraction of the icon's size, made pixels when the IconStyle ends
                        fractionX = "fraction".equals(details.getAttributeValue(null, "xunits"));
                        fractionY = "fraction".equals(details.getAttributeValue(null, "yunits"));
                    }
                    else if (str.equals("values"))
                    {
                        if (dataHash == null)
                        {
                            dataHash = new Hashtable();
                        }
                        // Copies every attribute as a name to value entry.
                        for (int j = 0 ; j < details.getAttributeCount(); j++)
                        {
                            dataHash.put(details.getAttributeName(j), details.getAttributeValueAt(j));
                        }
                        // Inside a waypoint the table is attached at once and a new one is
                        // started; otherwise it waits for the next item end.
                        if (waypoint != null)
                        {
                            waypoint.data = dataHash;
                            dataHash = new Hashtable();
                        }
                    }
                    else if (str.equals("linestring"))
                    {
                        // Clears coordtag so the coordinates that follow fill the track and not a
                        // marker position.
                        coordtag = false;
                        inLineString = 1;
                    }
                    else if (str.equals("position"))
                    {
                        lonText = details.getAttributeValue(null, "x");
                        latText = details.getAttributeValue(null, "y");
                    }
                    else if (str.equals("coordinates"))
                    {
                        type = details.next();
                        String w = details.getText().trim();
                        // the lon,lat[,alt] tuples are separated by white space
                        w = w.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
                        // Counting example: "1,2 3,4" has one space, so the loop runs twice,
                        // npoints is 2, and ca gets 4 ints.
                        int npoints = 0;
                        int last = 0;
                        // This counts spaces to size the array, with two ints per space and one
                        // more; there is at least one space between two tuples.
                        while (last != -1)
                        {
                            last = w.indexOf(' ', last + 1);
                            npoints++;
                        }
                        int [] ca = new int [npoints * 2];
                        int count = 0;
                        last = 0;
                        while (true)
                        {
                            // The longitude is the text from last up to the first comma, and the
                            // latitude runs up to the next comma, which skips any altitude, or up
                            // to the space that ends the tuple. For the very first pair, last is
                            // 0, while later pairs start at a space.
                            int p = w.indexOf(',' , last);
                            if (p == -1)
                                break;
                            String lonPart = w.substring(last, p);
                            int q = w.indexOf(',' , p + 1);
                            last = w.indexOf(' ', p + 1);
                            // Chooses where the latitude ends. For "8.5,47.3 8.6,47.4", p is 3,
                            // the next comma is at 12 and the space at 8, so q becomes 8 and
                            // latPart is "47.3". When no space is left, q is the end of the text.
                            if (q == -1 || (last != -1 && last < q))
                                q = (last == -1) ? w.length() : last;
                            String latPart = w.substring(p + 1, q);
                            // the coordinates are lon,lat
                            if (coordtag)
                            {
                                // Inside an item only the last tuple survives, since every tuple
                                // overwrites lonText and latText.
                                lonText = lonPart;
                                latText = latPart;
                            }
                            else
                            {
                                // Y goes first and X second, the same even/odd layout that trkpt
                                // and getCoordinates use.
                                ca[count++] =  MapCanvas.latToY(Float.parseFloat(latPart));
                                ca[count++] =  MapCanvas.lonToX(Float.parseFloat(lonPart));
                            }
                            // Ends the loop when a comma closes the text or when no later space
                            // begins another tuple.
                            if (p + 1 >= w.length())
                                break;
                            if (last == -1)
                                break;
                        }
                        // Coordinates are stored as a track only inside a LineString. inLineString is set
                        // when the element opens and cleared when it closes.
                        if (inLineString != 0)
                        {
                            // Outside a LineString the parsed array is discarded, and an earlier
                            // coordArray stays in place.
                            coordArray = ca;
                            coordCount = count;
                        }
                        // Consumes the closing tag of coordinates.
                        type = details.next();
                    }
                    else if (str.equals("coord"))  // OSM
                    {
                        // OSM coords give lon and lat as attributes and mark the item as having a
                        // position.
                        coordtag = true;
                        lonText = details.getAttributeValue(null, "lon");
                        latText = details.getAttributeValue(null, "lat");
                    }
                    else if (str.equals("trkseg") || str.equals("rteseg"))
                    {
                        // the points of all segments make one path
                    }
                    else if (str.equals("result"))
                    {
                        coordtag = true;
                    }
                    else if (str.equals("trkpt") || str.equals("rtept"))
                    {
                        // Attributes are matched by exact name; a missing lat or lon leaves 0.
                        float lat1=0.00f,lon1 = 0.00f;
                        for (int j = 0 ; j < details.getAttributeCount(); j++)
                        {
                            String attr = details.getAttributeName(j);
                            String value = details.getAttributeValueAt(j);
                            if (attr.equals("lat"))
                                lat1 = Debug.toFloat(value);
                            if (attr.equals("lon"))
                                lon1 = Debug.toFloat(value);
                        }
                        // Grows by 256 ints, which is 128 points. For example, the 129th point
                        // finds coordCount 256 and moves the data into a 512-int array.
                        if (coordArray == null)
                            coordArray= new int[256];
                        if (coordCount >= coordArray.length)
                        {
                            int [] na = new int[coordArray.length + 256];
                            System.arraycopy(coordArray, 0, na, 0, coordArray.length);
                            coordArray = na;
                        }
                        coordArray[coordCount++] =  MapCanvas.latToY(lat1);
                        coordArray[coordCount++] =  MapCanvas.lonToX(lon1);
                    }
                    else if (str.equals("wpt")||str.equals("place") || str.equals("blip") || str.equals("marker"))
                    {
                        // Clears itemName so a waypoint does not inherit the name of the item
                        // before it.
                        inWaypoint = true;
                        itemName = null;
                        float lon = Debug.toFloat(details.getAttributeValue(null, "lon"));
                        float lat = Debug.toFloat(details.getAttributeValue(null, "lat"));
                        // The marker copies currentStyle at the lon and lat attributes; other
                        // attributes then override single fields.
                        waypoint = currentStyle.copyAt(lon, lat);
                        for (int j = 0 ; j < details.getAttributeCount(); j++)
                        {
                            String attr = details.getAttributeName(j);
                            String value = details.getAttributeValueAt(j);
                            if (attr.equals("name") || attr.equals("title"))
                                waypoint.name = value;
                            if (attr.equals("desc"))
                                waypoint.description = value;
                            if (attr.equals("tel") && !value.equals(""))
                                waypoint.phone = value;
                            if (attr.equals("addr") && !value.equals(""))
                                waypoint.address = value;
                            if (attr.equals("category"))
                                waypoint.category = Integer.parseInt(value);
                            if (attr.equals("photo") && !value.equals(""))
                                waypoint.thumbUrl = value;
                            if (attr.equals("ais"))
                            {
                                // The ais attribute is split by splitOnBang and rejoined one part
                                // per line into desc, the pending item description, and not into
                                // the waypoint.
                                String[] lines = Debug.splitOnBang(value);
                                StringBuffer sb = new StringBuffer();
                                for (int k = 0; k < lines.length; k++)
                                    sb.append(lines[k] + "\n");
                                desc = sb.toString();
                            }
                            // Runs once per attribute, so the alert shows the running point count
                            // while a waypoint is read.
                            if (alert != null)
                                alert.setString( "Read " + desc + "("+points.size ()+")");
                        }
                        if (Debug.enabled)
                            System.out.println("New waypoint..." + waypoint.toRecordString());
                        // Added at the opening tag; later child elements change the same object
                        // already in points.
                        points.addElement(waypoint);
                    }
                    else if (inWaypoint)
                    {
                        // While inside a waypoint element, every tag not matched above is read as
                        // a simple text element whose closing tag is consumed, so the branches
                        // below are not reached.
                        String tag = str;
                        type = details.next();
                        String w = details.getText();
                        type = details.next(); // closing tag
                        if (tag.equals("name"))
                            waypoint.name = w;
                        else if (tag.equals("cmt"))
                            waypoint.description = w;
                        else if (tag.equals("desc"))
                            waypoint.description = w;
                        else if (tag.equals("sym"))
                            ;
                    }
                    else if (str.equals("pubdate"))
                    {
                        type = details.next();
                        // desc is null after each item end, so it is reset before the date is
                        // appended.
                        if (desc == null)
                            desc = "";
                        desc+= "\nPubDate:"+details.getText ();
                    }
                    else if (str.equals("photo"))
                    {
                        // Builds the image URL from the farm, server, id and secret attributes
                        // with an _s suffix; thumbUrl uses _m. photoUrl also stays set and becomes
                        // the next item's thumbUrl.
                        photoUrl = "http://farm" + details.getAttributeValue(null, "farm") + ".static.flickr.com/" +
                                    details.getAttributeValue(null, "server")+ "/"+
                                    details.getAttributeValue(null, "id")+ "_" +
                                    details.getAttributeValue(null, "secret") + "_s.jpg";
                        if (Debug.enabled)
                           System.out.println ("PhotoURL:" + photoUrl);
                        // Photo markers are placed from the longitude and latitude attributes as
                        // new Markers, not copies of currentStyle.
                        Marker photo = new Marker (Debug.toFloat(details.getAttributeValue(null, "longitude")),
                                                   Debug.toFloat(details.getAttributeValue(null, "latitude")));
                        photo.imageUrl = photoUrl;
                        photo.thumbUrl = "http://farm" + details.getAttributeValue(null, "farm") + ".static.flickr.com/" +
                                    details.getAttributeValue(null, "server")+ "/"+
                                    details.getAttributeValue(null, "id")+ "_" +
                                    details.getAttributeValue(null, "secret") + "_m.jpg";

                        points.addElement(photo);
                    }
                    else if (str.equals("icon"))
                    {
                        // Marks that an Icon is open, so a nested href sets the style icon.
                        inIcon = 1;
                        if (coordtag)
                        {
                            type = details.next();
                            iconUrl = details.getText().trim();
                            // Inside an item, the Icon text is taken as the image URL and the
                            // marker type is forced to 5.
                            shouldType = 5;
                            type = details.next();
                        }
                    }
                    else if (coordtag)
                    {
                        if (str.equals("geo:lat") || str.equals("lat") || str.equals("latitude"))
                        {
                            // Each of these tags reads its text and consumes its closing tag.
                            type = details.next();
                            latText = details.getText();
                            type = details.next();
                        }
                        else if (str.equals("georss:point"))
                        {
                            type = details.next();
                            // A georss:point holds "lat lon" separated by a space, so the order is
                            // the reverse of the lonText and latText fields.
                            String[] parts = Debug.explode(details.getText(), ' ');
                            latText = parts[0];
                            lonText = parts[1];
                        }
                        else if (str.equals("georss:line") || str.equals("georss:polygon"))
                        {
                            type = details.next();
                            Debug.explode(details.getText().trim(), ' ');
                        }
                        else if (str.equals("geo:long") || str.equals("geo:lon") || str.equals("lng") ||
                                 str.equals("longitude"))
                        {
                            type = details.next();
                            lonText = details.getText();
                            type = details.next();
                        }
                        else if (str.equals("name") || str.equals("title"))
                        {
                            type = details.next();
                            itemName = details.getText();
                            type = details.next();
                            if (Debug.enabled)
                                System.out.println("Read: name:"+itemName);
                        }
                        else if (str.equals("link"))
                        {
                            // nothing to read
                        }
                        else if (str.equals("type"))
                        {
                            type = details.next();
                            String value = details.getText();
                            try
                            {
                                // A numeric type sets the marker type; any other text becomes desc
                                // when desc is still the empty literal.
                                shouldType = Integer.parseInt(value);
                            } catch (Exception e)
                            {
                                if (desc == "")
                                    desc = value;
                            }
                            type = details.next();
                        }
                        else if (str.equals("severity"))
                        {
                            type = details.next();
                            // Maps severity to a red shade; for example, 3 gives 0xff4000, and any
                            // value outside 2 to 5 gives 0xff8080. Non-numeric text throws and
                            // ends the parse.
                            switch (Integer.parseInt(details.getText()))
                            {
                              case 2: shouldColor = 0xff6000; break;
                              case 3: shouldColor = 0xff4000; break;
                              case 4: shouldColor = 0xff2000; break;
                              case 5: shouldColor = 0xff0000; break;
                              default: shouldColor = 0xff8080; break;
                            }
                            type = details.next();
                        }
                        else if (str.equals("color"))
                        {
                            type = details.next();
                            String colorS = details.getText();
                            // Only a color inside an IconStyle is used; any other color text is
                            // read and dropped.
                            if (iconStyle)
                            {
                                // skip a hex prefix
                                int z = colorS.indexOf('x');
                                if (z != -1)
                                    colorS = colorS.substring(z + 1);
                                // Parsed as a long because values above 7fffffff overflow
                                // Integer.parseInt. For example, "0xff00ff00" becomes "ff00ff00"
                                // and casts to the int -16711936.
                                shouldColor = (int) Long.parseLong(colorS, 16);
                            }
                            type = details.next();
                        }
                        else if (str.equals("tel") || str.equals("phonenumber"))
                        {
                            type = details.next();
                            // The number is trimmed and kept for the next item end.
                            phone = details.getText().trim();
                            type = details.next(); // </tel>
                        }
                        else if (str.equals("photourl"))
                        {
                            type = details.next();
                            photoUrl = details.getText();
                            type = details.next(); // </photoURL>
                        }
                        else if (str.equals("description")||str.equals("desc"))
                        {
                            // The closing description tag is left for the end-tag branch, where it
                            // matches nothing.
                            type = details.next();
                            desc = details.getText();
                        }
                    }
                    break;

                case 3: // end of a tag
                    // Names are lower-cased here as well, so closing tags match in any case.
                    str = details.getName().toLowerCase();

                    if (str.equals("item") || str.equals("flag") ||
                        str.equals("poi")  || str.equals("waypoint") || str.equals("result")
                        || str.equals("groundoverlay") || (str.equals("placemark")
                        && lonText != null))
                    {
                        // A placemark closes into a marker only while lonText is set; a LineString
                        // end clears it, so a placemark holding only a line adds no marker.
                        coordtag = false;
                        try
                        {
                            if (Debug.enabled)
                                System.out.println("Location: "+lonText+" lat:"+latText+" name:"+itemName);
                            // The longitude and latitude strings come from whichever tag supplied
                            // them last. lonText and latText are not cleared here, so the next item
                            // reuses them if it has no coordinates.
                            Marker location = currentStyle.copyAt(Debug.toFloat(lonText), Debug.toFloat(latText));
                            // Each pending field overrides the copy only when it was read, so
                            // unset fields keep the style's values.
                            if (itemName != null)
                                location.name = itemName;
                            if (phone != null)
                                location.phone = phone;
                            if (iconUrl != null)
                                location.imageUrl = iconUrl;
                            if (desc != null)
                                location.description = desc;
                            if (photoUrl != null)
                                location.thumbUrl = photoUrl;
                            if (address != null)
                                location.address = address;
                            address = null;
                            if (shouldColor != -1)
                                location.bgColor = shouldColor;
                            shouldColor = -1;
                            if (shouldType != -1)
                                location.markerType = shouldType;
                            shouldType = -1;
                            // Moves the collected values into the marker and empties the table for
                            // the next item.
                            Enumeration keys = dataHash.keys();
                            while (keys.hasMoreElements())
                            {
                                String key = (String)keys.nextElement();
                                location.putExtra(key, dataHash.get(key));
                            }
                            dataHash.clear();
                            points.addElement(location);
                            if (alert != null)
                                alert.setString( "Read " + desc + "("+points.size ()+")");
                        }
                        catch (Exception exception)
                        {
                            System.out.println(exception+"\nWhile trying to create a location");
                        }
                        // These fields are cleared even when the marker could not be built, so a
                        // failed item does not leak into the next one.
                        iconUrl = null;
                        phone = null;
                        photoUrl = null;
                        desc = null;
                        itemName = null;
                        i++;
                    }
                    else if (str.equals("link") || str.equals("networklink"))
                    {
                        if (str.equals("networklink"))
                        {
                            // Appends the view format as a query parameter: "feed" becomes
                            // "feed?BBOX=!minlon!,!minlat!,!maxlon!,!maxlat!", and "feed?a=1" gets
                            // "&BBOX=..." instead.
                            url+= (url.indexOf('?') == -1 ? '?' : '&') + vframe;
                        }
                        inLink = 0;
                    }
                    else if (str.equals("blocks"))
                    {
                        inBlocks = false;
                    }
                    else if (str.equals("wpt") || str.equals("place") || str.equals("blip") || str.equals("marker"))
                    {
                        inWaypoint = false;
                    }
                    else if (str.equals("trkseg"))
                    {
                    }
                    else if (str.equals("linestring"))
                    {
                        // Clearing lonText stops the enclosing placemark from turning into a
                        // marker at its end.
                        inLineString = 0;
                        lonText = null;
                    }
                    else if (str.equals("style"))
                    {
                        // Stores whatever currentStyle is at that point, usually the style just
                        // built at the end of an IconStyle; id is not cleared afterwards.
                        if (id != null)
                        {
                            styles.put(id, currentStyle);
                        }
                    }
                    else if (str.equals("icon"))
                    {
                        inIcon = 0;
                    }
                    else if (str.equals("iconstyle"))
                    {
                        iconStyle = false;
                        // Starts from a fresh copy of the default template, so each IconStyle gets
                        // its own Marker and the shared template is left alone.
                        currentStyle = defaultStyle.copyAt(defaultStyle.lon, defaultStyle.lat);
                        if (styleIconUrl != null) {
                            // styleIconUrl is not cleared here, so a later IconStyle without its
                            // own Icon reuses the same image.
                            Image icon = ImageLoader.loadImage(styleIconUrl);
                            // A fractional hotspot is scaled to pixels: x 0.5 on a 32-pixel-wide
                            // icon gives 16.
                            if (fractionX)
                                hotspotx *= icon.getWidth();
                            if (fractionY)
                                hotspoty *= icon.getHeight();
                            // If no hotspot was given, the icon is anchored at its horizontal
                            // center and at its bottom edge. The hotspot's y counts up from the
                            // bottom edge, where Marker draws the image from.
                            if (hotspotx == 0 && hotspoty == 0) {
                                // For example, a 24-pixel-wide icon with no hotSpot gets x 12 and
                                // y 0, and setImage receives -12 and 0.
                                hotspotx = icon.getWidth()/2;
                            }
                            currentStyle.setImage(icon, -(int)hotspotx, (int)hotspoty);
                        } else {
                            // Without an icon, the style keeps only the color; it is -1 when no
                            // IconStyle color was read.
                            currentStyle.bgColor = shouldColor;
                        }
                    }
                    break;

                default:
                    break;
               } // end switch
            } // end while
        }
        catch (Exception e)
        {
            // A failure anywhere in the document ends the parse; the points read so far stay in
            // points, and coordArray is not copied to coords.
            e.printStackTrace();
            Debug.showAlert("Importing", e.toString(), AlertType.ERROR,
                    Alert.FOREVER);
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
        }
        // Reached only after an exception, and it tells the listeners that the load ended, as the
        // end-of-document branch does.
        if (listener != null)
            listener.trackLoaded(this);
        if (secondListener != null)
            secondListener.trackLoaded(this);
        finished = true;
        return false;
    }

    /**
     * Reads one text node and consumes the closing tag; if reading throws, it returns the text
     * read so far, or "".
     */
    String readElementText(XmlReader det){
        String str="";
        try{
            int type=det.next();
            str=det.getText();
            type=det.next();
        }catch(Exception e){
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * An HTTP status error still counts as a finished load, so the listeners are told the same way
     * as after a parse.
     */
    public void onStatus(int status) {
        String mesg = "Error " + status + " while accessing the URL " + url + "\n check the URL..";
        System.out.println(mesg);
        Debug.showAlert("Error", mesg, AlertType.ERROR,
                Alert.FOREVER);
        finished = true;
        if (listener != null)
            listener.trackLoaded(this);
        if (secondListener != null)
            secondListener.trackLoaded(this);
    }
    
    /**
     * Only marks the track finished; no listener is told here.
     */
    public void onLoaded(HttpLoader loader) {
        finished = true;
    }
    
    /**
     * Always reports the named resource as not handled.
     */
    public boolean onLoadedNamed(HttpLoader loader, String name) {
        return false;
    }
    
    /**
     * Does nothing for an unstored track or one already read; the whole record is kept in rawData
     * for getCoordinates.
     */
    public void loadRecord() {
        if (!recordLoaded && recordId != -1)
        {
            // read data
            RecordStore recordStore = null;
            try
            {
                 // Open (create) the record store
                 recordStore = RecordStore.openRecordStore("GPSTrack", true );

                 rawData = recordStore.getRecord(recordId);
                 recordLoaded = true;
                 if (Debug.enabled)
                     System.out.println("Trying to read:"+recordId+" size:"+recordStore.getRecordSize(recordId));
            }
            catch (RecordStoreException e)
            {
                 e.printStackTrace();
            }
            finally
            {
                 // Close the record store, also after an error
                 close(recordStore);
            }
        }
    }
    
    /**
     * Decodes the stored record the first time it is called; trackSize and pointCount must already
     * hold the stored counts, as readHeader sets them. Later calls, and tracks that have no
     * record, return coords as they are, which may be null.
     */
    public int[] getCoordinates() {
        int []result = null;
        if (coords == null && recordId != -1)
        {
            int readNumber = 0;
            loadRecord();
          try
          {
              if (rawData != null)
              {
                  byte bytes [] = rawData;
                  long time = 0;
                  float lon,lat ;
                  int size = trackSize;
                  coords = new int[2 * size];
                  times = new long[size];
                  altitudes = new float[size];
                  speeds = new float[size];
                  directions = new float[size];
                  ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                  DataInputStream dis = new DataInputStream(bais);

                  byte[] name = new byte[64];

                  // Skips the 88-byte header: 64 name bytes, two ints for bytes 64 to 71, and two
                  // longs for bytes 72 to 87.
                  dis.read(name);

                  // skip the rest of the header
                  dis.readInt();
                  dis.readInt();
                  dis.readLong();
                  dis.readLong();

                  // Each sample takes 28 bytes: five floats (lon, lat, altitude, direction, speed)
                  // and an 8-byte time.
                  for (int i=0; i < size; i++) {
                      lon = dis.readFloat();
                      lat = dis.readFloat();
                      float alt = dis.readFloat();
                      float dir = dis.readFloat();
                      float speed = dis.readFloat();
                      readNumber++;
                      time = dis.readLong();
                      System.out.println("[" + i + "]"+lon + " " + lat + " alt:"+alt + " dir:"+dir + " sp:"
                        + speed + " "+time);
                      // The record holds the longitude first, then the latitude.
                      // The first float goes through lonToX into the odd slot, and the second goes
                      // through latToY into the even slot. The even slot holds Y and the odd slot
                      // holds X, the same pairing that parseXml produces.
                      coords[2 * i + 1] = MapCanvas.lonToX(lon);
                      coords[2 * i] = MapCanvas.latToY(lat);
                      times[i] = time;
                      altitudes[i] = alt;
                      directions[i] = dir;
                      speeds[i] = speed;
                  }
                  result = coords;

                  // The marker strings follow the samples, each prefixed by its byte length as an
                  // int, and are decoded in the platform default encoding, which is how save
                  // encodes them.
                  for (int i = 0; i < pointCount; i++)
                  {
                      byte[] markerData = new byte[dis.readInt ()];
                      dis.read (markerData);

                      String markerString = new String (markerData);
                      System.out.println(markerString);

                      Marker mark = Marker.parse(markerString);
                      points.addElement(mark);
                  }
              }
          }
          catch (Exception ex)
          {
              System.out.print ("Error, while reading at: maxRead:"+readNumber+" sizeTrack:"+trackSize);

               ex.printStackTrace();
          }
        }
        else
            result = coords;
        // Returns null when the decode threw before all samples were read.
        return result;
    }

    /**
     * loadRecord only fetches the raw bytes; stored markers reach points through getCoordinates.
     */
    public Vector getPoints() {
        loadRecord();
        return points;
    }

    /**
     * A new track takes its samples from the shared buffer; a track with rawData keeps its bytes
     * and only rewrites its name. The record is then added or replaced, and the header is read
     * back.
     */
    public void save() {
        initBuffer();
        RecordStore recordStore = null;
        try
        {
            // Only the first save of a track assembles the record; later saves reuse rawData,
            // samples and markers included.
            if (rawData==null)
            {
                // Every byte after the 88-byte header counts as a sample: 368 bytes give (368 -
                // 88) / 28 = 10, and a partial sample is dropped by the integer division.
                trackSize = (buffer.size()-88)/28;
                pointCount = points.size();
            	for (int i = 0; i < pointCount; i++)
                {
                    // Each marker is written as an int length followed by its record string in the
                    // default encoding, after the samples.
                    byte[] markerDatabyte = ((Marker)points.elementAt(i)).toRecordString().getBytes();
                    dataOut.writeInt(markerDatabyte.length);
                    buffer.write(markerDatabyte);
                }
                rawData = buffer.toByteArray();
                // Emptying the shared buffer makes the next initBuffer write a new header. The
                // counts are then written into rawData, the copy; trackSize takes 4 bytes at 64,
                // which leaves byte 64 zero below 2^24.
                buffer.reset();

                // track size
                writeUnsigned(rawData, 64, 4, trackSize);
                // No. of points
                writeUnsigned (rawData, 68, 4, pointCount);
            }
          // Open (create) the record store
          recordStore = RecordStore.openRecordStore("GPSTrack", true);
          // The name is stored as UTF-8, the first encoding readHeader tries.
          byte[] nameBytes = name.getBytes ("UTF-8");
          // The name field is bytes 0 to 63 and the header fields follow, so a longer name is cut
          // to 63 bytes, before a whole character.
          int nameLength = nameBytes.length;
          if (nameLength > 63)
          {
              nameLength = 63;
              // For example, 62 ASCII bytes followed by a two-byte character make 64 bytes; byte
              // 63 is a continuation byte, so the length drops to 62 and the character is left
              // out.
              while ((nameBytes[nameLength] & 0xC0) == 0x80)
                  nameLength--;
          }

          if(nameLength != 0)
              System.arraycopy (nameBytes, 0, rawData, 0, nameLength);

    	  // The rest of the field is zeroed, also where an older, longer name was.
    	  for (int j = nameLength; j < 64; j++)
    	      rawData[j] = 0;

          // The first save creates the record and keeps its id; later saves overwrite that record.
          if (recordId == -1)
              recordId = recordStore.addRecord (rawData, 0, rawData.length);
          else
              recordStore.setRecord (recordId, rawData, 0, rawData.length);

          // Close the record store
          recordStore.closeRecordStore();
          // Nulling the reference keeps the finally block from closing the store a second time.
          recordStore = null;
          // Reads the stored header back, so name, counts and timestamp reflect what is now in the
          // record.
          readHeader();
          if (listener != null)
              listener.trackSaved(this);
        }
    	catch (Exception e)
        {
    		Debug.showError(e);
    	}
        finally
        {
            // an error left the record store open
            close(recordStore);
        }
    }

    /**
     * Closes a record store that may be null.
     */
    private static void close(RecordStore recordStore)
    {
        // A failing close is only printed, so it never replaces an exception already on its way
        // out.
        if (recordStore != null)
            try { recordStore.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); }
    }

    /**
     * Creates the shared buffer on first use and writes the 88-byte header only while the buffer
     * is empty, so the bytes appended after it are kept.
     */
    void initBuffer()
    {
        try
        {
            if (buffer == null)
            {
                buffer = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(buffer);
            }
            if (buffer.size() == 0)
            {
                // "newTrack" is 8 bytes, so 56 zero bytes pad the name field to 64; save replaces
                // the name.
                byte []name = new String("newTrack").getBytes();
                byte []term = new byte[64 - name.length];
                dataOut.write(name);
                dataOut.write(term);
                // track type
                dataOut.writeInt(0);
                // track size: 0, updated on save
                dataOut.writeInt(0);
                long now = System.currentTimeMillis();
                System.out.println("TimeStamp:"+now+" "+(new Date (now).toString ()));
                dataOut.writeLong(now);
                // Bytes 80 to 87 stay zero; getCoordinates skips them.
                dataOut.writeLong(0);
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Reloads the stored source URL with the given canvas filling its placeholders.
     */
    public void loadWithFilter(MapCanvas canvas) {
        load(url, canvas);
    }

	/**
	 * Passes the item on only when an item listener is present; otherwise the call does nothing.
	 */
	public void notifyItem(Marker item)
	{
		if (itemListener != null)
		{
			itemListener.handle(this, item);
		}
	}

	/**
	 * With no item listener, every item is refused.
	 */
	public boolean checkItem(Marker item)
	{
		if (itemListener != null)
		{
			return itemListener.accept(this, item);
		}
		return false;
	}

}
