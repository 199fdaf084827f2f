/*
 * Overlay manager whose onDraw has an empty body, so nothing is drawn through it during a map draw
 * pass.
 */
package dranofen.mapbrowser.map;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

public class TNOverlayManager extends OverlayManager {

	public TNOverlayManager(TilesOverlay tilesOverlay) {
		super(tilesOverlay);
		
	}
	
	@Override
	public void onDraw(Canvas c, MapView osmv){
	}
	
}
