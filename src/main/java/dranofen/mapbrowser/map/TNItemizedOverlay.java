/*
 * Keeps TNOverlayItem markers in a list that ItemizedOverlay reads through size and createItem.
 * After addOverlay calls, populateAll must run so that populate picks up the new items. Tapping a
 * marker opens a dialog with its title and snippet, snapping always returns false, and clear
 * disables each item's circle polygon before emptying the list.
 */
package dranofen.mapbrowser.map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TNItemizedOverlay extends ItemizedOverlay {
	private ArrayList<TNOverlayItem> mOverlays = new ArrayList<TNOverlayItem>();
	private Context mContext;
	
	public TNItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker, new DefaultResourceProxyImpl(context));
		mContext = context;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		OverlayItem oi = null;
		try {
			// An index past the end of the list is caught, and null is returned in its place.
			oi = mOverlays.get(i);
		} catch (IndexOutOfBoundsException e) {
			e.getMessage();
		}
		return oi;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(TNOverlayItem overlay) {
		mOverlays.add(overlay);
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		return true;
	}
	
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
	public void clear() {
		for (TNOverlayItem item : mOverlays) {
			Polygon p = item.getCircle();
			// Items without a circle have nothing to disable and are passed over.
			if (p!=null) {
				p.setEnabled(false);
			}
		}
		mOverlays.clear();
	}
	
	public void populateAll() {
		populate();
	}
}
