/*
 * Keeps OverlayItems in a list that osmdroid's ItemizedOverlay reads back through size and
 * createItem; changes made by addOverlay or clear reach the map only after populateAll.
 */
package dranofen.mapbrowser.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The layer of plain OverlayItems (the marker); TNItemizedOverlay holds TNOverlayItems only.
 */
public class MarkerItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public MarkerItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker, new DefaultResourceProxyImpl(context));
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
	}

	/**
	 * Always false, so the layer never snaps a point to one of its items.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, android.graphics.Point snapPoint, org.osmdroid.api.IMapView mapView) {
		return false;
	}

	public void clear() {
		mOverlays.clear();
	}

	/**
	 * Call after addOverlay or clear: populate rebuilds the overlay's item set from mOverlays.
	 */
	public void populateAll() {
		populate();
	}
}
