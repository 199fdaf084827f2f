/*
 * Tests for the search dialog that onLocationSearch opens. The search helper types into et_import,
 * clicks but_search and returns the dialog. Results arrive asynchronously, so each check first
 * waits for pbText to fill. A coordinate pair centres the map and shows the reverse geocoder's
 * address. A place name centres and zooms the map, and the microphone's first recognised phrase
 * fills the field. A lone number, an unknown name and an empty field leave the centre, and an
 * unknown name also leaves the zoom.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search button's dialog. */
@RunWith(RobolectricTestRunner.class)
public class FindPlaceTest {

	/**
	 * Opens the dialog through the real button handler. The latest dialog is the one just shown.
	 */
	private static Dialog search(MainActivity main, String text) {
		main.onLocationSearch(main.findViewById(R.id.ib_map_search));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_import)).setText(text);
		d.findViewById(R.id.but_search).performClick();
		return d;
	}

	private static void assertCentre(MainActivity main, double lat, double lng) {
		IGeoPoint c = main.getMapView().getMapCenter();
		// The tolerance of 2e-5 degrees allows for the map's projection rounding.
		assertEquals(lat, c.getLatitude(), 2e-5);
		assertEquals(lng, c.getLongitude(), 2e-5);
	}

	@Test
	public void findsCoordinatesAndPlaceNamesAndTakesSpeech() {
		MainActivity main = AppHost.launch();
		// the device's reverse geocoder answers for the point
		Fixtures.reverseAddress(main, "5 Avenue Anatole France", "Paris", "France");

		search(main, "48.8584 2.2945");
		AppHost.waitFor(() -> Fixtures.text(main, R.id.pbText).length() > 0);
		assertCentre(main, 48.8584, 2.2945);
		// The address line, area and country are joined with single spaces.
		assertEquals("5 Avenue Anatole France Paris France", Fixtures.text(main, R.id.pbText));

		search(main, "big ben");
		AppHost.waitFor(() -> Fixtures.text(main, R.id.pbText).contains("London"));
		assertCentre(main, 51.500729, -0.124625);
		// The expected text begins with a space before the area name.
		assertEquals(" Greater London United Kingdom", Fixtures.text(main, R.id.pbText));
		// The coordinate line separates latitude and longitude with two spaces.
		assertEquals("51.500729  -0.124625", Fixtures.text(main, R.id.tv_coord));
		// zoomed to the place's span (4000 x 6000 millionths of a degree) from the start zoom 15
		assertEquals(16, main.getMapView().getZoomLevel());

		main.onLocationSearch(main.findViewById(R.id.ib_map_search));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.iv_recognition).performClick();
		// The recognizer is started for a result. receiveResult then delivers RESULT_OK with the
		// heard phrases, as the device would.
		ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		ArrayList<String> heard = new ArrayList<>(Collections.singletonList("Trafalgar Square"));
		shadowOf(main).receiveResult(speech.intent, MainActivity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		// The first phrase replaces the field's text, and the dialog stays open for the user to
		// search.
		assertEquals("Trafalgar Square", ((EditText) d.findViewById(R.id.et_import)).getText().toString());
	}

	@Test
	public void unknownNameAndLoneNumberLeaveTheMap() {
		MainActivity main = AppHost.launch();
		IGeoPoint start = main.getMapView().getMapCenter();

		// A single number is not a coordinate pair. It yields exactly one toast and no move, with
		// no wait needed.
		search(main, "48.8");
		AppHost.idle(100);
		assertEquals(1, ShadowToast.shownToastCount());
		assertCentre(main, start.getLatitude(), start.getLongitude());

		search(main, "Atlantis");
		AppHost.waitFor(() -> Fixtures.text(main, R.id.pbText).length() > 0);
		assertEquals(start.getLatitude(), main.getMapView().getMapCenter().getLatitude(), 1e-4);
		assertEquals(start.getLongitude(), main.getMapView().getMapCenter().getLongitude(), 1e-4);

		((TextView) main.findViewById(R.id.pbText)).setText("");
		search(main, ""); // an empty field finds no place
		AppHost.waitFor(() -> Fixtures.text(main, R.id.pbText).length() > 0);
		assertCentre(main, start.getLatitude(), start.getLongitude());

		// east of Greenwich too an unknown name keeps the zoom
		((TextView) main.findViewById(R.id.pbText)).setText("");
		search(main, "48.8584 2.2945");
		AppHost.waitFor(() -> !Fixtures.text(main, R.id.pbText).isEmpty());
		// The zoom is recorded after the Paris search, so the unknown name is checked against the
		// zoom at a point east of Greenwich.
		int zoom = main.getMapView().getZoomLevel();
		((TextView) main.findViewById(R.id.pbText)).setText("");
		search(main, "Atlantis");
		AppHost.waitFor(() -> !Fixtures.text(main, R.id.pbText).isEmpty());
		assertEquals(zoom, main.getMapView().getZoomLevel());
		assertCentre(main, 48.8584, 2.2945);
	}
}
