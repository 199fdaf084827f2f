// Stand-in for OSMBonusPack's Polygon (outside library, not served by any registry): an osmdroid
// Overlay that draws a filled, stroked polygon through its points; setVisible shows or hides it.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects the stored points to screen pixels and draws them as one closed path, filled and then
 * stroked, skipping the shadow pass and lists of under two points. The fill starts transparent,
 * the stroke black, and setVisible only toggles the overlay's enabled flag.
 */
public class Polygon extends Overlay {
	private ArrayList<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mTitle;

	public Polygon(ResourceProxy resourceProxy) {
		super(resourceProxy);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.TRANSPARENT);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(Color.BLACK);
	}

	/** 60 points, one every 6 degrees of bearing, radiusMetres from the centre. */
	public static ArrayList<GeoPoint> pointsAsCircle(GeoPoint centre, double radiusMetres) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(60);
		for (int bearing = 0; bearing < 360; bearing += 6)
			points.add(centre.destinationPoint(radiusMetres, bearing));
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		mPoints = new ArrayList<GeoPoint>(points);
	}

	public void setFillColor(int color) {
		mFillPaint.setColor(color);
	}

	public void setStrokeColor(int color) {
		mStrokePaint.setColor(color);
	}

	public void setStrokeWidth(float width) {
		mStrokePaint.setStrokeWidth(width);
	}

	/** The map draws only enabled overlays. */
	public void setVisible(boolean visible) {
		setEnabled(visible);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mPoints.size() < 2)
			return;
		Projection projection = mapView.getProjection();
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < mPoints.size(); i++) {
			projection.toPixels(mPoints.get(i), p);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		path.close();
		canvas.drawPath(path, mFillPaint);
		canvas.drawPath(path, mStrokePaint);
	}
}
