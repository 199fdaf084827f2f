/*
 * Places a category icon at each object the database returns for the visible area and current
 * zoom, drawn over MyLocationOverlay's output. setObjectsPoints queries SqlAdapter with the
 * screen's corner GeoPoints and projects each row to pixels. It stores a 40-pixel square with its
 * category in the static list mapCatRect, and draw paints the matching bitmap from the static
 * mapBitmaps. Both collections are shared by every instance, and the squares keep the pixel
 * positions from query time until setObjectsPoints runs again.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.db.SqlAdapter;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

	//класс оверлэев для рисунка на карте

class MapItemOverlay extends MyLocationOverlay {
	/**
	 * Pairs a category id, which is the key into mapBitmaps, with the screen square where its icon
	 * goes.
	 */
	class CatRect {
		int category;
		public CatRect(int cat, Rect r) {
			category =  cat;
			displayRect = r;
		}
		Rect displayRect;
	}

		public static ArrayList<CatRect> mapCatRect = new ArrayList<CatRect>();
		public static HashMap<Integer,Bitmap> mapBitmaps = new HashMap<Integer,Bitmap>();
		private Display display = null;
		MainActivity main;
		public MapItemOverlay(Context ctx) {
			super(ctx, ((MainActivity) ctx).getMapView());
			main = (MainActivity) ctx;
			WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
			// display must be set before setObjectsPoints, because getCurrentDisplayArea reads its
			// width and height.
			display = wm.getDefaultDisplay();
			
			setObjectsPoints();

			// Icons load only once across instances: each category row's icon blob is decoded and
			// stored under its _id, and a row that fails is logged and left out.
			if(mapBitmaps.isEmpty()){
				
				SqlAdapter sqlAdapter = new SqlAdapter();
				Cursor cur_cat = sqlAdapter.getCategories();
				
					if (cur_cat.moveToFirst()) {
						do {
							try {
							int id = cur_cat.getInt(cur_cat.getColumnIndex("_id"));
							byte[] bitmapdata = cur_cat.getBlob(cur_cat.getColumnIndex("icon"));
						    Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata , 0, bitmapdata.length);
						    
					    	mapBitmaps.put(id, bm);

							}catch (Exception e) {
								e.printStackTrace();
							}
							
						}while(cur_cat.moveToNext());
					}
					cur_cat.close();

				
			}
		}
	
		/**
		 * Sets up the display but neither queries objects nor loads icons, so the shared
		 * collections stay as they are.
		 */
		public MapItemOverlay(Context ctx, ResourceProxy mResourceProxy) {
			super(ctx, ((MainActivity) ctx).getMapView(), mResourceProxy);
			main = (MainActivity) ctx;
			WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}

		public void setObjectsPoints() {
			// Clearing first leaves only the latest query's results in the shared list.
			mapCatRect.clear();
			
			SqlAdapter sqlAdapter = new SqlAdapter();
			Cursor cur = sqlAdapter.getDisplayObjectsFromArea(getCurrentDisplayArea(), main.getMapView().getZoomLevel());

			if (cur.moveToFirst()) {
				do {
					int category;
					GeoPoint gp;
					try{
						double latitude = cur.getFloat(cur.getColumnIndex("latitude"));
						double longitude = cur.getFloat(cur.getColumnIndex("longitude"));
						cur.getString(cur.getColumnIndex("icon_name"));
						category = cur.getInt(cur.getColumnIndex("category"));
						cur.getString(cur.getColumnIndex("status"));
						
						//populating values for one point
						Double[] coordinates = { latitude, longitude };

						// Degrees become integer microdegrees by truncation, e.g. 55.7558 gives
						// 55755800.
						gp = new GeoPoint(
								(int) (coordinates[0] * 1E6),
								(int) (coordinates[1] * 1E6));
					}catch (Resources.NotFoundException e) {
						cur.moveToNext();
						continue;
					}
						
					Point areaPts = new Point();
					main.getMapView().getProjection().toPixels(gp, areaPts);
					// Centres a 40 by 40 square on the point: pixel (150,80) gives 130,60 to
					// 170,100.
					Rect dst = new Rect(areaPts.x - 20, areaPts.y - 20, areaPts.x + 20, areaPts.y + 20);			

					mapCatRect.add(new CatRect(category,dst));
				}while(cur.moveToNext());
		}
			cur.close();
	}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			try {
				for (int i = 0; i < mapCatRect.size(); i++) {
					CatRect cr = mapCatRect.get(i);
					Bitmap bmCat = mapBitmaps.get(cr.category);
					Paint paint = new Paint();

					canvas.drawBitmap(bmCat, null, cr.displayRect, paint);
						
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		private boolean isInDisplayArea(
				MapView mapView, GeoPoint gp) {
			int width = display.getWidth();
			int height = display.getHeight();
			GeoPoint[] gpAr = new GeoPoint[] {
					
				(GeoPoint) mapView.getProjection().fromPixels(0, 0),
				(GeoPoint) mapView.getProjection().fromPixels(width , height)};
			
			// The point counts as inside when its latitude lies between the bottom-right and
			// top-left latitudes and its longitude lies between the left and right edges.
			if(gpAr[0].getLatitudeE6()/1E6 >= gp.getLatitudeE6()/1E6
					&& gpAr[0].getLongitudeE6()/1E6 <= gp.getLongitudeE6()/1E6
						&& gpAr[1].getLatitudeE6()/1E6 <= gp.getLatitudeE6()/1E6
							&& gpAr[1].getLongitudeE6()/1E6 >= gp.getLongitudeE6()/1E6){
				
				return true;}
			else return false;
			
		}
		/**
		 * Returns the visible region as top-left then bottom-right by projecting pixel (0,0) and
		 * the display's width and height back to GeoPoints.
		 */
		public GeoPoint[] getCurrentDisplayArea() {
			int width = display.getWidth();
			int height = display.getHeight();
			GeoPoint[] geoPointArray = new GeoPoint[] {
					
				(GeoPoint) main.getMapView().getProjection().fromPixels(0, 0),
				(GeoPoint) main.getMapView().getProjection().fromPixels(width , height)};
			
			return geoPointArray;
			
		}

	}
