/*
 * Robolectric tests that drive MainActivity's right menu into the records, audio, walks and wiki
 * list screens, and check what each screen shows, plays, publishes and deletes. Each test seeds
 * the objects table through SqlAdapter, with record for audio records and downloaded for fetched
 * objects, and copies matching files from the stub content data into the app's local directories.
 * open taps a menu button, takes the Intent MainActivity started, builds that list activity from
 * it and waits for its adapter. The Intent is kept in request, so a test can hand the list's
 * result back through receiveResult and check the map, the player or the track manager. rows reads
 * the table back as filename:status:title triples to check publishes and deletes.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.tracks.TrackListActivity;

/** The records and audio lists, the walks list and the wiki list, opened from the right menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * The basedir system property gives the project directory; when it is unset, the parent of the
	 * working directory is used.
	 */
	static final File DATA = new File(System.getProperty("basedir", ".."), "stubs/contentserver/data/content");
	MainActivity main;
	/**
	 * Each call to open overwrites this, so a test must answer MainActivity before it opens the
	 * next screen.
	 */
	Intent request; // the list screen's start, to answer with its result

	@Before
	public void start() {
		// Every file the shadow player opens reports a 60000 ms duration and no preparation delay,
		// so advancing the clock 61000 ms plays a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		main = AppHost.launch();
	}

	static String rows(String where) {
		// The where text is pasted into the SQL as it stands. Ordering by filename makes the
		// result independent of insert order, so names ending a, b, c, d always come out in that
		// order.
		Cursor c = MainActivity.getDB().rawQuery("SELECT filename, status, title FROM objects WHERE " + where + " ORDER BY filename", null);
		StringBuilder sb = new StringBuilder();
		// A null title is appended as the text "null", while an empty title leaves the triple
		// ending in a colon, as in record_one_b.aac:1:.
		while (c.moveToNext())
			sb.append(c.getString(0)).append(':').append(c.getString(1)).append(':').append(c.getString(2)).append(' ');
		c.close();
		// trim drops the trailing space, and no matching row gives the empty string.
		return sb.toString().trim();
	}

	/** A record as MainActivity.SaveRecord stores it, 1.6 km from the marker so the player leaves it. */
	static void record(String name) throws Exception {
		File f = new File(Settings.local_audio_dir, name);
		FileOutputStream o = new FileOutputStream(f);
		// Ten bytes, which the records list shows as "(10 bytes) ".
		o.write(new byte[10]);
		o.close();
		SqlAdapter sa = new SqlAdapter();
		// The third argument puts the row in category 1, the category the records tests query.
		// 51.52 and -0.10 come back as the gp extra when the row's icon is tapped.
		ContentValues cv = sa.createInsertContentValues("51.52", "-0.10", "1", name, 1, "", f.length(), "UK", "London", "50", null);
		cv.put("info_0", "0");
		sa.insertDBItem(cv);
	}

	/** A downloaded object as the area request and the download leave it (status 1). */
	static void downloaded(String lat, String lng, String file, int type, int cat, String info0) {
		ContentValues cv = new ContentValues();
		cv.put("tmp", "object");
		cv.put("latitude", lat);
		cv.put("longitude", lng);
		cv.put("filename", file);
		cv.put("content_type", type);
		cv.put("category", cat);
		cv.put("title", "");
		cv.put("ambit", 50);
		// The list shows this size as "(3312 bytes)" and the owner as "from user content server".
		// For walks it shows info_0 instead, as in "(850 meters) ".
		cv.put("filesize", 3312);
		cv.put("status", 1);
		cv.put("owner", "content server");
		cv.put("info_0", info0);
		cv.put("licence", 0);
		ArrayList<ContentValues> l = new ArrayList<>();
		l.add(cv);
		new SqlAdapter().insertObjectsItem(l);
	}

	static void copy(String name, File dir, String as) throws Exception {
		// REPLACE_EXISTING lets a test copy the same stub file under a name that is already there
		// without failing.
		Files.copy(new File(DATA, name).toPath(), new File(dir, as).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Taps the right-menu button and builds the list screen it asked for. */
	<T extends ListActivity> ActivityController<T> open(int button, Class<T> cls) {
		main.OnClickMenu(main.findViewById(button));
		// getNextStartedActivity removes the Intent it returns, so each call sees only the screen
		// started by this tap.
		request = shadowOf(main).getNextStartedActivity();
		ActivityController<T> c = Robolectric.buildActivity(cls, request).setup();
		// An empty list finishes its screen without setting an adapter, so waiting for either
		// state keeps open from hanging on an empty list.
		AppHost.waitFor(() -> c.get().getListAdapter() != null || c.get().isFinishing());
		return c;
	}

	static View row(ListActivity a, int n) {
		// getChildAt counts visible rows only, so n is an offset from the first visible row, not a
		// position in the adapter.
		return a.getListView().getChildAt(n);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void confirmDelete(Activity a) {
		a.findViewById(R.id.ib_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	@Test
	public void recordsListPlaysCheckedRowsInOrderAndDeletesThem() throws Exception {
		record("record_one_a.aac");
		record("record_one_b.aac");
		record("record_one_c.aac");
		record("record_one_d.aac");
		PlayListActivity pl = open(R.id.ib_record_list, PlayListActivity.class).get();
		assertEquals(4, pl.getListView().getChildCount());
		assertEquals("record_one_a.aac", text(row(pl, 0), R.id.tv_dnld_title));
		assertEquals("(10 bytes) ", text(row(pl, 0), R.id.tv_owner));

		// Rows are checked in the order c, a, d, and the play order below follows that checking
		// order rather than the order of the list.
		row(pl, 2).findViewById(R.id.checkedView).performClick();
		row(pl, 0).findViewById(R.id.checkedView).performClick();
		row(pl, 3).findViewById(R.id.checkedView).performClick();
		shadowOf(pl).clickMenuItem(R.id.mi_play);
		assertEquals(source("record_one_c.aac"), shadowOf(MainActivity.audioManager.getMP()).getDataSource());
		AppHost.idle(61000); // c plays to its end: the next checked row follows
		assertEquals(source("record_one_a.aac"), shadowOf(MainActivity.audioManager.getMP()).getDataSource());
		// mi_next skips the rest of a and moves to d, the last checked row.
		shadowOf(pl).clickMenuItem(R.id.mi_next);
		assertEquals(source("record_one_d.aac"), shadowOf(MainActivity.audioManager.getMP()).getDataSource());
		assertTrue(MainActivity.audioManager.isFilePlaying());

		confirmDelete(pl);
		// Only the unchecked row b is left, still at status 1 with an empty title.
		assertEquals("record_one_b.aac:1:", rows("category=1"));
		assertFalse(new File(Settings.local_audio_dir, "record_one_a.aac").exists());
		assertFalse(new File(Settings.local_audio_dir, "record_one_c.aac").exists());
		assertFalse(new File(Settings.local_audio_dir, "record_one_d.aac").exists());
		assertTrue(new File(Settings.local_audio_dir, "record_one_b.aac").exists());
		assertTrue(pl.isFinishing());
		// After the delete, the screen finishes and starts itself again with the extra list=tn.
		Intent reload = shadowOf(pl).getNextStartedActivity();
		assertEquals("tn", reload.getStringExtra("list"));
		assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0); // answers MainActivity's request
	}

	static DataSource source(String name) {
		// The player's DataSource for a file in local_audio_dir, in the form the shadow player
		// records it.
		return DataSource.toDataSource(Settings.local_audio_dir.getPath() + "/" + name);
	}

	@Test
	public void recordsListPublishesSavesTitleAndIconReturnsToMapPlaying() throws Exception {
		record("record_one_d.aac");
		record("record_one_e.aac");
		ActivityController<PlayListActivity> c = open(R.id.ib_record_list, PlayListActivity.class);
		PlayListActivity pl = c.get();
		EditText title = (EditText) row(pl, 0).findViewById(R.id.tv_dnld_title);
		// The title is typed into row 0, which is d because rows are sorted by name.
		assertTrue(title.requestFocus());
		title.setText("Bells at noon");
		row(pl, 1).findViewById(R.id.checkedView).performClick();
		View share = pl.findViewById(R.id.ib_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertTrue(pl.isFinishing());
		c.pause().stop().destroy();
		// Once the screen is gone, d holds the typed title but keeps status 1, and the checked row
		// e has moved to status 3.
		assertEquals("record_one_d.aac:1:Bells at noon record_one_e.aac:3:", rows("category=1"));

		PlayListActivity again = open(R.id.ib_record_list, PlayListActivity.class).get();
		row(again, 0).findViewById(R.id.checkedView).performClick();
		shadowOf(again).clickMenuItem(R.id.mi_publish);
		// mi_publish moves the newly checked d to status 3 as well.
		assertEquals("record_one_d.aac:3:Bells at noon record_one_e.aac:3:", rows("category=1"));
		row(again, 1).findViewById(R.id.ibPOI).performClick();
		assertTrue(again.isFinishing());
		Intent result = shadowOf(again).getResultIntent();
		// The icon on row e finishes the screen with result code 6, carrying the row's coordinates
		// as gp and the file's full path.
		assertEquals(6, shadowOf(again).getResultCode());
		assertArrayEquals(new double[] { 51.52, -0.10 }, result.getDoubleArrayExtra("gp"), 1e-9);
		assertEquals(Settings.local_audio_dir.getPath() + "/record_one_e.aac", result.getStringExtra("path"));

		// MainActivity takes code 6 by playing the path and moving the target location, the map
		// centre and the coordinate text to gp.
		shadowOf(main).receiveResult(request, 6, result);
		AppHost.idle(500);
		assertEquals(source("record_one_e.aac"), shadowOf(MainActivity.audioManager.getMP()).getDataSource());
		assertTrue(MainActivity.audioManager.isFilePlaying());
		assertEquals(51.52, MainActivity.target_location.getLatitude(), 1e-9);
		assertEquals(-0.10, main.getMapView().getMapCenter().getLongitude(), 1e-4);
		assertTrue(((TextView) main.findViewById(R.id.tv_coord)).getText().toString().contains("51.52"));
	}

	@Test
	public void emptyListClosesAndAudioListShowsOwners() throws Exception {
		PlayListActivity empty = open(R.id.ib_record_list, PlayListActivity.class).get();
		assertTrue(empty.isFinishing());
		// Seeded with no records, the records screen closes at once and shows this toast.
		assertEquals("No files", ShadowToast.getTextOfLatestToast());

		copy("st_martin_bells.mp3", Settings.local_objects_dir, "st_martin_bells.mp3");
		// content_type 1 in category 3 is what the audio list shows. The same helper with 5 and 14
		// gives a walk, and with 4 and 8 gives a wiki row.
		downloaded("51.52", "-0.10", "st_martin_bells.mp3", 1, 3, "0");
		PlayListActivity pl = open(R.id.ib_audio_list, PlayListActivity.class).get();
		assertFalse(pl.isFinishing());
		assertEquals(1, pl.getListView().getChildCount());
		assertEquals("st_martin_bells.mp3", text(row(pl, 0), R.id.tv_dnld_title));
		assertEquals("(3312 bytes) from user content server", text(row(pl, 0), R.id.tv_owner));
		// The audio list hides the share button, while the records list shows it.
		assertEquals(View.GONE, pl.findViewById(R.id.ib_share).getVisibility());
	}

	@Test
	public void walkIconPlaysTheWalkOnTheMap() throws Exception {
		copy("walk_covent_garden.gpx", Settings.local_objects_dir, "walk_covent_garden.gpx");
		downloaded("51.50800", "-0.12810", "walk_covent_garden.gpx", 5, 14, "850");
		TrackListActivity t = open(R.id.ib_food, TrackListActivity.class).get();
		assertEquals("walk_covent_garden.gpx", text(row(t, 0), R.id.tv_dnld_title));
		assertEquals("(850 meters) ", text(row(t, 0), R.id.tv_owner));

		row(t, 0).findViewById(R.id.ibPOI).performClick();
		// The walk icon returns result code 8 with the gpx path as trackpath instead of
		// coordinates.
		assertEquals(8, shadowOf(t).getResultCode());
		Intent result = shadowOf(t).getResultIntent();
		assertEquals(Settings.local_objects_dir.getPath() + "/walk_covent_garden.gpx", result.getStringExtra("trackpath"));

		shadowOf(main).receiveResult(request, 8, result);
		AppHost.idle(200);
		assertTrue(main.trackManager.isPlaying);
		assertEquals(51.508, main.trackManager.cur_gpxList.get(0).getLatitude(), 1e-9);
		// the marker starts at the first point and may already have stepped on along the walk
		assertEquals(51.508, MainActivity.cur_location.getLatitude(), 1e-3);
		assertEquals(-0.1281, MainActivity.cur_location.getLongitude(), 1e-3);
		// The first and last points, 51.508 and 51.5117, come from the stub gpx file, so the whole
		// route was read.
		assertEquals(51.5117, main.trackManager.cur_gpxList.get(main.trackManager.cur_gpxList.size() - 1).getLatitude(), 1e-9);
		ImageButton logger = (ImageButton) main.findViewById(R.id.ib_logger);
		// While a walk plays, the logger button shows the red drawable.
		assertEquals(R.drawable.logger_red, shadowOf(logger.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void walksPublishAndDeleteCheckedRows() throws Exception {
		copy("walk_covent_garden.gpx", Settings.local_objects_dir, "walk_first_one.gpx");
		copy("walk_covent_garden.gpx", Settings.local_objects_dir, "walk_second_two.gpx");
		downloaded("51.50800", "-0.12810", "walk_first_one.gpx", 5, 14, "850");
		downloaded("51.51800", "-0.12810", "walk_second_two.gpx", 5, 14, "400");
		TrackListActivity t = open(R.id.ib_food, TrackListActivity.class).get();
		assertEquals(View.VISIBLE, t.findViewById(R.id.ib_share).getVisibility());
		row(t, 1).findViewById(R.id.checkedView).performClick();
		// mi_track sends the checked row, walk_second_two, not row 0.
		shadowOf(t).clickMenuItem(R.id.mi_track);
		assertEquals(8, shadowOf(t).getResultCode());
		assertEquals(Settings.local_objects_dir.getPath() + "/walk_second_two.gpx", shadowOf(t).getResultIntent().getStringExtra("trackpath"));
		t.findViewById(R.id.ib_share).performClick();
		assertTrue(t.isFinishing());
		// Publishing moves only the checked walk to status 3 and closes the screen.
		assertEquals("walk_first_one.gpx:1: walk_second_two.gpx:3:", rows("category=14"));

		TrackListActivity t2 = open(R.id.ib_food, TrackListActivity.class).get();
		row(t2, 0).findViewById(R.id.checkedView).performClick();
		confirmDelete(t2);
		assertEquals("walk_second_two.gpx:3:", rows("category=14"));
		assertFalse(new File(Settings.local_objects_dir, "walk_first_one.gpx").exists());
		assertTrue(t2.isFinishing());
		Intent reload = shadowOf(t2).getNextStartedActivity();
		// The walks screen restarts itself with list=walks, where the records screen used tn.
		assertEquals("walks", reload.getStringExtra("list"));
		assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0); // answers MainActivity's request 8
	}

	@Test
	public void walkWithoutPointsDoesNotPlay() throws Exception {
		// A route element with no points: MainActivity gets result code 8 but the track manager
		// does not start.
		Files.write(new File(Settings.local_objects_dir, "walk_no_points.gpx").toPath(), "<gpx><rte/></gpx>".getBytes());
		downloaded("51.50800", "-0.12810", "walk_no_points.gpx", 5, 14, "0");
		TrackListActivity t = open(R.id.ib_food, TrackListActivity.class).get();
		row(t, 0).findViewById(R.id.ibPOI).performClick();
		shadowOf(main).receiveResult(request, 8, shadowOf(t).getResultIntent());
		AppHost.idle(200);
		assertFalse(main.trackManager.isPlaying);
	}

	@Test
	public void wikiIconCentresTheMap() throws Exception {
		// The archive is stored as the row's filename plus .mht in local_web_dir.
		copy("trafalgar_square.htm", Settings.local_web_dir, "trafalgar_square.htm.mht");
		downloaded("51.50810", "-0.12760", "trafalgar_square.htm", 4, 8, "0");
		WikiListActivity w = open(R.id.ib_wiki_list, WikiListActivity.class).get();
		assertEquals("trafalgar_square.htm", text(row(w, 0), R.id.tv_dnld_title));

		row(w, 0).findViewById(R.id.ibPOI).performClick();
		// The wiki icon answers with result code 16 and the row's coordinates as gp.
		assertEquals(16, shadowOf(w).getResultCode());
		Intent result = shadowOf(w).getResultIntent();
		assertArrayEquals(new double[] { 51.5081, -0.1276 }, result.getDoubleArrayExtra("gp"), 1e-9);
		shadowOf(main).receiveResult(request, 16, result);
		AppHost.idle(200);
		// On code 16, MainActivity zooms to 17, centres on gp, moves cur_location there and leaves
		// location mode off.
		assertEquals(17, main.getMapView().getZoomLevel());
		assertEquals(51.5081, main.getMapView().getMapCenter().getLatitude(), 1e-4);
		assertEquals(51.5081, MainActivity.cur_location.getLatitude(), 1e-9);
		assertFalse(Settings.LOCATION_MODE);
	}

	@Test
	public void wikiDeleteRemovesEveryCheckedArchiveAndRow() throws Exception {
		copy("trafalgar_square.htm", Settings.local_web_dir, "wiki_article_a.htm.mht");
		copy("trafalgar_square.htm", Settings.local_web_dir, "wiki_article_b.htm.mht");
		downloaded("51.52", "-0.10", "wiki_article_a.htm", 4, 8, "0");
		downloaded("51.53", "-0.10", "wiki_article_b.htm", 4, 8, "0");
		WikiListActivity w = open(R.id.ib_wiki_list, WikiListActivity.class).get();
		row(w, 0).findViewById(R.id.checkedView).performClick();
		row(w, 1).findViewById(R.id.checkedView).performClick();
		confirmDelete(w);
		// Both checked rows are gone, so the category query returns the empty string.
		assertEquals("", rows("category=8"));
		assertFalse(new File(Settings.local_web_dir, "wiki_article_a.htm.mht").exists());
		assertFalse(new File(Settings.local_web_dir, "wiki_article_b.htm.mht").exists());
		assertTrue((shadowOf(w).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
	}

	@Test
	public void wikiListClosedBeforeItsQueryEnds() throws Exception {
		downloaded("51.50810", "-0.12760", "trafalgar_square.htm", 4, 8, "0");
		// This executor is never run, so the list's query is still pending through the whole
		// lifecycle below.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the query waits
		main.OnClickMenu(main.findViewById(R.id.ib_wiki_list));
		ActivityController<WikiListActivity> c = Robolectric.buildActivity(WikiListActivity.class, shadowOf(main).getNextStartedActivity());
		// The test passes if the screen reaches destroyed while its query has not yet run.
		assertTrue(c.setup().pause().stop().destroy().get().isDestroyed()); // e.g. turned
	}

	@Test
	public void rowsScrolledOutAndBackKeepTheirOwnTitleAndCheck() throws Exception {
		// Numbering from 10 to 23 gives every name two digits, so sorting by filename matches
		// numeric order and a visible row's name can be computed from its position.
		String[] names = { "record_%d.aac", "walk_%d.gpx", "wiki_%d.htm" };
		for (int n = 10; n < 24; n++) {
			record(String.format(names[0], n));
			downloaded("51.52", "-0.10", String.format(names[1], n), 5, 14, "100");
			// Each pass seeds one of each kind, so each screen gets 14 rows.
			downloaded("51.52", "-0.10", String.format(names[2], n), 4, 8, "0");
		}
		int[] buttons = { R.id.ib_record_list, R.id.ib_food, R.id.ib_wiki_list };
		List<Class<? extends ListActivity>> screens = List.of(PlayListActivity.class, TrackListActivity.class, WikiListActivity.class);
		// The categories of records, walks and wiki rows, in the same order as buttons and
		// screens.
		String[] where = { "category=1", "category=14", "category=8" };
		for (int s = 0; s < 3; s++) {
			ListActivity a = open(buttons[s], screens.get(s)).get();
			ListView lv = a.getListView();
			EditText title = (EditText) row(a, 0).findViewById(R.id.tv_dnld_title);
			assertTrue(title.requestFocus());
			title.setText("Edited");
			// Row 1 is the file numbered 11, the one row the delete below removes.
			row(a, 1).findViewById(R.id.checkedView).performClick();
			for (int k = 0; k < 6; k++, AppHost.idle(20))
				lv.scrollListBy(200); // rows 0 and 1 go out of sight, the last rows come in
			for (int i = 0; i < lv.getChildCount(); i++)
				assertEquals(String.format(names[s], lv.getFirstVisiblePosition() + i + 10), text(row(a, i), R.id.tv_dnld_title));
			for (int k = 0; k < 6; k++, AppHost.idle(20))
				lv.scrollListBy(-200);
			// Back at the top, row 0 still shows the title typed before it scrolled out.
			assertEquals("Edited", text(row(a, 0), R.id.tv_dnld_title));
			confirmDelete(a);
			assertEquals("", rows(where[s] + " AND filename='" + String.format(names[s], 11) + "'"));
			// 14 rows less the one checked row leaves 13.
			assertEquals("13", Fixtures.query("SELECT COUNT(*) FROM objects WHERE " + where[s]));
		}
	}

	@Test
	public void listsQueriedAfterTheScreenIsShownShowRowsAndTitle() throws Exception {
		record("record_late_a.aac");
		copy("walk_covent_garden.gpx", Settings.local_objects_dir, "walk_covent_garden.gpx");
		downloaded("51.50800", "-0.12810", "walk_covent_garden.gpx", 5, 14, "850");
		copy("trafalgar_square.htm", Settings.local_web_dir, "trafalgar_square.htm.mht");
		downloaded("51.50810", "-0.12760", "trafalgar_square.htm", 4, 8, "0");
		PausedExecutorService held = new PausedExecutorService(); // each query waits for runAll
		ShadowPausedAsyncTask.overrideExecutor(held);
		int[] buttons = { R.id.ib_record_list, R.id.ib_food, R.id.ib_wiki_list };
		List<Class<? extends ListActivity>> screens = List.of( PlayListActivity.class, TrackListActivity.class, WikiListActivity.class);
		String[] titles = { "My audio records", "Walks", "Wiki articles" };
		for (int i = 0; i < 3; i++) {
			main.OnClickMenu(main.findViewById(buttons[i]));
			ListActivity a = Robolectric.buildActivity(screens.get(i), shadowOf(main).getNextStartedActivity()).setup().get();
			AppHost.idle(100);
			// runAll lets the queries that were held while each screen was being set up finish
			// now, after the screen is already showing.
			held.runAll();
			AppHost.idle(100);
			assertEquals(titles[i], 1, a.getListView().getChildCount());
			assertEquals(titles[i], a.getTitle().toString());
			// No dialog is left showing once the query has finished.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(i < 2 ? View.VISIBLE : View.GONE, a.findViewById(R.id.ib_share).getVisibility()); // Publish: records, walks
		}
	}
}
