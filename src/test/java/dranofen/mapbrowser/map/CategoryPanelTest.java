/*
 * Checks the category buttons against the categories table and the map layers. A tap flips the
 * stored state between 1 and 0, the icon alpha between 250 and 100, and the matching overlay's
 * enabled flag, and a relaunch shows the stored state. A long tap turns on its own category and
 * turns the others off. The walks button sets categories 14 and 15 together, while the other
 * button leaves 15 as it is.
 */
package dranofen.mapbrowser.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranofen.mapbrowser.AppHost;
import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;

/** The category buttons of the left sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPanelTest {

	/**
	 * Reads the state column of one category. The row must exist, since the cursor is read right
	 * after moveToFirst.
	 */
	private static int state(int cat) {
		Cursor c = MainActivity.getDB().rawQuery("SELECT state FROM categories WHERE _id=?", new String[] { String.valueOf(cat) });
		c.moveToFirst();
		int s = c.getInt(0);
		c.close();
		return s;
	}

	@Test
	public void tapFlipsCategoryAndLayerAndNextStartShowsIt() {
		MainActivity main = AppHost.launch();
		ImageButton sights = (ImageButton) main.findViewById(R.id.ib_sights);
		// Overlay index 2 pairs with the sights button, whose state is category 2.
		TNItemizedOverlay layer = main.displayObjects.mapItemizedOverlay.get(2);
		assertTrue(layer.isEnabled());

		sights.performClick();
		assertEquals(0, state(2));
		assertEquals(100, sights.getDrawable().getAlpha());
		assertFalse(layer.isEnabled());

		sights.performClick();
		assertEquals(1, state(2));
		assertEquals(250, sights.getDrawable().getAlpha());
		assertTrue(layer.isEnabled());

		// This third tap turns sights off again, so the relaunch below must show it off.
		sights.performClick();
		main = AppHost.launch();
		sights = (ImageButton) main.findViewById(R.id.ib_sights);
		// The button keeps its on/off state as a Boolean tag under its own id.
		assertEquals(Boolean.FALSE, sights.getTag(R.id.ib_sights));
		assertEquals(100, sights.getDrawable().getAlpha());
	}

	@Test
	public void longTapLeavesOnlyThatCategoryOn() {
		MainActivity main = AppHost.launch();
		ImageButton history = (ImageButton) main.findViewById(R.id.ib_history);
		history.performClick(); // off first: the long tap must turn it on
		// Food is also turned off, so two categories are off before the long tap.
		main.findViewById(R.id.ib_food).performClick();

		// performLongClick returns true only when a listener handled the long tap.
		assertTrue(history.performLongClick());
		int[] cats = { 2, 3, 4, 8, 5, 6, 7, 1, 12, 13, 14, 15, 9, 10 };
		for (int cat : cats)
			assertEquals("category " + cat, cat == 4 ? 1 : 0, state(cat));
		assertEquals(250, history.getDrawable().getAlpha());
		assertEquals(100, ((ImageButton) main.findViewById(R.id.ib_sights)).getDrawable().getAlpha());
		assertTrue(main.displayObjects.mapItemizedOverlay.get(4).isEnabled());
		assertFalse(main.displayObjects.mapItemizedOverlay.get(5).isEnabled());
	}

	@Test
	public void walksCategorySwitchesMyTracksToo() {
		MainActivity main = AppHost.launch();
		ImageButton walks = (ImageButton) main.findViewById(R.id.ib_track);
		walks.performClick();
		assertEquals(0, state(14));
		assertEquals(0, state(15));
		walks.performClick();
		assertEquals(1, state(14));
		assertEquals(1, state(15));
		main.findViewById(R.id.ib_other).performClick();
		assertEquals(0, state(9));
		// Turning off category 9 must leave category 15 on, so only the walks button is tied to
		// 15.
		assertEquals(1, state(15));
	}
}
