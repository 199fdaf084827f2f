/*
 * Wraps the osmdroid map view for the main activity, whose type the constructor casts its context
 * to. InitMapView centres the map on the activity's current location, broadcasts that position,
 * applies the tile source and data-connection settings, adds the compass and scale-bar overlays
 * and registers a zoom listener. A touch press places the marker and task at the touched point and
 * pauses content and file exchange. A release starts a PanStopDetector, which records the new
 * centre, redraws the items and unpauses file exchange. Zoom changes are found in dispatchDraw by
 * comparing the view's level with mCurrentZoomLevel.
 */
package dranofen.mapbrowser.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TimingLogger;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Scroller;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

public class TNMapView extends MapView {

	private ScaleBarOverlay mScaleBarOverlay;

	private TNCompassOverlay mCompassOverlay;

	private MainActivity main;

	Thread displayItemsThread = null;

	/**
	 * Centre from before a pan. PanStopDetector passes it to the pan listener as the old centre
	 * and then replaces it with the map centre.
	 */
	private GeoPoint mCurrentCenter;

	private static final String LOG_TAG = "TNMapViewLog";

	MotionEvent event;

	/**
	 * Last zoom level seen by dispatchDraw or set by TNSetZoom. It starts at 15.
	 */
	private int mCurrentZoomLevel = 15;

	private ZoomChangeListener mZoomListener;

	private PanChangeListener mPanListener;

	private final Scroller mScroller;
	protected boolean mIsFlinging;

