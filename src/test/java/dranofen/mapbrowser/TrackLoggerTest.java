/*
 * Drives the logger button through three clicks. A single photo in view gives no route: there is
 * no category-15 row and nothing plays. Two more photos, each 0.001 degree apart, give a GPX route
 * of three points, and its length is stored in info_0. Playback moves the marker and the red icon
 * is shown. A further click stops playback and deletes both the file and its row.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The GPS logger button writes a route through the photos in view and plays it. */
@RunWith(RobolectricTestRunner.class)
public class TrackLoggerTest {

	/**
	 * The file name is built from the point and time through Fixtures.row, and a file with that
	 * name is written into the photo folder.
	 */
	private static String photo(double lat, double lng, String dt) throws Exception {
		String name = Fixtures.row("12", 2, lat, lng, "", dt);
		Fixtures.write(new File(Settings.local_photo_dir, name), 10);
		return name;
	}

	@Test
	public void loggerWritesPlaysAndDeletesARoute() throws Exception {
		MainActivity main = AppHost.launch();
		ImageButton logger = (ImageButton) main.findViewById(R.id.ib_logger);
		// The photos are placed at the current location so that they fall inside the map view.
		double lat = MainActivity.cur_location.getLatitude(), lng = MainActivity.cur_location.getLongitude();
		photo(lat, lng, "2025-01-01 10:00:00");
		main.OnClickTrack(logger);
		// A null result means no row matched, so no route object was stored.
		assertNull(Fixtures.query("SELECT _id FROM objects WHERE category=15"));
		assertFalse(main.trackManager.isPlaying);

		photo(lat + 0.001, lng, "2025-01-01 10:05:00");
		photo(lat + 0.001, lng + 0.001, "2025-01-01 10:10:00");
		main.OnClickTrack(logger);
		String gpx = Fixtures.query("SELECT filename FROM objects WHERE category=15");
		File file = new File(Settings.local_tracks_dir, gpx);
		assertTrue(gpx.endsWith(".gpx") && file.isFile());
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Splitting on the tag gives one more piece than there are tags, so three route points
		// give four pieces.
		assertEquals(3, text.split("<rtept ").length - 1);
		float[] leg1 = new float[1], leg2 = new float[1];
		Location.distanceBetween(lat, lng, lat + 0.001, lng, leg1);
		Location.distanceBetween(lat + 0.001, lng, lat + 0.001, lng + 0.001, leg2);
		// The expected length is the sum of both legs, measured with the same
		// Location.distanceBetween and rounded to whole metres. For example, the first leg of
		// 0.001 degree of latitude is about 111 m.
		assertEquals(String.valueOf(Math.round(leg1[0] + leg2[0])),
				Fixtures.query("SELECT info_0 FROM objects WHERE category=15"));
		assertTrue(main.trackManager.isPlaying);
		// The Robolectric shadow shows which resource the button's drawable came from.
		assertEquals(R.drawable.ic_track_red, shadowOf(logger.getDrawable()).getCreatedFromResId());

		// the marker walks from the first point towards the second
		Fixtures.steps(() -> Fixtures.marker(main).getLatitude() > lat + 0.0005);
		// Staying below the second point shows the marker moves in steps rather than jumping to
		// the next point.
		assertTrue(Fixtures.marker(main).getLatitude() < lat + 0.001);

		main.OnClickTrack(logger);
		assertFalse(main.trackManager.isPlaying);
		assertFalse(file.exists());
		assertNull(Fixtures.query("SELECT _id FROM objects WHERE category=15"));
		assertEquals(R.drawable.ic_path, shadowOf(logger.getDrawable()).getCreatedFromResId());
	}
}
