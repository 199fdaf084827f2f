/*
 * Overlay item that keeps its own title and can build a circular polygon around a point; getCircle
 * returns that polygon, or null before setCircle is called.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class TNOverlayItem extends OverlayItem {
	private Polygon circle;
	String title;

	public Polygon getCircle() {
		return circle;
	}

	public TNOverlayItem(String aUid, String aTitle, IGeoPoint aGeoPoint) {
		super(aUid, aTitle, aGeoPoint);
		title = aTitle;
	}

	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/**
	 * The circle uses radius / 2 under integer division, so 100 and 101 both give 50. The circle
	 * is visible only when stat contains "ready to play" or "display".
	 */
	public Polygon setCircle(Context ctx, GeoPoint gp, int radius, String stat) {
		circle = new Polygon(new DefaultResourceProxyImpl(ctx));
		circle.setPoints(Polygon.pointsAsCircle(gp, radius / 2));
		circle.setFillColor(0x12121212);
		circle.setStrokeColor(Color.TRANSPARENT);
		circle.setStrokeWidth(2);
		if (stat.contains("ready to play") || stat.contains("display"))
			circle.setVisible(true);
		else
			circle.setVisible(false);
		circle.setTitle(title);

		return circle;
	}
}
