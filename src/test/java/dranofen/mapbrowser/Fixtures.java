package dranofen.mapbrowser;

import android.database.Cursor;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.map.MarkerItemizedOverlay;
import dranofen.mapbrowser.utils.Utilities;

/** Test data made the way the app makes it, and what the main screen shows. */
final class Fixtures {

	/** An objects row through SqlAdapter's insert methods, named by Utilities.getFileName; returns the name. */
	static String row(String cat, int type, double lat, double lng, String title, String dt) {
		String name = Utilities.getFileName(String.valueOf(lat), String.valueOf(lng), dt, type == 1 ? ".aac" : ".jpg");
		SqlAdapter sa = new SqlAdapter();
		sa.insertDBItem(sa.createInsertContentValues(String.valueOf(lat), String.valueOf(lng), cat, name, type, title, 100, "", "",
				"50", dt));
		return name;
	}

	/** A record the device's player can play: its file in the audio folder, 75 s long. */
	static String record(double lat, double lng, String title, String dt) throws IOException {
		String name = row("1", 1, lat, lng, title, dt);
		File f = write(new File(Settings.local_audio_dir, name), 100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
		return name;
	}

	static File write(File f, int size) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** Runs the clock in half-second steps, giving other threads real time, until done (at most 60 steps). */
	static void steps(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			AppHost.idle(500);
		}
	}

	/** Waits for the audio threads the start-up began (GetAudioThread) to end. */
	static void audioDone() {
		AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "audio Thread".equals(t.getName())));
	}

	/** The device's reverse geocoder answers with this address. */
	static void reverseAddress(MainActivity main, String line, String area, String country) {
		android.location.Address a = new android.location.Address(java.util.Locale.ENGLISH);
		a.setAddressLine(0, line);
		a.setSubAdminArea(area);
		a.setCountryName(country);
		org.robolectric.Shadows.shadowOf((android.location.Geocoder) org.robolectric.util.ReflectionHelpers.getField(main.gh, "geoCoder"))
				.setFromLocation(java.util.Collections.singletonList(a));
	}

	static String query(String sql, String... args) {
		Cursor c = MainActivity.getDB().rawQuery(sql, args);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static IGeoPoint marker(MainActivity main) {
		for (Overlay o : main.getMapView().getOverlays())
			if (o instanceof MarkerItemizedOverlay && ((MarkerItemizedOverlay) o).size() > 0)
				return ((MarkerItemizedOverlay) o).getItem(0).getPoint();
		return null;
	}
}
