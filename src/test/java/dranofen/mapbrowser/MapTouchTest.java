package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dranofen.mapbrowser.map.TNMapView;

/** Job E: a touch on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {

	@Test
	public void touchMovesMarkerAsksAddressAndSelectsNearbyObjects() throws Exception {
		MainActivity main = AppHost.launch();
		Fixtures.reverseAddress(main, "Charing Cross Road", "Greater London", "United Kingdom");
		TNMapView map = main.getMapView();
		IGeoPoint p = map.getProjection().fromPixels(50, 60);
		// a record at the point to be touched, some 400 m from the marker
		String name = Fixtures.record(p.getLatitude(), p.getLongitude(), "Cross", "2025-01-01 10:00:00");
		// and a photo there that expires next year
		String photo = Fixtures.row("12", 2, p.getLatitude(), p.getLongitude(), "Cross photo", "2025-01-01 10:00:00");
		Fixtures.write(new java.io.File(Settings.local_photo_dir, photo), 100);
		MainActivity.getDB().execSQL("UPDATE objects SET expire_date=? WHERE filename=?",
				new Object[] { (java.time.Year.now().getValue() + 1) + "-01-01 00:00:00", photo });

		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 60, 0));
		assertEquals(p.getLatitude(), Fixtures.marker(main).getLatitude(), 2e-6);
		assertEquals(p.getLongitude(), Fixtures.marker(main).getLongitude(), 2e-6);
		assertTrue((Boolean) ReflectionHelpers.getField(main.fileExchManager, "paused"));
		assertEquals("1", Fixtures.query("SELECT status FROM objects WHERE filename=?", name));

		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 60, 0));
		AppHost.waitFor(() -> "2".equals(Fixtures.query("SELECT status FROM objects WHERE filename=?", name))
				&& Fixtures.text(main, R.id.pbText).length() > 0);
		assertFalse((Boolean) ReflectionHelpers.getField(main.fileExchManager, "paused"));
		assertEquals(String.format(Locale.ENGLISH, "%9.6f  %9.6f", p.getLatitude(), p.getLongitude()),
				Fixtures.text(main, R.id.tv_coord));
		assertEquals("Charing Cross Road Greater London United Kingdom", Fixtures.text(main, R.id.pbText));
		assertEquals("2", Fixtures.query("SELECT status FROM objects WHERE filename=?", name));
		android.view.ViewGroup gallery = (android.view.ViewGroup) main.findViewById(R.id.gallery_container);
		AppHost.waitFor(() -> gallery.getChildCount() > 0);
		assertEquals(1, gallery.getChildCount());
	}
}
