/*
 * Runs the app's SQLite reads and writes for map content. It builds SQL text from the current
 * location, the display bounds, the current time and the language setting, runs it on the database
 * from MainActivity.getDB(), and returns cursors, lists or counts. Most reads join area_0 or
 * objects with categories (sometimes also status or licence) and keep only rows whose category
 * state is 1 and whose expire_date is not earlier than now. Methods that read
 * MainActivity.cur_location, target_location or context, or Settings.lang and its directories,
 * need those static fields set before they are called. Writes insert, replace, update status or
 * delete rows, and DeletePlayedObjects also deletes files on disk.
 */
package dranofen.mapbrowser.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.util.GeoPoint;

public class SqlAdapter {

	String LOG_TAG = "SqlAdapter";
	/**
	 * Table names used by the insert, replace, update and delete helpers; the read queries name
	 * area_0, objects or categories directly in their SQL.
	 */
	public static final String OBJECTS_TABLE = "objects";
	public static final String MARKER_TABLE = "marker";
 
	
	/**
	 * Writes the two corners of currDispAr into row _id=1 of the table named by display: index 0
	 * fills the _lt columns and index 1 fills the _br columns. It returns false on success and
	 * rethrows any SQLException from execSQL, so it never returns true.
	 */
	public boolean updateDisplayArea(String display,GeoPoint[] currDispAr) 
	{
		 
    	try {
    		// Doubles are joined as decimal text, so a latitude of 48.2 becomes "latitude_lt=48.2"
    		// in the statement.
    		String sql="UPDATE "+display+" SET  latitude_lt="+currDispAr[0].getLatitude() +", latitude_br="+currDispAr[1].getLatitude() +
    		", longitude_lt="+currDispAr[0].getLongitude() +", longitude_br="+currDispAr[1].getLongitude()
    				+" WHERE _id=1";
    		MainActivity.getDB().execSQL(sql);
    		return false;
    	 	} catch (SQLException sqle) {
            throw sqle;
        }
	}
	/**
	 * Collects the latitude and longitude of unexpired area_0 rows with status 1 or 6, category 1
	 * or 12 and content_type other than 5, newest input_date first, each wrapped in a Location
	 * with provider "gps". If nothing matches, or the query throws (the trace is printed), the
	 * list is empty.
	 */
	public ArrayList<Location> getAllObjectsArray()
	{
		ArrayList<Location> list = new ArrayList<Location>();
		// The timestamp is compared to expire_date as text in SQLite, so the comparison only
		// orders correctly when expire_date is stored in the same zero-padded, year-first layout.
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		String query = " SELECT DISTINCT *, area_0._id as id FROM area_0  INNER JOIN categories ON  area_0.category=categories._id"+
		" WHERE  (area_0.status=1 OR area_0.status=6) AND area_0.status!=7  AND categories.state=1 AND content_type<>5  AND (category=1 OR category=12) AND (expire_date>='"+today.format("%Y-%m-%d %H:%M:%S")+"') ORDER BY input_date DESC ";

		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(query, null);
			// The count check keeps the do-while from reading columns of an empty cursor, where
			// moveToFirst would leave no current row.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					double lat = cur.getDouble(cur.getColumnIndex("latitude"));
					double lng = cur.getDouble(cur.getColumnIndex("longitude"));
					Location loc = new Location("gps");
					loc.setLatitude(lat);
					loc.setLongitude(lng);
					list.add(loc);					
				} while (cur.moveToNext());				
			}
		
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Selects up to 20 unexpired content_type 1 rows inside a square around
	 * MainActivity.cur_location, where each row's half-width in degrees is its own ambit divided
	 * by rat. Rows come ordered by category priority, then oldest input_date. A match returns the
	 * cursor already on its first row; no match returns null, not an empty cursor.
	 */
	public Cursor getSelectedAudio()
	{

		Cursor cur = null;
			double cur_lat=MainActivity.cur_location.getLatitude();
			double cur_lng=MainActivity.cur_location.getLongitude();
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			Utilities ut= new Utilities();
			// Float text such as 100000.0 is a real literal in SQL, so ambit/rat divides as real
			// numbers even when ambit is an integer. With ambit 500, a ratio of 100000 and cur_lat
			// 45.0, latitudes from 44.995 inclusive to 45.005 exclusive qualify.
			float rat = ut.getDistanceRatio(cur_lat,cur_lng);
			String query = " SELECT DISTINCT *, area_0._id as id FROM area_0  INNER JOIN categories ON  area_0.category=categories._id" +
			" WHERE  latitude >= ("+String.valueOf(cur_lat)+" - area_0.ambit/"+rat+")"+
			" AND latitude < ("+String.valueOf(cur_lat)+"  + area_0.ambit/"+rat+")"+
			" AND longitude >= ("+String.valueOf(cur_lng)+"  - area_0.ambit/"+rat+")"+
			" AND longitude < ("+String.valueOf(cur_lng)+" + area_0.ambit/"+rat+")"+
			" AND (area_0.status=1 OR area_0.status=6) AND area_0.status!=7  AND categories.state=1  AND (expire_date>='"+today.format("%Y-%m-%d %H:%M:%S")+"') AND content_type=1 ORDER BY categories.priority ASC, input_date ASC  LIMIT 0,20";

			try {				
				cur = MainActivity.getDB().rawQuery(query, null);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
	
			if(cur.getCount()>0) cur.moveToFirst();
			else cur=null;
		
		return cur;			
	}
	/**
	 * Returns every unexpired row of category 12 or 13 with status 1, 3 or 6 in an active
	 * category, by category priority and then oldest input_date; the cursor is not moved to its
	 * first row.
	 */
	public Cursor getSelectedImages(int zoom, boolean isPlayingTrack)
	{
		Cursor cur=null;
		String formattedDate = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

		String query = "SELECT DISTINCT * , area_0._id as id FROM area_0  INNER JOIN categories ON  area_0.category=categories._id" +
				" WHERE  ((area_0.status=1 OR area_0.status=3 OR area_0.status=6)  AND categories.state=1) AND (expire_date>='"+formattedDate+"') AND (area_0.category = 12 OR area_0.category = 13) ORDER BY categories.priority ASC, input_date ASC ";
		try {
			cur = MainActivity.getDB().rawQuery(query, null);			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// A failed query is reported as a broadcast with action "pbText", element "pb" and the
			// error text, and null is returned instead of the exception being passed on.
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "SQL error"+sqle.getMessage());
			MainActivity.context.sendBroadcast(inText);
		}
		
		return cur;
	}

	/**
	 * Finds the single nearest unexpired row with status 1 and content_type 3, 4 or 6 inside the
	 * ambit square around cur_location. A match leaves the cursor on that row; no match returns an
	 * empty cursor; an SQLException is broadcast as in getSelectedImages and null is returned.
	 */
	public Cursor getSelectedContent()
	{
		Cursor cur=null;
		double cur_lat=MainActivity.cur_location.getLatitude();
		double cur_lng=MainActivity.cur_location.getLongitude();
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
		
		Utilities ut= new Utilities();
		float rat = ut.getDistanceRatio(cur_lat,cur_lng);
		String query="";
		
		query="SELECT *, area_0._id as id, area_0.ambit-area_0.ambit as ambit  FROM area_0  INNER JOIN categories ON  area_0.category=categories._id" +
				" WHERE  ( latitude >= ("+String.valueOf(cur_lat)+" - ambit/"+rat+") AND latitude < ("+String.valueOf(cur_lat)+"  + ambit/"+rat+")" +
						" AND longitude >= ("+String.valueOf(cur_lng)+"  - ambit/"+rat+") AND longitude < ("+String.valueOf(cur_lng)+" + ambit/"+rat+")"
						+" AND status=1 " +
				" )" +
						" AND categories.state=1 " +
						" AND (expire_date>='"+today.format("%Y-%m-%d %H:%M:%S")+"')"+
						" AND (content_type=3 OR content_type=4 OR content_type=6) "+
						" ORDER BY  abs(latitude-("+cur_lat+")) + abs(longitude-("+cur_lng+")) ASC  LIMIT 1 ";

		try {
			cur = MainActivity.getDB().rawQuery(query, null);
			if(cur.getCount()>0) cur.moveToFirst();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "SQL error"+sqle.getMessage());
			MainActivity.context.sendBroadcast(inText);
		}	
		return cur;
	}
	
	// Returns the cursor only when it holds more than one row, otherwise null
	public Cursor getPhotoAndTN()
	{
		Cursor cur=null,cursor=null;
		MainActivity.cur_location.getLatitude();
		MainActivity.cur_location.getLongitude();
		// Unlike the other area_0 reads, this one filters on no status and no expire_date, only
		// active category 1 or 12 rows, oldest first.
		String query = "SELECT * FROM area_0  INNER JOIN categories ON  area_0.category=categories._id" +
		" WHERE  categories.state=1  AND (category=1 OR category=12) ORDER BY input_date ASC ";
		try {
			cur = MainActivity.getDB().rawQuery(query, null);
			if(cur.getCount()>1) {
				cur.moveToFirst();
				return cur;
			}
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();		
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "SQL error"+sqle.getMessage());
			MainActivity.context.sendBroadcast(inText);	
		}
		// Closes the cursor that is not handed back, so a result of zero or one row is released
		// before null is returned.
		cur.close();
		return cursor;
	}
	
	/**
	 * Passes a null where clause, so delete removes every row of the named table; the int is
	 * whatever delete reports.
	 */
	public int deleteFromTable(String table)
	{ 
		int result = 0;
		result = MainActivity.getDB().delete(table, null, null);
		
		return result;
	}
	

	/**
	 * whereClause is a single column name with "=?" appended, so "filename" with {"a.jpg"} deletes
	 * rows whose filename equals a.jpg; whereArgs must hold exactly one value. Returns the rows
	 * deleted and rethrows any SQLException.
	 */
	public int deleteItem(String sTable, String whereClause, String[] whereArgs) { 
		int result = 0;
		
		try {
			result = MainActivity.getDB().delete(sTable, whereClause+"=?", whereArgs); 
		} catch (SQLException e) {
			throw e;
		}
		return result; 
	}
	
	/**
	 * Inserts into objects on the given database and returns the new row id cast to int; when
	 * insertOrThrow throws, the exception is dropped and 0 is returned.
	 */
	public int insertObjectsItem(SQLiteDatabase db, ContentValues itemValues) { 
		int result = 0;
		
		try {
			result = (int) db.insertOrThrow(OBJECTS_TABLE, null, itemValues);
		} catch (SQLException e) {
		}
		return result; 
	}
	
	/**
	 * Routes each entry by its "tmp" tag: "object" entries go to the objects table and "marker"
	 * entries to the marker table through replaceOrThrow, which replaces a row that conflicts on a
	 * unique key. The tag is removed first so it is not written as a column. Object entries with
	 * status 7 are removed from the caller's list and not written. count includes every entry that
	 * gets through the try block, even one with neither tag, and returns that total.
	 */
	public int insertObjectsItem(ArrayList<ContentValues> arCV) {
		int count=0;
		for(int i=0;i<arCV.size();i++) { 
            ContentValues item =null;
            try {    
            	if(arCV.get(i).getAsString("tmp")!=null && arCV.get(i).getAsString("tmp").equals("object"))
            	{
            		item=arCV.get(i);
                	item.remove("tmp");
                	if(item.getAsInteger("status") == 7)
                	{ 
                		// Removing shifts later entries down by one, so i-- makes the loop revisit
                		// the same index: with [A,B,C] and A removed at i=0, i becomes -1, then 0,
                		// and B is handled next.
                		arCV.remove(i);
                		i--;
                		continue;
                	}                	
            		
            		MainActivity.getDB().replaceOrThrow(SqlAdapter.OBJECTS_TABLE, null, item);
            	}
            	// An object entry has already lost its tmp key, so getAsString returns null here
            	// and the entry is never written to both tables.
            	if(arCV.get(i).getAsString("tmp")!=null && arCV.get(i).getAsString("tmp").equals("marker"))
            	{
            		item=arCV.get(i);
                	item.remove("tmp");
            		MainActivity.getDB().replaceOrThrow(SqlAdapter.MARKER_TABLE, null, item);
            	}
            	count++;
                
            } catch (SQLException sqle) { 
            	// A failed category 10 entry is retried with replace, which reports failure by
            	// returning -1 instead of throwing; the failed entry is not counted because
            	// count++ was skipped.
            	if(item.getAsInteger("category")==10)
            		MainActivity.getDB().replace(SqlAdapter.OBJECTS_TABLE, null, item);
            }
        }    

        return count;
	}
	
	/**
	 * Returns the new objects row id; insert returns -1 on failure rather than throwing, so -1
	 * reaches the caller, while 0 comes back only after the catch prints a trace.
	 */
	public long insertDBItem(ContentValues itemValues) { 
		long result = 0;
		try {
			result = MainActivity.getDB().insert(OBJECTS_TABLE, null, itemValues);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	 
	  
	/**
	 * Builds the column map for a new objects row with status fixed at "1"; latitude, longitude,
	 * category and ambit stay as the given strings. A null input_date is replaced by the current
	 * time as "yyyy-MM-dd HH:mm:ss".
	 */
	public ContentValues createInsertContentValues(String latitude, String longitude, String category, String filename,int type, String title, long filesize, String country, String region, String ambit, String input_date)
	{
		ContentValues itemValues = new ContentValues(); 
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// java.sql.Date extends java.util.Date and keeps the full millisecond instant, so the
		// pattern still yields hour, minute and second.
		Date date = new Date(System.currentTimeMillis());
		
		synchronized(itemValues) { 
	         
			itemValues.put("latitude",latitude);  
	        itemValues.put("longitude",longitude); 
	        itemValues.put("filename",filename); 
	        itemValues.put("content_type", type);  
	        itemValues.put("title",title);  
	        itemValues.put("ambit",ambit); 
	        itemValues.put("filesize", filesize); 
	        itemValues.put("country", country); 
	        itemValues.put("region", region); 
	        itemValues.put("status","1"); 
	        itemValues.put("category",category);
	        itemValues.put("input_date",(input_date==null)? String.valueOf(dateFormat.format(date)): input_date);
		    
		} 
		 
		return itemValues; 
	}
	
	public String getInsertFilename(ContentValues itemValues) { 
		return itemValues.getAsString("filename");
	}
	/**
	 * context must be a MainActivity or the cast throws. Selects objects rows strictly inside the
	 * display area: latitude below corner 0 and above corner 1, longitude above corner 0 and below
	 * corner 1, with status equal to where_status. Each row is set to status "1" by id, and its
	 * overlay item is labelled "ready to play". An SQLException is swallowed.
	 */
	public int resetStatusInArea(Context context,String where_status)
	{
		MainActivity main= (MainActivity)context;
		String updateArgs[];
		int res = 0;
		Utilities ut= new Utilities();
		GeoPoint[] currDispAr = ut.getCurrentDisplayArea(main);
		try {
						
			// where_status is joined into the SQL as it stands, so it must be valid SQL in this
			// position, such as "3".
			String query = "SELECT _id as id, filename,category FROM objects  WHERE  latitude<"+String.valueOf(currDispAr[0].getLatitude())+
			" AND  latitude>"+String.valueOf(currDispAr[1].getLatitude())+" AND"+
			" longitude>"+String.valueOf(currDispAr[0].getLongitude())+" AND  longitude<"+String.valueOf(currDispAr[1].getLongitude())+" AND  status="+where_status;
						
			Cursor cur = MainActivity.getDB().rawQuery(query, null);
			ContentValues updateValues = new ContentValues(); 
			updateValues.put("status","1");
			if(cur.getCount()>0)
			{
				cur.moveToFirst();
				do
				{
					int cat=cur.getInt(cur.getColumnIndex("category"));
					String filename=cur.getString(cur.getColumnIndex("filename"));
					String new_filename=Settings.local_objects_dir.getPath()+"/"+cur.getString(cur.getColumnIndex("filename"));
					updateArgs=new String[]{String.valueOf(cur.getInt(cur.getColumnIndex("id")))};
					res = MainActivity.getDB().update(OBJECTS_TABLE, updateValues, "_id=?", updateArgs);
					main.displayObjects.changeDisplayedOverlayItem(cat, filename,"ready to play");
				}
				while(cur.moveToNext());
				
			}
		} 
		catch (SQLException e) { 
			e.getMessage();
		}
		
		// res holds only the last update's count, so three matching rows still return 1, and no
		// match returns 0.
		return res;
		
	}
	/**
	 * Sets status "1" on every objects row whose status equals where_status, passed as a bound
	 * argument, and returns how many rows changed; context must be a MainActivity for the cast.
	 */
	public int resetStatus(Context context, String where_status)
	{
		MainActivity activity = (MainActivity)context;
		ContentValues updateValues = new ContentValues(); 
		updateValues.put("status","1");
		String[] updateArgs=new String[]{where_status};
		return MainActivity.getDB().update(OBJECTS_TABLE, updateValues, "status=?", updateArgs);
	}
	/**
	 * Sets one column to a blob on rows where the column named by whereClause equals whereArg[0],
	 * and returns the rows changed.
	 */
	public int updateRow(String sTable, String col_name, byte[] new_value, String whereClause, String[] whereArg)
	{
		int res = 0;
		ContentValues updateValues = new ContentValues(); 
		updateValues.put(col_name, new_value);
		res = MainActivity.getDB().update(sTable, updateValues, whereClause+"=?", whereArg);
		return res;
	}
	/**
	 * The same update for a string value, but synchronized on this adapter, so concurrent string
	 * updates through one instance run one at a time; the blob variant is not synchronized.
	 */
	public synchronized int updateRow(String sTable, String col_name, String new_value, String whereClause, String[] whereArg)
	{
		int res = 0;
		ContentValues updateValues = new ContentValues(); 
		updateValues.put(col_name, new_value);
		res = MainActivity.getDB().update(sTable, updateValues, whereClause+"=?", whereArg);
		return res;
	}
	/**
	 * Returns every category except _id 0 by priority, with the name_<lang> column given the alias
	 * name; Settings.lang must match a column suffix or the query throws, and the exception is
	 * passed on.
	 */
	public Cursor getCategories()
	{
		String sql="SELECT DISTINCT *, name_"+Settings.lang+" as name FROM categories"+
		" WHERE _id!=0"+ 
		" ORDER BY priority ASC";
		
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(sql, null); 
		} catch (SQLException sqle) {
			throw sqle;
		} 
		
		return cur;
	}
	/**
	 * Like getCategories but keeps only categories with state 1, which can include _id 0.
	 */
	public Cursor getActiveCategories()
	{
		String sql="SELECT DISTINCT *, name_"+Settings.lang+" as name FROM categories"+
		" WHERE state=1"+ 
		" ORDER BY priority ASC";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(sql, null); 
		} catch (SQLException sqle) {
			throw sqle;
		} 
		
		return cur;
	}
	/**
	 * Returns every category, _id 0 included, in _id order with the localised name alias.
	 */
	public Cursor getAllCategories()
	{
		String sql="SELECT DISTINCT *, name_"+Settings.lang+" as name FROM categories"+
		" ORDER BY _id ASC";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(sql, null); 
		} catch (SQLException sqle) {
			throw sqle;
		} 
		return cur;
	}
	/**
	 * Returns the state of category cat from its first row; an unknown id leaves the cursor empty,
	 * and getInt then throws, so cat must exist.
	 */
	public int getCategoryStatus(int cat)
	{		
		String sql="SELECT * FROM categories"+
		" WHERE _id="+String.valueOf(cat)+ 
		" ORDER BY categories._id ASC";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(sql, null); 
		} catch (SQLException sqle) {
			throw sqle;
		} 
		cur.moveToFirst();
		return cur.getInt(cur.getColumnIndex("state"));
	}
	/**
	 * Returns area_0 rows whose status is not 0, 4, 5, 7 or 8 and whose category is active, along
	 * with the category name, icons and status name, largest ambit first and then nearest to
	 * cur_location. round_lat and round_lng keep zoom/5 decimal places by integer division: zoom
	 * 12 keeps 2, so 48.1234 becomes 48.12.
	 */
	public Cursor getDisplayObjectsFromArea(GeoPoint[] currDispAr, int zoom)
	{
		long l=currDispAr[0].distanceTo(currDispAr[1]);
		double cur_lat=MainActivity.cur_location.getLatitude();
		double cur_lng=MainActivity.cur_location.getLongitude();
		Utilities ut= new Utilities();
		float rat = ut.getDistanceRatio(cur_lat,cur_lng);

		String limit="";
		// Only zooms 11 to 14 are capped, at zoom*4 rows (zoom 12 gives 48); other zooms return
		// every match.
		if(zoom>10 && zoom<15) limit=" LIMIT 0,"+String.valueOf(zoom*4);
		String str_target="";
		if(MainActivity.target_location!=null)
		{
			GeoPoint gp_target=new GeoPoint(MainActivity.target_location);
			// The clause is appended with no parentheses, and AND binds tighter than OR, so a row
			// at exactly the target coordinates is returned whatever its status or category state.
			// The match uses exact equality with the GeoPoint's coordinates.
			str_target=" OR (area_0.latitude="+String.valueOf(gp_target.getLatitude())+" AND area_0.longitude="+String.valueOf(gp_target.getLongitude())+")";
		}

		String query="SELECT area_0._id as id,filename,latitude,longitude,title,ambit,category, logo, content_type, round(area_0.latitude,"+String.valueOf(zoom/5)+") as round_lat, round(area_0.longitude,"+String.valueOf(zoom/5)+") as round_lng" +
				
				", categories.name_"+Settings.lang+" as cat_name" +
				", status.name AS status" +
				
				", categories.icon AS cat_icon" +
				", categories.icon_name AS icon_name" +
				", status.icon AS stat_icon" +
		" FROM area_0" +
				" INNER JOIN categories ON area_0.category=categories._id" +
				" INNER JOIN status ON area_0.status=status._id" +
				" WHERE  area_0.status!=0 AND area_0.status!=4 AND area_0.status!=5 AND area_0.status!=7 " +
				" AND area_0.status!=8 " + 
				" AND categories.state=1 "+str_target+
				" ORDER BY  area_0.ambit DESC, abs(latitude-("+cur_lat+")) + abs(longitude-("+cur_lng+")) ASC "+limit;
				
		Cursor cur=null;
			try {
				cur = MainActivity.getDB().rawQuery(query, null);			
			} catch (SQLException sqle) {
				throw sqle;
			}
		return cur;
	}
	/**
	 * For each rectangle, corner 0 must be north-west of corner 1, because rows need latitude
	 * below corner 0 and above corner 1, and longitude above corner 0 and below corner 1.
	 * Unexpired status 0 rows from area_0 inside it get status 4 in objects by id. A rectangle
	 * with no match is skipped, and SQLExceptions are passed on.
	 */
	public void setRequestedObjectsFromArea(ArrayList<GeoPoint[]> al)
	{
		ContentValues updateValues;
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		
			for(int i=0;i<al.size();i++){
				
				GeoPoint[] gpAr=al.get(i);
				// Microdegree integers are divided as doubles, so 48123456 becomes 48.123456,
				// limiting bounds to six decimals.
				String query = "SELECT * , area_0._id as id FROM  area_0 WHERE  latitude<"+String.valueOf((double)gpAr[0].getLatitudeE6()/1000000)+
																		   		" AND  latitude>"+String.valueOf((double)gpAr[1].getLatitudeE6()/1000000)+" AND"+
																		   		" longitude>"+String.valueOf((double)gpAr[0].getLongitudeE6()/1000000)+" AND  longitude<"+String.valueOf((double)gpAr[1].getLongitudeE6()/1000000)+
																		   		" AND  status=0 AND (expire_date>='"+today.format("%Y:%m:%d %H:%M:%S")+"')";
				Cursor cur=null;
						try {
							cur = MainActivity.getDB().rawQuery(query, null);			
						} catch (SQLException sqle) {
							throw sqle;
						}
				if(cur.getCount() == 0) continue;
				cur.moveToFirst();
				for(;;) { 
					updateValues = new ContentValues(); 
					updateValues.put("status","4");
					int j = cur.getInt(cur.getColumnIndex("id"));
					MainActivity.getDB().update(OBJECTS_TABLE, updateValues, "_id=?", new String[]{String.valueOf(j)});

					if(!cur.moveToNext()) break; 
				} 
				cur.close();

			}
	}
	/**
	 * True when any area_0 row with this filename has status 2; the filename is bound as an
	 * argument, and the cursor is closed on both paths.
	 */
	public boolean isPlayed(String filename)
	{
		String query = "SELECT * FROM area_0 WHERE filename=? AND status=2";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(query, new String[]{String.valueOf(filename)});			
		} catch (SQLException sqle) {
			throw sqle;
		}
		if(cur.getCount()>0)
		{
			cur.close();			
			return true;
		} else {				
			cur.close();
			return false;	
		}
	}
	/**
	 * Returns unexpired objects rows with the given status that are not category 0 and are in
	 * active categories, newest first, with licence logo and icons. The inner join on licence
	 * drops rows with no matching licence. sizesum totals filesize over every objects row with
	 * that status, ignoring category and expiry, so two returned rows of 3 and 5 plus an expired
	 * row of 4 give 12.
	 */
	public Cursor getRequestedDownloadObjects(String status)
	{
		Cursor cur=null; 
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();

		String query ="SELECT *,[objects].[_id] as id,"+ 
				   " categories.icon AS cat_icon, status.icon AS stat_icon,"+
				   " (SELECT SUM(filesize) from objects WHERE status= "+status+") AS sizesum "+ 
				   " , [licence].[logo] as lic_logo "+
				" FROM objects"+							   
				" INNER JOIN licence ON [objects].[licence]=[licence].[_id] "+
				" INNER JOIN categories ON [objects].[category]=[categories].[_id] "+
				" INNER JOIN status ON objects.status=status._id"+
				" WHERE status="+status +" AND objects.category!=0 " +
				" AND categories.state=1 "+
				" AND (expire_date>='"+today.format("%Y-%m-%d %H:%M:%S")+"')"+
				" ORDER BY input_date DESC";
				
	
		try {				
			cur = MainActivity.getDB().rawQuery(query, null);			
		} catch (SQLException sqle) {
			throw sqle;
		}		
		return cur;
	}
	
	/**
	 * Same shape over area_0, newest first and then by content_type, but sizesum is still summed
	 * from the objects table.
	 */
	public Cursor getRequestedAreaObjects(String status)
	{
		Cursor cur=null;
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		String query ="SELECT *, area_0._id as id,"+
				   " (SELECT SUM(filesize) from objects WHERE status= "+status+") AS sizesum "+
				" FROM area_0"+
				" INNER JOIN categories ON area_0.category=categories._id "+
				" WHERE status="+status+
				" AND categories.state=1 "+
				" AND (expire_date>='"+today.format("%Y-%m-%d %H:%M:%S")+"')"+
				" ORDER BY input_date DESC, content_type ASC ";

		try {				
			cur = MainActivity.getDB().rawQuery(query, null);			
		} catch (SQLException sqle) {
			throw sqle;
		}
		return cur;
	}
	/**
	 * Lists deletion candidates in status 2, 0, 7 or 5 and active categories, other than category
	 * 1, largest files first and then earliest expiry.
	 */
	public Cursor getObjectsDelete()
	{
		Cursor cur=null;
		String sql="SELECT DISTINCT objects._id as id,filename,category,filesize, content_type FROM objects" +
		" INNER JOIN categories ON objects.category=categories._id" +
		" WHERE (status=2 OR status=0 OR status=7 OR status=5) AND categories.state=1 AND objects.category<>1 ORDER BY filesize DESC, expire_date ASC";

		try {
			cur = MainActivity.getDB().rawQuery(sql, null);
		} catch (SQLException sqle) { 
			throw sqle;
		} 
		return cur;
	}
	
	/**
	 * For each candidate, content_type picks the path: 3 uses the zip directory, 4 or 8 use the
	 * web directory with .mht from KitKat on or .webarchivexml before it, and any other type uses
	 * the objects directory. Only when the path is a regular file and delete succeeds are the rows
	 * removed and the overlay item marked "deleted". Rows whose file is missing stay. Returns the
	 * number of files deleted; MainActivity.context must be a MainActivity.
	 */
	public int DeletePlayedObjects()
	{
		int i =0;
		MainActivity main= (MainActivity)MainActivity.context;
		Cursor cur=getObjectsDelete();
		ArrayList<String> delArr = new ArrayList<String>();
		
		cur.moveToFirst();
		// The loop is bounded by getCount, so an empty cursor runs no iterations even though
		// moveToFirst found no row.
		for(i=0;i<cur.getCount();i++)
		{
			String filename=cur.getString(cur.getColumnIndex("filename"));
			int id = cur.getInt(cur.getColumnIndex("id"));
			int cat = cur.getInt(cur.getColumnIndex("category"));	
			int type = cur.getInt(cur.getColumnIndex("content_type"));
			File object;
			switch(type)
			{
			case 3:
				object = new File(Settings.local_zip_dir.getPath()+"/"+filename);
				break;
			case 4:
			case 8:
				object = new File(Settings.local_web_dir.getPath()+"/"+filename+ ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? ".mht" : ".webarchivexml"));
				break;
			default:
				object = new File(Settings.local_objects_dir.getPath()+"/"+filename);
				break;
			}
			if(object.isFile() && object.delete())
			{ 
				// Deletion matches on filename, so every objects row sharing this filename goes,
				// not only the row with this id.
				deleteItem(SqlAdapter.OBJECTS_TABLE,"filename",new String[]{ filename });
				delArr.add(filename);
				main.displayObjects.changeDisplayedOverlayItem(cat,filename,"deleted");
			}
			cur.moveToNext();
		}
		cur.close();
		return delArr.size();
	}

	
	/**
	 * where is raw SQL inserted both in the sizesum subquery over objects alone and in the main
	 * WHERE over the join, so it must be valid in both places. Results are ordered nearest to
	 * cur_location first. This method applies no category state filter.
	 */
	public Cursor getImages(String where)
	{
		Cursor cur=null;
		double cur_lat=MainActivity.cur_location.getLatitude();
		double cur_lng=MainActivity.cur_location.getLongitude();
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		String query = "SELECT *, objects._id as id, categories.name_"+Settings.lang+" as cat_name" +						
		" , categories.icon AS cat_icon" +
		" , (SELECT SUM(filesize) from objects WHERE "+where+") AS sizesum "+
	" FROM objects"+
				" INNER JOIN categories ON objects.category=categories._id" +
				" WHERE "+ where+  
		" AND (expire_date>='"+today.format("%Y:%m:%d %H:%M:%S")+"')"+
				" ORDER BY abs(latitude-("+cur_lat+")) + abs(longitude-("+cur_lng+")) ASC";
		try {
			cur = MainActivity.getDB().rawQuery(query, null);
		} catch (SQLException sqle) {
			throw sqle;
		}   
		
		return cur;
	}
	
	/**
	 * Like getImages but returns a fixed, DISTINCT set of aliased columns, joins status for
	 * stat_icon, and keeps only active categories.
	 */
	public Cursor getObjectsByWhere(String where)
	{
		Cursor cur=null;
		
		double cur_lat=MainActivity.cur_location.getLatitude();
		double cur_lng=MainActivity.cur_location.getLongitude();
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		String query = "SELECT DISTINCT  objects._id as _id,  objects.filename as filename, objects.filesize as filesize, objects.url as url, objects.title as title, objects.category as category, objects.latitude as latitude, objects.longitude as longitude, objects.content_type as content_type, objects.owner as owner, objects.logo as logo, objects.info_0 as info_0" +
				", categories.name_"+Settings.lang+" as cat_name" +
				", categories.icon AS cat_icon" +
				", status.icon AS stat_icon" +
		", (SELECT SUM(filesize) from objects WHERE "+where+") AS sizesum "+
	" FROM objects"+
				" INNER JOIN categories ON objects.category=categories._id" + 
				" INNER JOIN status ON objects.status=status._id"+
				" WHERE "+ where+
				" AND categories.state=1 " +
		" AND (expire_date>='"+today.format("%Y:%m:%d %H:%M:%S")+"')"+
				" ORDER BY abs(latitude-("+cur_lat+")) + abs(longitude-("+cur_lng+")) ASC";
		try {
			cur = MainActivity.getDB().rawQuery(query, null);
		} catch (SQLException sqle) {
			throw sqle;
		}   
		
		return cur;
	}
	
	/**
	 * Returns the _id of the first users row; an empty table leaves no current row, and getInt
	 * then throws, so at least one user row is required.
	 */
	public int getUserID()
	{
		String query= "SELECT _id FROM  users";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(query, null);
			cur.moveToFirst();
		} catch (SQLException sqle) {
			throw sqle;
		}
		int userID= cur.getInt(0);
		cur.close();
		return userID;
	}
	
	/**
	 * Decodes the marker_0, marker_1 and marker_2 blobs of the first marker row for this country
	 * into BitmapDrawables, in that order. The list is empty when no row matches.
	 */
	public ArrayList<Drawable> getCountryMarkers(String country)
	{
		ArrayList<Drawable> drArr= new ArrayList<Drawable>();
		String query= "SELECT marker_0,marker_1,marker_2 FROM  marker WHERE country=?";
		Cursor cur=null;
		try {
			cur = MainActivity.getDB().rawQuery(query, new String[]{String.valueOf(country)});
		} catch (SQLException sqle) {
			throw sqle;
		}
		if(cur.getCount()>0)
		{
			cur.moveToFirst();
			// The query selects exactly three columns, so i runs from 0 to 2 and "marker_"+i names
			// each of them.
			for(int i=0;i<cur.getColumnCount();i++)
			{
				byte[] bmpA=cur.getBlob(cur.getColumnIndex("marker_"+String.valueOf(i)));
				Bitmap bmp=BitmapFactory.decodeByteArray(bmpA, 0, bmpA.length);
				Drawable dr= new BitmapDrawable(MainActivity.context.getResources(),bmp);
				drArr.add(dr);
			}
			
			return drArr;
		}
		else return drArr;
		
	}
}
