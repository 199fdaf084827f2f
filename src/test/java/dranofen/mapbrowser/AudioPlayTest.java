/*
 * Launches the main screen through AppHost, stores audio rows near the marker with Fixtures and
 * drives TNAudioManager through play, pause, seek, rewind and next, reading the results from the
 * player panel's views and the objects table. The second test checks that the ambit around the
 * marker is measured in metres through getDistanceRatio, and that DBHelper reads a point back from
 * a name made by Utilities.getFileName.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranofen.mapbrowser.audio.TNAudioManager;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.utils.Utilities;

/** Audio near the marker plays in the player panel. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

	/**
	 * The play button's drawable is compared by the resource id it was created from, so the test
	 * sees which of ic_play and ic_pause the player broadcasts chose.
	 */
	private static int icon(MainActivity main) {
		return shadowOf(main.imbut_play.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void audioNearTheMarkerPlaysWithItsControls() throws Exception {
		MainActivity main = AppHost.launch();
		TNAudioManager am = MainActivity.audioManager;
		double lat = MainActivity.cur_location.getLatitude(), lng = MainActivity.cur_location.getLongitude();
		// The two rows lie 0.0001 degrees east and north of the marker; the assertions below
		// expect the first to play first while the second keeps status 1 until "next".
		String first = Fixtures.record(lat, lng + 0.0001, "Tower note", "2025-01-01 10:00:00");
		String second = Fixtures.record(lat + 0.0001, lng, "Square note", "2025-01-01 11:00:00");

		main.SelectObjects();
		AppHost.waitFor(() -> "Tower note".equals(Fixtures.text(main, R.id.player))
				&& main.findViewById(R.id.player_layout).getVisibility() == View.VISIBLE);
		assertTrue(am.isFilePlaying());
		assertEquals("2", Fixtures.query("SELECT status FROM objects WHERE filename=?", first));
		assertEquals("1", Fixtures.query("SELECT status FROM objects WHERE filename=?", second));
		assertEquals(R.drawable.ic_pause, icon(main));
		// The update task reposts itself every 100 ms, so five seconds of clock time give "0:05";
		// "1:15" is any duration from 75000 to 75999 ms.
		AppHost.idle(5000);
		assertEquals("0:05", Fixtures.text(main, R.id.et_current_duration));
		assertEquals("1:15", Fixtures.text(main, R.id.et_total_duration));

		main.imbut_play.performClick();
		assertFalse(am.isFilePlaying());
		assertEquals(R.drawable.ic_play, icon(main));
		main.imbut_play.performClick();
		assertTrue(am.isFilePlaying());
		assertEquals(R.drawable.ic_pause, icon(main));

		// onStopTrackingTouch seeks the player to the bar's 30000 and restarts the updates; the
		// 200 ms idle lets the position settle.
		MainActivity.songSeekBar.setProgress(30000);
		am.onStopTrackingTouch(MainActivity.songSeekBar);
		AppHost.idle(200);
		assertTrue(am.getMP().getCurrentPosition() >= 30000);
		// OnRewind runs playFile again on the same path, so the position drops back under one
		// second.
		main.OnRewind(main.imbut_rewind);
		assertTrue(am.getMP().getCurrentPosition() < 1000);

		main.imbut_next.performClick();
		AppHost.idle(100);
		assertEquals("Square note", Fixtures.text(main, R.id.player));
		assertEquals("2", Fixtures.query("SELECT status FROM objects WHERE filename=?", second));
		// Reset first, so the assertion after the second "next" shows that GetAudio itself set the
		// flag when no row was left.
		main.trackManager.audioNextTrack = false;
		main.imbut_next.performClick();
		AppHost.idle(100);
		assertFalse(am.isFilePlaying());
		assertTrue(main.trackManager.audioNextTrack);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.player_layout).getVisibility());
	}

	@Test
	public void fileNamesReadBackAndTheAmbitBoxIsInMetres() throws Exception {
		AppHost.launch();
		Fixtures.audioDone();
		// getDistanceRatio: an ambit of 50 m reaches a record 40 m east of the marker, not one 60 m east
		double lat = MainActivity.cur_location.getLatitude(), lng = MainActivity.cur_location.getLongitude();
		// perDegree metres per degree of longitude: 40 / perDegree degrees east is 40 m, inside
		// the 50 m ambit, and 60 m falls outside it.
		float perDegree = new Utilities().getDistanceRatio(lat, lng);
		String near = Fixtures.row("1", 1, lat, lng + 40 / perDegree, "near", "2025-01-01 10:00:00");
		Cursor c = new SqlAdapter().getSelectedAudio();
		assertEquals(near, c.getString(c.getColumnIndex("filename")));
		c.close();
		// With the near row gone, only the far one is left, and null is what playNext treats as
		// nothing left to play.
		new SqlAdapter().deleteItem("objects", "filename", new String[] { near });
		Fixtures.row("1", 1, lat, lng + 60 / perDegree, "far", "2025-01-01 10:00:00");
		assertNull(new SqlAdapter().getSelectedAudio());

		// getFileName: DBHelper reads the point back from the name
		String name = Utilities.getFileName("51.5071", "-0.1275", "250101120000", ".aac");
		// The name is "51.5071_-0.1275h250101120000.aac"; DBHelper takes the text before the first
		// '_' and up to the first 'h'.
		Fixtures.write(new File(Settings.local_audio_dir, name), 10);
		MainActivity.dbHelper.AddFilesToDB();
		assertEquals("51.5071|-0.1275", Fixtures.query("SELECT latitude||'|'||longitude FROM objects WHERE filename=?", name));

	}
}
