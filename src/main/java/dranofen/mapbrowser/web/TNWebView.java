/*
 * A WebView for WebViewActivity that loads pages without the HTTP cache and notes each started
 * page's address in site. It hides the activity's progress bar when a page finishes, and calls the
 * activity's toFinish on a horizontal swipe begun at the left edge. activity is set only through
 * setActivity, which must run before any page finishes because onPageFinished uses it unchecked;
 * the swipe handler checks it first.
 */
package dranofen.mapbrowser.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TNWebView extends WebView {
	
	Handler hTime;
	Runnable mRun;
	String filename, title,site;
	int type, category;
	WebViewActivity activity = null;
	
	/**
	 * Set by both constructors and cleared after the first recognised swipe; nothing here sets it
	 * again, so a view handles one swipe.
	 */
	private boolean bFlip = false;
	int progress = 0;
	boolean timeout = true;
	private boolean is_gone = false;
	
	/**
	 * X of the last ACTION_DOWN, or of the move that triggered a swipe.
	 */
	float fromPosition = 0;
	
	public TNWebView(Context context, AttributeSet aSet){
		super(context, aSet);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);
		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setDefaultTextEncodingName("utf-8");
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		bFlip = true;
		startWebViewClient();
	}
	
	/**
	 * Same setup as the layout constructor, except that the app cache is enabled.
	 */
	public TNWebView(Context context, WebViewActivity act) {
		super(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(true);
		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setDefaultTextEncodingName("utf-8");
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		bFlip = true;
		startWebViewClient();
        
	}
	
	public void setActivity(WebViewActivity a) {
		activity = a;
	}
	
	
	private void StopDownload(WebView view){
		view.stopLoading();
		view.clearHistory();
		// Without the client, later pages no longer update site or hide the progress bar.
		view.setWebViewClient(null);
		progress = 0;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
	
	private void startWebViewClient()
	{
		setWebViewClient(new WebViewClient() {
	        public void onPageStarted (WebView  view, String  url, Bitmap  favicon) {
	        	super.onPageStarted(view, url, favicon);
	        	site = url; // the shown page's address, for the script bridge's origin check
	        }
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
			public void onLoadResource(WebView view, String url)  {
		           Log.d("onLoadResource", url);
		    }
	      
			public void onPageFinished(WebView view, String url) {
				
		        super.onPageFinished(view, url);
		        activity.pbWeb.setVisibility(View.GONE);
		    }
	        	
	     });
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
		
		// a horizontal swipe that starts near the left edge finishes the activity
		super.onTouchEvent(touchevent);
		// Passing the event to WebView first keeps scrolling and taps working. Example: down at x
		// 30 and a move to x 140 passes both tests (30 + 100 < 140, 30 ≤ 50) and triggers the
		// swipe; a touch going down at x 80 never does.
		int MOVE_LENGTH = 100;
		int START_TO = 50;
		switch (touchevent.getAction())
		{
			case MotionEvent.ACTION_DOWN: 
			{
				fromPosition = touchevent.getX();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(!bFlip) break;
				 
				float toPosition = touchevent.getX();
				if ((fromPosition + MOVE_LENGTH) < toPosition && fromPosition <= START_TO )
				{
					// The instanceof check also skips the call while activity is still null.
					if(activity instanceof WebViewActivity){ 
					    activity.toFinish();
					}
					fromPosition = toPosition;
					bFlip = !bFlip;
				}			
				else if ((fromPosition - MOVE_LENGTH) > toPosition && fromPosition <= START_TO )
				{
					if(activity instanceof WebViewActivity) {
					    activity.toFinish();
					    }
					fromPosition = toPosition;
					bFlip = !bFlip;
				}
				break;
			 }
		}
		// Returning true consumes every event, whatever super returned.
		return true;
	}
	
}
