/*
 * Runs a ContentServer over a folder of stub data, launches the main screen with that server's
 * host-list address, and drives the area download, upload of marked rows, registration, help and
 * import-by-address against it. Assertions read the objects table, the stored files, the
 * broadcasts recorded in ShadowSentBroadcasts, the map's overlays and the server's own records.
 * Tests that change the server's files work on a temporary copy, so the shipped data stays as it
 * is, and each test's server is stopped after it.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.MenuBuilder;

import contentserver.ContentServer;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.map.TNItemizedOverlay;
import dranofen.mapbrowser.web.WebViewActivity;

/** Download, publish, register, help and import: the main screen working with the content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerJobsTest {
	/**
	 * The stub data shipped with the project, found from the "basedir" system property.
	 */
	private static final File DATA = new File(System.getProperty("basedir"), "stubs/contentserver/data");
	private ContentServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private MainActivity start(File data) throws Exception {
		// Kept in the field so stopServer can stop it even when the test fails.
		server = new ContentServer(data, 0);
		server.start();
		return AppHost.launch(new String[] { server.hostListUrl() });
	}

	/** A copy of the server's data, for a server whose files differ from the shipped ones. */
	private static File copyOfData() throws Exception {
		// Files.walk yields each directory before its contents, so Files.copy creates every folder
		// before its files are copied; the root itself is skipped because the temporary directory
		// already exists.
		Path to = Files.createTempDirectory("contentdata");
		try (Stream<Path> s = Files.walk(DATA.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (!p.equals(DATA.toPath()))
					Files.copy(p, to.resolve(DATA.toPath().relativize(p).toString()));
		}
		return to.toFile();
	}

	/** Taps the select-area button and waits for the pre-download dialog. */
	private static DownloadsDialog requestArea(MainActivity main) {
		// Remembered so the wait ends only on a new dialog, not on one left from an earlier
		// request.
		Dialog before = ShadowDialog.getLatestDialog();
		main.findViewById(R.id.ib_select_route).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DownloadsDialog
				&& main.fea.getStatus() == AsyncTask.Status.FINISHED); // the exchange begun with the request is over
		return (DownloadsDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Filenames of the dialog's rows in the adapter's order.
	 */
	private static List<String> listed(DownloadsDialog dlg) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < dlg.mListAdapter.getCount(); i++)
			names.add(dlg.mListAdapter.getContentValues(i).getAsString("filename"));
		return names;
	}

	/**
	 * Reads a TextView from a dialog or from the main screen, whichever owner is given.
	 */
	private static String text(Object owner, int id) {
		View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((MainActivity) owner).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * -1 when the table has no row for the file, which is how the tests see a row deleted or never
	 * stored.
	 */
	private static int status(String filename) {
		Cursor c = MainActivity.getDB().rawQuery("SELECT status FROM objects WHERE filename=?", new String[] { filename });
		int s = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return s;
	}

	/**
	 * Values of one extra from every recorded broadcast of one action that carries it, in sending
	 * order.
	 */
	private static List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent i : ShadowSentBroadcasts.sent)
			if (action.equals(i.getAction()) && i.getExtras() != null && i.getExtras().get(extra) != null)
				values.add(String.valueOf(i.getExtras().get(extra)));
		return values;
	}

	/**
	 * Scans the TNItemizedOverlay layers only, matching the filename against each item's title.
	 */
	private static boolean onMap(MainActivity main, String filename) {
		for (Overlay o : main.getMapView().getOverlays())
			if (o instanceof TNItemizedOverlay)
				for (int i = 0; i < ((TNItemizedOverlay) o).size(); i++)
					if (filename.equals(((TNItemizedOverlay) o).getItem(i).getTitle())) // the item's first text
						return true;
		return false;
	}

	@Test
	public void downloadAreaListsSelectsAndFetchesTheServersObjects() throws Exception {
		File data = copyOfData();
		// The server still lists this file in its objects but can no longer serve it.
		assertTrue(new File(data, "content/nelson_column.png").delete()); // the server lacks this file
		MainActivity main = start(data);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_data).getVisibility());

		DownloadsDialog dlg = requestArea(main);
		assertEquals(Arrays.asList("st_martin_bells.mp3", "walk_covent_garden.gpx", "nelson_column.png",
				"st_martin_page.zip", "trafalgar_square.htm"), listed(dlg));
		assertEquals("Total files: 5", text(dlg, R.id.tv_total_files));
		// Three of the five rows are selected from the start; the loop checks that the box is
		// checked exactly for the rows with licence 0.
		assertEquals("Selected: 3", text(dlg, R.id.tv_files_selected)); // the licence 0 rows
		ListView lv = (ListView) dlg.findViewById(R.id.lv_downloads);
		shadowOf(lv).populateItems();
		for (int i = 0; i < 5; i++)
			assertEquals(dlg.mListAdapter.getContentValues(i).getAsInteger("licence") == 0,
					((CheckedTextView) lv.getChildAt(i).findViewById(R.id.cb_is_copyright)).isChecked());

		dlg.findViewById(R.id.cb_all).performClick();
		assertEquals("Selected: 5", text(dlg, R.id.tv_files_selected));
		// The selected size is the sum of the listed sizes, 3312 + 544 + 0 + 433 + 1122 = 5411;
		// the picture is listed at size 0.
		assertEquals(3312 + 544 + 0 + 433 + 1122, dlg.mListAdapter.selected_size);
		shadowOf(lv).populateItems();
		// Row 4 is the page of 1122 bytes: unchecking it leaves 4 rows and 4289 bytes, and
		// checking it again restores 5.
		lv.getChildAt(4).findViewById(R.id.cb_is_copyright).performClick(); // one row out, then in again
		assertEquals("Selected: 4", text(dlg, R.id.tv_files_selected));
		assertEquals(3312 + 544 + 433, dlg.mListAdapter.selected_size);
		shadowOf(lv).populateItems();
		lv.getChildAt(4).findViewById(R.id.cb_is_copyright).performClick();
		assertEquals("Selected: 5", text(dlg, R.id.tv_files_selected));
		// "Map offline" is switched on only when off, since a click would otherwise turn it off.
		CheckBox offline = (CheckBox) dlg.findViewById(R.id.cb_map_offline);
		if (!offline.isChecked())
			offline.performClick();
		dlg.findViewById(R.id.but_download).performClick();
		// The wait also needs a CacheManager log line, so the tile fetch for the offline map has
		// begun before the checks.
		AppHost.waitFor(() -> status("st_martin_page.zip") == 1 && status("trafalgar_square.htm") == 1
				&& !ShadowLog.getLogsForTag("CacheManager").isEmpty());

		assertEquals(1, status("st_martin_bells.mp3"));
		assertEquals(1, status("walk_covent_garden.gpx"));
		// The file the server could not serve leaves no row and no local file.
		assertEquals(-1, status("nelson_column.png")); // the server has no file: row deleted
		// The page row is saved as a web archive named after it with ".mht" added.
		assertEquals(1122, new File(Settings.local_web_dir, "trafalgar_square.htm.mht").length()); // the page saved
		assertEquals(3312, new File(Settings.local_objects_dir, "st_martin_bells.mp3").length());
		assertEquals(544, new File(Settings.local_objects_dir, "walk_covent_garden.gpx").length());
		assertFalse(new File(Settings.local_objects_dir, "nelson_column.png").exists());
		// The archive is unpacked under local_zip_dir, its page becomes the row's url and the
		// archive file is not kept.
		Cursor c = MainActivity.getDB().rawQuery("SELECT url FROM objects WHERE filename='st_martin_page.zip'", null);
		c.moveToFirst();
		File page = new File(c.getString(0)); // the archive unpacked, its page now the row's address
		c.close();
		assertTrue(page.isFile() && page.getPath().startsWith(Settings.local_zip_dir.getPath()));
		assertFalse(new File(Settings.local_zip_dir, "st_martin_page.zip").exists());
		// pbMax sums the four files sent as files, picture at 0 included, to 4289; pbTotal reaches
		// the bytes received, also 4289.
		assertTrue(sent("pbProgress", "pbMax").contains(String.valueOf(3312 + 544 + 0 + 433)));
		assertTrue(sent("pbProgress", "pbTotal").contains(String.valueOf(3312 + 544 + 433)));
		assertTrue(sent("pbText", "text").containsAll(Arrays.asList("Downloaded: Bells of St Martin-in-the-Fields",
				"Downloaded: St Martin-in-the-Fields")));
		AppHost.idle(1000);
		assertTrue(onMap(main, "st_martin_bells.mp3"));
		assertTrue(onMap(main, "st_martin_page.zip"));
		// Zoom 17 and the centre come from the span of the requested objects, within 5e-5 degrees.
		assertEquals(17, main.getMapView().getZoomLevel()); // centred on the requested objects' span
		assertEquals(51.508325, main.getMapView().getMapCenter().getLatitude(), 5e-5);
		assertEquals(-0.12675, main.getMapView().getMapCenter().getLongitude(), 5e-5);
		// "map offline": CacheManager went for the area's tiles (the tile source is out of reach here)
		assertTrue(ShadowLog.getLogsForTag("CacheManager").get(0).msg.startsWith("tile /17/"));
	}

	@Test
	public void rowWithoutLicenceIsListedAndALargeDownloadFetchesTheSelectionOnceConfirmed() throws Exception {
		File data = copyOfData();
		Path xml = new File(data, "objects.xml").toPath();
		// Removing the licence attribute leaves the zip row without one; the row is still listed
		// and starts unchecked.
		Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace(" licence=\"2\"", "").getBytes("UTF-8")); // the zip row has none
		MainActivity main = start(data);
		DownloadsDialog dlg = requestArea(main);
		ListView lv = (ListView) dlg.findViewById(R.id.lv_downloads);
		shadowOf(lv).populateItems();
		assertEquals(5, lv.getChildCount());
		assertFalse(((CheckedTextView) lv.getChildAt(3).findViewById(R.id.cb_is_copyright)).isChecked());

		// A large sum makes the download ask first; the positive button confirms it.
		dlg.sizesum = 100000; // a selection this large asks first
		dlg.findViewById(R.id.but_download).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> status("st_martin_bells.mp3") == 1 && status("walk_covent_garden.gpx") == 1);
		assertEquals(1, status("st_martin_bells.mp3"));
		assertEquals(1, status("walk_covent_garden.gpx"));
		// Only the selected rows are fetched; the unselected zip leaves no row.
		assertEquals(-1, status("st_martin_page.zip")); // not selected, so not stored
	}

	@Test
	public void areaRequestKeepsOnlyObjectsInTheBoxAndActiveCategories() throws Exception {
		MainActivity main = start(DATA);
		// The category button tagged "13" is switched off, and the picture drops out of the list.
		main.findViewById(R.id.tl_cat_container).findViewWithTag("13").performClick(); // pictures off
		DownloadsDialog dlg = requestArea(main);
		assertEquals(Arrays.asList("st_martin_bells.mp3", "walk_covent_garden.gpx", "st_martin_page.zip",
				"trafalgar_square.htm"), listed(dlg));
		dlg.cancel();

		// Three zoom steps from the start reach 18, where the screen's box holds only the bells.
		for (int i = 0; i < 3; i++) { // zoom 18: the screen holds only the bells
			main.findViewById(R.id.ib_zoom_in).performClick();
			AppHost.idle(500);
		}
		assertEquals("18", text(main, R.id.tb_zoom_text));
		dlg = requestArea(main);
		assertEquals(Arrays.asList("st_martin_bells.mp3"), listed(dlg));
	}

	@Test
	public void partialDownloadIsMarked5AndReported() throws Exception {
		File data = copyOfData();
		MainActivity main = start(data);
		// After launch the server's files are changed: the track becomes 100 bytes against its
		// listed size, and the page becomes a short one.
		Files.write(new File(data, "content/walk_covent_garden.gpx").toPath(), new byte[100]); // shorter than listed
		Files.write(new File(data, "content/trafalgar_square.htm").toPath(), "<p>short</p>".getBytes()); // saved page < 1000
		// The local copy is removed so the track is fetched again.
		new File(Settings.local_objects_dir, "walk_covent_garden.gpx").delete();
		DownloadsDialog dlg = requestArea(main);
		dlg.findViewById(R.id.but_download).performClick();
		AppHost.waitFor(() -> status("walk_covent_garden.gpx") == 5);

		// A short file gets status 5, is deleted, and is reported to the server with the received
		// byte count "(100)" in its problem text.
		assertEquals(5, status("walk_covent_garden.gpx"));
		assertFalse(new File(Settings.local_objects_dir, "walk_covent_garden.gpx").exists());
		AppHost.waitFor(() -> server.getDownloadRecords().stream().anyMatch(r -> "5".equals(r.get("status"))));
		assertTrue(server.getDownloadRecords().stream().anyMatch(r -> "walk_covent_garden.gpx".equals(r.get("filename"))
				&& "5".equals(r.get("status")) && r.get("problem").contains("(100)")));
		AppHost.waitFor(() -> server.getDownloadRecords().stream().anyMatch(r -> "7".equals(r.get("status"))));
		// The short page gets status 7 and is reported with that status.
		assertEquals(7, status("trafalgar_square.htm"));
		assertTrue(server.getDownloadRecords().stream().anyMatch(r -> "trafalgar_square.htm".equals(r.get("filename"))
				&& "7".equals(r.get("status"))));
	}

	@Test
	public void publishUploadsStatus3RowsAndMarksThem6() throws Exception {
		MainActivity main = start(DATA);
		// The name follows Utilities.getFileName for the marker's point, so DBHelper can read it
		// back.
		String name = "51.5085_-0.1255h240601120000.aac";
		Files.write(new File(Settings.local_audio_dir, name).toPath(), new byte[2000]);
		SqlAdapter sa = new SqlAdapter();
		sa.insertDBItem(sa.createInsertContentValues("51.5085", "-0.1255", "1", name, 1, "note", 2000,
				"United Kingdom", "London", "50", null));
		// Status 3 marks the row for publishing; the next exchange with the server uploads it.
		sa.updateRow("objects", "status", "3", "filename", new String[] { name }); // Publish in a list

		main.findViewById(R.id.ib_select_route).performClick(); // the next exchange
		AppHost.waitFor(() -> status(name) == 6);

		assertEquals(6, status(name));
		// After upload the row has status 6 and the server holds all 2000 bytes; pbTotal shows the
		// upload's progress.
		assertEquals(2000, new File(server.getUploadDir(), name).length());
		assertTrue(sent("pbProgress", "pbTotal").contains("2000")); // the upload's progress
	}

	@Test
	public void registerChecksTheAddressStoresTheNewIdAndReportsAUsedOne() throws Exception {
		MainActivity main = start(DATA);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		main.findViewById(R.id.need_userid_caution).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText email = (EditText) dlg.findViewById(R.id.editEmail);
		// An address without '@' is refused with the wrong_email toast before anything is sent.
		email.setText("ann.example.org");
		dlg.findViewById(R.id.but_registration).performClick();
		AppHost.idle(100);
		assertEquals(main.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());

		email.setText("ann@example.org");
		((EditText) dlg.findViewById(R.id.editPassword)).setText("walk 2 the square");
		dlg.findViewById(R.id.but_registration).performClick();
		AppHost.waitFor(() -> !dlg.isShowing());
		assertEquals("ann@example.org", server.getRegistrations().get(0).get("email"));
		// The server's record of the request holds the address but no password key.
		assertFalse(server.getRegistrations().get(0).containsKey("password")); // not in the address
		// The server's new id is stored as user_id and must be a positive number.
		String id = prefs.getString("user_id", "0");
		assertTrue(id, Integer.parseInt(id) > 0);
		assertEquals("ann@example.org", prefs.getString("user_email", ""));

		// the same address from another install
		prefs.edit().clear().commit();
		main = AppHost.launch(new String[] { server.hostListUrl() });
		main.findViewById(R.id.need_userid_caution).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.editEmail)).setText("ann@example.org");
		again.findViewById(R.id.but_registration).performClick();
		// A used address is reported in the dialog, USER_ID stays "0" and the dialog stays open.
		AppHost.waitFor(() -> text(again, R.id.tvEmail).equals(RuntimeEnvironment.getApplication().getString(R.string.usedEmail_text)));
		assertEquals(main.getString(R.string.usedEmail_text), text(again, R.id.tvEmail));
		assertEquals("0", Settings.USER_ID);
		assertTrue(again.isShowing());

		// Postponing stores id "0" and name "anonymous" and closes the dialog.
		again.findViewById(R.id.but_pospone).performClick();
		assertEquals("0", prefs.getString("user_id", ""));
		assertEquals("anonymous", prefs.getString("user_name", ""));
		assertFalse(again.isShowing());
	}

	@Test
	public void helpOpensTheServersHelpPage() throws Exception {
		MainActivity main = start(DATA);
		main.findViewById(R.id.iv_help).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		AppHost.waitFor(() -> shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl() != null);

		String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		// Help opens WebViewActivity on the server's help page with "?app=wb"; the server answers
		// it with 200.
		assertEquals(server.baseUrl() + "travelnotes/help/help.EN.htm?app=wb", url);
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		page.disconnect();
	}

	@Test
	public void importByUrlDownloadsIntoTheAudioOrPhotoFolder() throws Exception {
		MainActivity main = start(DATA);
		// A MenuBuilder filled through onCreatePanelMenu, so the import item can be fired by its
		// id.
		Menu menu = new MenuBuilder(main); // the action bar's options menu, as the window builds it
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Two served files, one address without http and one the server does not have.
		String[] addresses = { server.baseUrl() + "travelnotes/content/st_martin_bells.mp3",
				server.baseUrl() + "travelnotes/content/nelson_column.png", "files.example/a.mp3",
				server.baseUrl() + "travelnotes/content/no_such_bells.mp3" };
		for (String address : addresses) {
			menu.performIdentifierAction(R.id.mi_import, 0);
			Dialog dlg = ShadowDialog.getLatestDialog();
			// the address copied elsewhere is pasted by a tap on the field
			main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("address", address));
			dlg.findViewById(R.id.et_import_file).performClick();
			assertEquals(address, ((EditText) dlg.findViewById(R.id.et_import_file)).getText().toString());
			dlg.findViewById(R.id.but_import).performClick();
			// An http address closes the dialog once the import starts; the other one leaves it
			// open after a second's wait.
			if (address.startsWith("http"))
				AppHost.waitFor(() -> !dlg.isShowing());
			else
				AppHost.idle(1000);
			assertEquals(address.startsWith("http"), !dlg.isShowing()); // no http or ftp: nothing happens
		}

		// Imported rows keep the original name as their title: audio has category 1 under
		// local_audio_dir, the picture category 12 under local_photo_dir.
		Cursor c = MainActivity.getDB().rawQuery("SELECT filename, category, title FROM objects WHERE title IN (?, ?)",
				new String[] { "st_martin_bells.mp3", "nelson_column.png" });
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			boolean audio = c.getString(2).endsWith(".mp3");
			assertEquals(audio ? 1 : 12, c.getInt(1));
			File file = new File(audio ? Settings.local_audio_dir : Settings.local_photo_dir, c.getString(0));
			assertEquals(audio ? 3312 : 583, file.length());
		}
		c.close();
		c = MainActivity.getDB().rawQuery("SELECT _id FROM objects WHERE title='no_such_bells.mp3'", null);
		// The server's answer for the missing file is not stored as an audio row.
		assertEquals(0, c.getCount()); // the server's "not found" is no audio file
		c.close();

		// import text opens the web browser on no address
		main.onClickImportText(new View(main));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(null, web.getStringExtra("web_address"));
	}
}
