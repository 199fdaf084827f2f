/*
 * Tests what one tap on the map does, from finger-down to finger-up and then a second tap. On
 * ACTION_DOWN the marker jumps to the touched point, the file exchange manager's paused flag
 * becomes true and the record at that point gets status 1. On ACTION_UP the test waits for status
 * 2 and for text in the info bar. It then checks that exchange has resumed, that the coordinates
 * and the reverse-looked-up address are shown, and that the sight has been drawn. A second tap on
 * the same pixel opens a dialog with the record's title.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.map.TNMapView;

/** A touch on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {

	@Test
	public void touchMovesMarkerAsksAddressAndSelectsNearbyObjects() throws Exception {
		MainActivity main = AppHost.launch();
		// The three parts given here are expected later on pbText, joined by single spaces.
		Fixtures.reverseAddress(main, "Charing Cross Road", "Greater London", "United Kingdom");
		TNMapView map = main.getMapView();
		// The pixel (50, 60) is turned into a geographic point, and the touch events below use the
		// same pixel, so the expected marker position and record position agree.
		IGeoPoint p = map.getProjection().fromPixels(50, 60);
		// a record at the point to be touched, some 400 m from the marker
		String name = Fixtures.record(p.getLatitude(), p.getLongitude(), "Cross", "2025-01-01 10:00:00");
		// and a sight with a short file name at the map's centre, drawn after the record
		SqlAdapter sa = new SqlAdapter();
		// The sight is placed at AppHost.LAT/LNG with file name "bells.png", which is the key
		// looked up in mapOverlayItem after the tap.
		sa.insertDBItem(sa.createInsertContentValues(String.valueOf(AppHost.LAT), String.valueOf(AppHost.LNG), "2", "bells.png", 2,
				"Bells", 100, "", "", "50", null));

		// DOWN and UP share down time t, and UP comes 80 ms later, so the pair reads as a short
		// tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 60, 0));
		assertEquals(p.getLatitude(), Fixtures.marker(main).getLatitude(), 2e-6);
		assertEquals(p.getLongitude(), Fixtures.marker(main).getLongitude(), 2e-6);
		// While the finger is down, the exchange manager's private paused field is expected to be
		// true.
		assertTrue((Boolean) ReflectionHelpers.getField(main.fileExchManager, "paused"));
		assertEquals("1", Fixtures.query("SELECT status FROM objects WHERE filename=?", name));

		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 60, 0));
		// The status and the info bar text are waited on together, since each is updated after the
		// release and checking only one could race the other.
		AppHost.waitFor(() -> "2".equals(Fixtures.query("SELECT status FROM objects WHERE filename=?", name))
				&& Fixtures.text(main, R.id.pbText).length() > 0);
		assertFalse((Boolean) ReflectionHelpers.getField(main.fileExchManager, "paused"));
		// The expected text has two fields of width 9 with 6 decimals, separated by two spaces.
		// For example, 51.5 gives "51.500000". Locale.ENGLISH keeps the decimal separator a dot.
		assertEquals(String.format(Locale.ENGLISH, "%9.6f  %9.6f", p.getLatitude(), p.getLongitude()),
				Fixtures.text(main, R.id.tv_coord));
		assertEquals("Charing Cross Road Greater London United Kingdom", Fixtures.text(main, R.id.pbText));
		assertEquals("2", Fixtures.query("SELECT status FROM objects WHERE filename=?", name));
		// The idle time lets the overlays be redrawn before the private overlay map is read.
		AppHost.idle(1000);
		assertTrue(((Map<?, ?>) ReflectionHelpers.getField(main.displayObjects, "mapOverlayItem")).containsKey("bells.png"));

		// a touch on the record now drawn there shows its title
		t = SystemClock.uptimeMillis();
		// This second tap hits the pixel where the record is now drawn, not empty map.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 60, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 60, 0));
		AppHost.idle(1000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Cross", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
