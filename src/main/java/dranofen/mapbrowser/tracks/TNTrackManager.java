/*
 * Records GPS fixes into a track drawn on a map overlay, saves tracks as GPX route files with a
 * database row, and replays a point list by moving the activity's marker one point per step.
 * decodeGPX turns a file into a list of Locations, which DrawGPXPath draws and playTrack hands to
 * LoopLocationList. LoopLocationList shows the first point and installs a listener, and each later
 * step runs through playNext. cur_gpxList, cur_loc_index, targ_loc and isPlaying are the shared
 * playback state, and blocks that change the list synchronize on cur_gpxList itself. saveTrackFile
 * writes a file from database coordinates, registers it, then replays it, and stopTrack later
 * removes that file and its row while keeping only the last point.
 */
package dranofen.mapbrowser.tracks;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.text.format.DateFormat;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.map.TNPathOverlay;
import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class TNTrackManager {
    MainActivity main;
    /**
     * Index of the next point of cur_gpxList to show. Playback steps increment it after showing a
     * point, and stopTrack or the end of LoopLocationList resets it to 0.
     */
    int cur_loc_index = 0;
    public boolean isPlaying = false;
    /**
     * Playback list. It stays null until MoveLocationPath or playTrack sets it. stopTrack
     * synchronizes on it and reads its last element, so it must be non-null and non-empty before
     * stopTrack runs.
     */
    public List<Location> cur_gpxList = null;
    /**
     * targ_loc is the point at which SmoothPath_5 next interpolates. LoopLocationList sets it to
     * the list head, and each interpolation moves it to the following original point.
     */
    Location last_loc = null, targ_loc = null;
    /**
     * Set by LoopLocationList to a listener that advances playback only when audioNextTrack and
     * imagesNextTrack are both true.
     */
    OnNextTrackEventListener mNextTrackListener;
    TNPathOverlay track_overlay = null;
    /**
     * Street captured at the first recorded fix of a track. The save methods join it with the
     * street at save time to form the stored title, then clear it for the next track.
     */
    String address_0 = "";
    /**
     * Both flags must be true for the listener to call playNext. LoopLocationList sets
     * imagesNextTrack, and playNext clears it on every step.
     */
    public boolean audioNextTrack= false, imagesNextTrack = false;
    /**
     * File last written by saveTrackFile. stopTrack deletes this file, but only when a database
     * row with its name was deleted.
     */
    private File newxmlfile;

    /**
     * Points recorded by addLocation and read by saveTrack_old and isInLine.
     */
    Gpx myTrack = new Gpx();
    /**
     * Parsed track contents: the points, plus a color that stays 0 when the file has no color
     * element.
     */
    public class Gpx {
        public List<Location> list = new ArrayList<Location>();
        int color = 0;
    }

    /**
     * The context is cast to MainActivity, so it must be one. The blue overlay is added to the map
     * at once, so points from addLocation appear as they arrive.
     */
    public TNTrackManager(Context main) {
        this.main = (MainActivity)main;
        last_loc = MainActivity.gps_location;
        track_overlay = new TNPathOverlay(Color.BLUE, main, 14, "Track");
        this.main.getMapView().getOverlays().add(track_overlay);
    }

    /**
     * Reads the first color element, then every trkpt element, falling back to rtept when there
     * are none. Each point becomes a Location. On a parser or I/O failure the stack trace is
     * printed and the gpx built so far is returned, so callers get an empty or partial list
     * instead of an exception.
     */
    private Gpx decodeGPX(File file) {
        Gpx gpx = new Gpx(); gpx.list = new ArrayList<Location>();
        // DocumentBuilderFactory
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not expand entity references from the parsed file
        documentBuilderFactory.setExpandEntityReferences(false);
        try {
            // DocumentBuilder
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            //Parse
            FileInputStream fileInputStream = new FileInputStream(file);
            Document document = documentBuilder.parse(fileInputStream);
            Element elementRoot = document.getDocumentElement();
            // track color
            NodeList nodelist = elementRoot.getElementsByTagName("color");
            // Only the first color element counts. Color.parseColor expects text such as
            // "#RRGGBB".
            if(nodelist.getLength() > 0 && nodelist.item(0).getTextContent() != null)
                gpx.color = Color.parseColor(nodelist.item(0).getTextContent());
            //TAG for POINTS
            nodelist = elementRoot.getElementsByTagName("trkpt");
            // A file that contains any trkpt has its rtept points ignored.
            if(nodelist.getLength() == 0)
                nodelist = elementRoot.getElementsByTagName("rtept");
            for ( int i = 0; i < nodelist.getLength(); i++ ) {
                Node node = nodelist.item(i);
                NamedNodeMap n = node.getAttributes();
                String newLatitude = n.getNamedItem("lat").getTextContent();
                Double newLatitude_double = Double.parseDouble(newLatitude);
                String newLongitude = n.getNamedItem("lon").getTextContent();
                Double newLongitude_double = Double.parseDouble(newLongitude);
                // The provider name is the attribute text as written in the file, for example
                // "52.5:13.4".
                String newLocationName = newLatitude + ":" + newLongitude;
                Location newLocation = new Location(newLocationName);
                newLocation.setLatitude(newLatitude_double);
                newLocation.setLongitude(newLongitude_double);
                gpx.list.add(newLocation);
            }
            fileInputStream.close();
            return gpx;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return gpx;
    }

    /**
     * cat chooses the folder: 14 for local objects and 15 for local tracks. Any other value draws
     * nothing. The Runnable is run directly, so drawing happens on the calling thread.
     */
    public void DrawGPXPath(TNPathOverlay overlay,  final int cat, final String f){
        final TNPathOverlay path_overlay = overlay; final String filename = f;
        Runnable drawPath = new Runnable() {
            @Override
            public void run() {
                String path = null;
                if(cat == 14)
                    path = Settings.local_objects_dir + "/" + filename;
                else if(cat == 15)
                    path = Settings.local_tracks_dir + "/" + filename;
                if(path != null){
                    File gpxFile = new File(path);
                    Gpx gpx = decodeGPX(gpxFile);
                    List<Location> gpxList = gpx.list;
                    GeoPoint gp_1 = null, gp_2 = null;
                    for(int i = 0; i < gpxList.size(); i++) {
                        // Points alternate into gp_1 (even index) and gp_2 (odd index), and once
                        // both are set each new point adds the current pair. For points A, B, C:
                        // i=0 sets gp_1=A and adds nothing, i=1 adds A and B, and i=2 sets gp_1=C
                        // and adds C and B.
                        if(i % 2 == 0)
                            gp_1 = new GeoPoint(gpxList.get(i).getLatitude(), gpxList.get(i).getLongitude());
                        else
                            gp_2 = new GeoPoint(gpxList.get(i).getLatitude(), gpxList.get(i).getLongitude());
                        if(gp_1 != null && gp_2 != null){
                            path_overlay.addPoint(gp_1);
                            path_overlay.addPoint(gp_2);
                        }
                    }
                }
            }
        };
        drawPath.run();
    }

    /**
     * Copies the fix, appends it to myTrack and draws it. When anyway is false and the new point
     * keeps the heading of the run (isInLine), the previous point is removed from the list. It
     * stays on the overlay, so straight runs are stored as their end points.
     */
    public void addLocation(Location loc, boolean anyway){
        Location new_loc = new Location(loc);
        myTrack.list.add(new_loc);
        // Only the first fix of a track sets the start street, and a null street becomes "".
        if(address_0.isEmpty())
            address_0 = main.getCurStreet() == null ? "" : main.getCurStreet();
        // new_loc was just appended, so this is normally the last index.
        int i = myTrack.list.indexOf(new_loc);
        GeoPoint gp = new GeoPoint(new_loc);
        track_overlay.addPoint(gp);
        // isInLine needs at least three points, so i - 1 is at least 1 whenever a point is
        // removed.
        if(!anyway && isInLine(i))
            myTrack.list.remove(i - 1);
    }

    /**
     * Builds the GPX from the latitude and longitude columns of the getPhotoAndTN cursor, not from
     * myTrack. Each row becomes an rtept inside the template's rte element. distance sums the gaps
     * between consecutive rows, and ambit is the largest distance from the first row to a
     * preceding row.
     */
    public void saveTrackFile(){
        SqlAdapter sa = new SqlAdapter();
        Cursor cur = sa.getPhotoAndTN();

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            AssetManager am = main.getAssets();
            InputStream fileInputStream = am.open("tracks/template.gpx");
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(fileInputStream);
            Element elementRoot = document.getDocumentElement();
            NodeList nodelist = elementRoot.getElementsByTagName("rte");
            Node node = getNode("rte", nodelist);
            double av_lat = 0;
            double av_lng = 0;
            double distance = 0;
            float ambit = 0;
            int i = 0;
            // The first row is the start point. It is used for the file name, the stored
            // coordinates and the origin of ambit.
            cur.moveToFirst();
            double lat_0 = cur.getDouble(cur.getColumnIndex("latitude"));
            double lng_0 = cur.getDouble(cur.getColumnIndex("longitude"));
            double lat_prev = cur.getDouble(cur.getColumnIndex("latitude"));
            double lng_prev = cur.getDouble(cur.getColumnIndex("longitude"));

            // This is a do-while because the cursor already sits on the first row, which must also
            // be written.
            do {
                double lat = cur.getDouble(cur.getColumnIndex("latitude"));
                double lng = cur.getDouble(cur.getColumnIndex("longitude"));
                Element new_node = document.createElement("rtept");
                new_node.setAttribute("lat", String.valueOf(lat));
                new_node.setAttribute("lon", String.valueOf(lng));
                node.appendChild(new_node);
                av_lat += cur.getDouble(cur.getColumnIndex("latitude"));
                av_lng += cur.getDouble(cur.getColumnIndex("longitude"));
                float[] results = new float[1];
                // Worked example: rows A, B, C with A to B 100 m and B to C 50 m. At i=1 distance
                // is 100 and ambit is the distance from A to A, 0. At i=2 distance is 150 and
                // ambit is the distance from A to B, 100.
                if(i > 0){
                    Location.distanceBetween(lat, lng, lat_prev, lng_prev, results);
                    distance += results[0];
                    Location.distanceBetween(lat_0, lng_0, lat_prev, lng_prev, results);
                    if(results[0] > ambit)
                        ambit = results[0];
                }
                lat_prev = cur.getDouble(cur.getColumnIndex("latitude"));
                lng_prev = cur.getDouble(cur.getColumnIndex("longitude"));
                i++;
            } while (cur.moveToNext());
            // Resets the index isInLine works from, for the next recording.
            line_index = 0;
            float[] results = new float[1];
            Location.distanceBetween(lat_0, lng_0, lat_prev, lng_prev, results);
            // The name combines the start coordinates, a yyMMddhhmmss stamp and the configured
            // track extension.
            Date date = new Date(System.currentTimeMillis());
            String gpxName = Utilities.getFileName(String.valueOf(lat_0), String.valueOf(lng_0),
                    DateFormat.format("yyMMddhhmmss", date).toString(), "." + Settings.track_format);
            // Kept in the field so stopTrack can delete this file and its database row, so a track
            // still playing is stopped first, while the field still names that track's file.
            if(isPlaying)
                stopTrack();
            // The field now names the new file, so a later stopTrack deletes this file and its
            // row.
            newxmlfile = new File(Settings.local_tracks_dir + "/" + gpxName);
            FileOutputStream fileos = new FileOutputStream(newxmlfile);
            OutputStreamWriter osw = new OutputStreamWriter(fileos);
            osw.write(getStringFromDocument(document));
            osw.flush();
            // Null street, country or region values from the activity become "" before they are
            // stored.
            String street = main.getCurStreet();
            if(street == null)
                street = "";
            String country = main.getCountry();
            if(country == null)
                country = "";
            String region = main.getRegion();
            if(region == null)
                region = "";
            // Category "15" matches the tracks folder used by DrawGPXPath. The title is the file
            // name when both streets are empty, otherwise "start - end", for example "Main St -
            // Oak Ave". The length is read after flush, so it counts the bytes written.
            ContentValues cv = sa.createInsertContentValues(String.valueOf(lat_0), String.valueOf(lng_0),
                    "15", gpxName , 5,
                    (address_0.isEmpty() && street.isEmpty()) ? gpxName : address_0 + " - " + street,
                    newxmlfile.length(), country, region, String.valueOf(ambit), null);
            // distanceBetween gives meters, so info_0 holds the whole-meter total, for example
            // 1234.6 becomes 1235.
            cv.put("info_0", (int)Math.round(distance));
            sa.insertDBItem(cv);
            address_0 = "";
            track_overlay.clearPath();
            // Refreshes the displayed objects so the new row shows, then replays the saved file,
            // which first stops any playback.
            main.displayObjects.DisplayItemsMethod();
            GetTrackThread(newxmlfile.getAbsolutePath());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the same document from myTrack.list instead of the database. It returns at once on an
     * empty list and discards a one-point track without writing it. The file is held in a local
     * variable, so stopTrack never deletes it, and nothing is replayed afterwards.
     */
    public void saveTrackFile_old(){
        if(myTrack.list.size() == 0)
            return;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            AssetManager am = main.getAssets();
            InputStream fileInputStream = am.open("tracks/template.gpx");
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(fileInputStream);
            Element elementRoot = document.getDocumentElement();
            NodeList nodelist = elementRoot.getElementsByTagName("rte");

            Node node = getNode("rte", nodelist);
            double av_lat = 0;
            double av_lng = 0;
            double distance = 0;
            float ambit = 0;
            int i = 0;
            while(i < myTrack.list.size()){

                Element new_node = document.createElement("rtept");
                new_node.setAttribute("lat", String.valueOf(myTrack.list.get(i).getLatitude()));
                new_node.setAttribute("lon", String.valueOf(myTrack.list.get(i).getLongitude()));
                node.appendChild(new_node);
                av_lat += myTrack.list.get(i).getLatitude();
                av_lng += myTrack.list.get(i).getLongitude();

                float[] results = new float[1];
                if(i > 0){
                    Location.distanceBetween(myTrack.list.get(i).getLatitude(),
                            myTrack.list.get(i).getLongitude(),
                            myTrack.list.get(i - 1).getLatitude(),
                            myTrack.list.get(i - 1).getLongitude(),
                            results);
                    distance += results[0];
                    Location.distanceBetween(myTrack.list.get(0).getLatitude(),
                            myTrack.list.get(0).getLongitude(),
                            myTrack.list.get(i - 1).getLatitude(),
                            myTrack.list.get(i - 1).getLongitude(),
                            results);
                    if(results[0] > ambit)
                        ambit = results[0];
                }
                i++;
            }
            double lat_0 = myTrack.list.get(0).getLatitude();
            double lng_0 = myTrack.list.get(0).getLongitude();
            line_index = 0;
            // The check comes after the loop, so a single point is discarded without creating a
            // file or row.
            if(myTrack.list.size() <= 1){
                myTrack.list.clear();
                return;
            }
            float[] results = new float[1];
            Location.distanceBetween(myTrack.list.get(0).getLatitude(),
                    myTrack.list.get(0).getLongitude(),
                    myTrack.list.get(i - 1).getLatitude(),
                    myTrack.list.get(i - 1).getLongitude(), results);

            Date date = new Date(System.currentTimeMillis());
            String gpxName = Utilities.getFileName(String.valueOf(lat_0), String.valueOf(lng_0),
                    DateFormat.format("yyMMddhhmmss", date).toString(), "." + Settings.track_format);
            File newxmlfile = new File(Settings.local_tracks_dir + "/" + gpxName);
            FileOutputStream fileos = new FileOutputStream(newxmlfile);
            OutputStreamWriter osw = new OutputStreamWriter(fileos);
            osw.write(getStringFromDocument(document));
            osw.flush();
            SqlAdapter sa = new SqlAdapter();
            ContentValues cv = sa.createInsertContentValues(String.valueOf(lat_0), String.valueOf(lng_0),
                    "15", gpxName , 5,
                    (address_0.isEmpty() && main.getCurStreet().isEmpty()) ? gpxName : address_0 + " - " + main.getCurStreet(),
                    newxmlfile.length(), main.getCountry(), main.getRegion(), String.valueOf(ambit), null);
            cv.put("info_0", (int)Math.round(distance));
            sa.insertDBItem(cv);
            address_0 = "";
            myTrack.list.clear();
            track_overlay.clearPath();
            main.displayObjects.DisplayItemsMethod();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reference angle of the current straight run. 0 means there is no reference yet.
     */
    double angle_a = 0;
    int line_index = 0;
    /**
     * Compares the angle of the segment from point i-2 to point i, atan(|Δlat|/|Δlng|) in radians
     * between 0 and π/2, with angle_a. It matches within ±3% of angle_i. Example: angle_a 0.50 and
     * angle_i 0.51 give the range 0.4947 to 0.5253, so it returns true and angle_a stays 0.50, the
     * run's first angle. With fewer than three points get throws, the exception is caught and the
     * result is false.
     */
    private boolean isInLine(int i){
        boolean res = false;
        try {
            line_index = i - 2;
            double lat_a = myTrack.list.get(line_index).getLatitude();
            double lng_a = myTrack.list.get(line_index).getLongitude();
            double lat_i = myTrack.list.get(i).getLatitude();
            double lng_i = myTrack.list.get(i).getLongitude();
            // When the longitude does not change, the division gives infinity and atan returns
            // π/2, a north–south heading.
            double angle_i = Math.atan(Math.abs(lat_i - lat_a)/Math.abs(lng_i - lng_a));
            if(angle_a != 0){
                if(angle_i >= angle_a - 0.03* angle_i && angle_i <= angle_a + 0.03* angle_i){
                    return true;
                }
                else
                    line_index = i;
            }
            angle_a = angle_i;
        } catch (IndexOutOfBoundsException e) {
        }


        return res;
    }

    /**
     * Appends a new child element holding a single text node with value.
     */
    protected void addNode(String tagName, String value, Node parent) {
        Document dom = parent.getOwnerDocument();
        Node node = dom.createElement(tagName);
        Text nodeVal = dom.createTextNode(value);
        node.appendChild(nodeVal);
        parent.appendChild(node);
    }

    /**
     * Changes the text of the first node named tagName in nodes. It does nothing when there is no
     * such node or it has no text child.
     */
    protected void setNodeValue(String tagName, String value, NodeList nodes) {
        Node node = getNode(tagName,nodes);
        if(node!=null) {
            NodeList childNodes = node.getChildNodes();

            for (int y = 0; y < childNodes.getLength(); y++) {
                Node data = childNodes.item(y);
                if (data.getNodeType() == Node.TEXT_NODE) {
                    data.setNodeValue(value);
                    return;
                }
            }
        }
    }
    /**
     * Returns the first node whose name matches tagName ignoring case, or null when none does.
     */
    protected Node getNode(String tagName, NodeList nodes) {
        for ( int x = 0; x < nodes.getLength(); x++ ) {
            Node node = nodes.item(x);
            if (node.getNodeName().equalsIgnoreCase(tagName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Serializes the document through an identity Transformer with default output settings. It
     * returns null when the transform fails.
     */
    public  String getStringFromDocument(Document doc)
    {
        try
        {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        }
        catch(TransformerException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public interface OnNextTrackEventListener {
        void onEvent();
    }


    /**
     * Keeps only the last point, so a following MoveLocationPath call makes the list two long and
     * restarts the loop. The database row for newxmlfile is deleted first, and the file is removed
     * only if a row went. The activity then reselects its objects.
     */
    public void stopTrack(){
        synchronized (cur_gpxList){
            Location last_loc = cur_gpxList.get(cur_gpxList.size()-1);
            cur_loc_index = 0;
            cur_gpxList.clear();
            cur_gpxList.add(last_loc);
            isPlaying = false;
        }
        SqlAdapter sa = new SqlAdapter();
        if(newxmlfile != null && sa.deleteItem("objects", "filename",
                new String[]{newxmlfile.getName()}) > 0)
            newxmlfile.delete();
        main.SelectObjects();
    }


    public void writeTrack(){
        AssetManager assets = main.getAssets();
        InputStream is;
        try {
            is = assets.open("tracks/template.gpx");
            // The buffer is sized by available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            int count = text.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * iter is how many Settings.MIN_DIST steps fit between the current and next point, truncated
     * to an int. iter < 0.2 therefore means iter is 0: the next point is closer than MIN_DIST, so
     * it is dropped and the index steps back, except at index 0. When iter > 2, iter evenly spaced
     * points go after the current one. For example, 50 m with MIN_DIST 10 gives 5 points at fifths
     * of the way, the last equal to the next point. When iter is 1 or 2, nothing is inserted.
     */
    private void SmoothPath(){
        float[] results = new float[1];
        if((cur_loc_index + 1) <= (cur_gpxList.size()-1) ) {
            Location next_loc = cur_gpxList.get(cur_loc_index + 1);
            Location cur_loc = cur_gpxList.get(cur_loc_index);
            Location.distanceBetween(cur_loc.getLatitude(),
                    cur_loc.getLongitude(),
                    next_loc.getLatitude(),
                    next_loc.getLongitude(), results);
            int iter = (int)(results[0]/ Settings.MIN_DIST);
            if(iter < 0.2){
                synchronized ( cur_gpxList ) {
                    if (cur_loc_index > 0){
                        cur_gpxList.remove(cur_loc_index + 1);
                        cur_loc_index--;
                    }
                }
            }
            else{
                double delta_lat = Math.abs(cur_loc.getLatitude() - next_loc.getLatitude()) / iter;
                double next_lat = next_loc.getLatitude() - cur_loc.getLatitude();
                int lat_sign = (next_lat <= 0) ? -1 : 1;
                double delta_lng = Math.abs(cur_loc.getLongitude() - next_loc.getLongitude()) / iter;
                double next_lng = next_loc.getLongitude() - cur_loc.getLongitude();
                int lng_sign = (next_lng <= 0) ? -1 : 1;
                if(iter > 2){
                    for (int i = 1; i <= iter; i++) {
                        Location loc = new Location("gps");
                        loc.setLatitude(cur_loc.getLatitude() + lat_sign * i * delta_lat);
                        loc.setLongitude(cur_loc.getLongitude() + lng_sign * i * delta_lng);
                        synchronized (cur_gpxList) {
                            cur_gpxList.add(cur_loc_index + i, loc);
                        }
                    }
                }
            }
        }
    }


    /**
     * Live GPS mode. It creates the list when needed. An empty list is seeded with the activity's
     * stored fix while loc goes to LocationChange. loc is added while fewer than two points exist,
     * and a two-point list starts LoopLocationList, for example empty → [stored fix, loc] → loop.
     */
    public synchronized void MoveLocationPath(Location loc){//Display framed GPS-movement

        if(cur_gpxList == null)
           cur_gpxList = new ArrayList<Location>();
        if(cur_gpxList.isEmpty()){
            cur_gpxList.add(MainActivity.gps_location);
            main.LocationChange(loc);
        }
        if(cur_gpxList.size() < 2)
            cur_gpxList.add(loc);
        if(cur_gpxList.size() == 2)
            LoopLocationList();
    }

    /**
     * Raises the global Settings.MIN_DIST to the current point's speed when that is larger, and
     * the change persists for later calls. It interpolates only when the current point is
     * targ_loc, by identity, then moves targ_loc to the next original point, so the inserted
     * points are skipped until playback reaches it. For example, 120 m with MIN_DIST 10 gives iter
     * 12, capped to 10, and inserts 10 points a tenth apart. Nothing is inserted when iter is 2 or
     * less.
     */
    private void SmoothPath_5(){
        float[] results = new float[1];
        if((cur_loc_index + 1) <= (cur_gpxList.size()-1) ) {
            Location next_loc = cur_gpxList.get(cur_loc_index + 1);
            Location cur_loc = cur_gpxList.get(cur_loc_index);
            Location.distanceBetween(cur_loc.getLatitude(),
                    cur_loc.getLongitude(),
                    next_loc.getLatitude(),
                    next_loc.getLongitude(), results);
            Settings.MIN_DIST = cur_loc.getSpeed() > Settings.MIN_DIST ? cur_loc.getSpeed() : Settings.MIN_DIST;
            int iter = (int)(results[0]/ Settings.MIN_DIST);

            if(cur_loc == targ_loc)
            {
                targ_loc = next_loc;
                if(iter > 1){
                    if(iter >= 10)
                        iter = 10;
                    double delta_lat = Math.abs(cur_loc.getLatitude() - next_loc.getLatitude()) / iter;
                    double next_lat = next_loc.getLatitude() - cur_loc.getLatitude();
                    int lat_sign = (next_lat <= 0) ? -1 : 1;
                    double delta_lng = Math.abs(cur_loc.getLongitude() - next_loc.getLongitude()) / iter;
                    double next_lng = next_loc.getLongitude() - cur_loc.getLongitude();
                    int lng_sign = (next_lng <= 0) ? -1 : 1;
                    if(iter > 2){
                        for (int i = 1; i <= iter; i++) {
                            Location loc = new Location("gps");
                            loc.setLatitude(cur_loc.getLatitude() + lat_sign * i * delta_lat);
                            loc.setLongitude(cur_loc.getLongitude() + lng_sign * i * delta_lng);
                            synchronized (cur_gpxList) {
                                cur_gpxList.add(cur_loc_index + i, loc);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Stops any playback, then loads and starts path on the calling thread.
     */
    public void GetTrackThread(final String path){
        if(isPlaying)
            stopTrack();
        playTrack(path);
    }

    /**
     * An empty path takes every object from the database instead. decodeGPX still runs, and on an
     * empty path it hits a caught FileNotFoundException and returns an empty list. cur_loc_index
     * is not reset here.
     */
    private boolean playTrack(final String path){
        SqlAdapter sql = new SqlAdapter();
        File gpxFile = new File(path);
        Gpx gpx = decodeGPX(gpxFile);
        cur_gpxList = null;
        cur_gpxList = (path.isEmpty()) ? sql.getAllObjectsArray() : gpx.list;
        return LoopLocationList();
    }

    /**
     * Performs the first playback step. targ_loc is set to the head so SmoothPath_5 interpolates
     * from the first point. If the index is valid, it clears the image panel, smooths, installs
     * the listener, shows the point and advances. Otherwise it resets the state and returns false.
     */
    public boolean LoopLocationList(){
        boolean res = false;
        // An empty cur_gpxList (a file without points) takes the else branch below.
        targ_loc = cur_gpxList.isEmpty() ? null : cur_gpxList.get(0);
        isPlaying = true; imagesNextTrack = true;
        if(cur_loc_index < cur_gpxList.size() && cur_gpxList.size() > 0 && cur_loc_index >= 0){
            MainActivity.photoManager.ClearImagePanel();
            SmoothPath_5();
            // A new listener is installed on every call, replacing the previous one.
            setNextTrackEventListener(new OnNextTrackEventListener() {
                @Override
                public void onEvent() {
                    if(audioNextTrack && imagesNextTrack)
                        playNext();
                }
            });
            main.SetMarkerLocation(cur_gpxList.get(cur_loc_index ));
            main.LocationChange(cur_gpxList.get(cur_loc_index ));
            cur_loc_index++;
            res = true;
        }
        else{
            cur_loc_index = 0;
            cur_gpxList.clear();
            isPlaying = false;
        }
        return res;
    }

    /**
     * Performs one playback step. In navigation or location mode audioNextTrack is cleared,
     * otherwise set. imagesNextTrack is always cleared, so the listener waits until something sets
     * it again. SmoothPath_5 runs after the point is shown and before the index advances, so
     * inserted points become the next steps. At the end of the list the logger button icon is
     * changed on the UI thread and playback stops.
     */
    private void playNext(){
        if(cur_gpxList != null && isPlaying){
            if(Settings.isPlayNavigation || Settings.LOCATION_MODE == true)
                audioNextTrack = false;
            else
                audioNextTrack = true;
            imagesNextTrack = false;
            synchronized ( cur_gpxList ) {
                if (cur_loc_index < cur_gpxList.size() && cur_gpxList.size() > 0 && cur_loc_index >= 0) {
                    main.SetMarkerLocation(cur_gpxList.get(cur_loc_index ));
                    main.LocationChange(cur_gpxList.get(cur_loc_index ));
                    SmoothPath_5();
                    cur_loc_index++;
                } else {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageButton)main.findViewById(R.id.ib_logger)).setImageResource(R.drawable.ic_path);
                        }
                    });
                    stopTrack();
                }
            }
        }
    }
    /**
     * Goes through the activity's trackManager, so it advances whichever manager the activity
     * holds.
     */
    public void IsNext(){
        main.trackManager.playNext();
    }
    public OnNextTrackEventListener getNextTrackListener() {
        return mNextTrackListener;
    }
    /**
     * True once LoopLocationList has installed a listener.
     */
    public boolean isNextTrackListener() {
        return (mNextTrackListener != null);
    }
    public void setNextTrackEventListener(OnNextTrackEventListener eventListener) {
        mNextTrackListener = eventListener;
    }

}
