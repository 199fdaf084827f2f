/*
 * Robolectric tests of the main screen's controls: the zoom buttons and long press, the zoom level
 * saved in preferences, and the settings screen's checks and their effect on main's buttons and
 * map. They also cover the status management dialog's reset and delete of played objects, and
 * exit. Tests seed rows with Fixtures.row or played, open screens and dialogs through
 * MainActivity.OnClickMenu, and read results from the objects table, SharedPreferences, the map
 * view and its overlays. drawn reads the private item map of DisplayObjects by reflection to count
 * what was drawn.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import dranofen.mapbrowser.db.SqlAdapter;

/** Zoom, settings, status management and exit on the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {

	/** The right sliding menu's own button: some of its ids are also in the left menu. */
	static View rightMenuButton(MainActivity main, int id) {
		// ib_exit serves as an anchor: climbing to the direct child of the SlidingMenu and
		// searching only below it means an id found in both menus resolves to the right menu's
		// button.
		View v = main.findViewById(R.id.ib_exit);
		while (!(v.getParent() instanceof SlidingMenu))
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	private static String zoomText(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tb_zoom_text)).getText().toString();
	}

	@Test
	public void zoomButtonsChangeMapZoomAndLabelAndLevelIsSaved() throws Exception {
		MainActivity main = AppHost.launch();
		int z = main.getMapView().getZoomLevel();
		main.findViewById(R.id.ib_zoom_in).performClick();
		AppHost.idle(1000);
		assertEquals(z + 1, main.getMapView().getZoomLevel());
		assertEquals(String.valueOf(z + 1), zoomText(main));
		main.findViewById(R.id.ib_zoom_out).performClick();
		AppHost.idle(1000);
		main.findViewById(R.id.ib_zoom_out).performClick();
		// After one step in and two steps out, the zoom is z-1.
		AppHost.idle(1000);
		// at zooms 11 to 14 the map draws at most zoom*4 objects: 56 of 60 here, after a tap redraws it
		for (int i = 0; i < 60; i++)
			Fixtures.row("2", 2, AppHost.LAT + i * 1e-5, AppHost.LNG, "sight " + i, "2025-01-01 10:00:00");
		View map = main.getMapView();
		long t0 = SystemClock.uptimeMillis();
		// A down and an up 80 ms apart at the map centre make a tap, which redraws the objects.
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2, 0));
		AppHost.idle(1000);
		// 56 is 14 times 4, so z-1 is 14 here.
		assertEquals(56, drawn(main));
		assertEquals(z - 1, main.getMapView().getZoomLevel());
		assertEquals(String.valueOf(z - 1), zoomText(main));

		// a long press as the touch screen gives it: down, held past the long-press time, up
		View plus = main.findViewById(R.id.ib_zoom_in);
		long t = SystemClock.uptimeMillis();
		plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppHost.idle(ViewConfiguration.getLongPressTimeout() + 100);
		plus.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.idle(100);
		// One long press takes the zoom from 14 to 17.
		assertEquals(17, main.getMapView().getZoomLevel());
		assertEquals("17", zoomText(main));

		// leaving the screen and coming back stores the level; the next start opens at it
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// The level is in preferences after the pause and resume pair, and the relaunch below
		// opens at it.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertEquals(17, PreferenceManager.getDefaultSharedPreferences(main).getInt("zoom_level", 0));
		main = AppHost.launch();
		assertEquals(17, main.getMapView().getZoomLevel());
		assertEquals("17", zoomText(main));
	}

	private static long circles(MainActivity main) {
		// Each drawn object adds one Polygon overlay, so this counts drawn objects.
		return main.getMapView().getOverlays().stream().filter(o -> o instanceof Polygon).count();
	}

	@Test
	public void zoomIsSeenOnASoftwareDrawnMapAndRedrawsItsObjectsOnce() {
		// The first launch sets up the database for Fixtures.row, and the second launch draws that
		// row from the start.
		AppHost.launch();
		Fixtures.row("2", 2, AppHost.LAT, AppHost.LNG, "Square", "2025-01-01 10:00:00");
		MainActivity main = AppHost.launch();
		assertEquals(1, circles(main));
		int z = main.getMapView().getZoomLevel();
		main.findViewById(R.id.ib_zoom_in).performClick();
		// drawn on a software canvas, as without hardware acceleration
		main.getMapView().draw(new Canvas(Bitmap.createBitmap(main.getMapView().getWidth(), main.getMapView().getHeight(),
				Bitmap.Config.ARGB_8888)));
		// The new level is already in preferences right after the software draw, before any idle
		// time passes.
		assertEquals(z + 1, PreferenceManager.getDefaultSharedPreferences(main).getInt("zoom_level", 0));
		AppHost.idle(1000);
		// After the zoom's redraw, there is still exactly one circle, not a second copy.
		assertEquals(1, circles(main));
	}

	@Test
	public void settingsChecksAreStoredAndAppliedAndMapModeKept() {
		MainActivity main = AppHost.launch();
		assertTrue(main.OnClickMenu(rightMenuButton(main, R.id.ib_shop)));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

		// Each pair couples a settings check with the main-screen button it shows or hides.
		int[][] checks = { { R.id.cv_camera, R.id.ib_camera }, { R.id.cv_mic, R.id.ib_mic },
				{ R.id.cv_sel, R.id.ib_select_route }, { R.id.cv_log, R.id.ib_logger } };
		for (int[] check : checks) {
			CheckedTextView cv = (CheckedTextView) settings.findViewById(check[0]);
			assertTrue(cv.isChecked());
			assertEquals(View.VISIBLE, main.findViewById(check[1]).getVisibility());
			cv.performClick();
			assertFalse(cv.isChecked());
			// Unchecking hides the paired button on the main screen right away, with INVISIBLE
			// rather than GONE.
			assertEquals(main.getResources().getResourceEntryName(check[1]), View.INVISIBLE, main.findViewById(check[1]).getVisibility());
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.ib_track).getVisibility());
		CheckedTextView wifi = (CheckedTextView) settings.findViewById(R.id.cv_wifi);
		// Unchecking wifi stops the map from using the data connection.
		wifi.performClick();
		assertFalse(main.getMapView().useDataConnection());
		settings.findViewById(R.id.rb_mapnik).performClick();
		assertEquals("Mapnik", main.getMapView().getTileProvider().getTileSource().name());
		CheckedTextView vibrator = (CheckedTextView) settings.findViewById(R.id.cv_vibrator);
		CheckedTextView deleteAfter = (CheckedTextView) settings.findViewById(R.id.cv_delete_after);
		vibrator.performClick();
		deleteAfter.performClick();
		// Vibrator and delete-after start unchecked, and one click sets both the check and the
		// static Settings flag.
		assertTrue(vibrator.isChecked() && Settings.isVibrator && deleteAfter.isChecked() && Settings.isDeleteAfter);

		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(p.getBoolean("b_vibrator", false) && p.getBoolean("b_delete_after", false));
		// All five unchecked settings are stored as false, and the relaunch below reads them back.
		assertFalse(p.getBoolean("b_camera", true) || p.getBoolean("b_mic", true) || p.getBoolean("b_sel_area", true)
				|| p.getBoolean("b_gps_tracker", true) || p.getBoolean("wifi", true));
		main = AppHost.launch();
		for (int[] check : checks)
			assertEquals(View.INVISIBLE, main.findViewById(check[1]).getVisibility());
		assertEquals("Mapnik", main.getMapView().getTileProvider().getTileSource().name());
	}

	/** How many objects DisplayObjects drew on the map (its items by file name). */
	private static int drawn(MainActivity main) throws Exception {
		// mapOverlayItem is private, so reflection reads its size.
		java.lang.reflect.Field items = dranofen.mapbrowser.map.DisplayObjects.class.getDeclaredField("mapOverlayItem");
		items.setAccessible(true);
		return ((java.util.Map<?, ?>) items.get(main.displayObjects)).size();
	}

	private static long played(MainActivity main, double lat, double lng, int cat, String name) throws Exception {
		SqlAdapter sa = new SqlAdapter();
		android.content.ContentValues cv = sa.createInsertContentValues(String.valueOf(lat), String.valueOf(lng),
				String.valueOf(cat), name, 2, "t", 10, "UK", "London", "50", null);
		// Status 2 marks the row as played, the state that the reset and delete-played buttons act
		// on.
		cv.put("status", "2");
		// An empty file is enough: the delete-played code only checks that the file exists and
		// removes it.
		new File(Settings.local_objects_dir, name).createNewFile();
		return sa.insertDBItem(cv);
	}

	private static int status(long id) {
		Cursor c = MainActivity.getDB().rawQuery("SELECT status FROM objects WHERE _id=?", new String[] { String.valueOf(id) });
		// -1 means the row has been deleted.
		int s = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return s;
	}

	@Test
	public void statusManagementResetsInViewAndDeletesPlayed() throws Exception {
		MainActivity main = AppHost.launch();
		long inView = played(main, AppHost.LAT, AppHost.LNG, 2, "a.mp3");
		// Five degrees north is far outside the map view, so only inView counts as in view.
		long farAway = played(main, AppHost.LAT + 5, AppHost.LNG, 3, "b.mp3");
		long fileMissing = played(main, AppHost.LAT + 5, AppHost.LNG + 1, 3, "c.mp3");
		new File(Settings.local_objects_dir, "c.mp3").delete();

		main.mSlidingMenu.toggle();
		assertTrue(main.OnClickMenu(rightMenuButton(main, R.id.ib_museum)));
		StatusManagementDialog dlg = (StatusManagementDialog) ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.butResetStatus).performClick();
		AppHost.idle(1000);
		// Reset puts only the object in view back to status 1 and leaves the far one at 2, then
		// closes both the dialog and the menu.
		assertEquals(1, status(inView));
		assertEquals(2, status(farAway));
		assertFalse(dlg.isShowing());
		assertFalse(main.mSlidingMenu.isMenuShowing());

		main.mSlidingMenu.toggle();
		main.OnClickMenu(rightMenuButton(main, R.id.ib_museum));
		dlg = (StatusManagementDialog) ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.butDeletePlayed).performClick();
		AppHost.idle(100);
		// The far played row and its file are removed. inView, now at status 1, is kept.
		assertEquals(-1, status(farAway));
		assertFalse(new File(Settings.local_objects_dir, "b.mp3").exists());
		assertEquals(1, status(inView));
		assertTrue(new File(Settings.local_objects_dir, "a.mp3").exists());
		// A played row whose file is missing is kept and not counted, so the toast reports one
		// file.
		assertEquals(2, status(fileMissing));
		assertEquals("Files deleted: 1", ShadowToast.getTextOfLatestToast());
		assertFalse(main.mSlidingMenu.isMenuShowing());
	}

	@Test
	public void exitStopsTheStartedServiceAndEndsTheProcess() {
		MainActivity main = AppHost.launch();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		// This security manager turns the process exit into an exception, so the test can observe
		// the exit and keep running.
		SecurityManager host = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
				if (perm.getName().startsWith("exitVM"))
					throw new SecurityException(perm.getName());
			}
		};
		System.setSecurityManager(host);
		try {
			main.OnClickMenu(main.findViewById(R.id.ib_exit));
			fail("the process goes on");
		} catch (SecurityException e) {
			// exitVM.0 means the exit status was 0.
			assertEquals("exitVM.0", e.getMessage());
		} finally {
			// Clearing the manager in finally keeps later tests free of it even if the assertions
			// fail.
			System.setSecurityManager(null);
		}
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		// filterEquals ignores extras, so the location extra is checked separately below.
		assertTrue(started.filterEquals(stopped));
		assertTrue(stopped.getBooleanExtra("location", false));
	}
}
