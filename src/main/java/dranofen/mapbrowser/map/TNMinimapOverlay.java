/*
 * Minimap overlay that passes each constructor's arguments straight to osmdroid's MinimapOverlay.
 * Both double-tap handlers return false, so double taps on the minimap are not consumed and go on
 * to other handlers.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MinimapOverlay;

public class TNMinimapOverlay extends MinimapOverlay {
	
	public TNMinimapOverlay(Context aContext, Handler aTileRequestCompleteHandler) {
		super(aContext, aTileRequestCompleteHandler);
	}
	
	public TNMinimapOverlay(final Context ctx, final Handler pTileRequestCompleteHandler,
            final MapTileProviderBase aTileProvider) {
		super( ctx, pTileRequestCompleteHandler, aTileProvider);
	}

	public TNMinimapOverlay(final Context ctx, final Handler pTileRequestCompleteHandler,
            final MapTileProviderBase aTileProvider, final int aZoomDifference) {
		// The zoom difference between the minimap and the main map is passed on unchanged.
		super( ctx, pTileRequestCompleteHandler, aTileProvider, aZoomDifference);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e, MapView mapView) {
		
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e, MapView mapView) {
		return false;
	}

}
