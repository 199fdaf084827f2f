/*
 * Shows one address taken from the launching intent's extras, either in the embedded web view or
 * by handing a saved archive file to an outside viewer, and reports choices back to the calling
 * screen. onCreate reads the extras, sets the launching intent as the result, and wires progress
 * reporting and a script bridge. It then starts WebViewLoad, whose onPostExecute picks the display
 * path from the type extra. The bridge and onDestroy add extras to that same intent object, so
 * they travel with the result.
 */
package dranofen.mapbrowser.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import dranofen.mapbrowser.ActivityConstants;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;

public class WebViewActivity extends Activity implements ActivityConstants {
	public Intent intent;
	final Activity activity = this;
	private static final String LOG_TAG = "WebViewActivityLog";
	String local_adr;
	private String title;
	boolean local = true;
	public ProgressBar pbWeb;
	private Menu menu;
	/**
	 * Selects the display path in onPostExecute: 0 or 3 load the address directly, 6 renders a
	 * PDF, and any other value opens an archive file.
	 */
	private int cat;
	private int type;
	private FrameLayout mWebContainer;
	WebChromeClient wcc = null;
	WebViewLoad wvl = null;
	private Handler handler;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// the launching intent is also the result intent, so extras reach the parent
		Intent in = getIntent();
		in.putExtra("type", type);

