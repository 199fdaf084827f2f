/*
 * Builds a GeoPoint from decimal degrees, truncating each to integer microdegrees.
 */
package dranofen.mapbrowser.map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class TNGeoPoint extends GeoPoint implements IGeoPoint {
	public TNGeoPoint(final double latitude, final double longitude) {
		super((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
}
