package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startLoadsCategoriesAndShowsPointAndZoom() {
		MainActivity main = AppHost.launch();

		Cursor c = MainActivity.getDB().rawQuery("SELECT count(*) FROM categories", null);
		c.moveToFirst();
		assertTrue(c.getInt(0) >= 14);
		c.close();
		String coord = ((TextView) main.findViewById(R.id.tv_coord)).getText().toString();
		assertTrue(coord, coord.contains("51.508") && coord.contains("-0.12"));
		assertEquals(String.valueOf(main.getMapView().getZoomLevel()),
				((TextView) main.findViewById(R.id.tb_zoom_text)).getText().toString());
	}
}
