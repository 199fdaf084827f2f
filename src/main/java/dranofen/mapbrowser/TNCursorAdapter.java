/*
 * Binds download rows from a cursor to list items, each with a title, an optional licence logo, an
 * icon and a checkbox. A row's checked state is held in mIsChecked as its _id, not as its
 * position. Clicking the checkbox flips the view, updates mIsChecked and then calls UpdateDB,
 * which writes the row's new status to the objects table. getView runs the normal bind and then
 * applies the stored checked state. onContentChanged is emptied so that a change in the cursor's
 * data does not trigger a requery.
 */
package dranofen.mapbrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.db.SqlAdapter;

/**
 * The two-argument CursorAdapter constructor used below is deprecated, and this annotation
 * silences that warning.
 */
@SuppressWarnings("deprecation")
class TNCursorAdapter extends CursorAdapter {
	private Context context;
	private int pos = 0;
	private String list;
	/**
	 * Maps a cursor position to the checkbox bound at that position; bindView fills it.
	 */
	public  HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
	/**
	 * Holds the _id values of checked rows; getView reads it to restore check marks and UpdateDB
	 * reads it before writing.
	 */
	public  ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
	/**
	 * bindView skips any row whose title field is in this list, so its text is not overwritten.
	 */
	private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
	public TNCursorAdapter(Context ctx, Cursor cur) {
		super(ctx, cur);
		this.context = ctx;
		
	    // Prechecks rows whose licence column is 0 by adding their _id. The cursor is left on its
	    // last row; an empty cursor adds nothing.
	    if(cur.moveToFirst())
		do{
    		int id = cur.getInt(cur.getColumnIndex("_id"));
    		int cnt = cur.getInt(cur.getColumnIndex("licence"));
    		int status = cur.getInt(cur.getColumnIndex("licence"));
    		    if(status == 0 && cnt == 0){
	    			if(!mIsChecked.contains(id))
	    				mIsChecked.add(id);
	    			else
	    				if(mIsChecked.contains(id))
	    					mIsChecked.remove(id);	    				
	    		}
		}while(cur.moveToNext());
	}

    /**
     * The two-argument constructor turns on auto-requery. With this method left empty, content
     * changes no longer requery the cursor, so the rows and mIsChecked stay as they are.
     */
    @Override
    public void onContentChanged (){
    	
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// super.getView calls newView or bindView first, so the _id tag read below is the current
		// row's. A recycled view still carries the previous row's check mark, so the state is set
		// in both cases.
		View view = super.getView(position, convertView, parent);
		
		CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.cb_is_copyright);
		if(mIsChecked.contains(ctv.getTag(R.id.cb_is_copyright)))
    		ctv.setChecked(true);
		else
    		ctv.setChecked(false);

