/*
 * Draws a translucent copy of a drawable resource over each rectangular geographic area in
 * mapArea, on top of what MyLocationOverlay already draws. Each value is a pair of GeoPoints,
 * top-left then bottom-right, which draw projects to screen pixels. isInDisplayArea compares that
 * pair with the screen's own corner pair through Utilities.Intersect, and only areas that pass are
 * painted. setMapArea replaces the whole map, and the next draw uses it.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class AreaOverlay extends MyLocationOverlay {


	private int lastZoomLevel = -1;
	/**
	 * Keys must run from 0 to size()-1, because draw fetches by loop index; a missing key yields
	 * null, and the resulting exception ends the loop for that frame.
	 */
	private HashMap<Integer,GeoPoint[]> mapArea = new HashMap<Integer,GeoPoint[]>();
	private Display display = null;
	MainActivity main;
	Bitmap bmpArea = null;
	
	public AreaOverlay(Context ctx, MapView mapView) {
		super(ctx, mapView);
		 main = (MainActivity) ctx;
		bmpArea =  BitmapFactory.decodeResource(main.getResources(),
	            R.drawable.rect);
	}

	public AreaOverlay(Context ctx, MapView mapView, ResourceProxy mResourceProxy) {
		super(ctx, mapView, mResourceProxy);
		main = (MainActivity) ctx;
		WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		bmpArea =  BitmapFactory.decodeResource(main.getResources(),
	            R.drawable.rect);
	}

	 synchronized public HashMap<Integer,GeoPoint[]> getMapArea() {
		return mapArea;
	}

	synchronized 	public void setMapArea(HashMap<Integer,GeoPoint[]> mapArea) {
		this.mapArea = mapArea;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		try {
			for (int i = 0; i < mapArea.size(); i++) {
				GeoPoint[] gpAr = mapArea.get(i);

				Point areaPts_lt = new Point();
				mapView.getProjection().toPixels(gpAr[0], areaPts_lt);
			
				Point areaPts_rb = new Point();
				mapView.getProjection().toPixels(gpAr[1], areaPts_rb);
				
				// Shrinks the area by 5 pixels on each side: corners (100,200) and (300,400) give
				// the rectangle 105,205 to 295,395.
				Rect dst = new Rect(areaPts_lt.x + 5, areaPts_lt.y + 5, areaPts_rb.x - 5,
						areaPts_rb.y - 5);
			
				if (isInDisplayArea(mapView, gpAr)) {
					Paint paint = new Paint();
					// An alpha of 70 out of 255 lets the map show through the bitmap.
					paint.setAlpha(70);
					canvas.drawBitmap(bmpArea, null, dst, paint);
				} 

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private boolean isInDisplayArea(
			MapView mapView, GeoPoint[] gpAr) {
		// Converting pixel corners (0,0) and (width,height) back to GeoPoints gives the visible
		// region in the same top-left, bottom-right order as the stored pairs.
		int width = Utilities.getScreenWidth(main);
		int height = Utilities.getScreenHeight(main);
		GeoPoint[] gpAr_scr = new GeoPoint[] {
				
			(GeoPoint) mapView.getProjection().fromPixels(0, 0),
			(GeoPoint) mapView.getProjection().fromPixels(width , height)};
		
		return new Utilities().Intersect(gpAr_scr, gpAr);
		
	}
	
}
