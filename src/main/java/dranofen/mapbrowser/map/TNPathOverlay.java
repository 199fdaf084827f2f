/*
 * Path overlay tagged with a file name and a category number at construction, which getFilename
 * and getCategory read back; drawing is done by osmdroid's PathOverlay.
 */
package dranofen.mapbrowser.map;

import android.content.Context;

import org.osmdroid.views.overlay.PathOverlay;

public class TNPathOverlay extends PathOverlay {
	String filename;
	int cat;

	public String getFilename() {
		return filename;
	}

	public int getCategory() {
		return cat;
	}

	public TNPathOverlay(int color, Context context, int aCat, String fname) {
		super(color, context);
		this.filename = fname;
		this.cat = aCat;
	}
}
