/*
 * Robolectric tests that open GalleryPhotoActivity and GalleryPictureActivity from main's right
 * menu, each built from the intent main started. image writes a 64x64 JPEG, or no file, plus its
 * objects row with status 1, and runWork waits for the grid and its adapter. The tests check that
 * rows without a file are left off the grid and get status 5. They also check that a thumbnail
 * click ticks a cell's box, that the menu views, publishes or deletes the ticked rows, and that
 * the POI button finishes with code 4 and a "gp" latitude and longitude, which main turns into a
 * map move. The last test holds background work to order the query against layout and leaving.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.images.GalleryPhotoActivity;
import dranofen.mapbrowser.images.GalleryPictureActivity;

/**
 * The photo gallery and the picture gallery, opened from the right menu with the host's own
 * background threads, on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class GalleryTest {
	MainActivity main;
	/**
	 * Kept so close can destroy it, which empties the galleries' statics between tests.
	 */
	ActivityController<? extends Activity> gallery;
	/**
	 * The intent main started, passed back with receiveResult so main treats a result as coming
	 * from that request.
	 */
	Intent request;

	@Before
	public void start() {
		main = AppHost.launch();
	}

	@After
	public void close() {
		// the galleries keep their pages in statics until they are destroyed
		if (!gallery.get().isDestroyed())
			gallery.pause().stop().destroy();
	}

	static String status(String file) {
		android.database.Cursor c = MainActivity.getDB().rawQuery("SELECT status FROM objects WHERE filename=?", new String[] { file });
		// A missing row reads as "none", so deletions are checked by the row's absence.
		String s = c.moveToFirst() ? c.getString(0) : "none";
		c.close();
		return s;
	}

	/** An image file (or none) and its row as the camera result (12) or a download (13) stores it. */
	static void image(File dir, String name, String lat, String cat, boolean withFile) throws Exception {
		File f = new File(dir, name);
		// Deleting first makes withFile false really leave no file; f.length() is then 0.
		f.delete();
		if (withFile) {
			FileOutputStream o = new FileOutputStream(f);
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
			o.close();
		}
		SqlAdapter sa = new SqlAdapter();
		// Only the latitude differs between rows, so the POI result identifies which row a cell
		// used. The longitude is fixed at -0.10 and the type at 2.
		ContentValues cv = sa.createInsertContentValues(lat, "-0.10", cat, name, 2, "", f.length(), "UK", "London", "50", null);
		// Status 1 and info_0 "0" are put on top of the built values, replacing any value already
		// there under those keys.
		cv.put("status", "1");
		cv.put("info_0", "0");
		sa.insertDBItem(cv);
	}

	void runWork() {
		// grid() is null until the pager lays out its page, and the adapter is null until the
		// query finishes, so both are checked.
		AppHost.waitFor(() -> grid() != null && grid().getAdapter() != null);
	}

	<T extends Activity> T open(int button, Class<T> cls) {
		// Robolectric only records the started intent, so the test builds the activity from it.
		main.OnClickMenu(main.findViewById(button));
		request = shadowOf(main).getNextStartedActivity();
		gallery = Robolectric.buildActivity(cls, request).setup();
		runWork();
		return cls.cast(gallery.get());
	}

	GridView grid() {
		return (GridView) ((ViewPager) gallery.get().findViewById(R.id.pager)).findViewById(R.id.PhoneImageGrid);
	}

	/** Cell children: 0 the thumbnail, 1 its check box, 2 the POI button. */
	ViewGroup cell(int n) {
		return (ViewGroup) grid().getChildAt(n);
	}

	@Test
	public void photoGallerySelectsAndDeletesAndMarksMissingFiles() throws Exception {
		image(Settings.local_photo_dir, "photo_taken_a.jpg", "51.51", "12", true);
		image(Settings.local_photo_dir, "photo_taken_b.jpg", "51.52", "12", true);
		image(Settings.local_photo_dir, "photo_taken_gone.jpg", "51.53", "12", false);
		open(R.id.ib_photo_list, GalleryPhotoActivity.class);
		// Three rows give two cells. The row without a file is skipped, and its status becomes 5
		// while the gallery loads.
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals("5", status("photo_taken_gone.jpg"));

		// A click on the thumbnail, child 0, ticks the cell's check box, child 1.
		cell(1).getChildAt(0).performClick();
		assertTrue(((android.widget.CheckBox) cell(1).getChildAt(1)).isChecked());
		shadowOf(gallery.get()).clickMenuItem(R.id.mi_view_photos);
		Intent view = shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent names the ticked file, photo_taken_b in cell 1, by its file URI.
		assertEquals("file://" + Settings.local_photo_dir.getPath() + "/photo_taken_b.jpg", view.getDataString());
		// Deletion removes the ticked row and its file only; photo_taken_a keeps status 1 and its
		// cell.
		gallery.get().findViewById(R.id.ib_delete_pic).performClick();
		runWork();
		assertEquals("none", status("photo_taken_b.jpg"));
		assertFalse(new File(Settings.local_photo_dir, "photo_taken_b.jpg").exists());
		assertEquals("1", status("photo_taken_a.jpg"));
		assertEquals(1, grid().getAdapter().getCount());
	}

	@Test
	public void photoGalleryPublishesSelectionAndPoiCentresTheMap() throws Exception {
		image(Settings.local_photo_dir, "photo_taken_c.jpg", "51.51", "12", true);
		image(Settings.local_photo_dir, "photo_taken_d.jpg", "51.52", "12", true);
		Activity g = open(R.id.ib_photo_list, GalleryPhotoActivity.class);
		// With nothing ticked the button only shows a toast and changes no status.
		g.findViewById(R.id.ImageButton01).performClick();
		assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
		assertEquals("1", status("photo_taken_c.jpg"));

		cell(0).getChildAt(0).performClick();
		shadowOf(g).clickMenuItem(R.id.mi_publish);
		// Publishing sets the ticked row to status 3 and leaves the unticked row at 1.
		assertEquals("3", status("photo_taken_c.jpg"));
		assertEquals("1", status("photo_taken_d.jpg"));

		// The POI button, child 2, of cell 1 (photo_taken_d at 51.52) finishes with code 4 and the
		// row's coordinates.
		cell(1).getChildAt(2).performClick();
		assertTrue(g.isFinishing());
		assertEquals(4, shadowOf(g).getResultCode());
		Intent result = shadowOf(g).getResultIntent();
		assertArrayEquals(new double[] { 51.52, -0.10 }, result.getDoubleArrayExtra("gp"), 1e-9);
		// Handing the result to main sets the target and current locations to the point, centres
		// the map there and turns LOCATION_MODE off.
		shadowOf(main).receiveResult(request, 4, result);
		runWork();
		assertEquals(51.52, MainActivity.target_location.getLatitude(), 1e-9);
		assertEquals(51.52, MainActivity.cur_location.getLatitude(), 1e-9);
		assertEquals(51.52, main.getMapView().getMapCenter().getLatitude(), 1e-4);
		assertFalse(Settings.LOCATION_MODE);
		// the map shows a photo taken elsewhere at the same zoom
		int zoom = main.getMapView().getZoomLevel();
		// Only a "gp" extra is needed; a point in another country keeps the zoom.
		shadowOf(main).receiveResult(request, 4, new Intent().putExtra("gp", new double[] { 48.8584, 2.2945 }));
		runWork();
		assertEquals(zoom, main.getMapView().getZoomLevel());
	}

	@Test
	public void pictureGalleryShowsObjectsFolderPicturesAndPoiCentresTheMap() throws Exception {
		image(Settings.local_objects_dir, "picture_loaded_a.png", "51.51", "13", true);
		image(Settings.local_objects_dir, "picture_loaded_b.png", "51.53", "13", true);
		// A photo-folder row with category 12 stays out of the picture gallery, which shows only
		// the two objects-folder pictures.
		image(Settings.local_photo_dir, "photo_taken_e.jpg", "51.52", "12", true);
		open(R.id.ib_image, GalleryPictureActivity.class);
		assertEquals(2, grid().getAdapter().getCount());
		cell(1).getChildAt(0).performClick();
		shadowOf(gallery.get()).clickMenuItem(R.id.mi_del);
		runWork();
		assertEquals("none", status("picture_loaded_b.png"));
		assertFalse(new File(Settings.local_objects_dir, "picture_loaded_b.png").exists());
		Activity g = gallery.get();
		assertEquals(1, grid().getAdapter().getCount());

		// After the deletion cell 0 is picture_loaded_a at 51.51.
		cell(0).getChildAt(2).performClick();
		assertEquals(4, shadowOf(g).getResultCode());
		assertArrayEquals(new double[] { 51.51, -0.10 }, shadowOf(g).getResultIntent().getDoubleArrayExtra("gp"), 1e-9);
		shadowOf(main).receiveResult(request, 4, shadowOf(g).getResultIntent());
		runWork();
		assertEquals(51.51, MainActivity.cur_location.getLatitude(), 1e-9);
		assertEquals(51.51, main.getMapView().getMapCenter().getLatitude(), 1e-4);
	}

	@Test
	public void photoCellsAfterAMissingFileSelectAndLocateTheirOwnRows() throws Exception {
		image(Settings.local_photo_dir, "photo_taken_g.jpg", "51.51", "12", true);
		image(Settings.local_photo_dir, "photo_taken_gap.jpg", "51.52", "12", false);
		image(Settings.local_photo_dir, "photo_taken_h.jpg", "51.53", "12", true);
		Activity g = open(R.id.ib_photo_list, GalleryPhotoActivity.class);
		assertEquals(2, grid().getAdapter().getCount());
		// With the gap row skipped, cell 1 is photo_taken_h. Its publish status and its
		// coordinates must come from h's own row, not the gap's, which keeps status 5.
		cell(1).getChildAt(0).performClick();
		shadowOf(g).clickMenuItem(R.id.mi_publish);
		assertEquals("3", status("photo_taken_h.jpg"));
		assertEquals("5", status("photo_taken_gap.jpg"));
		cell(1).getChildAt(2).performClick();
		assertArrayEquals(new double[] { 51.53, -0.10 }, shadowOf(g).getResultIntent().getDoubleArrayExtra("gp"), 1e-9);
	}

	@Test
	public void pictureCellsAfterAMissingFileDeleteTheirOwnRows() throws Exception {
		image(Settings.local_objects_dir, "picture_loaded_c.png", "51.51", "13", true);
		image(Settings.local_objects_dir, "picture_loaded_gap.png", "51.52", "13", false);
		image(Settings.local_objects_dir, "picture_loaded_d.png", "51.53", "13", true);
		open(R.id.ib_image, GalleryPictureActivity.class);
		assertEquals(2, grid().getAdapter().getCount());
		// Cell 1 again follows the skipped gap, so the deletion must reach picture_loaded_d's row
		// and file.
		cell(1).getChildAt(0).performClick();
		shadowOf(gallery.get()).clickMenuItem(R.id.mi_del);
		runWork();
		assertEquals("none", status("picture_loaded_d.png"));
		assertFalse(new File(Settings.local_objects_dir, "picture_loaded_d.png").exists());
		assertEquals("5", status("picture_loaded_gap.png"));
	}

	@Test
	public void galleriesQueriedBeforeLayoutShowPagesAndLeftBeforeTheQueryCloseItsCursor() throws Exception {
		image(Settings.local_photo_dir, "photo_taken_i.jpg", "51.51", "12", true);
		image(Settings.local_objects_dir, "picture_loaded_e.png", "51.51", "13", true);
		PausedExecutorService held = new PausedExecutorService(); // background work waits for runAll
		// AsyncTask work now goes to the held executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(held);
		main.OnClickMenu(main.findViewById(R.id.ib_photo_list));
		// Only create runs, so the query can finish before start, resume and layout.
		gallery = Robolectric.buildActivity(GalleryPhotoActivity.class, shadowOf(main).getNextStartedActivity()).create();
		held.runAll(); // the query returns before the screen is laid out
		AppHost.idle(100);
		gallery.start().resume().visible();
		AppHost.idle(100);
		// The pager still gets its one page when layout comes after the query.
		assertEquals(1, ((ViewPager) gallery.get().findViewById(R.id.pager)).getAdapter().getCount());
		gallery.pause().stop().destroy();

		// cursor is a static field, so get and set take null as the instance.
		Field cursor = GalleryPictureActivity.class.getDeclaredField("cursor");
		cursor.setAccessible(true);
		cursor.set(null, null); // the first gallery of a new process
		main.OnClickMenu(main.findViewById(R.id.ib_image));
		gallery = Robolectric.buildActivity(GalleryPictureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		gallery.get().onBackPressed(); // before the query returns
		gallery.pause().stop().destroy();
		// The query runs after the gallery is gone, and the cursor it leaves must be closed.
		held.runAll();
		AppHost.idle(100);
		assertTrue(((Cursor) cursor.get(null)).isClosed());
	}
}
