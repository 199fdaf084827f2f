/*
 * CompassOverlay subclass that passes each of its two constructors, with or without an explicit
 * InternalCompassOrientationProvider, straight to the parent, so all compass behaviour comes from
 * osmdroid.
 */
package dranofen.mapbrowser.map;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

public class TNCompassOverlay extends CompassOverlay {

	public TNCompassOverlay(Context context, MapView aMapView) {
		super(context, aMapView);
	}

	public TNCompassOverlay(Context context, InternalCompassOrientationProvider aCompassOrientationProvider,
			MapView aMapView) {
		super(context, aCompassOrientationProvider, aMapView);
	}

}
