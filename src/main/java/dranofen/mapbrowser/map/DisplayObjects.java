/*
 * Keeps the map view's overlay list in step with the database: one point layer per category, track
 * lines, area boxes and an animated position marker. The constructor builds a layer for every
 * category, inserts the area overlay, loads the marker frames and starts a self-reposting loop
 * that cycles those frames at the current location. A search (InitSearch, run by
 * DisplayItemsMethod through a handler or by DisplayItemsMethod_new on a pool thread) queries the
 * objects inside the visible area and sends each row through handleCursor to DisplayObjectsThread,
 * which draws it as a track line or, through DrawData, as a point item. Shown items and tracks are
 * remembered by filename, so repeated searches skip them until ClearLayers forgets the point
 * items. changeDisplayedOverlayItem, deleteLayer and setLayerEnabled restyle, hide or toggle what
 * is already drawn.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.tracks.TNTrackManager;
import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class DisplayObjects {
	private static final String LOG_TAG = "DisplayObjectsLog";

	private MainActivity main = null;
	Cursor cur = null;
	boolean filterBitmap = false;	
	public boolean isUpdate = false;


	/**
	 * These serve both as insert positions in the overlay list and as category numbers:
	 * DisplayObjectsThread draws category 14 and 15 objects as tracks, and area_overlay and myPath
	 * are inserted at these indexes.
	 */
	public static final int AREA_OVERLAY = 14;
	public static final int PATH_OVERLAY = 15;

	public static final int LOCATION_OVERLAY = 16;
	public static final int ROTATIONGESTURE_OVERLAY = 17;
	public static final int MINIMAP_OVERLAY = 18;
	public static final int COMPASS_OVERLAY = 19;
	public static final int SCALEBAR_OVERLAY = 20;
	public static final int MARK_OVERLAY = 21;
	public static final int POLYGON_OVERLAY = 22;

	Thread displayItemsThread = null;
	Thread displayMarkerThread = null;

	public String marker_country = "";
	
	/**
	 * Point layers keyed by category id; each one is also in the overlay list.
	 */
	HashMap<Integer, TNItemizedOverlay> mapItemizedOverlay = new HashMap<Integer, TNItemizedOverlay>();
	/**
	 * Track overlays keyed by filename, one map per track category; handleCursor skips any
	 * filename found in either map.
	 */
	HashMap<String, TNPathOverlay> mapPathOverlay_14 = new HashMap<String, TNPathOverlay>();
	HashMap<String, TNPathOverlay> mapPathOverlay_15 = new HashMap<String, TNPathOverlay>();
	/**
	 * Point items keyed by filename; a filename found here is not drawn again, and ClearLayers
	 * removes the circles of these items.
	 */
	HashMap<String, OverlayItem> mapOverlayItem = new HashMap<String, OverlayItem>();
		
	Handler mMarkerHandler = null;
	public AreaOverlay area_overlay = null;	
	private Display display = null;

	/**
	 * Static, so the marker layer outlives this object and is emptied and reused by SetMarkerList
	 * instead of being recreated.
	 */
	static MarkerItemizedOverlay markerLayer = null;
	static MarkerItemizedOverlay walkLayer = null;

	static TNItemizedOverlay areaLayer = null;


	Bitmap bmpArea = null;

	Bitmap bmpMarker = null;
	Drawable drMarker = null;
	private Bitmap sound;
	private Handler mStartThreadHandler = null;
	private Runnable runnable;
	private ScaleBarOverlay mScaleBarOverlay;

	private ArrayList<Drawable> arrMarker = null;
	private ArrayList<Drawable> tnMarker;


	private List<Overlay> listOverlays;

	/**
	 * Most recently created track; new tracks are inserted just after it, and setLayerEnabled uses
	 * its position as the end of the track block.
	 */
	TNPathOverlay track_overlay = null;

	private static PathOverlay myPath;
	private GeoPoint gp_target;
	/**
	 * Flips for each new category 14 track, so consecutive tracks alternate between red and
	 * magenta.
	 */
	boolean color = true;
	OverlayItem markOverlayitem = null;
	int items_cnt = 0;

	private HashMap<String, Bitmap> mapBitmap;
	private MarkerItemizedOverlay emptyLayer;

	public DisplayObjects(Context con) {
		// The context must be the MainActivity; any other context fails this cast.
		main = (MainActivity) con;
		trackManager = main.trackManager;

		myPath = new PathOverlay(Color.RED, main);

		mStartThreadHandler = new Handler();
		mMarkerHandler = new Handler();

		// osmdroid returns the map view's live overlay list, so every add below changes what the
		// map draws.
		listOverlays = main.getMapView().getOverlays();
		mapBitmap = new HashMap<String, Bitmap>();

		SqlAdapter sqlAdapter = new SqlAdapter();
		Cursor c = sqlAdapter.getAllCategories();
		// An empty category cursor makes the first getBlob throw; the catch's continue then
		// reaches moveToNext, which fails, so no layer is made.
		c.moveToFirst();
		do {
			Drawable bm_drawable = null;
			byte[] bitmapdata = null;
			int cat_id;
			try {
				bitmapdata = c.getBlob(c.getColumnIndex("icon"));
				Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);

				// Icons become squares of zoom*3 pixels; zoom is static and starts at 15, giving
				// 45 by 45, or uses the zoom of the last search if one has already run.
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, zoom * 3,
						zoom * 3, false);
				bm.recycle();
				bm_drawable = new BitmapDrawable(main.getResources(),
						resizedBitmap);

				c.getString(c.getColumnIndex("name"));
				cat_id = c.getInt(c.getColumnIndex("_id"));
				c.getInt(c.getColumnIndex("priority"));

			} catch (Exception e) {
				Log.d("Display objects error", "Icon resource not found");
				// A row whose icon is missing or can't be decoded is skipped; in a do-while,
				// continue jumps to the moveToNext test, so later rows still load.
				continue;
			}

			TNItemizedOverlay layer = new TNItemizedOverlay(bm_drawable, main);
			listOverlays.add(layer);
			mapItemizedOverlay.put(cat_id, layer);

		} while (c.moveToNext());

		if (area_overlay == null) {
			area_overlay = new AreaOverlay(main, main.getMapView(),
					new DefaultResourceProxyImpl(main));
			// area_overlay is always null at this point in the constructor. Inserting at
			// AREA_OVERLAY requires the list to hold at least 14 overlays already, or add throws
			// IndexOutOfBoundsException.
			listOverlays.add(AREA_OVERLAY, area_overlay);
		}

		SetMarkerList("tn");

		DisplayMarkerLoop();
	}

	/**
	 * handleCursor clears this after each row it reads.
	 */
	public static boolean zoomChanged = true;

	public void setZoomChanged(boolean b) {
		zoomChanged = b;
	}

	TNTrackManager trackManager;

	static int zoom = 15;



	public void SetMarkerList(String country) {
		// A call with the current country does nothing; marker_country starts empty, so the
		// constructor's "tn" call always loads.
		if (!marker_country.equals(country)) {
			// Created empty only so there is an object to lock on the first call.
			if (arrMarker == null)
				arrMarker = new ArrayList<Drawable>();

			synchronized (arrMarker) {
				// A null country briefly points arrMarker at the cached tn frames and then loads
				// the set named water.
				if (country == null) {
					arrMarker = tnMarker;
					country = "water";
				}

				marker_country = country;
				SqlAdapter sa = new SqlAdapter();
				{
					synchronized (arrMarker) {
						if (country.equals("tn")) {
							tnMarker = sa.getCountryMarkers(country);
							arrMarker = tnMarker;
						} else
							arrMarker = sa.getCountryMarkers(country);

						// Falls back to the tn frames when the country is empty or has none, so
						// arrMarker.get(0) below needs the tn set to hold at least one frame.
						if (country.isEmpty() || arrMarker.size() == 0) {
							arrMarker = tnMarker;
							marker_country = "tn";
						}
					}
				}
			}

			// An existing static layer is emptied and refilled instead of being replaced; the
			// first frame is only the default drawable of a new layer.
			if (markerLayer != null) {
				markerLayer.clear();
				markerLayer.populateAll();
			} else
				markerLayer = new MarkerItemizedOverlay(arrMarker.get(0), main);

			emptyLayer = new MarkerItemizedOverlay(arrMarker.get(0), main);

			// The position item is rebuilt at MainActivity.cur_location on each call, and
			// DisplayMarker replaces it again on every frame.
			markOverlayitem = new OverlayItem(null, "Marker", new GeoPoint(
					MainActivity.cur_location));

			markerLayer.addOverlay(markOverlayitem);
			markerLayer.populateAll();

			markerLayer
					.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
						@Override
						public void onFocusChanged(ItemizedOverlay<?> overlay,
								OverlayItem newFocus) {
							Log.d("onFocusChanged", "onFocusChanged");

						}
					});

			listOverlays.add(markerLayer);
		}
	}
	
	/**
	 * Posted with runOnUiThread so that code on background threads can redraw the map.
	 */
	Runnable MapViewInvalidate = new Runnable() {
		@Override
		public void run() {
			if(main.getMapView() != null)
			main.getMapView().invalidate();
		}
	}; 
	
	/**
	 * Shows the still frame at index 0 only outside location mode and while no track plays; in
	 * those two states DisplayMarkerLoop draws the animated frames instead.
	 */
	public synchronized void DisplayMarkerPub() {

		if (!Settings.LOCATION_MODE)
			if (!main.trackManager.isPlaying) {
				DisplayMarker(arrMarker.get(0));
			}

		Log.d(LOG_TAG + ":", String.valueOf(0));
	}

	// Рисование маркера на карте
	private synchronized void DisplayMarker(Drawable dr) {
		markOverlayitem = null;

		// Clearing before adding keeps exactly one marker item on the layer.
		markerLayer.clear();
		markerLayer.populateAll();

		markOverlayitem = new OverlayItem(null, "Marker", new GeoPoint(
				MainActivity.cur_location));

		markOverlayitem.setMarker(dr);
		markerLayer.addOverlay(markOverlayitem);
		markerLayer.populateAll();

		if (main.getMapView() != null)
			main.getMapView().invalidate();
		
		// While a track plays, each drawn frame fires the next-track listener, so playback is
		// stepped at the marker rate.
		if (main.trackManager.isPlaying)
			if (main.trackManager.isNextTrackListener())
				main.trackManager.getNextTrackListener().onEvent();
	}

	protected int index = 1;

	private Handler mMarkerLoopHandler;

	/**
	 * Метод перебора маркеров
	 */
	private void DisplayMarkerLoop() {

		// Reposts itself every Settings.marker_rate ms until the activity is destroyed. Index 0 is
		// left for the static marker, so with four markers the cycle is 1, 2, 3, 1, ...; with a
		// single marker nothing is drawn.
		runnable = new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				main.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						/**
						 * в режиме определения местоположения проходит перебор
						 * маркеров
						 */
						if (Settings.LOCATION_MODE || main.trackManager.isPlaying) {
							if (arrMarker.size() > 0)
								if (index >= arrMarker.size())
									index = 1;

							int i = index;
							if (i < arrMarker.size()) {
								if (Settings.LOCATION_MODE || main.trackManager.isPlaying) {
									Log.d(LOG_TAG + ":", String.valueOf(index));
									Drawable dr;
									synchronized (arrMarker) {
										dr = arrMarker.get(i);

									}

									DisplayMarker(dr);

									index++;
								}
							}
						}

						// Reposted only while the activity holds this object; its onDestroy lets go.
						if (main.displayObjects == DisplayObjects.this)
							mMarkerHandler.postDelayed(runnable, Settings.marker_rate);
					}
				});

			}
		};

		mMarkerHandler.postDelayed(runnable, 0);
	}

	static ArrayList<MarkerItemizedOverlay> markerLayerList = null;

	/**
	 * The old myPath is always removed, and a new magenta two-point line from the current position
	 * to the target is inserted at PATH_OVERLAY only while an audio file plays, so once playback
	 * stops the next call leaves no line. Nothing changes when there is no target.
	 */
	public void DisplayPath() {

		if (MainActivity.target_location != null) {
			final GeoPoint gp_cur = new GeoPoint(MainActivity.cur_location);
			gp_target = new GeoPoint(MainActivity.target_location);

			main.getMapView().getOverlays().remove(myPath);
			if (MainActivity.audioManager.isFilePlaying()) {
				myPath = new PathOverlay(Color.MAGENTA, main);
				myPath.addPoint(gp_cur);
				myPath.addPoint(gp_target);

				main.getMapView().getOverlays().add(PATH_OVERLAY, myPath);
			}
		}
	}

	/**
	 * Schedules one search, Settings.marker_rate ms later, on mStartThreadHandler, which belongs
	 * to the thread that built this object.
	 */
	public synchronized void DisplayItemsMethod() {
		Runnable waitForDisplayTask = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				// cur and the layers are shared with DisplayItemsMethod_new's tasks, so one
				// search runs at a time.
				synchronized (DisplayObjects.this) {
					InitSearch();

					if (cur != null
							&& (!cur.isClosed() || !cur.isLast())) {

						// InitSearch has already walked cur past its last row, so moveToNext finds
						// nothing, and the cursor is closed and the map redrawn.
						if (cur.moveToNext()) {
							handleCursor();
						} else {
							cur.close();
							main.runOnUiThread(MapViewInvalidate);
						}
					}
				}
			}
		};

		mStartThreadHandler.postDelayed(waitForDisplayTask, Settings.marker_rate);
	}

	/**
	 * Runs the same search as DisplayItemsMethod, but each call starts a new Timer that launches
	 * the task after 500 ms; the task's result tells onPostExecute whether to redraw.
	 */
	public synchronized void DisplayItemsMethod_new() {

		final AsyncTask<Void, Boolean, Boolean> waitForDisplayAsyncTask = new AsyncTask<Void, Boolean, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				// Tasks run in parallel, and DisplayItemsMethod searches on the UI thread: each
				// holds this object while it uses cur and the layers.
				synchronized (DisplayObjects.this) {
					InitSearch();

					if (cur != null
							&& (!cur.isClosed() || !cur.isLast())) {
						if(!cur.moveToNext()){
						cur.close();
						// true means the cursor was used up and closed, the only case in which
						// onPostExecute redraws; a null cursor gives false.
						return true;}

						handleCursor();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result)
				main.getMapView().invalidate();
			}
		};

		TimerTask waitForDisplayTimerTask = new TimerTask() {

			@Override
			public void run() {
				// executeOnExecutor exists from Honeycomb on; the pool lets tasks from several
				// calls overlap, which is why doInBackground locks this object.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					waitForDisplayAsyncTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else
					waitForDisplayAsyncTask.execute();

			}
		};

		new Timer().schedule(waitForDisplayTimerTask, 500);
	}
	
	/**
	 * Draws each saved area as a rectangle image inset 5 pixels inside its projected corners, with
	 * gpAr[0] as top-left and gpAr[1] as bottom-right. For example, corners at (100,200) and
	 * (300,400) give a 190 by 190 box. An area under 10 pixels wide or high gives a non-positive
	 * size, which createScaledBitmap rejects.
	 */
	private void DisplayArea() {
		for (int i = 0; i < area_overlay.getMapArea().size(); i++) {
			GeoPoint[] gpAr = area_overlay.getMapArea().get(i);
			Point areaPts_lt = new Point();
			main.getMapView().getProjection().toPixels(gpAr[0], areaPts_lt);

			Point areaPts_rb = new Point();
			main.getMapView().getProjection().toPixels(gpAr[1], areaPts_rb);

			Rect dst = new Rect(areaPts_lt.x + 5, areaPts_lt.y + 5,
					areaPts_rb.x - 5, areaPts_rb.y - 5);

			bmpArea = BitmapFactory.decodeResource(main.getResources(),
					R.drawable.rect);

			bmpArea = Bitmap.createScaledBitmap(bmpArea, dst.width(),
					dst.height(), filterBitmap);
			Drawable drawable = new BitmapDrawable(main.getResources(),
					bmpArea);
			// Alpha 70 of 255 keeps the map visible through the box.
			drawable.setAlpha(70);
			TNOverlayItem areaOverlayitem = new TNOverlayItem(null, "Area",
					gpAr[1]);

			// areaLayer is static; it is cleared for each area and inserted again at AREA_OVERLAY
			// on each pass.
			if (areaLayer == null)
				areaLayer = new TNItemizedOverlay(drawable, main);
			else
				areaLayer.clear();

			areaLayer.addOverlay(areaOverlayitem);
			areaLayer.populateAll();

			listOverlays.add(AREA_OVERLAY, areaLayer);
		}
	}
	
	/**
	 * method to clear the TNItemizedOverlay layers of the map
	 **/
	public void ClearLayers() {
		// Emptying this map lets handleCursor add the same filenames again on the next search, so
		// their circles leave the overlay list first.
		for (OverlayItem item : mapOverlayItem.values())
			listOverlays.remove(((TNOverlayItem) item).getCircle());
		mapOverlayItem.clear();

		main.getMapView().destroyDrawingCache();

		// Category layers stay in the overlay list and in mapItemizedOverlay, and only their items
		// are removed, so DisplayObjectsThread reuses them; track overlays are not touched.
		Set<Integer> keySet = mapItemizedOverlay.keySet();
		for (Integer key : keySet) {

			TNItemizedOverlay l = mapItemizedOverlay.get(key);
			try {
				l.clear();
				l.populateAll();
			} catch (NullPointerException e) {

				if (e != null) {
					e.getMessage();
				}
			}
		}
	}

	/**
	 * Adds the visible area under the key size(), so the keys stay 0 to n-1 as DisplayArea's index
	 * loop expects; the area overlay is created first if it is missing.
	 */
	public void addAreaOverlays() {
		if (area_overlay == null) {
			area_overlay = new AreaOverlay(main, main.getMapView(),
					new DefaultResourceProxyImpl(main));
			listOverlays.add(AREA_OVERLAY, area_overlay);
		}

		area_overlay.getMapArea().put(area_overlay.getMapArea().size(),
				new Utilities().getCurrentDisplayArea(main));

		main.getMapView().invalidate();

	}

	/**
	 * method to display existing objects POI in current portion of the map
	 ***/

	private void InitSearch() {
		// Replaces cur with the objects inside the visible area at the current zoom, closing the
		// previous cursor if it is still open, then feeds every row to handleCursor and leaves cur
		// past its last row.
		SqlAdapter sa = new SqlAdapter();

		if (cur != null && !cur.isClosed())
			cur.close();

		cur = sa.getDisplayObjectsFromArea(new Utilities()
				.getCurrentDisplayArea(main), main.getMapView().getZoomLevel());

		// Stored in the static zoom, which later constructors use to size category icons.
		zoom = main.getMapView().getZoomLevel();

		if (cur != null && cur.getCount() != 0)
			if (cur.moveToFirst())

				do {
					handleCursor();
				} while (cur.moveToNext());

	}

	/**
	 * Reads the current row into an ObjectParams and draws it unless its filename is already shown
	 * as a point item or as a track.
	 */
	private void handleCursor() {

		try {
			ObjectParams op = new ObjectParams();
			op.id = cur.getInt(cur.getColumnIndex("id"));
			op.filename = cur.getString(cur.getColumnIndex("filename"));
			op.title = cur.getString(cur.getColumnIndex("title"));
			op.ambit = cur.getInt(cur.getColumnIndex("ambit"));
			op.icon_name = cur.getString(cur.getColumnIndex("icon_name"));
			op.category = cur.getInt(cur.getColumnIndex("category"));
			op.lat = cur.getFloat(cur.getColumnIndex("latitude"));
			op.lng = cur.getFloat(cur.getColumnIndex("longitude"));

			/**
			 * Состояние объектов определяется статусом и присваивается
			 * параметру status
			 */
			op.status = cur.getString(cur.getColumnIndex("status"));
			op.cat_name = cur.getString(cur.getColumnIndex("cat_name"));
			op.logo_data = cur.getBlob(cur.getColumnIndex("logo"));
			op.stat_data = cur.getBlob(cur.getColumnIndex("stat_icon"));
			op.cat_data = cur.getBlob(cur.getColumnIndex("cat_icon"));
			op.type = cur.getInt(cur.getColumnIndex("content_type"));

			if (!mapOverlayItem.containsKey(op.filename)
					&& !mapPathOverlay_14.containsKey(op.filename)
					&& !mapPathOverlay_15.containsKey(op.filename)) {
				DisplayObjectsThread(op);
			}

		} catch (IllegalStateException e) {
			e.getMessage();
		}

		// A row the cursor can't read throws IllegalStateException and is skipped; both flags are
		// still cleared after every row.
		zoomChanged = false;
		isUpdate = false;
	}


	
	/**
	 * method to find or create layers for displayed category object
	 **/

	private synchronized void DisplayObjectsThread(final ObjectParams op) {
		Bitmap resizedBitmap = null;
		byte[] bitmapdata = null;

		resizedBitmap = mapBitmap.get(op.category);
		if (resizedBitmap == null) {

			// The logo wins over the category icon when both are over 1000 bytes; blobs of 1000
			// bytes or fewer are ignored.
			if (op.cat_data != null && op.cat_data.length > 1000)
				bitmapdata = op.cat_data;

			if (op.logo_data != null && op.logo_data.length > 1000)
				bitmapdata = op.logo_data;

			if (bitmapdata != null && bitmapdata.length > 1000) {
				Bitmap bm = null;
				// Content type 1 always gets the built-in audio icon; its blobs only have to pass
				// the size test.
				if (op.type == 1) {
					bm = BitmapFactory.decodeResource(main.getResources(),
							R.drawable.ic_audio);

				}

				else
					try {
						bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
								bitmapdata.length);

					} catch (OutOfMemoryError e) {

						// An out-of-memory error while decoding leaves bm null, so no resized icon
						// is made.
						e.getStackTrace();
					}

				if (bm != null) {
					// dst is the object's radius converted to equator pixels at the current zoom,
					// and it becomes the icon's side.
					int dst = (int) main.getMapView().getProjection()
							.metersToEquatorPixels(op.ambit);
					// Category 11 objects are never drawn.
					if (op.category == 11)
						return;
					// Categories 0 and 10 keep sizes from 5 to 260 pixels and drop the rest; other
					// categories are capped at 100 and dropped below 10 or once more than 100
					// items are shown. For example, 150 becomes 100 for category 3 but stays 150
					// for category 0, while 300 gives 0 for category 0.
					if (op.category == 0 || op.category == 10) {
						if (dst < 5)
							dst = 0;
						else if (dst > 260)
							dst = 0;

					} else {
						if (dst > 100)
							dst = 100;

						if (mapOverlayItem.size() > 100 || dst < 10)
							dst = 0;
					}

					if (dst > 0) {
						resizedBitmap = Bitmap.createScaledBitmap(bm, dst, dst,
								false);

						if (op.cat_data == null)
							mapBitmap.put(op.cat_name, resizedBitmap);

						// The full-size decode is recycled only when a resized copy was made.
						bm.recycle();
					}
				}
			}
		}

		/**
		 * В зависимости от вида данных, создаются или записываются слои карты
		 */
		if (op.filename.contains(".gpx") || op.category == AREA_OVERLAY
				|| op.category == PATH_OVERLAY) {
			// .gpx files and categories 14 and 15 become lines. A new track goes just after the
			// last one created, or at index 0 for the first one, so tracks stay together in
			// creation order.
			int prev_pos = 0;

			if (track_overlay == null)
				prev_pos = 0;
			else
				prev_pos = listOverlays.indexOf(track_overlay) + 1;

			if (!mapPathOverlay_14.containsKey(op.filename)
					&& !mapPathOverlay_15.containsKey(op.filename)) {
				track_overlay = new TNPathOverlay(Color.RED, main, op.category,
						op.filename);

				Paint pPaint = track_overlay.getPaint();
				pPaint.setStrokeWidth(6);
				pPaint.setAlpha(150);
				pPaint.setColor(Color.BLUE);
				// Category 14 tracks alternate between red and magenta; all other tracks stay
				// blue.
				if (op.category == 14) {
					if (color) {
						pPaint.setColor(Color.RED);
						pPaint.setStrokeWidth(6);
					} else
						pPaint.setColor(Color.MAGENTA);
					color = !color;
				}

				track_overlay.setPaint(pPaint);

				// DrawGPXPath fills the line from the file before the line is added to the list.
				trackManager.DrawGPXPath(track_overlay, op.category,
						op.filename);

				listOverlays.add(prev_pos, track_overlay);

				// Only categories 14 and 15 are recorded, and deleteLayer finds tracks through
				// these two maps.
				if (op.category == 14)
					mapPathOverlay_14.put(op.filename, track_overlay);
				if (op.category == 15)
					mapPathOverlay_15.put(op.filename, track_overlay);
			}
		} else {

			op.drawable = new BitmapDrawable(main.getResources(),
					resizedBitmap);

			// A new category layer starts disabled, so its items stay hidden until setLayerEnabled
			// turns it on. It is inserted at the list index equal to its category number, which
			// must not exceed the list size.
			TNItemizedOverlay ol = mapItemizedOverlay.get(op.category);
			if (ol == null) {
				ol = new TNItemizedOverlay(op.drawable, main);

				ol.setEnabled(false);
				ol.setDrawFocusedItem(true);

				listOverlays.add(op.category, ol);
				mapItemizedOverlay.put(op.category, ol);
			}
			if (ol instanceof TNItemizedOverlay) {
				DrawData(ol, op);
			}

		}
	}


	/**
	 * One database row, filled by handleCursor and read by DisplayObjectsThread and DrawData;
	 * drawable is set only for point items.
	 */
	class ObjectParams {
		Drawable drawable = null;
		int id;
		double lat = 0;
		double lng = 0;
		String filename = "";
		String title = "";
		String icon_name;
		int category;
		public int ambit;
		int overlay_index = 0;
		public String status;
		public byte[] logo_data;
		public String cat_name;
		public byte[] stat_data;
		int pos;
		public int type;
		public byte[] cat_data;
	}

	/**
	 * Restyles a shown point item for a status matched exactly: played dims it to alpha 100,
	 * published and to publish tint it, ready to play restores full opacity and shows its circle,
	 * and deleted makes it fully transparent. Every status except ready to play hides the circle.
	 * Unknown statuses only repopulate, filenames that aren't shown are ignored, and cat must have
	 * a layer.
	 */
	public void changeDisplayedOverlayItem(int cat, String filename,
			String status) {
		TNOverlayItem overlayitem = (TNOverlayItem) mapOverlayItem
				.get(filename);

		if (overlayitem != null) {

			Drawable bm_drawable = overlayitem.getDrawable();
			if (status.equals("played")) {
				bm_drawable.setAlpha(100);
				Polygon circle = overlayitem.getCircle();
				if (circle != null)
					circle.setVisible(false);

			}
			if (status.equals("published")) {
				PorterDuffColorFilter redFilter = new PorterDuffColorFilter(
						Color.parseColor("#FD867B"), PorterDuff.Mode.MULTIPLY);
				bm_drawable.setColorFilter(redFilter);
				overlayitem.setMarker(bm_drawable);
				Polygon circle = overlayitem.getCircle();
				if (circle != null)
					circle.setVisible(false);
			}
			if (status.equals("to publish")) {
				PorterDuffColorFilter redFilter = new PorterDuffColorFilter(
						Color.parseColor("#FD867A"), PorterDuff.Mode.MULTIPLY);
				bm_drawable.setColorFilter(redFilter);
				overlayitem.setMarker(bm_drawable);
				Polygon circle = overlayitem.getCircle();
				if (circle != null)
					circle.setVisible(false);
			}

			if (status.equals("ready to play")) {
				bm_drawable.setAlpha(255);
				Polygon circle = overlayitem.getCircle();
				if (circle != null)
					circle.setVisible(true);
			}
			if (status.equals("deleted")) {
				bm_drawable.setAlpha(0);
				Polygon circle = overlayitem.getCircle();
				if (circle != null)
					circle.setVisible(false);
				
			}

			mapItemizedOverlay.get(cat).populateAll();
			// The redraw goes through runOnUiThread, so this method may be called off the UI
			// thread.
			main.runOnUiThread(MapViewInvalidate);
		}
	}

	/**
	 * Hides a track only by disabling it, checking category 14 before 15; the track stays in the
	 * list and in its map, so later searches still count its filename as shown and don't redraw
	 * it.
	 */
	public void deleteLayer(String filename) {
		Overlay ol = mapPathOverlay_14.get(filename);
		if (ol != null) {
			ol.setEnabled(false);
		} else {
			ol = mapPathOverlay_15.get(filename);
			if (ol != null) {
				ol.setEnabled(false);

			}
		}

		main.runOnUiThread(MapViewInvalidate);
	}

	/**
	 * display of category object in map
	 **/
	public void DrawData(TNItemizedOverlay layer, ObjectParams op) {
		op.drawable.setDither(true);
		// The marker sits 1/10000 of a degree, about 11 metres, south of the circle's centre; at
		// latitude 36.8000 the marker is placed at 36.7999.
		GeoPoint gp_marker = new GeoPoint(op.lat - 1d / 10000, op.lng);
		GeoPoint gp_circle = new GeoPoint(op.lat, op.lng);

		TNOverlayItem overlayitem = new TNOverlayItem(op.filename, op.title,
				gp_marker);

		// The played and published styles of changeDisplayedOverlayItem are applied here at
		// creation.
		if (op.status.equals("played")) {
			op.drawable.setAlpha(100);
		}
		if (op.status.equals("published")) {
			PorterDuffColorFilter redFilter = new PorterDuffColorFilter(
					Color.parseColor("#FD867B"), PorterDuff.Mode.MULTIPLY);
			op.drawable.setColorFilter(redFilter);
		}

		if (op.drawable != null) {
			overlayitem.setMarker(op.drawable);
		}

		layer.addOverlay(overlayitem);

		// The circle goes in at index 0, beneath every other overlay, and only for radii under 500
		// outside category 13.
		boolean res = false;
		Set<String> ks = mapOverlayItem.keySet();
		for (String s : ks) {
			// A circle is drawn only when no shown filename contains this one's first 13
			// characters; a shorter filename is compared whole.
			if (s.contains(op.filename.subSequence(0, Math.min(13, op.filename.length()))))
				res = true;
		}

		if (!res && op.ambit < 500 && op.category != 13)
			listOverlays.add(0, overlayitem.setCircle(main, gp_circle, op.ambit,
					op.status));

		layer.populateAll();

		// Stored after the circle test so the item is not compared with itself; from now on
		// handleCursor skips this filename.
		mapOverlayItem.put(op.filename, overlayitem);
	}

	/**
	 * For 14 or 15, every PathOverlay from the start of the list up to the last created track is
	 * switched, so both track categories change together; with no track yet the sublist is empty.
	 * Any other category switches its point layer, which must exist.
	 */
	public void setLayerEnabled(int cat, boolean b) {
		if (main.getMapView() != null) {
			List<Overlay> mapOverlays = main.getMapView().getOverlays();

			if (cat == 14 || cat == 15) {
				List<Overlay> arr = mapOverlays.subList(0,
						listOverlays.indexOf(track_overlay) + 1);

				if (arr != null)
					for (int i = 0; i < arr.size(); i++) {
						if (arr.get(i) instanceof PathOverlay) {
							PathOverlay layer = ((PathOverlay) arr.get(i));
							layer.setEnabled(b);
						}
					}
			}

			else {
				TNItemizedOverlay layer = mapItemizedOverlay.get(cat);
				layer.setEnabled(b);
			}

			main.getMapView().invalidate();
		}
	}

}
