/*
 * Wraps the app's SQLite database: the open helper only passes a newly created database to
 * MainActivity and flags upgrades, and a statement runner loads SQL scripts from the db assets
 * folder. createAreaView rebuilds a view named area_0 around the display area. Other helpers walk
 * the local photo, audio and tracks folders, parse coordinates from file names and insert one
 * objects row per matching file through SqlAdapter, and a background task merges the audio and tn
 * folders into objects. Several methods work on the database held by MainActivity, so it must be
 * set before they run.
 */
package dranofen.mapbrowser.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.utils.Utilities;

/**
 * Database helper class.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
	 * opened.
	 */
	static final int DB_VERSION=32;
	/**
	 * Full path the system gives for the database file named Settings.db_name.
	 */
	public File dbPath = null;
	/**
	 * Set only by onUpgrade; no schema change happens in this class on upgrade.
	 */
	public boolean bUpgrade = false; 
	private MainActivity main;
	
	/**
	 * Constructor takes the context to use locating database
	 * @param mainActivity
	 */
	public DBHelper(Context mainActivity) 
	{
		
		super(mainActivity, Settings.db_name, null, DB_VERSION);
		// The context must be a MainActivity, since the cast throws ClassCastException for any
		// other context.
		main = ((MainActivity)mainActivity);
		dbPath = main.getDatabasePath(Settings.db_name);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called when the database file is first created; the handle is only passed to
		// MainActivity, and no tables are made here.
		MainActivity.setDB(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Records that the stored version was lower than DB_VERSION so that callers can act on it
		// later.
		bUpgrade = true;

	}
	

    /**
     * SQL script must contain valid items separated by ;\r\n (;\n on linux may not work)
     * @param db
     * @param file_sql
     * @throws IOException
     */
    public void executeSqlFromAssets(SQLiteDatabase db, String file_sql) throws IOException
    {
    	AssetManager am = main.getAssets();
    	// The name is relative to the assets db folder, so "init.sql" opens assets/db/init.sql.
    	InputStream in = am.open("db/"+file_sql);
    	
    	//get the size of the file
    	int size = in.available();		  
    	byte[] buffer = new byte[size];
    	  
    	//read file
    	in.read(buffer);
    	  
    	//close input stream
    	in.close();
    	
    	String sql = new String( buffer);

    	try
        { 		      
    		String[] lines = sql.split("\r\n");
    		String query = "";    		
    		for(String s: lines)
    		{
    			//raw query
    			s = s.trim(); 
    			if(s.startsWith("/*") || s.isEmpty() )
    			{
    				continue;
    			}
    			
    			// Lines are joined with no separator, so a statement spread over lines must break
    			// where no space is needed: "CREATE TABLE t(" then "a INT);" runs as "CREATE TABLE
    			// t(a INT);". Text after the last ; is never run.
    			query += s; 
    			
    			//execute query
    			if(s.contains(";"))
    			{
    				db.execSQL(query);		  		 
			    	// Reset so that the next statement starts empty.
			    	query = "";
    			}			        	   
    		}  
    		    		 
    	  }
    	  catch(SQLiteException e)
    	  {
    		  // An SQLiteException stops the remaining statements and is not passed to the caller.
    		  e.getMessage();
    	  }

    	 }
    
    public void createAreaView()
    {
    	 
    	// MainActivity.cur_location must be set, or these calls throw a NullPointerException.
    	double cur_lat = MainActivity.cur_location.getLatitude();
    	double cur_lng = MainActivity.cur_location.getLongitude();
    	    	    	 
    	float rat = new Utilities().getDistanceRatio(cur_lat, cur_lng);    	    	 
    	 
    	// Selects objects inside the box stored in display_area row 1, widened on every side by
    	// ambit/rat. With ambit 50 and rat 1000, an object may lie 0.05 beyond an edge and still
    	// match.
    	String query = " SELECT * FROM " +
    			" objects " +
        		" WHERE " + 		
        		" latitude<= (SELECT latitude_lt FROM display_area WHERE display_area._id=1)+objects.ambit/"+rat+
        		" AND " + 
        		" latitude> (SELECT latitude_br FROM display_area WHERE display_area._id=1)-objects.ambit/"+rat+
        		" AND " + 		
        		" longitude<= (SELECT longitude_br FROM display_area WHERE display_area._id=1)+objects.ambit/"+rat+
        		" AND " + 
        		" longitude> (SELECT longitude_lt FROM display_area WHERE display_area._id=1)-objects.ambit/"+rat; 
    	try {  		
    		// The view is dropped first because CREATE VIEW IF NOT EXISTS would otherwise keep the
    		// old query, built with an older rat.
    		String sql = "DROP VIEW IF EXISTS area_0";  
    		MainActivity.getDB().execSQL(sql);
    	
    		String create_view = "CREATE VIEW IF NOT EXISTS area_0 AS "+query;
		    
		    MainActivity.getDB().execSQL(create_view);		    
		    
		} catch (SQLException sqle) {
			throw sqle;
		}
    	
    }
    
    public  void  CopyDataAsync(String path)
    {
    	copyDataAsync copy_data = new copyDataAsync(); 	
    	// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets the
    	// copy run beside other AsyncTasks.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	copy_data.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);  	
    	else{
    		copy_data.execute(path); 
    	}
    }
   

    
    /**
     * Returns true only when the file opens read-write and a query on table objects succeeds; a
     * missing file or table gives false through the caught SQLiteException.
     */
    public boolean checkDataBase(File f_db)
    {
    	boolean valid = false;

    	try{
    	    SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(f_db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    	    checkDB.rawQuery("SELECT * FROM objects", new String[0]).close();
    	    if(checkDB != null)
    	    	valid = true;
    	    checkDB.close();
    	}catch(SQLiteException e){ 	
    	}
    	return valid;

    }
    /**
     * Walks dir recursively. It inserts a row for each .jpg or .png under a folder whose name
     * contains photo, each .gpx under one containing tracks, and each .aac under one containing
     * audio; other files are skipped.
     */
    private List<File> addFilesToDB(SqlAdapter sa, File dir) {
	    List<File> inFiles = new ArrayList<File>();
	    File[] files = dir.listFiles();
	    for(File file : files){
	        Date lastModDate = new Date(file.lastModified());
	        // The last-modified time, formatted in the default time zone as yyyy-MM-dd HH:mm:ss,
	        // goes into the insert.
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	        
	        String dt = dateFormat.format(lastModDate);
	        if(file.isDirectory()){
	            inFiles.addAll(addFilesToDB(sa,file));
	        } else {
	        	// Only the direct parent's name is checked, so a photo in a subfolder counts only
	        	// if that subfolder's name also contains photo.
	        	if ((file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))  && dir.getName().contains("photo"))
	        	{
	        		String lat = null;
	        		String lng = null;
	        		try{
			        	// Latitude is the text before the first _, and longitude the text between
			        	// it and the first h: "45.1_7.6h12.jpg" gives "45.1" and "7.6". A name
			        	// without _ or h, or with h before _, throws; the file is then deleted and
			        	// lat and lng stay null for the insert below.
			        	lat = file.getName().substring(0,file.getName().indexOf("_"));
			        	lng = file.getName().substring(file.getName().indexOf("_")+1,file.getName().indexOf("h")); 
	        		} catch(StringIndexOutOfBoundsException e) {e.getMessage();  file.delete();}
			        	
		        			        	
		        	// Asks the media scanner to index the photo file.
		        	Intent mediaScanIntent = new Intent(  Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        	
		        	Uri contentUri = Uri.fromFile(file);
		            mediaScanIntent.setData(contentUri);
		            main.sendBroadcast(mediaScanIntent);
		        	// The other column values are passed as given; the file name fills two
		        	// arguments and the file length one.
		        	ContentValues cv = sa.createInsertContentValues(lat, 
		        													lng,
		        													"12",
		        													file.getName(), 
		        													2, 
		        													file.getName(), 
		        													file.length(), 
		        													"", 
		        													"", 
		        													"50",  		 
		        													dt);
		        	sa.insertObjectsItem(MainActivity.getDB(), cv);
		        } //-- end JPG
	        	
	        	// Same name parsing as for photos, without the media scan.
	        	if (file.getName().endsWith(".gpx") && dir.getName().contains("tracks")){
	        		String lat = null;
	        		String lng = null;
	        		try{
	        			
			        	lat = file.getName().substring(0,file.getName().indexOf("_"));
			        	lng = file.getName().substring(file.getName().indexOf("_")+1,file.getName().indexOf("h")); 
	        		} catch(StringIndexOutOfBoundsException e) {e.getMessage();  file.delete();}
	        		
	        		ContentValues cv = sa.createInsertContentValues(lat, 
													lng,
													"15",
													file.getName(), 
													5, 
													file.getName(), 
													file.length(), 
													"", 
													"", 
													"",  		 
													dt);
					sa.insertObjectsItem(MainActivity.getDB(), cv);
				} //-- end GPX	
	        	
	        	if (file.getName().endsWith(".aac") && dir.getName().contains("audio")){
	        		String lat = null;
	        		String lng = null;
	        		try{
	        			
			        	lat = file.getName().substring(0,file.getName().indexOf("_"));
			        	lng = file.getName().substring(file.getName().indexOf("_")+1,file.getName().indexOf("h")); 
	        		} catch(StringIndexOutOfBoundsException e) {e.getMessage();  file.delete();}
	        		
	        		ContentValues cv = sa.createInsertContentValues(lat, 
													lng,
													"1",
													file.getName(), 
													1, 
													file.getName(), 
													file.length(), 
													"", 
													"", 
													"50",  		 
													dt);
					sa.insertObjectsItem(MainActivity.getDB(), cv);
	            
	        	}//-end AAC
	        }
	        
	    }
	    return inFiles;
	}
    

	public	void openDataBase(SQLiteDatabase db) throws SQLException
	{
		SQLiteDatabase.openDatabase(Settings.local_db_dir.getPath(), null, SQLiteDatabase.OPEN_READWRITE);	  		    
	}

	@Override
	public synchronized void close() 
		{	    
	    super.close();	    

	}
    

	/**
	 * Scans the three local folders in turn, each with its own SqlAdapter, inserting into
	 * MainActivity's database.
	 */
	public void AddFilesToDB( )
    {
		//all local files
    	addFilesToDB(new SqlAdapter(), Settings.local_photo_dir);
    	addFilesToDB(new SqlAdapter(), Settings.local_audio_dir);
    	addFilesToDB(new SqlAdapter(), Settings.local_tracks_dir);
    }

 
    class copyDataAsync extends AsyncTask <String, Void, String> {
 	   
 	    protected String doInBackground(String... dir) {	 	       
	    	 // dir[0] is the root path passed to CopyDataAsync.
	    	 File local_objects_dir = new File(dir[0]+"/objects");
	    	 File local_audio_dir = new File(dir[0]+"/audio");
	    	 if(local_audio_dir.exists())
	    	 {
	    		 try {	
			    	
		    		 Utilities.copyDirectoryOneLocationToAnotherLocation(local_audio_dir, local_objects_dir);
		    		 
	    		 } catch (IOException e) {
			   
	    			 e.printStackTrace();
	    		 }
	    		 // File.delete removes a directory only when it is empty, and it runs even after a
	    		 // failed copy.
	    		 local_audio_dir.delete();
	    	 }
	    	 
	    	 File local_tn_dir = new File(dir[0]+"/tn");
	    	 if(local_tn_dir.exists())
	    	 {
	    		 try {
		    		 Utilities.copyDirectoryOneLocationToAnotherLocation(local_tn_dir, local_objects_dir);
		    		 
		    	 } catch (IOException e) {
			   
		    		 e.printStackTrace();
		    	 }
	    		 local_tn_dir.delete();
	    	 }
	    	 	 
	         return null;
 	    }

 	    protected void onProgressUpdate(Integer... progress) {
 	    	 	
 	    	
 	    }

 	    protected void onPostExecute(Long result) {
 	    	 
 	    	 
 	    }
 	    
 	}
    
  }