	public TNMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		main = (MainActivity) context;
		mScroller = this.getScroller();

	}

	public void TNSetZoom(int zoomLevel) {
		// The level is stored before it is applied, so dispatchDraw treats this zoom as unchanged
		// once the view reaches it and does not report it to the zoom listener.
		this.mCurrentZoomLevel = zoomLevel;
		this.getController().setZoom(zoomLevel);
	}

	public synchronized int getZoom() {
		return this.getZoomLevel();
	}

	public void onResume() {
	}

	public synchronized GeoPoint getCurrentCenter() {
		return mCurrentCenter;
	}

	public synchronized void setmCurrentCenter(GeoPoint geoPoint) {
		mCurrentCenter = geoPoint;
	}

	public void InitMapView() {

		// MainActivity.cur_location must be set before this call. The map is both centred there at
		// once and animated to it.
		mCurrentCenter = new GeoPoint(MainActivity.cur_location.getLatitude(),
				MainActivity.cur_location.getLongitude());

		this.getController().setCenter(mCurrentCenter);
		this.getController().animateTo(mCurrentCenter);

		// The centre is sent as strings under "lat" and "lng" with the action "locText", so
		// receivers for that action can show the coordinates.
		Intent it = new Intent("locText");
		it.putExtra("lat", String.valueOf(mCurrentCenter.getLatitude()));
		it.putExtra("lng", String.valueOf(mCurrentCenter.getLongitude()));
		main.sendBroadcast(it);

		this.setMultiTouchControls(true);
		this.setClickable(true);
		this.setMapListener(new TNMapListener());
		this.setDrawingCacheEnabled(true);
		SetMapMode(Settings.MAP_MODE);

		// Tile downloads are allowed when either WiFi or 3G transfer is enabled in Settings.
		this.setUseDataConnection(Settings.UseWiFiDataTransfere
				|| Settings.Use3gDataTransfere);

		mCompassOverlay = new TNCompassOverlay(main,
				new InternalCompassOrientationProvider(main), this);
		addScaleBarOverlay();
		// The listener acts only while DisplayObjects.zoomChanged is false, and it then sets that
		// flag to true. Later zoom callbacks are ignored until the flag is reset elsewhere. An
		// accepted change saves the level, schedules waitForMapTimeTask, updates the zoom button
		// text and clears the item layers.
		this.setOnZoomChangeListener(new ZoomChangeListener() {
			@Override
			public void onZoom(int oldZoomLevel, int currentZoomLevel) {
				if (!DisplayObjects.zoomChanged) {
					Settings.SavePreferences("zoom_level", currentZoomLevel);
					postDelayed(waitForMapTimeTask, 20);

					Button zb = (Button) main.findViewById(R.id.tb_zoom_text);
					zb.setText(String.valueOf(main.getMapView()
							.getZoomLevel()));
					DisplayObjects.zoomChanged = true;

					main.displayObjects.ClearLayers();
				}
			}
		});

		this.setOnPanChangeListener(new PanChangeListener() {

			@Override
			public void onPanned(GeoPoint aOldMapCenter, IGeoPoint aNewMapCenter) {

			}

			@Override
			public void onPanning() {

			}
		});
		// Schedules the first display pass 20 ms later; the task keeps retrying until the view is
		// shown.
		postDelayed(waitForMapTimeTask, 20);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
			// The check runs after drawing. For example, with 15 stored and the view drawn at 16,
			// it calls onZoom(15, 16), stores 16 and flags displayObjects.
			if (this.getZoomLevel() != mCurrentZoomLevel) {
				if (mZoomListener != null)
					mZoomListener.onZoom(mCurrentZoomLevel, this.getZoom());
				mCurrentZoomLevel = this.getZoomLevel();
				main.displayObjects.setZoomChanged(true);
			}

		} catch (IllegalArgumentException e) {
			if (e != null)
				e.getMessage();
		} catch (IndexOutOfBoundsException e) {
			if (e != null)
				e.getMessage();
		} catch (java.lang.OutOfMemoryError e) {
			if (e != null)
				e.getMessage();
		} catch (NullPointerException e) {
			if (e != null)
				e.getMessage();
		} catch (UnsupportedOperationException e) {
			if (e != null)
				e.printStackTrace();
		}
	}

	public interface ZoomChangeListener {
		public void onZoom(int oldZoomLevel, int currentZoomLevel);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void setOnPanChangeListener(PanChangeListener aPanChangeListener) {
		this.mPanListener = aPanChangeListener;
	}

	public void setOnZoomChangeListener(ZoomChangeListener aZoomChangeListener) {
		this.mZoomListener = aZoomChangeListener;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A scroll only marks the items for update; the redraw itself happens in
		// DisplayItemsMethod.
		if (main.displayObjects != null) {
			main.displayObjects.isUpdate = true;

		}
	}

	@Override
	public void onFinishTemporaryDetach() {

	}

	public Runnable waitForMapTimeTask = new Runnable() {

		@Override
		@SuppressLint("NewApi")
		public void run() {
			// Until the view is visible, the task reposts itself every 500 ms.
			if (!isShown()) {
				postDelayed(this, 500);
			} else {

				// Both control flippers slide in only when both are hidden, so a repeated run
				// leaves them as they are.
				if (!main.mLeftCtrlFlipper.isShown()
						&& !main.mRightCtrlFlipper.isShown()) {
					main.mLeftCtrlFlipper.setVisibility(View.VISIBLE);
					main.mLeftCtrlFlipper.setInAnimation(AnimationUtils
							.loadAnimation(main, R.anim.in_from_left));
					main.mLeftCtrlFlipper.setOutAnimation(AnimationUtils
							.loadAnimation(main, R.anim.out_to_right));
					main.mLeftCtrlFlipper.showNext();

					main.mRightCtrlFlipper.setVisibility(View.VISIBLE);
					main.mRightCtrlFlipper.setInAnimation(AnimationUtils
							.loadAnimation(main, R.anim.in_from_right));
					main.mRightCtrlFlipper.setOutAnimation(AnimationUtils
							.loadAnimation(main, R.anim.out_to_left));
					main.mRightCtrlFlipper.showNext();
				}

				// A pending content selection is used once: onSelectRouteArea(null) is called and
				// the flag is cleared.
				if (main.isContentSelected) {

					main.onSelectRouteArea(null);
					main.isContentSelected = false;
				}
				if (main.displayObjects != null) {
					// Holds the displayObjects lock so that setting the flag and redrawing happen
					// together relative to other code that synchronizes on it.
					synchronized (main.displayObjects) {
						main.displayObjects.isUpdate = true;
						main.displayObjects.DisplayItemsMethod();
					}
				}

				// Resumes the file exchange that a touch press paused.
				main.fileExchManager.setUnpaused();
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true claims every touch for this view, so child views never receive them and
		// all touches go to onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			this.event = event;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// While a track is playing, a press does not move the marker or the task.
				if (!main.trackManager.isPlaying) {
					// The touched pixel is converted to a geographic point, which becomes both the
					// task target and the marker location.
					IGeoPoint geo = this.getProjection().fromPixels(
							(int) event.getX(), (int) event.getY());

					main.gh.SetTask(geo.getLatitude(), geo.getLongitude());
					Location loc = new Location(
							LocationManager.GPS_PROVIDER);
					loc.setLatitude(geo.getLatitude());
					loc.setLongitude(geo.getLongitude());
					main.SetMarkerLocation(loc);

					if (!Settings.LOCATION_MODE) {
						float[] res = new float[1];
						Location.distanceBetween(loc.getLatitude(),
								loc.getLongitude(), MainActivity.cur_location
										.getLatitude(),
								MainActivity.cur_location.getLongitude(), res);
						int zoom = this.getZoomLevel();
						String lat = String
								.format("%9.6f", geo.getLatitude()).replace(
										',', '.');
						String lng = String
								.format("%9.6f", geo.getLongitude()).replace(
										',', '.');

						if (!Settings.LOCATION_MODE)
							main.displayObjects.DisplayMarkerPub();
						main.displayObjects.DisplayPath();
						this.invalidate();
					}
					// The content thread is stopped and file exchange is paused for the gesture. A
					// release or waitForMapTimeTask unpauses it.
					main.contentManager.StopThread();
					main.fileExchManager.setPaused();

				}

			}
				break;
			case MotionEvent.ACTION_MOVE: {
				main.displayObjects.isUpdate = true;
			}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_UP: {
				// The detector's background work is empty, so its onPostExecute runs on the UI
				// thread right after. On Honeycomb and later it uses the thread pool executor so
				// that it is not queued behind serial tasks.
				PanStopDetector panDetect = new PanStopDetector();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					panDetect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {});
				else
					panDetect.execute();

				if (!Settings.LOCATION_MODE) {

					// Times HideCtrlPanel(0) between two splits and dumps the result under
					// TNMapViewLog.
					TimingLogger timings = new TimingLogger(LOG_TAG,
							"SelectObjects");
					timings.addSplit("before SelectObjects");
					this.main.HideCtrlPanel(0);
					timings.addSplit("after SelectObjects");
					timings.dumpToLog();
				}

				main.SelectObjects();

			}

				break;
			case MotionEvent.ACTION_SCROLL:
				if (mPanListener != null) {
					mPanListener.onPanning();
				}
				break;
			}
		} catch (NullPointerException e) {
			e.getMessage();

		} catch (IndexOutOfBoundsException e) {
			e.getMessage();
		} catch (java.lang.OutOfMemoryError e) {
			e.getMessage();
		}
		// The superclass receives every event, so osmdroid's own pan and zoom gestures still run.
		// The method then returns false in every case.
		super.onTouchEvent(event);
		return false;
	}

	public interface PanChangeListener {
		/** Called when the map has been panned. */
		void onPanned(GeoPoint aOldMapCenter, IGeoPoint aNewMapCenter);

		void onPanning();

	}

	/**
	 * Creates and configures the scale bar overlay
	 */
	public void addScaleBarOverlay() {
		mScaleBarOverlay = new ScaleBarOverlay(main);
		mScaleBarOverlay.enableScaleBar();
		// The scale bar's minimum zoom is fixed at the map's zoom level when the overlay is
		// created.
		mScaleBarOverlay.setMinZoom(getZoomLevel());
		int w = Utilities.getScreenWidth(main);
		int h = Utilities.getScreenHeight(main);

		mScaleBarOverlay.screenHeight = h;
		mScaleBarOverlay.screenWidth = w;

		Paint p = new Paint();
		p.setColor(0x00ff0000);
		mScaleBarOverlay.setBarPaint(p);
		mScaleBarOverlay.drawLatitudeScale(true);
		mScaleBarOverlay.drawLongitudeScale(true);
		mScaleBarOverlay.setLineWidth(1);
		mScaleBarOverlay.setTextPaint(p);
		mScaleBarOverlay.setTextSize(12);

		return;
	}

	/**
	 * Runs onPostExecute on the UI thread after an empty background step, so pan handling happens
	 * after the touch release is processed.
	 */
	private class PanStopDetector extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// The listener gets the stored centre and the current centre before the stored one is
			// overwritten.
			if (mPanListener != null) {
				mPanListener.onPanned(mCurrentCenter, getMapCenter());
			}

			mCurrentCenter = (GeoPoint) getMapCenter();
			main.displayObjects.DisplayItemsMethod();
			main.fileExchManager.setUnpaused();

		}

	}

	/**
	 * Compares the mode against six fixed names. An unknown name leaves the tile source unchanged
	 * but is still saved as map_mode. A null mode throws NullPointerException.
	 */
	public void SetMapMode(String mode) {
		if (mode.equals("MAPQUEST")) {
			this.setTileSource(TileSourceFactory.MAPQUESTOSM);
		}
		if (mode.equals("MAPNIK")) {
			this.setTileSource(TileSourceFactory.MAPNIK);
		}
		if (mode.equals("CYCLEMAP")) {
			this.setTileSource(TileSourceFactory.CYCLEMAP);
		}
		if (mode.equals("PUBLIC_TRANSPORT")) {
			this.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
		}
		if (mode.equals("CLOUDMADE")) {
			this.setTileSource(TileSourceFactory.CLOUDMADESTANDARDTILES);
		}

		if (mode.equals("ROADS_OVERLAY")) {
			this.setTileSource(TileSourceFactory.ROADS_OVERLAY_NL);
		}
		Settings.SavePreferences("map_mode", mode);
	}

}
