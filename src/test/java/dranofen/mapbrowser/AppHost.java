package dranofen.mapbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Test-side host: starts MainActivity the way the launcher does, on a device with a GPS fix, and
 * clears the process-wide statics a previous start in this JVM left behind.
 */
public final class AppHost {
	public static final double LAT = 51.5085, LNG = -0.1255;
	private static Object lastApp;

	public static MainActivity launch() {
		return launch(new String[] { "http://127.0.0.1:9/host.xml" });
	}

	/** Starts the main screen with the given host list and waits for the start-up work to end. */
	public static MainActivity launch(String[] hostList) {
		MainActivity.dbHelper = null;
		MainActivity.audioManager = null;
		MainActivity.photoManager = null;
		MainActivity.contentManager = null;
		MainActivity.target_location = null;
		Settings.local_objects_dir = Settings.local_audio_dir = Settings.local_photo_dir = null;
		Settings.local_tracks_dir = Settings.local_zip_dir = Settings.local_web_dir = null;
		Settings.LOCATION_MODE = false;
		Settings.host_list = hostList;
		if (lastApp != RuntimeEnvironment.getApplication()) // a new test: a new device's storage
			delete(new File(System.getenv("SECONDARY_STORAGE")));
		lastApp = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		idle(1000);
		waitFor(() -> !main.isTestConnectionProc && (main.fea == null || main.fea.getStatus() == AsyncTask.Status.FINISHED));
		return main;
	}

	/** Closes the screen as the system does (Robolectric, unlike a device, refuses to stop a trace never started). */
	public static void destroy(MainActivity main) {
		android.os.Debug.startMethodTracing();
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Runs the main looper's work for the given milliseconds of clock time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Waits up to 20 s for work on other threads, running the main looper meanwhile. */
	public static void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		idle(100);
	}
}
