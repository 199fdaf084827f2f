/*
 * Loads a web page in an off-screen WebView, saves it as a web archive and records the outcome in
 * the objects table row for the file name. Along the way it broadcasts progress and status Intents
 * to the main activity. The constructor installs the page client; setParams must follow to reset
 * state, arm the timeout watchdog and store the parameters as view tags; LoadURL then starts the
 * load. The watchdog, chrome client and page client share the handler, mRun and the timeout flag.
 * Both the watchdog and the end of page handling destroy the view and set isWebLoaded, so one
 * instance serves one load.
 */
package dranofen.mapbrowser.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;

public class TNWebArchiveView {
	
	public Handler hTime;
	Runnable mRun;
	String filename, title,site;
	int type, category;
	MainActivity activity = null;
	WebView mWebView = null;
	/**
	 * setTag(int, Object) needs application resource IDs as keys, so IDs from the app's layouts
	 * serve here; onPageFinished reads the same keys back from the view.
	 */
	final int ID_FILENAME	= R.id.filename;
	final int ID_TYPE  	= R.id.ib_play;
	final int ID_TITLE    	= R.id.title;
	final int ID_CATEGORY  	= R.id.iv_mic;
	final int ID_SITE  		= R.id.ib_map_search;
	int progress = 0;
	/**
	 * Stays true until onPageFinished clears it, and the watchdog acts only while it is true.
	 */
	boolean timeout = true;
	WebChromeClient wcc; 
	WebViewClient wvc; 
	

	public TNWebArchiveView(Context context, Activity act)
	{		
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // before it, page scripts reach any Java class through the object
			mWebView.addJavascriptInterface(new MyJavaScriptInterface(context), "HtmlViewer");
	    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		activity = (MainActivity)act;
		
		startWebViewClient();
	}
	
