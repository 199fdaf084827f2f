package dranofen.mapbrowser;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host shim: keeps a copy of each broadcast as it is sent. The app fills one Intent again and again
 * (progress), and Robolectric records the object itself, so it shows only the last values.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowSentBroadcasts extends ShadowContextImpl {
	static final List<Intent> sent = new CopyOnWriteArrayList<Intent>();

	@Implementation
	protected void sendBroadcast(Intent intent) {
		sent.add(new Intent(intent));
		super.sendBroadcast(intent);
	}

	@Resetter
	public static void reset() {
		sent.clear();
	}
}
