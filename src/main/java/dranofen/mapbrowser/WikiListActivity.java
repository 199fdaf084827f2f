/*
 * Lists stored wiki web items and lets the user pick one to show on the map, or delete several at
 * once. onCreate starts LoadListViewTask. Its onPreExecute reads the "list" extra and sets up the
 * list view, its background step queries the rows, and its onPostExecute attaches MyAdapter, or
 * shows a toast and finishes if nothing matched. MyAdapter keeps the checked rows by cursor
 * position in mIsChecked and mCheckedList. OnDelete reads both to remove the files, map markers
 * and database rows, then restarts the activity. Tapping a row's icon returns that item's
 * coordinates and file path to the caller and closes the list.
 */
package dranofen.mapbrowser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.db.SqlAdapter;

public class WikiListActivity extends ListActivity {
	private Menu menu;
	private Cursor cursor = null;
	ListView lv = null;
	/**
	 * Maps a checked row's position to its checkbox; OnDelete reads the filename and category tags
	 * from that view.
	 */
	private HashMap<Integer,CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
	/**
	 * Holds the cursor positions of checked rows; entries are added and removed together with
	 * mCheckedList.
	 */
	private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
	/**
	 * Holds title fields that have gained focus; bindView no longer rebinds their rows.
	 */
	private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
	private Bundle extras;
	static private View mLoadingView;
	static private View mContentView;
	/**
	 * Set from the "list" extra. "tn" switches the delete title, the file directory and the
	 * publish menu item; "objects" adds the owner to each row's info line.
	 */
	private String list;
	int cnt = 0;
	MyAdapter mListAdapter;

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		extras = getIntent().getExtras();
		context = this;
		// From Honeycomb on, execute() runs tasks one after another on a single thread; the thread
		// pool lets this load run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadListViewTask().execute();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mListAdapter = null;
	    lv = null;
	    // The query may not have assigned the cursor yet.
	    if(cursor!=null) cursor.close();
	    
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playlist_menu, menu);
		// list is set here because execute() runs onPreExecute synchronously inside onCreate,
		// which comes before the menu is built.
		if (list.equals("tn")) {
			menu.findItem(R.id.mi_publish).setVisible(true);
		} 
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; false leaves each one to default handling.
		return false;
		
		
	}
	
	public void OnDelete(View v) {
		ListView lv = getListView();
		
		// The dialog uses the context of the clicked view's parent.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(((View) v.getParent()).getContext());
 
		// set title
		alertDialogBuilder.setTitle(v.getResources().getString((list.equals("tn"))? R.string.sDelTN :  R.string.sDel));
 	   
	      	// set negative button
		alertDialogBuilder.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setPositiveButton(v.getResources().getString(R.string.sDel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SqlAdapter sa = new SqlAdapter();
				File dir;

				// Each entry in mIsChecked must have a CheckedTextView in mCheckedList. That
				// view's plain tag holds the row's position, its ibPOI tag the category and its
				// checkedView tag the filename.
				for(int i=0;i< mIsChecked.size();i++){
					CheckedTextView ctv = mCheckedList.get(mIsChecked.get(i));
			        String filename = (String) ctv.getTag(R.id.checkedView);
			        int cat = (Integer)ctv.getTag(R.id.ibPOI);
				
					// "tn" lists keep their files in the audio directory; the wiki's web content is
					// a saved web archive in the web directory, named as the downloads save it.
					if (list.equals("tn"))
			        	dir = Settings.local_audio_dir;
			        else
			        	dir = Settings.local_web_dir;
			        if(dir.exists()){
			            	// The extension depends on the SDK level: a file named "a" is deleted
			            	// as a.mht on KitKat and later, and as a.webarchivexml before that.
			            	File file = new File(dir,filename + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? ".mht" : ".webarchivexml"));
			            	if(file.exists()){
			            		file.delete();
			            	}
		            }
	            // The map marker is marked "deleted" and the map is redrawn, so the map changes
	            // without a reload.
	            MainActivity main = (MainActivity) MainActivity.context;
	            main.displayObjects.changeDisplayedOverlayItem(cat, filename, "deleted"); 
	            main.getMapView().invalidate();
            
	            // Deletes every objects row with this filename, not only the listed one.
	            sa.deleteItem("objects","filename", new String[]{filename});	            
				}
		        // Restarting with the same intent reruns the query, so deleted rows disappear from
		        // the list. The new list answers the caller's request in this one's place, so it is
		        // started before this one finishes and hands its result on.
		        Intent intent = getIntent();
		        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		        finish();
			}
		});
		alertDialogBuilder.setCancelable(false);
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
	class LoadListViewTask extends AsyncTask<String, Void, String> {

	/**
	 * Created once per task and dismissed in onPostExecute.
	 */
	ProgressDialog progressDialog = null;
	@Override
	protected void onPreExecute() {
		
		if(progressDialog == null){
			progressDialog = new ProgressDialog(WikiListActivity.this.context);
			progressDialog
				.setMessage("Synchronizing, please wait...");
			progressDialog.show();	
			progressDialog.setCanceledOnTouchOutside(false);
			// The user cannot cancel or dismiss the dialog, so it stays up until the load
			// finishes.
			progressDialog.setCancelable(false);
		}
	
		list  = extras.getString("list");
		// Multiple choice lets several rows be checked for OnDelete.
		lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setVisibility(View.VISIBLE);	
		setTitle(getResources().getString(R.string.wiki_list_title));
		
	}
	@Override
	protected String doInBackground(String... params) {
		// A cursor from an earlier load is closed before the field is replaced.
		if(cursor!=null) cursor.close();
		SqlAdapter sql = new SqlAdapter();

			// Selects content type 4 in category 8 whose status is 1, 2, 3 or 6.
			StringBuilder where = new StringBuilder();
			where.append("content_type=4 AND categories._id=8 ");
			
			where.append(" AND (status=1 OR status=6 OR status=2 OR status=3)");
			// The cursor is assigned on the worker thread; onPostExecute reads it on the UI thread
			// only after this method returns.
			cursor = sql.getObjectsByWhere(where.toString());
		
		return null;
    } 
	
	@Override
	protected void onPostExecute(final String result) {
		// With no rows the user gets a toast and the activity finishes; the dialog is still
		// dismissed below.
		if(cursor.getCount()>0){
			mListAdapter = new MyAdapter(context,cursor);
	        setListAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
		}
		else{
	          Toast.makeText(getApplicationContext(),R.string.no_files_caution, Toast.LENGTH_LONG).show();
			finish();
		}
			
		progressDialog.dismiss();

	}
} // LoadListViewTask
    /**
     * Binds one playlist row per cursor row and wires the checkbox, the title and the icon to the
     * activity's state.
     */
    class MyAdapter extends CursorAdapter {
		private int pos = 0;
		private Context context;

		@SuppressWarnings("deprecation")
		public MyAdapter(Context ctx, Cursor cur) {
			super(ctx,cur);
			context = ctx;
		}

		@Override
	    public View getView(int position, View convertView,
		        ViewGroup parent) {
			
	        // Each row gets a view of its own, never one recycled from another row: mCheckedList
	        // and mIsEdited keep row views, which must stay with their rows.
	        final View view = super.getView(position, null, parent);
			
			final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
			// The plain tag is the row's position, the same key the click handlers put in
			// mIsChecked.
			if(mIsChecked.contains(ctv.getTag()))
				ctv.setChecked(true);
			else
				ctv.setChecked(false);
			
	        return view;
	    }
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater comes from the activity, not from the context argument.
			LayoutInflater li = (LayoutInflater)WikiListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = li.inflate(R.layout.playlist_item, parent, false);
			return v;
		}

		@Override
		public void bindView( View view, final Context context, final Cursor cur) {
			final EditText tv_title = ((EditText) view.findViewById(R.id.tv_dnld_title));
			if(cur.getCount() > pos - 1 ){
				// A row whose title field has been focused is not rebound, so its typed text and
				// listeners stay in place.
				if(!mIsEdited.contains(tv_title)){
					final ImageButton butPOI = ((ImageButton) view.findViewById(R.id.ibPOI));
					final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
					TextView tv_info = (TextView) view.findViewById(R.id.tv_owner);
					
					String title = cur.getString(cur.getColumnIndex("title"));
					String filename = cur.getString(cur.getColumnIndex("filename"));
					// A row shown again after its title was edited shows the unsaved text.
					for (EditText et : mIsEdited) if (filename.equals(et.getTag())) title = et.getText().toString();
					int cat = cur.getInt(cur.getColumnIndex("category"));
					
					// The icon's tag is the position its click handler moves the cursor to. The
					// checkbox carries the position, the category and the filename for OnDelete.
					butPOI.setTag(cur.getPosition());
					ctv.setTag(cur.getPosition());
					ctv.setTag(R.id.ibPOI, cat);
					ctv.setTag(R.id.checkedView,filename);
					tv_title.setTag(filename);
					
					tv_title.setText((title.equals(""))? filename:title);
					// Example: filesize 2048 with list "tn" gives "(2048 " plus the bytes string
					// and ")". For "objects", the from-user string and the owner follow.
					tv_info.setText("("+cur.getString(cur.getColumnIndex("filesize")) + " " + (getResources().getString(R.string.bytes)+")" + " "+((list.equals("objects"))?getResources().getString(R.string.from_user)+" "+cur.getString(cur.getColumnIndex("owner")) :"")));
					// The icon uses the same fallback as the downloads list: logo, then stat_icon,
					// then cat_icon, skipping any that is null or under 100 bytes.
					byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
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
						Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32,
								false);
						butPOI.setImageBitmap(resizedBitmap);
					}
					// This and the title handler below both toggle the checkbox and keep
					// mIsChecked and mCheckedList in step, so each checked position has a view for
					// OnDelete.
					View.OnClickListener listen = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
									
							ctv.toggle();
							if(ctv.isChecked()){
					            mIsChecked.add((Integer) v.getTag());
					            // Here v is ctv itself, so the key is the position. mCheckedList
					            // is filled here so OnDelete can find the view.
					            mCheckedList.put((Integer) v.getTag(),ctv);
							}else{
					            mIsChecked.remove((Integer) v.getTag());
					            mCheckedList.remove((Integer) v.getTag());
							}

							
						}
					};
					ctv.setOnClickListener(listen);
					((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							ctv.toggle();
							if(ctv.isChecked()){
					            mIsChecked.add((Integer) ctv.getTag());
					            mCheckedList.put((Integer) ctv.getTag(),ctv);
							}else{
					            mIsChecked.remove((Integer) ctv.getTag());
					            mCheckedList.remove((Integer) ctv.getTag());
							}
				        }
					});
					tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                    @Override
	                    public void onFocusChange(View v, boolean hasFocus) {
		                    // once focused, bindView no longer overwrites this title
		                    if(hasFocus&&!mIsEdited.contains(v))
		                        mIsEdited.add(tv_title);
	                   }
					});
		// Returning false leaves the editor action to the default handling.
		tv_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	return false;
	    }
	});
				
	// Picks this row's item: it reads the row's location and file, returns them to the caller,
	// sends the "pbText" broadcast and finishes.
	butPOI.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							ImageButton butPOI = (ImageButton) v;
							Integer pos = (Integer)butPOI.getTag();
							// Moves the adapter's shared cursor; this is harmless because the
							// activity finishes at the end of this handler.
							cur.moveToPosition(pos);
							double lat = cur.getDouble(cur.getColumnIndex("latitude"));
							double lng = cur.getDouble(cur.getColumnIndex("longitude"));
							String filename = cur.getString(cur.getColumnIndex("filename"));
							String title = cur.getString(cur.getColumnIndex("title"));
			    	        String owner = cur.getString(cur.getColumnIndex("owner"));				    		

		    	        	int cat = cur.getInt(cur.getColumnIndex("category"));
							Intent in;
							in = new Intent(getApplicationContext(), MainActivity.class);
							in.putExtra("gp",new double[]{lat,lng});
							// Category 1 files live in the audio directory and all others in the
							// objects directory. Example: category 1 and "a" give the audio path
							// plus "/a".
							in.putExtra("path",(cat==1?Settings.local_audio_dir.getPath():Settings.local_objects_dir.getPath())+"/"+filename);
							// The caller gets the point as a two-element latitude, longitude array
							// under "gp" and the file path under "path".
							setResult(ActivityConstants.WIKI_LIST_ACTIVITY_RESULT,in);
							Intent inText = new Intent("pbText");
							inText.putExtra("element", "pb");
							// The text is the quoted title, or the filename when the title is
							// empty, followed by the from string and the owner.
							inText.putExtra("text", "'"
									+ ((title.equals("")) ? filename : title) + "'" + " "
							           +getResources().getString(R.string.from)+" "+owner);
				    		getApplicationContext().sendBroadcast(inText);
							finish();
				       }
					});

				}
			}
		}
    }
}