		return view;
	}
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = li.inflate(R.layout.downloads_list_item, parent, false);
	    CheckedTextView ctv = (CheckedTextView) v
				.findViewById(R.id.cb_is_copyright);
	    // The id is added or removed before UpdateDB runs, because UpdateDB only writes when the
	    // list agrees with the checkbox.
	    ctv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                final CheckedTextView ctv = (CheckedTextView) v;
				
				ctv.toggle();
	    		if(ctv.isChecked())
	    			mIsChecked.add((Integer) v.getTag(R.id.cb_is_copyright));
	    		else
	    			mIsChecked.remove((Integer) v.getTag(R.id.cb_is_copyright));
	    		
				UpdateDB(((CheckedTextView) v));
			}
		});
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, final Cursor cur) {
		final EditText tv_title = ((EditText) view.findViewById(R.id.tv_dnld_title));
		if(cur.getCount() > pos - 1 ){

		// A title field in mIsEdited keeps its text and tags, and the rest of the row is not
		// rebound either.
		if(!mIsEdited.contains(tv_title)){
			final ImageButton butPOI = ((ImageButton) view.findViewById(R.id.ibPOI));
			final ImageView ivCopyright = ((ImageView) view.findViewById(R.id.iv_copyright));

		    final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.cb_is_copyright);
			String title = cur.getString(cur.getColumnIndex("title"));
			String filename = cur.getString(cur.getColumnIndex("filename"));
			int licence = cur.getInt(cur.getColumnIndex("licence"));
			// This _id tag is the key for getView, both click handlers and the where argument in
			// UpdateDB.
			ctv.setTag(R.id.cb_is_copyright,cur.getInt(cur.getColumnIndex("_id")));
			tv_title.setTag(filename);
			
			tv_title.setText((title.equals(""))? filename:title);

			byte[] bitmapdata;
			// The licence logo is drawn only for rows with a nonzero licence. If the blob does not
			// decode, decodeByteArray returns null and the image is left as it was.
			if(licence !=0){
				bitmapdata = cur.getBlob(cur.getColumnIndex("lic_logo"));
				Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);
				if (bm != null) {
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32,
							false);
					ivCopyright.setImageBitmap(resizedBitmap);
				}			
			}
			
		// The icon falls back in order: logo, then stat_icon if logo is null or under 100 bytes,
		// then cat_icon under the same test. Example: a 60-byte logo with a null stat_icon ends on
		// cat_icon.
		bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
		if(bitmapdata == null)
			bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
		else if(bitmapdata.length < 100)
			bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
		
		if(bitmapdata == null)
			bitmapdata = cur.getBlob(cur.getColumnIndex("cat_icon"));
		else if(bitmapdata.length < 100)
			bitmapdata = cur.getBlob(cur.getColumnIndex("cat_icon"));		
		

		Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
				bitmapdata.length);
		if (bm != null) {
			// Icons are scaled to 32×32 pixels without filtering, whatever their source size.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32,
					false);
			butPOI.setImageBitmap(resizedBitmap);
		}

		// The key is the cursor position, not the _id, so this map and mIsChecked use different
		// keys.
		mCheckedList.put(cur.getPosition(), ctv);
		View.OnClickListener listen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 final CheckedTextView ctv = (CheckedTextView) v;
					
					ctv.toggle();
		    		if(ctv.isChecked())
		    			mIsChecked.add((Integer) v.getTag(R.id.cb_is_copyright));
		    		else
		    			mIsChecked.remove((Integer) v.getTag(R.id.cb_is_copyright));
		    		
					UpdateDB(((CheckedTextView) v));			}
		};
		((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final CheckedTextView ctv = (CheckedTextView) v.findViewById(R.id.checkedView);
				if(ctv!=null){
					ctv.toggle();
		    		if(ctv.isChecked())
		    			mIsChecked.add((Integer) ctv.getTag(R.id.cb_is_copyright));
		    		else
		    			mIsChecked.remove((Integer) ctv.getTag(R.id.cb_is_copyright));
		    		
				}
			}	
		});						
		}
		
		}		
	}
	/**
	 * Adds every _id not already present, so each checked id is in the list once; an empty cursor
	 * adds nothing.
	 */
	public void AddAllItems(Cursor cur){
		if(cur.moveToFirst())
		do{
    		int id = cur.getInt(cur.getColumnIndex("_id"));
    		if(!mIsChecked.contains(id)) mIsChecked.add(id);	
		}while(cur.moveToNext());
	}

	public void UpdateDB(CheckedTextView ctv){
		try {
			SqlAdapter sa = new SqlAdapter();
			String whereArg = String.valueOf(ctv.getTag(R.id.cb_is_copyright));
			// Checked rows get status 0 and unchecked rows get status 7, matched on the _id tag.
			// The click handler has already added or removed the id, so the list is only read here.
			if(ctv.isChecked()){
				if(mIsChecked.contains((Integer) ctv.getTag(R.id.cb_is_copyright)))
					sa.updateRow("objects","status","0","_id",new String[]{whereArg});
			}else{
				if(!mIsChecked.contains( (Integer) ctv.getTag(R.id.cb_is_copyright)))
					sa.updateRow("objects","status","7","_id",new String[]{whereArg});
			}		
		} catch (SQLException sqle) {
			// The SQLException is rethrown unchanged to the click handler that called this method.
			throw sqle;
		}
	}
}