	/**
	 * Arguments in order: page address (must not be null), title, file name (database key and
	 * archive base name), category and type; only types 4 and 6 get archived.
	 */
	public void setParams(String s, String tit, String f, int cat, int t) {
		if(s.contains("wiki"))
			mWebView.getSettings().setJavaScriptEnabled(false);
		
		 wcc = null;
		 wvc = null;
		progress = 0;
		timeout = true;
		category = cat;
		type = t;
		filename = f;
		site = s;
		title = tit;
		// The old task must leave the old handler before hTime is replaced, or it would still fire
		// and mark the new file name as failed.
		if(mRun != null && hTime != null) { hTime.removeCallbacks(mRun); }
		hTime = new Handler();
		
		// This one Intent is shared by the watchdog and the chrome client, which change its
		// pbTotal extra and send it again.
		final Intent inProgBar = new Intent("pbProgress");
		inProgBar.putExtra("pbMax", 100);
		inProgBar.putExtra("pbTotal", 0);
		activity.sendBroadcast(inProgBar);
		
		if(mRun != null) {
			hTime.removeCallbacks(mRun);
		}
		// marks the download as failed when the page doesn't finish in time
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Status 7 is the failure value, the same one the save callback writes for a
				// too-small archive.
				if(timeout) {
					SqlAdapter sa = new SqlAdapter();
					sa.updateRow("objects", "status", "7", "filename", new String [] {String.valueOf(filename)});
					if(mRun != null ) { 
						hTime.removeCallbacks(this); 
						}
					inProgBar.putExtra("pbTotal", 100);
					progress = 100;
					activity.sendBroadcast(inProgBar);
					StopDownload(mWebView);
					if(Settings.DEBUG_MODE)
					{
						Intent inText = new Intent("pbText"); inText.putExtra("element", "pb"); 
						inText.putExtra("text", "Ошибка при загрузке файла: " + title);
						activity.sendBroadcast(inText);
					}
					
					// A destroyed view can't load again, so a timed-out instance is finished;
					// isWebLoaded is set as on the other completion paths.
					mWebView.clearView();
					mWebView.destroy();
					
					if(!activity.fileExchManager.isWebLoaded )
						activity.fileExchManager.isWebLoaded = true;
				}
			}
		};
		// The first deadline is 9 s; each page start or progress change pushes it 7 s past that
		// event. Example: progress at 2 s and nothing after means failure at 9 s.
		hTime.postDelayed(run,9000);
		mRun = run;
		
		wcc = new WebChromeClient() {
			
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {

				if(mRun != null ) { hTime.removeCallbacks(mRun);  }

				hTime.postDelayed(mRun,7000);
				inProgBar.putExtra("pbTotal", newProgress);				
				progress = newProgress;
				activity.sendBroadcast(inProgBar);
		    	
		     }
		    
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		    	Log.i("", "");
		    	return false;
		    }

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		    	Log.i("", "");
		    	return false;
		}
		@Override
		public boolean onJsTimeout() {
			Log.i("", "");
			return false;
		}
		};	
		
		mWebView.setWebChromeClient(wcc);
		mWebView.setTag(ID_FILENAME, filename);
		mWebView.setTag(ID_TITLE, title);
		mWebView.setTag(ID_TYPE, type);
		// Type 6 goes through the Google Docs viewer, which shows the document at the given
		// address as a web page.
		if(type == 6 )
			site = "http://docs.google.com/gview?embedded=true&url=" + site;
		mWebView.setTag(ID_SITE, site);
		
		mWebView.setTag(ID_CATEGORY, category);
		
		mWebView.setTag("loadUrl");
	}

	synchronized public void LoadURL (){
	
		mWebView.loadUrl(site);
		Log.i("", "");
		
	}

	
	private void StopDownload(WebView view){
		view.stopLoading();
		view.clearHistory();
		Intent inProgBar = new Intent();
		inProgBar.putExtra("pbTotal", 100);
		progress = 100;
		activity.sendBroadcast(inProgBar);
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; if lookup or call
	 * fails, it logs and loads an empty HTML page.
	 */
	private void callHiddenWebViewMethod(String name){//name => onPause, onResume etc
	    if(TNWebArchiveView.this != null)
	    {
	        try {
	           Method method = WebView.class.getMethod(name);
	           method.invoke(mWebView);
	        } catch (Exception e) {
	           Log.e("TAG", "Didn't work");
			   mWebView.loadData("", "text/html", "utf-8");
	        }
	    }
	}

	private void startWebViewClient()
	{

		wvc = new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	return false;
		    }
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
		    	Log.e(description, failingUrl);
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				if(mRun != null ) { hTime.removeCallbacks(mRun);  }

				hTime.postDelayed(mRun,7000);
			}
			@Override
			public void onLoadResource(WebView view, String url)  {
		           Log.d("onLoadResource", url);
		    }
	      
			public void onPageFinished(WebView view, String url) {
				
		        super.onPageFinished(view, url);
		        // Clearing the flag first disarms the watchdog even though its task stays posted.
		        timeout = false;
		        try{
		        SqlAdapter sa = new SqlAdapter();
		        view.scrollBy(0, view.getTop());
					TNWebArchiveView.this.type = (int) view.getTag(ID_TYPE);
		        String ext = ".webarchivexml";
		        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		        	ext = ".mht";
					// Example: file name abc on API 19 or later gives local_web_dir/abc.mht;
					// earlier platforms get .webarchivexml.
					String filepath = Settings.local_web_dir + "/" +  view.getTag(ID_FILENAME) + ext;
			        final String filename =  (String) view.getTag(ID_FILENAME);
			        final String title = (String) view.getTag(ID_TITLE);
			        final  int category =  (int) view.getTag( ID_CATEGORY);
				        
			        File arc = new File(filepath);
			        // Archiving needs type 4 or 6 and no existing file of that name; any other
			        // case destroys the view at once.
			        if(!arc.isFile() && ( TNWebArchiveView.this.type == 4 || TNWebArchiveView.this.type == 6) ) {
					        if(arc.isFile() && sa.isPlayed(filepath) ) {
					        	arc.delete();
					        }else
					        if(!arc.isFile()) {
					        	// With autoname false, the first argument is the full file name;
					        	// the callback runs after the write, so the outcome is judged by
					        	// the file's size on disk.
					        	view.saveWebArchive(arc.getPath(), false, new ValueCallback<String>() {
					        	    @Override public void onReceiveValue(String value) {
								        File arc = new File(filepath);
								        // Over 1000 bytes counts as a real page: status 1 and the
								        // size are stored, map layers are redrawn and a downloaded
								        // message goes out. An 800-byte file instead is deleted
								        // and reported as status 7.
								        if(arc.length() > 1000) {
									        sa.updateRow("objects", "status", "1", "filename", new String [] {filename});
									        sa.updateRow("objects", "filesize", String.valueOf(arc.length()), "filename", new String [] {filename});
									        
									        activity.displayObjects.ClearLayers();
									        activity.displayObjects.DisplayItemsMethod();
									        Intent inText = new Intent("pbText"); inText.putExtra("element", "pb"); 
											inText.putExtra("text",  activity.getResources().getString(R.string.file_downloaded) + title);
											activity.sendBroadcast(inText);
									        
								        }else {
									        sa.updateRow("objects", "status", "7", "filename", new String [] {String.valueOf(filename)});
									        // The report URL carries the page address, category,
									        // file name, title, device model and reason, sent in a
									        // dnldstat broadcast; an encoding failure skips both
									        // the report and the delete.
									        String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
									        try {
										        String url_stat = post_dnld +"url=" + URLEncoder.encode(url, "UTF-8") + "&status=7" + "&category=" + URLEncoder.encode(String.valueOf(category), "UTF-8") +"&filename=" + URLEncoder.encode(filename, "UTF-8")
										        		+ "&title=" + URLEncoder.encode(title, "UTF-8")+ "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&problem=" + URLEncoder.encode("web file legth<1000", "UTF-8");
											    Intent inDown = new Intent("dnldstat"); inDown.putExtra("url", url_stat);
											    activity.sendBroadcast(inDown);
									        	arc.delete(); 
									        } catch (UnsupportedEncodingException e)
									        { 
									        	e.printStackTrace(); 
									        }
								        }
							        view.destroyDrawingCache();
							        view.destroy();
							        if(!activity.fileExchManager.isWebLoaded )
						        		activity.fileExchManager.isWebLoaded = true;
					        	    }
					        	});
					        }
			        }else {
				        view.destroyDrawingCache();
				        view.destroy();
						if(!activity.fileExchManager.isWebLoaded )
			        		activity.fileExchManager.isWebLoaded = true; 
			        }
		        }finally {
			        // Progress reads 100 as soon as the page finishes, before the asynchronous
			        // save has reported.
			        Intent inProgBar = new Intent("pbProgress");
			        inProgBar.putExtra("pbTotal", 100);
			        progress = 100;
			        activity.sendBroadcast(inProgBar);
			        }
					}
		    };
		mWebView.setWebViewClient(wvc);
		}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
	  return true;
	}
	class MyJavaScriptInterface
    {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        public void showHTML(String html)
        {
            new AlertDialog.Builder(ctx).setTitle("HTML").setMessage(html)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
        }

    }
	

}
