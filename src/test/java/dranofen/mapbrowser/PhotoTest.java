/*
 * Tests the camera button in two stages. With no app that handles ACTION_IMAGE_CAPTURE, a click
 * starts nothing. After a media-store provider and a camera app are registered, a click starts a
 * capture whose EXTRA_OUTPUT file lies in Settings.local_photo_dir. The test acts as the camera:
 * it writes a small JPEG to that file and returns RESULT_OK. It then waits for the image flipper
 * to switch to child 1 and checks the new database row and the gallery entry.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A photo from the camera button. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/**
	 * Host stand-in for the device's media store: the platform hands a legacy app's file:// capture
	 * target to it ("scan_file") before starting the camera; it answers with the same file.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, so it can be resolved under its
			// authority.
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// This and the remaining operations return null or 0, because only call is expected to
			// be used here.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void cameraButtonAddsAPhotoRowAndShowsIt() throws Exception {
		MainActivity main = AppHost.launch();
		View camera = main.findViewById(R.id.ib_camera);
		camera.performClick();
		// Nothing resolves the capture intent yet, so no activity for result is started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// the device gets a camera app
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "camera.app";
		app.activityInfo.name = "camera.app.Capture";
		// This makes the package manager resolve ACTION_IMAGE_CAPTURE to the fake camera app, so
		// the next click finds a handler.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
		camera.performClick();
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// EXTRA_OUTPUT holds a file Uri, and its path is the file the camera app is expected to
		// fill.
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(Settings.local_photo_dir.getAbsoluteFile(), photo.getParentFile());

		// the camera app takes the picture and answers
		FileOutputStream out = new FileOutputStream(photo);
		// A 40×30 bitmap compressed as JPEG at quality 90 gives a real image file with nonzero
		// length, which the filesize check depends on.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result is delivered for the same intent that was started, so the activity matches it
		// to its pending capture request.
		shadowOf(main).receiveResult(capture.intent, MainActivity.RESULT_OK, new Intent());
		AppHost.waitFor(() -> main.mImageFlipper.getDisplayedChild() == 1);

		// The expected row reads "category|status|filesize", for example "12|1|5123" for a
		// 5123-byte photo.
		assertEquals("12|1|" + photo.length(), Fixtures.query(
				"SELECT category||'|'||status||'|'||filesize FROM objects WHERE filename=?", photo.getName()));
		ViewGroup gallery = (ViewGroup) main.findViewById(R.id.gallery_container);
		assertEquals(1, gallery.getChildCount());
		// The first gallery cell's first child carries the photo's full path as its tag under the
		// key R.id.iv_gallery.
		assertEquals(new File(Settings.local_photo_dir, photo.getName()).getPath(),
				((ViewGroup) gallery.getChildAt(0)).getChildAt(0).getTag(R.id.iv_gallery));
	}
}
