/*
 * Robolectric tests of location mode, covering how MainActivity's location button toggles the
 * mode, the TNService start request it sends, and how GPS fixes reach the marker and
 * MainActivity's static locations. The first test runs the service from the Intent MainActivity
 * asked for, feeds a fix through the shadow LocationManager and reads the service's
 * serviceReceiver broadcast. It then turns the mode off and checks that no location listeners
 * remain. The second test checks that a screen destroyed after getting a fix also leaves no
 * listeners.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import dranofen.mapbrowser.service.TNService;

/** The location button, TNService and GPS fixes in location mode. */
@RunWith(RobolectricTestRunner.class)
public class LocationModeTest {

	@Test
	public void locationButtonFlipsModeStartsServiceAndGpsMovesMarker() throws Exception {
		MainActivity main = AppHost.launch();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Launching already started the service once, so clearing here makes the next started
		// service the one the button asked for.
		app.clearStartedServices();
		ImageButton ib = (ImageButton) main.findViewById(R.id.ib_location);

		main.OnClickLocation(ib);
		assertTrue(Settings.LOCATION_MODE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("b_location_mode", false));
		assertEquals(R.drawable.ic_out_location, shadowOf(ib.getDrawable()).getCreatedFromResId());
		Intent started = app.getNextStartedService();
		assertEquals(TNService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("location", false));

		// the host runs the service it was asked to start, then a GPS fix comes 111 m north
		ServiceController<TNService> service = Robolectric.buildService(TNService.class, started).create().startCommand(0, 1);
		AppHost.idle(3000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(AppHost.LAT + 0.001);
		fix.setLongitude(AppHost.LNG);
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		AppHost.idle(100);
		Intent last = null;
		// Only the last serviceReceiver broadcast is kept, because earlier ones may carry older
		// positions.
		for (Intent i : app.getBroadcastIntents())
			if ("serviceReceiver".equals(i.getAction()))
				last = i;
		assertEquals(fix.getLatitude(), last.getDoubleExtra("latitude", 0), 1e-9);

		// the marker walks along the track path to the fix
		AppHost.idle(1000);
		double walked = Fixtures.marker(main).getLatitude();
		// One second after the fix, the marker lies strictly between the start and the fix, so it
		// moves in steps rather than jumping.
		assertTrue(walked > AppHost.LAT + 0.0001 && walked < fix.getLatitude() - 0.0001);
		Fixtures.steps(() -> Math.abs(Fixtures.marker(main).getLatitude() - fix.getLatitude()) < 1e-6);
		assertEquals(fix.getLatitude(), Fixtures.marker(main).getLatitude(), 1e-6);
		// The text shows latitude then longitude with six decimals, separated by two spaces.
		// 51.509500 is AppHost.LAT plus 0.001, so the start was 51.508500.
		assertEquals("51.509500  -0.125500", Fixtures.text(main, R.id.tv_coord));
		// a fix that only the service reports is the GPS position as well
		main.sendBroadcast(new Intent("serviceReceiver").putExtra("latitude", AppHost.LAT + 0.002).putExtra("longitude", AppHost.LNG));
		AppHost.idle(100);
		assertEquals(AppHost.LAT + 0.002, MainActivity.gps_location.getLatitude(), 1e-9);

		main.OnClickLocation(ib);
		assertFalse(Settings.LOCATION_MODE);
		assertEquals(R.drawable.ic_location, shadowOf(ib.getDrawable()).getCreatedFromResId());
		// Turning the mode off sends a second start request, this time with location set to false.
		assertFalse(app.getNextStartedService().getBooleanExtra("location", true));
		// the stopped service and the screen with the mode off ask for no more fixes
		service.destroy();
		// Fifteen seconds of idle lets any delayed removal of listeners run before the check.
		AppHost.idle(15000);
		assertTrue(shadowOf(main.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void closedScreenAsksForNoMoreFixes() {
		MainActivity main = AppHost.launch();
		LocationManager lm = main.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(AppHost.LAT + 0.001);
		fix.setLongitude(AppHost.LNG);
		shadowOf(lm).simulateLocation(fix);
		AppHost.idle(100);
		// Nothing turns location mode off here: the screen is simply destroyed after getting one
		// fix.
		AppHost.destroy(main);
		AppHost.idle(15000);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
