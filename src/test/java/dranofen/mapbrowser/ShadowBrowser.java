package dranofen.mapbrowser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host shim: Robolectric's WebView loads nothing. Like a browser, this one finishes loading an
 * http page (its client's callbacks run on the main looper) and saves the page it loaded.
 */
@Implements(WebView.class)
public class ShadowBrowser extends ShadowWebView {
	@RealObject
	WebView view;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("http"))
			new Handler(Looper.getMainLooper()).post(() -> {
				getWebViewClient().onPageStarted(view, url, null);
				getWebViewClient().onPageFinished(view, url);
			});
	}

	@Implementation
	protected void saveWebArchive(String filename, boolean autoname, ValueCallback<String> callback) {
		try (InputStream in = new URL(getLastLoadedUrl()).openStream(); OutputStream out = new FileOutputStream(filename)) {
			in.transferTo(out);
			callback.onReceiveValue(filename);
		} catch (Exception e) {
			callback.onReceiveValue(null);
		}
	}
}
