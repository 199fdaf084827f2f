package dranofen.mapbrowser.map;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An empty overlay that draws nothing.
 */
public class PlaceHolderOverlay extends Overlay {

	/**
	 * Takes a place in the overlay list while drawing nothing.
	 */
	public PlaceHolderOverlay(Context ctx) {
		super(ctx);
	}

	@Override
	protected void draw(final Canvas pCanvas, final MapView pMapView, final boolean pShadow) {
		// empty...  it's really a placeholder.
	}

}
