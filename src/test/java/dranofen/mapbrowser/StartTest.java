/*
 * Checks what a fresh start of MainActivity sets up: the categories table is filled, the
 * coordinate and zoom texts agree with the map view, and the left menu is open beside the map.
 * Destroying the activity must take the marker loop's runnable off its handler. The other tests
 * check that the device locale reaches both Locale.getDefault and Settings.lang, and that start
 * still succeeds when the storage root cannot be listed.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startLoadsCategoriesAndShowsPointAndZoom() {
		MainActivity main = AppHost.launch();

		Cursor c = MainActivity.getDB().rawQuery("SELECT count(*) FROM categories", null);
		// A count query always returns one row, and moveToFirst must place the cursor on it before
		// getInt(0) is read.
		c.moveToFirst();
		assertEquals(17, c.getInt(0));
		c.close();
		String coord = ((TextView) main.findViewById(R.id.tv_coord)).getText().toString();
		IGeoPoint centre = main.getMapView().getMapCenter();
		// Trimming first matters because split on leading whitespace would yield an empty first
		// element, which would shift latitude into the wrong slot.
		String[] latLng = coord.trim().split("\\s+");
		// The 1e-4 degree tolerance, about 11 m of latitude, lets the text be a rounded form of
		// the map centre.
		assertEquals(centre.getLatitude(), Double.parseDouble(latLng[0]), 1e-4);
		assertEquals(centre.getLongitude(), Double.parseDouble(latLng[1]), 1e-4);
		assertEquals(String.valueOf(main.getMapView().getZoomLevel()),
				((TextView) main.findViewById(R.id.tb_zoom_text)).getText().toString());
		// the left menu opened at start is two category buttons wide, the map beside it
		View menu = main.mSlidingMenu.getChildAt(1);
		// isShown needs the view and every ancestor to be visible, so it proves the menu is open
		// and not just laid out.
		assertTrue(menu.isShown());
		assertEquals(2 * main.findViewById(R.id.ib_shop).getWidth(), menu.getWidth());
		// A menu as wide as the whole sliding menu, the fallback when the offset leaves no room,
		// fails the upper bound.
		assertTrue(menu.getWidth() > 0 && menu.getWidth() < main.mSlidingMenu.getWidth());

		// once the screen is destroyed its marker loop stops
		Object objects = main.displayObjects;
		// The handler is read once through reflection so that the same instance can be checked
		// again after destroy.
		Handler loop = ReflectionHelpers.getField(objects, "mMarkerHandler");
		assertTrue(loop.hasCallbacks(ReflectionHelpers.getField(objects, "runnable")));
		AppHost.destroy(main);
		AppHost.idle(1000);
		// This is checked after idling, so a runnable that posted itself once more during teardown
		// would fail the test.
		assertFalse(loop.hasCallbacks(ReflectionHelpers.getField(objects, "runnable")));
	}

	@Test
	@Config(qualifiers = "uk-rUA")
	public void ukrainianDeviceGetsTheUkrainianLocale() {
		AppHost.launch();
		assertEquals(new Locale("uk", "UA"), Locale.getDefault());
		// The language code is expected upper-cased here, so uk becomes UK.
		assertEquals("UK", Settings.lang);
	}

	@Test
	public void startsWhenTheStorageRootCantBeListed() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// SECONDARY_STORAGE must be set in the environment, because Paths.get throws when given a
		// null first part.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getenv("SECONDARY_STORAGE"), "unlisted", "sdcard"));
		MainActivity main = AppHost.launch();
		assertTrue(Settings.local_objects_dir.isDirectory());
		// With no stored state, the start must still show zoom 15.
		assertEquals("15", ((TextView) main.findViewById(R.id.tb_zoom_text)).getText().toString());
	}
}
