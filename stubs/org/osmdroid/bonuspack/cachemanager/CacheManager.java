// Stand-in for OSMBonusPack's CacheManager (outside library, not served by any registry): fetches,
// on a background thread, the map's online tile source tiles covering a box at the given zooms
// into osmdroid's file-system tile cache (TileWriter). A tile that fails is logged and skipped.
package org.osmdroid.bonuspack.cachemanager;

import android.content.Context;
import android.util.Log;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CacheManager {
	private final MapView mMapView;

	public CacheManager(MapView mapView) {
		mMapView = mapView;
	}

	/** The context is not used. Does nothing when the map's tile source is not an online one. */
	public void downloadAreaAsync(Context ctx, final BoundingBoxE6 bb, final int zoomMin, final int zoomMax) {
		final ITileSource source = mMapView.getTileProvider().getTileSource();
		if (!(source instanceof OnlineTileSourceBase))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				TileWriter writer = new TileWriter();
				for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
					int xMin = tileX(bb.getLonWestE6() / 1E6, zoom), xMax = tileX(bb.getLonEastE6() / 1E6, zoom);
					int yMin = tileY(bb.getLatNorthE6() / 1E6, zoom), yMax = tileY(bb.getLatSouthE6() / 1E6, zoom);
					for (int x = xMin; x <= xMax; x++)
						for (int y = yMin; y <= yMax; y++) {
							MapTile tile = new MapTile(zoom, x, y);
							try {
								InputStream in = new URL(((OnlineTileSourceBase) source).getTileURLString(tile)).openStream();
								try {
									writer.saveFile(source, tile, in);
								} finally {
									in.close();
								}
							} catch (IOException e) {
								Log.d("CacheManager", "tile " + tile + ": " + e);
							}
						}
				}
			}
		}).start();
	}

	private static int tileX(double lon, int zoom) {
		return clamp(Math.floor((lon + 180) / 360 * (1 << zoom)), zoom);
	}

	private static int tileY(double lat, int zoom) {
		double r = Math.toRadians(lat);
		return clamp(Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom)), zoom);
	}

	private static int clamp(double tile, int zoom) {
		return (int) Math.max(0, Math.min((1 << zoom) - 1, tile));
	}
}
