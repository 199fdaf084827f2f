/*
 * Robolectric tests that launch MainActivity through AppHost, seed object rows with
 * ListsTest.downloaded and SqlAdapter, and copy fixture files from DATA into the Settings folders.
 * The first test taps the map over a web archive row and follows the intents into WebViewActivity
 * and on to an outside viewer of the .mht file. The second has WebViewActivity load the archive
 * itself when no activity answers, and has UnzipContentFiles rewrite zip rows to their unpacked
 * index page. The third has ContentViewActivity unpack and show a zip, and show nothing for a name
 * that climbs out of the objects folder.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.map.DisplayObjects;
import dranofen.mapbrowser.web.WebViewActivity;

/** Content near the marker opens in WebViewActivity; ContentViewActivity shows a zipped page. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	/**
	 * Shared with ListsTest so both read fixtures from one folder.
	 */
	static final File DATA = ListsTest.DATA;

	/**
	 * Returns the row's status and url joined by one space, for example "2 /path". A null url
	 * gives "... null". The result of moveToFirst is not checked, so with no row getString throws
	 * instead of returning.
	 */
	static String status(String file) {
		android.database.Cursor c = MainActivity.getDB().rawQuery("SELECT status, url FROM objects WHERE filename=?", new String[] { file });
		c.moveToFirst();
		String s = c.getString(0) + " " + c.getString(1);
		c.close();
		return s;
	}

	/** The drawable of the map item DisplayObjects drew for the file (its items by file name). */
	@SuppressWarnings("unchecked")
	static Drawable mapItem(MainActivity main, String filename) throws Exception {
		// mapOverlayItem is private to DisplayObjects, so reflection reads its map keyed by file
		// name. A file that was never drawn gives null from get and then a NullPointerException.
		Field items = DisplayObjects.class.getDeclaredField("mapOverlayItem");
		items.setAccessible(true);
		return ((Map<?, OverlayItem>) items.get(main.displayObjects)).get(filename).getDrawable();
	}

	static String loadedUrl(ActivityController<WebViewActivity> c) {
		// Null when the web view was never given a URL.
		return shadowOf((WebView) c.get().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void webArchiveNearTheTappedPointOpensInTheViewer() throws Exception {
		MainActivity main = AppHost.launch();
		View map = main.getMapView();
		// The tap point is half the width across and a third of the height down. It is turned into
		// a geo point so the row sits exactly under the later touch.
		int x = map.getWidth() / 2, y = map.getHeight() / 3;
		IGeoPoint gp = main.getMapView().getProjection().fromPixels(x, y);
		// The archive is stored with ".mht" appended while the row keeps the bare name; the viewer
		// later opens the ".mht" file.
		Files.copy(new File(DATA, "trafalgar_square.htm").toPath(), new File(Settings.local_web_dir, "trafalgar_square.htm.mht").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The 4 given here comes back below as the intent's "type" extra.
		ListsTest.downloaded(String.valueOf(gp.getLatitude()), String.valueOf(gp.getLongitude()), "trafalgar_square.htm", 4, 8, "0");
		// isUpdate is set before DisplayItemsMethod runs, and the looper then idles a second, so
		// the item for the new row is on the map before the touch.
		main.displayObjects.isUpdate = true;
		main.displayObjects.DisplayItemsMethod();
		AppHost.idle(1000);

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same pixel, 80 ms apart, form a tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		// The tap is handled asynchronously, so the test polls first. The next check requires "2 "
		// so that a status such as "20" would not pass.
		AppHost.waitFor(() -> status("trafalgar_square.htm").startsWith("2"));
		assertTrue(status("trafalgar_square.htm").startsWith("2 "));
		assertEquals(100, mapItem(main, "trafalgar_square.htm").getAlpha());
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		File page = new File(Settings.local_web_dir, "trafalgar_square.htm");
		// The address extra is the absolute path without ".mht".
		assertEquals(page.getAbsolutePath(), web.getStringExtra("web_address"));
		assertEquals(4, web.getIntExtra("type", 0));

		// setup runs create, start and resume. Since the ".mht" file exists, the viewer starts an
		// outside ACTION_VIEW intent instead of loading the page.
		ActivityController<WebViewActivity> viewer = Robolectric.buildActivity(WebViewActivity.class, web).setup();
		AppHost.idle(100);
		Intent archive = shadowOf(viewer.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, archive.getAction());
		assertEquals("file://" + page.getAbsolutePath() + ".mht", archive.getData().toString());
		assertEquals("application/x-webarchive-xml", archive.getType());
		// Closing from the menu finishes the viewer with result code 2.
		shadowOf(viewer.get()).clickMenuItem(R.id.mi_close);
		assertTrue(viewer.get().isFinishing());
		assertEquals(2, shadowOf(viewer.get()).getResultCode());
	}

	@Test
	public void viewerShowsArchiveItselfWhenNoneAnswersAndZipShowsItsUnpackedPage() throws Exception {
		MainActivity main = AppHost.launch();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
		// activity resolves. The viewer's ACTION_VIEW fails, and it loads the ".mht" in its own
		// web view.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Files.copy(new File(DATA, "trafalgar_square.htm").toPath(), new File(Settings.local_web_dir, "trafalgar_square.htm.mht").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// No address is passed, yet the viewer resolves the name to the ".mht" file in the web
		// folder.
		main.StartWebActivity(4, 8, null, "trafalgar_square.htm", "Trafalgar Square");
		ActivityController<WebViewActivity> own = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AppHost.idle(100);
		assertEquals("file://" + new File(Settings.local_web_dir, "trafalgar_square.htm.mht").getAbsolutePath(), loadedUrl(own));

		// a zip as the download leaves it (status 9, server address), unpacked by the exchange;
		Files.copy(new File(DATA, "st_martin_page.zip").toPath(), new File(Settings.local_zip_dir, "st_martin_page.zip").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ListsTest.downloaded("51.5089", "-0.1267", "st_martin_page.zip", 3, 9, "0");
		SqlAdapter sa = new SqlAdapter();
		// The status and url are overwritten after the insert so the row matches the state the
		// comment above describes.
		sa.updateRow("objects", "status", "9", "filename", new String[] { "st_martin_page.zip" });
		sa.updateRow("objects", "url", "http://127.0.0.1:9/travelnotes/content/st_martin_page.zip?dl=1", "filename",
				new String[] { "st_martin_page.zip" });
		// and one nearer the marker whose address has no "?dl=1": one pass unpacks both
		Files.copy(new File(DATA, "st_martin_page.zip").toPath(), new File(Settings.local_zip_dir, "st_martin_copy.zip").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ListsTest.downloaded("51.5085", "-0.1255", "st_martin_copy.zip", 3, 9, "0");
		sa.updateRow("objects", "status", "9", "filename", new String[] { "st_martin_copy.zip" });
		sa.updateRow("objects", "url", "http://127.0.0.1:9/travelnotes/content/st_martin_copy.zip", "filename",
				new String[] { "st_martin_copy.zip" });
		// After one call each row has status 1 and a url pointing to index.htm inside a folder
		// named after its own zip file. The copy unpacks to "st_martin_copy/" even though its
		// archive is the same.
		main.fileExchManager.UnzipContentFiles();
		File index = new File(Settings.local_zip_dir, "st_martin_page/index.htm");
		assertEquals("1 " + index.getPath(), status("st_martin_page.zip"));
		assertEquals("1 " + new File(Settings.local_zip_dir, "st_martin_copy/index.htm").getPath(), status("st_martin_copy.zip"));

		main.StartWebActivity(3, 9, index.getPath(), "st_martin_page.zip", "St Martin");
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals("file://" + index.getAbsolutePath(), web.getStringExtra("web_address"));
		ActivityController<WebViewActivity> zip = Robolectric.buildActivity(WebViewActivity.class, web).setup();
		AppHost.idle(100);
		assertEquals("file://" + index.getAbsolutePath(), loadedUrl(zip));
	}

	@Test
	public void contentViewShowsTheUnpackedZipPageAndNothingOutsideTheFolder() throws Exception {
		MainActivity main = AppHost.launch();
		// The zip goes into the objects folder; ContentViewActivity unpacks it into the zip
		// folder.
		Files.copy(new File(DATA, "st_martin_page.zip").toPath(), new File(Settings.local_objects_dir, "st_martin_page.zip").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ContentViewActivity cv = Robolectric.buildActivity(ContentViewActivity.class,
				new Intent(main, ContentViewActivity.class).putExtra("filename", "st_martin_page.zip")).setup().get();
		File index = new File(Settings.local_zip_dir, "st_martin_page/index.htm");
		assertTrue(index.isFile());
		// loadDataWithBaseURL records the page text, the base URL and the MIME type. The base is
		// the index file's own URL, so relative links resolve beside it.
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) cv.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		assertEquals("file://" + index.getAbsolutePath(), shown.baseUrl);
		assertEquals(new String(Files.readAllBytes(index.toPath()), "UTF-8"), shown.data);
		assertEquals("text/html", shown.mimeType);
		// A page that was shown sets result code 1.
		assertEquals(1, shadowOf(cv).getResultCode());

		// Deleted first because Files.copy without REPLACE_EXISTING throws if an earlier run left
		// the file.
		new File(Settings.local_audio_dir, "outside.zip").delete();
		Files.copy(new File(DATA, "st_martin_page.zip").toPath(), new File(Settings.local_audio_dir, "outside.zip").toPath());
		ContentViewActivity out = Robolectric.buildActivity(ContentViewActivity.class,
				new Intent(main, ContentViewActivity.class).putExtra("filename", "../audio/outside.zip")).setup().get();
		assertNull(shadowOf((WebView) out.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
		assertNull(shadowOf((WebView) out.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