		Log.d(LOG_TAG, "onDestroy");

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(LOG_TAG, "onResume");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "onRestart");
		// Runs when the screen returns after being stopped, for example after an outside viewer
		// was started; the web view is detached and references dropped, and the activity finishes
		// rather than showing the old page.
		mWebContainer.removeAllViews();

		mWebView = null;
		wcc = null;
		wvl = null;
		finish();
	}

	TNWebView mWebView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		getMenuInflater().inflate(R.menu.web_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_close) {
			finish();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because getIntent() itself is the result, later putExtra calls on that intent in
		// showLink and onDestroy become part of what the parent receives.
		setResult(WEB_VIEW_ACTIVITY_RESULT, getIntent());

		// The platform requires requestFeature before setContentView and throws if the order is
		// reversed.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.html_layout);

		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		mWebView = (TNWebView) findViewById(R.id.webView);
		mWebView.setActivity(this);

		Bundle b = getIntent().getExtras();

		// Precondition: the extras must exist and carry "web_address", or the contains check below
		// throws.
		local_adr = b.getString("web_address");
		cat = b.getInt("category", 0);
		title = b.getString("title");
		type = b.getInt("type");

		if (local_adr.contains("http"))
			local = false;

		setTitle(title);

		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

		// Registered before any page loads, so page scripts can call it under the name
		// "HtmlViewer".
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(mWebView
				.getContext()), "HtmlViewer");
		
		
		pbWeb = (ProgressBar) findViewById(R.id.pb_web);

		wcc = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The web view reports 0 to 100, scaled here by 1000, so 42 becomes 42000.
				pbWeb.setProgress(progress * 1000);

			}
		};

		mWebView.setWebChromeClient(wcc);

		wvl = new WebViewLoad();
		// From HONEYCOMB on, execute() runs tasks one at a time, so the thread pool is asked for
		// explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			wvl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, local_adr);
		else
			wvl.execute(local_adr);
	}

	public void OnClickForward(View v) {

		mWebView.goForward();

	}

	public void OnClickBack(View v) {

		mWebView.goBack();

	}

	public void toFinish() {

		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both result codes are accepted with no action.
		switch (resultCode) {

		case RESULT_CANCELED:
			break;
		case RESULT_OK:
			break;
		}
	}

	/** Bridge exposed to page scripts as "HtmlViewer" */
	class MyJavaScriptInterface {

		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		/** Returns a non-web link to the caller, or loads a web link */
		public void showLink(String state, String type) {
			if (!state.contains("http://") && !state.contains("https://")) {
				Intent in = getIntent();
				in.putExtra("isContentSelected", true);
				in.putExtra("dnld_type", type);
				in.putExtra("address", state);
				finish();
			} else {
				// onPostExecute reads the activity's type field, not this method's type parameter,
				// so a web link follows the same path as the first address.
				WebViewLoad wvl = new WebViewLoad();
				wvl.execute(state);
			}
		}

		public void FinishWebActivity() {
			WebViewActivity.this.finish();
		}

		/** Taken only from a page of the app's server */
		public void setUserAttr(String id, String name, String access,
				String adr) {
			if (mWebView.site == null || !mWebView.site.startsWith(Settings.http_server_path))
				return;
			Settings.USER_ID = id;
			Settings.USER_NAME = name;
			Settings.USER_ACCESS_TOKEN = access;

			Settings.SavePreferences("user_id", id);
			Settings.SavePreferences("user_name", name);
			Settings.SavePreferences("user_access_token", access);
			// The address is only persisted; unlike the other three values, it is not kept in a
			// Settings field.
			Settings.SavePreferences("user_address", adr);
		}
	}

	private class WebViewLoad extends AsyncTask<String, Void, Void> {

		String web = "";

		@Override
		protected Void doInBackground(String... params) {

			// Only records the address; all loading happens in onPostExecute on the main thread.
			web = params[0];

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			String fext = ".webarchivexml";

			if (type != 3 && type != 0) {

				if (type == 6) {
					TNPdfReader reader = new TNPdfReader();
					if (!reader.RenderPdf(mWebView, web))
						finish();
				}

				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// On KITKAT and later the archive is web plus ".mht", so "/sd/a" becomes
					// "/sd/a.mht"; older versions keep ".webarchivexml".
					fext = ".mht";
					StringBuilder path = new StringBuilder();
					path.append("file://");
					path.append(web);
					File archive = new File(new StringBuilder(web)
							.append(fext).toString());

					// A missing file, or one of 1000 bytes or fewer, closes the screen instead.
					if (archive.isFile() && archive.length() > 1000) {

						try {
							intent = new Intent(Intent.ACTION_VIEW);
							// Targets one fixed browser component; if the launch throws anything,
							// the file is loaded in the embedded view instead.
							intent.setComponent(ComponentName
									.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
							intent.putExtra("create_new_tab", false);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);

							intent.setDataAndType(Uri.fromFile(archive),
									"application/x-webarchive-xml");
							startActivityForResult(intent, BROWSER_ACTIVITY_RESULT);
						} catch (Exception e) {
							try {
								mWebView.loadUrl("file://"
										+ archive.toString());

							} catch (Exception e1) {
								e1.getMessage();
							}
						}
					} else
						mWebView.activity.finish();
				} else {

					StringBuilder path = new StringBuilder();
					path.append("file://");
					path.append(web);
					File archive = new File(new StringBuilder(web)
							.append(fext).toString());

					try {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("create_new_tab", false);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setDataAndType(Uri.fromFile(archive),
								"application/x-webarchive-xml");
						// Any installed viewer for this MIME type may answer; when none exists,
						// the catch below reads the archive itself.
						startActivityForResult(intent, BROWSER_ACTIVITY_RESULT);
					} catch (ActivityNotFoundException e) {
						// no external viewer: render the archive in our own WebView
						try {

							// When loading ends, onFinished hides the progress bar through
							// continueWhenLoaded.
							WebArchiveReader wr = new WebArchiveReader() {
								@Override
								void onFinished(WebView view) {
									continueWhenLoaded(view);
								}
							};

							FileInputStream fis = new FileInputStream(
									new StringBuilder(web).append(fext)
											.toString());

							// The archive is loaded into the view only when reading it succeeded.
							if (wr.readWebArchive(fis))
								wr.loadToWebView(mWebView, "file://" + web
										+ fext);

						} catch (NullPointerException npe) {
							e.getMessage();
						} catch (FileNotFoundException e1) {
							e.printStackTrace();
						} catch (IOException e1) {
							e.printStackTrace();
						}

					}
				}

			} else {
				// Keeps the address on the view under the container's id.
				mWebView.setTag(R.id.web_container, web);
				mWebView.loadUrl(web);
			}

		}

		void continueWhenLoaded(WebView webView) {
			// Swaps in a default client and hides the progress bar once the archive has loaded.
			webView.setWebViewClient(new WebViewClient());
			pbWeb.setVisibility(View.GONE);
		}
	}
}
