/*
 * Checks how addLocation thins a track. Of five points on one bearing, only 51.500, 51.501 and
 * 51.504 remain, and a point off that bearing is kept. A further point passed with the flag set to
 * true brings the list to five.
 */
package dranofen.mapbrowser.tracks;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranofen.mapbrowser.AppHost;

/** isInLine, as addLocation uses it: a straight run keeps only its ends. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static String points(TNTrackManager tm) {
		StringBuilder sb = new StringBuilder();
		for (Location l : tm.myTrack.list)
			sb.append(String.format("%.3f ", l.getLatitude()));
		return sb.toString().trim();
	}

	@Test
	public void pointsOnOneBearingDropTheMiddleOnesAndATurnIsKept() {
		TNTrackManager tm = AppHost.launch().trackManager;
		tm.main.setCurStreet(null); // the street lookup found nothing
		for (int i = 0; i <= 4; i++)
			tm.addLocation(at(51.500 + 0.001 * i, -0.120 + 0.001 * i), false);
		assertEquals("51.500 51.501 51.504", points(tm));
		// This point turns away to the east, so it breaks the straight run and is kept.
		tm.addLocation(at(51.504, -0.110), false);
		assertEquals("51.500 51.501 51.504 51.504", points(tm));
		tm.addLocation(at(51.506, -0.112), true);
		assertEquals(5, tm.myTrack.list.size());
	}
}
