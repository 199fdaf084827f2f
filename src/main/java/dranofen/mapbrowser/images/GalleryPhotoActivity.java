package dranofen.mapbrowser.images;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;

 /**
 * Pages through thumbnails of the local photos.
 */
 public class GalleryPhotoActivity extends FragmentActivity {
    
    /**
     * The static fields are shared with the page fragments and the adapter. They belong to the
     * most recently started instance.
     */
    private ViewPager mPager;
    private  PagerAdapter mPagerAdapter;
    private static int mShortAnimationDuration;
    private Bundle b;
    
    static int photoWidth = 0;
    static int photoHeight = 0;   
    static int cols=0;
    static int rows=0;
    static Cursor cursor;
    public static StringBuilder where;
    Context context;
   
    File pic_dir;

	int width = 0;
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    
	    final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.photo_menu, menu);
	  
	    return true;
    }

	// Delete and Publish do what the buttons do; View photos is left to the pages.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.mi_del)
			OnDelete(null);
		else if (item.getItemId() == R.id.mi_publish)
			OnPublish(null);
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
	     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);  
        b = getIntent().getExtras();
        context = this;
		// From Honeycomb on, the thread pool keeps the query from waiting behind other AsyncTasks.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else   
	    new LoadListViewTask().execute();   
        
    }
    
    @Override
    public void onContentChanged() {
    }
    
   
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The page bitmap lists are emptied before the static map itself is cleared.
		for(Integer key: PhotoSlidePageFragment.thumbnails_pages.keySet())
		{
			ArrayList<Bitmap> al =  PhotoSlidePageFragment.thumbnails_pages.get(key);
			for(Bitmap b:al)
			{
			}
			 
			al.clear();
			
		}
		
		PhotoSlidePageFragment.thumbnails_pages.clear();
		// A gallery left before its query returned has no cursor yet; onPostExecute closes it.
		if (cursor != null)
			cursor.close();
	}


	public void OnDelete(final View v)
    {
   	 PhotoSlidePageFragment.OnDelete(v);
 
	}
    
    public static void OnPublish(final View v)
    {
   	 PhotoSlidePageFragment.OnPublish(v);
 
	}

    
    /**
     * A simple pager adapter that supplies the thumbnail pages of this gallery.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Constructor of the class.
         */
        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
            
             
        }

        /**
         * The number of pages needed to show all thumbnails.
         */
        
        @Override
        public int getCount() {
        // Pages = ceil(count / (rows*cols)). With 4 columns by 6 rows, 30 photos give 2 pages. A
        // zero row or column count divides by zero in double arithmetic: the result is Infinity,
        // which casts to Integer.MAX_VALUE, or 0 when the cursor is also empty.
        return (int) Math.ceil((double)cursor.getCount()/(rows*cols));
        
        }
        

        /**
         * Returns the page fragment for the given position.
         */
        @Override
        public Fragment getItem(final int position) {
            
            return PhotoSlidePageFragment.create(position, cursor,pic_dir);
            
        }

    }
    
    /*
     * BACKGROUND WORK
     */
    
	private class LoadListViewTask extends AsyncTask<String, Void, Integer> {
 	  	 
 	     @Override
	     protected void onPreExecute(){
 	    	   	
 	    	 // pic_dir is set on the UI thread before the background query starts.
 	    	 pic_dir = Settings.local_photo_dir;
 	    	 mShortAnimationDuration = getResources().getInteger(
 	    	            android.R.integer.config_shortAnimTime);
	    
 	     }
 	 
 	    @Override
 	    protected Integer doInBackground(String... text) {
 	     
 	    	 SqlAdapter sa = new SqlAdapter();
 	    	 
 	    	 where = new StringBuilder(); 
 		     where.append("category=12");
 		     where.append(" AND status<>0 AND status<>5");
 		     
 		    // Category 12 matches the photos that DBHelper inserts. where stays public so other
 		    // code can reuse the same filter.
 		    cursor = sa.getImages(where.toString());
 		   
 		    
 			return cursor.getCount();
   	    	   		 
 	    }

 	    @Override
 	    protected void onPostExecute(final Integer count) {
 	    	if (isFinishing()) {
 	    		cursor.close();
 	    		return;
 	    	}
 	    	
 	    	// finish() does not return, so the pager is still set up below for an empty cursor.
 	    	if (count == 0) {
		        Toast.makeText(getApplicationContext(), R.string.no_files_caution,
		                Toast.LENGTH_LONG).show();
		        finish();
		    }
 	    	
	    	
	    	// Thumbnails are 256 px square from API 19 on, and 128 px below that.
	    	final int THUMBSIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 256 : 128;
   	        	
	    	   mPager= (ViewPager)findViewById(R.id.pager);
	    	   // The pages are sized once the pager is laid out, also when the query returns first.
	    	   mPager.post(new Runnable() { public void run() {
 		       LinearLayout lo = (LinearLayout)findViewById(R.id.lo_top_bar);	       
 		       // The top bar is subtracted from the usable height. A 1080x1700 pager with a 100 px
 		       // bar and 256 px thumbnails gives 4 columns and 6 rows.
 		       int pagerHeight = mPager.getHeight()-lo.getHeight();
 		       int pagerWidth = mPager.getWidth();    
 		      
 		       // Calculate the total width and available width.  Determine thumb width.
 		       photoHeight = THUMBSIZE;  		       
 		       photoWidth = THUMBSIZE;
 		       cols = (int)Math.floor((double)(pagerWidth)/photoWidth);
 		       rows = (int)Math.floor((double)(pagerHeight)/photoHeight);
 		    
    	       // When launched from ib_image, pages read from the objects directory instead of the
    	       // photo directory. The pages take pic_dir when the adapter creates them.
    	       int menu_item = b.getInt("menu_item");
			   if(menu_item == R.id.ib_image)	    	    
				pic_dir = Settings.local_objects_dir;
 		       // rows and cols must be set before the adapter is attached, because getCount reads
 		       // them.
 		       mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
 		       mPager.setAdapter(mPagerAdapter);
 		       mPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
 		           
 		           @Override
 		           public void onPageSelected(final int position) {

 		        	  TextView title =  (TextView)findViewById(android.R.id.text1);
 		        	  title.setText(getResources().getText(R.string.title_template_step) + " " + String.valueOf(position+1));

 		               // Tell Android to create a new options menu.
 		               invalidateOptionsMenu();
 		           }
 		       }); 
		        
		       // The title shows the number of the current page.
		       TextView title =  (TextView)findViewById(android.R.id.text1);
		       title.setText(getResources().getText(R.string.title_template_step) + " " + String.valueOf(1));
		       
	       
			   // Retrieve and cache the system's default "short" animation time.
		        mShortAnimationDuration = getResources().getInteger(
		                android.R.integer.config_shortAnimTime);
	    	   }});

 	    }
 	}
	
}
