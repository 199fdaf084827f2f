/*
 * Sends each broadcast action the main screen handles and checks what appears on screen.
 * Coordinates, the info bar, the download progress and spinner, the player controls, toasts, the
 * address with map centring, and the download status report to the content server are all covered.
 * The send helper builds the intent from name/value pairs and idles the looper so the receiver has
 * run before any assert. Other tests check that the back key closes the menu before finishing the
 * activity, that the menu key toggles the menu, and that call-state listening begins on a
 * phone-state broadcast and ends on destroy.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import contentserver.ContentServer;

/** The broadcasts the main screen shows, and the back and menu keys. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastsTest {

	/**
	 * Extras alternate as name, value. An Integer or a Double keeps its type, and any other value
	 * is cast to String. For example, ("lat", 51.51) becomes a double extra. An odd number of
	 * extras throws ArrayIndexOutOfBoundsException, and a value of another type throws
	 * ClassCastException.
	 */
	private static Intent send(MainActivity main, String action, Object... extras) {
		Intent i = new Intent(action);
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer)
				i.putExtra((String) extras[k], (Integer) v);
			else if (v instanceof Double)
				i.putExtra((String) extras[k], (Double) v);
			else
				i.putExtra((String) extras[k], (String) v);
		}
		main.sendBroadcast(i);
		AppHost.idle(100);
		return i;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A key pressed and released on the device. */
	private static void key(MainActivity main, int code) {
		// A full press sends ACTION_DOWN and then ACTION_UP, as the device would.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		AppHost.idle(100);
	}

	private static int icon(MainActivity main) {
		// Returns the drawable resource the play button was built from, either ic_play or
		// ic_pause.
		return shadowOf(main.imbut_play.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void broadcastsShowOnTheMainScreen() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("basedir"), "stubs/contentserver/data"), 0);
		server.start();
		try {
			MainActivity main = AppHost.launch(new String[] { server.hostListUrl() });

			// The lat and lng strings appear exactly as sent, separated by two spaces.
			send(main, "locText", "lat", "51.500000", "lng", "-0.100000");
			assertEquals("51.500000  -0.100000", text(main, R.id.tv_coord));

			send(main, "pbText", "element", "pb", "text", "downloading");
			assertEquals("downloading", text(main, R.id.pbText));

			// A first message with total 0 sets up the bar and its max. The second message then
			// moves the progress to 4.
			send(main, "pbProgress", "pbMax", 10, "pbTotal", 0);
			send(main, "pbProgress", "pbMax", 10, "pbTotal", 4);
			ProgressBar bar = (ProgressBar) main.findViewById(R.id.ProgressBar01);
			assertEquals(4, bar.getProgress());
			assertEquals(View.VISIBLE, main.findViewById(R.id.pb_download).getVisibility());

			File song = new File(Settings.local_audio_dir, "song.aac");
			song.createNewFile();
			// A 60000 ms media entry for the empty file lets the shadow player prepare it and
			// start playing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			MainActivity.audioManager.playFile(song.getPath()); // sends pbPlayer play=MainActivity
			AppHost.idle(100);
			assertEquals(View.VISIBLE, main.findViewById(R.id.player_layout).getVisibility());
			assertEquals(R.drawable.ic_pause, icon(main));
			// A "pause" extra switches the button back to the play icon. A "stop" extra hides the
			// player layout.
			send(main, "pbPlayer", "pause", "pause");
			assertEquals(R.drawable.ic_play, icon(main));
			send(main, "pbPlayer", "stop", "MainActivity");
			assertEquals(View.INVISIBLE, main.findViewById(R.id.player_layout).getVisibility());

			send(main, "brToast", "text", "Files deleted: 3");
			assertEquals("Files deleted: 3", ShadowToast.getTextOfLatestToast());

			// The address, region and country are joined by spaces on pbText, and the map is
			// centred on lat/lng to within 0.001 degrees.
			send(main, "locAddress", "locale", "en", "method", "by_name", "address", "Strand", "region", "London",
					"country", "UK", "lat", 51.51, "lng", -0.11);
			assertEquals("Strand London UK", text(main, R.id.pbText));
			assertEquals(51.51, main.getMapView().getMapCenter().getLatitude(), 0.001);
			assertEquals(-0.11, main.getMapView().getMapCenter().getLongitude(), 0.001);

			send(main, "dnldstat", "url", Settings.http_server_path + "travelnotes/php/downloaded.php?url=x&status=1&filename=a.mp3");
			// The report reaches the server asynchronously, so the test waits until a record
			// arrives before reading its filename and status.
			AppHost.waitFor(() -> !server.getDownloadRecords().isEmpty());
			Map<String, String> record = server.getDownloadRecords().get(0);
			assertEquals("a.mp3", record.get("filename"));
			assertEquals("1", record.get("status"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void backKeyClosesTheOpenMenuAndMenuKeyTogglesIt() {
		MainActivity main = AppHost.launch();
		assertTrue(main.mSlidingMenu.isMenuShowing()); // the start opens the left menu
		// With the menu open, back only closes it. With the menu closed, the second back finishes
		// the activity.
		key(main, KeyEvent.KEYCODE_BACK);
		assertFalse(main.mSlidingMenu.isMenuShowing());
		assertFalse(main.isFinishing());

		key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(main.mSlidingMenu.isMenuShowing());
		key(main, KeyEvent.KEYCODE_MENU);
		assertFalse(main.mSlidingMenu.isMenuShowing());

		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());

		// a phone-state broadcast has the screen listen to calls; the closed screen listens no more
		send(main, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		TelephonyManager tm = main.getSystemService(TelephonyManager.class);
		// After the broadcast the screen listens for call state only. Destroying the activity
		// resets the flags to LISTEN_NONE.
		assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(tm).getEventFlags());
		AppHost.destroy(main);
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	@Test
	public void progressStartsOnMaxWithZeroTotalAndFinishesWhenTotalReachesMax() {
		MainActivity main = AppHost.launch();
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.ProgressBar01);
		View spinner = main.findViewById(R.id.pb_download);

		// A total of 0 sets the bar's max to 200 and shows the spinner.
		send(main, "pbProgress", "pbMax", 200, "pbTotal", 0);
		assertEquals(200, bar.getMax());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		send(main, "pbProgress", "pbMax", 200, "pbTotal", 150);
		assertEquals(150, bar.getProgress());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// A total equal to the max counts as finished: progress resets to 0 and the spinner
		// becomes GONE.
		send(main, "pbProgress", "pbMax", 200, "pbTotal", 200);
		assertEquals(0, bar.getProgress());
		assertEquals(View.GONE, spinner.getVisibility());

		// without extras the broadcast counts as finished as well
		send(main, "pbProgress", "pbMax", 200, "pbTotal", 0);
		send(main, "pbProgress", "pbMax", 200, "pbTotal", 50);
		// With no extras at all, the broadcast also ends the download display.
		send(main, "pbProgress");
		assertEquals(0, bar.getProgress());
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void pbTextElementChoosesInfoBarOrPlayerCaption() {
		MainActivity main = AppHost.launch();
		// "pb" targets the info bar and "player" targets the player caption. Empty text clears
		// only the targeted view.
		send(main, "pbText", "element", "pb", "text", "File a.aac was saved.");
		send(main, "pbText", "element", "player", "text", "Big Ben");
		assertEquals("File a.aac was saved.", text(main, R.id.pbText));
		assertEquals("Big Ben", text(main, R.id.player));
		send(main, "pbText", "element", "pb", "text", "");
		assertEquals("", text(main, R.id.pbText));
		assertEquals("Big Ben", text(main, R.id.player));
	}
}
