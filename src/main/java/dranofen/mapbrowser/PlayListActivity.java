/*
 * Lists saved audio objects from the local database, either general audio files or the user's own
 * entries depending on the "list" extra, and lets the user check rows and act on them. A
 * background task loads the cursor and hands it to a CursorAdapter. Each binding records the row
 * position, category and filename in view tags, and each check records the position in mIsChecked.
 * Playing, deleting and publishing all walk mIsChecked in the order rows were checked, and they
 * share the audio manager with the main screen. A receiver registered in onStart hooks a
 * call-state listener that pauses playback while the phone rings.
 */
package dranofen.mapbrowser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.audio.TNAudioManager;
import dranofen.mapbrowser.db.SqlAdapter;

public class PlayListActivity extends ListActivity {
	private Cursor cursor = null;
	Context context;
	ListView lv = null;
	/**
	 * Both collections are keyed by the Integer tag of the checked view, which bindView sets to
	 * the row's cursor position; the row's category is kept under the ibPOI tag key.
	 */
	private HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
	/**
	 * Row positions in the order the user checked them; this order sets the order of playback,
	 * deletion and publishing.
	 */
	private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
	/**
	 * Title fields that have gained focus at least once; onDestroy writes each one's text back to
	 * the database by filename.
	 */
	private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
	private String list;
	private Bundle b;
	private BroadcastReceiver brTelefony;
	private Menu menu;
	/**
	 * Index into mIsChecked of the next file to play; it is advanced after each start and reset to
	 * 0 by the Play item or after the last file.
	 */
	int cnt = 0;
	MyAdapter mListAdapter;
    private static View mLoadingView;
    private static View mContentView;
    private static long mShortAnimationDuration;

	/**
	 * Set from MainActivity in onPreExecute and cleared in onDestroy, so the call-state listener
	 * checks it for null.
	 */
	public static TNAudioManager audioManager=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playlist);
		
		b = getIntent().getExtras();
		context = this;
		
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this load
		// run alongside other tasks. Either way onPreExecute runs before the call returns, so list
		// is set before the options menu is built.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		else
			new LoadListViewTask().execute();	
		
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// prepare to listen incoming calls
		brTelefony = new BroadcastReceiver() {
			// One listener instance is kept, so each broadcast re-registers the same object with
			// TelephonyManager.
			private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					try {
						// A ringing call pauses playback and an idle state resumes it. The two
						// checks sit in separate try blocks so an error in one does not skip the
						// other.
						if (TelephonyManager.CALL_STATE_RINGING == state) {
							if(audioManager!=null) audioManager.pausePlayFile();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (state == TelephonyManager.CALL_STATE_IDLE) { // трубка
																			// положена
																			// (завершение
																			// звонка
							if(audioManager!=null)audioManager.continuePlayFile(); // продолжить
																				// проигрывание
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					super.onCallStateChanged(state, incomingNumber); // продолжить
																		// слушать
				}
			};

			@Override
			public void onReceive(Context context, Intent intent) {
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int events = PhoneStateListener.LISTEN_CALL_STATE;
				// The listener is attached only when one of the filtered broadcasts arrives, not
				// when the receiver is registered.
				tm.listen(phoneStateListener, events);

			}
		};
		IntentFilter intentFilter_tel = new IntentFilter("telefony"); // делаем
																		// фильтр
																		// на
																		// свои
																		// действия
																		// свои
																		// события
		intentFilter_tel.addAction("android.intent.action.PHONE_STATE");
		intentFilter_tel.addAction("android.intent.action.NEW_OUTGOING_CALL");
		registerReceiver(brTelefony, intentFilter_tel); // регистрируем
														// receiver=оповещение
														// = слушать

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.playlist_menu, menu);
		
		// The Publish item appears only for the "tn" list.
		if (list.equals("tn"))
			menu.findItem(R.id.mi_publish).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.mi_play:		
			// Play always starts from the first checked row. If something is playing,
			// playCheckedItem stops it instead, so the same item acts as play and stop.
			cnt=0;			
			playCheckedItem(item);
			break;
		case R.id.mi_next:
			// Next works only while a file plays. Since cnt already points past the current file,
			// stopping and calling playCheckedItem moves on to the next checked entry.
			try {
				if(audioManager.isFilePlaying()){
					audioManager.stopPlayFile();	
					playCheckedItem(item);
					}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.mi_publish:
			OnPublish(null);
			break;
		}
		// Always false, even for handled items.
		return res;
	}
	private void playCheckedItem(final MenuItem item) {
		
		
			// Stops instead of playing when a file is already playing, or when cnt has run past
			// the checked rows (for example, none checked: size 0 <= cnt 0).
			if (audioManager.isFilePlaying() || mIsChecked.size()<=cnt) {
				
				
				try {
					audioManager.stopPlayFile();
					menu.findItem(R.id.mi_play).setIcon(R.drawable.ic_play);
					} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
			try {
				
			// The filename comes from the view tag set in bindView, looked up by the checked
			// position. For example, with mIsChecked [2, 0] and cnt 0, row 2's file plays first.
			String filename = (String)mCheckedList.get(mIsChecked.get(cnt)).getTag(R.id.checkedView);
			String path = null;
			
			// The folder depends on the list type: object files for "objects", audio files for
			// "tn".
			if (list.equals("objects"))
				path=Settings.local_objects_dir.getPath();
			if (list.equals("tn"))
				path=Settings.local_audio_dir.getPath();
			
			audioManager.playFile(path+"/"+filename);					
			// Only the Play item switches to the pause icon; Next keeps its own icon.
			if(item.getItemId()==R.id.mi_play)
				item.setIcon(R.drawable.ic_pause);
		    // Increments only after playFile succeeds. With [2, 0], cnt becomes 1, the completion
		    // listener then plays row 0 and sets cnt to 2, and the next completion resets cnt to
		    // 0.
		    cnt++;
			} catch (IllegalStateException e) {
			e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
			}	
	
			// The listener is replaced on every call. cnt already points past the finished file, so
			// on completion it chains to the entry at cnt, or resets cnt to 0 after the last one.
			audioManager.getMP().setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							item.setIcon(R.drawable.ic_play);
						if(cnt<mIsChecked.size())playCheckedItem(item);
						else cnt=0;							
						}
					});

	}

	public void OnDelete(View v) {

		getListView();

		// The dialog title asks about deleting entries for "tn" lists and files otherwise. It is
		// not cancelable, so only its two buttons close it.
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
				((View) v.getParent()).getContext());
		alertDialogBuilder
				.setTitle(v.getResources().getString(
						list.equals("tn") ? R.string.sDelTN : R.string.sDel));

		alertDialogBuilder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		alertDialogBuilder.setPositiveButton(
				v.getResources().getString(R.string.sDel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						SqlAdapter sa = new SqlAdapter();
						// For each checked row, the file is removed from disk if it exists, its
						// map marker is set to "deleted" and redrawn, and its database row is
						// deleted by filename.
						for (int i = 0; i < mIsChecked.size(); i++) {
							CheckedTextView ctv = mCheckedList
									.get(mIsChecked.get(i));
							String filename = (String) ctv
									.getTag(R.id.checkedView);
							int cat = (Integer) ctv.getTag(R.id.ibPOI);
							File dir;
							// "tn" files live in the audio folder and all others in the objects
							// folder, matching the folder chosen for playback.
							if (list.equals("tn"))
								dir = Settings.local_audio_dir;
							else
								dir = Settings.local_objects_dir;

							if (dir.exists()) {
								File file = new File(dir, filename);

								if (file.exists()) {							
									file.delete();
								}
							}
							// The map's overlay is reached through the main screen's static
							// context, so the map shows the deletion without a reload.
							MainActivity main = (MainActivity) MainActivity.context;

							main.displayObjects.changeDisplayedOverlayItem(cat,
									filename, "deleted");
							main.getMapView().invalidate();
							sa.deleteItem("objects", "filename",
									new String[] { filename });

						}
						// Restarting with the same intent reloads the list from the database. The new
						// list answers the caller's request in this one's place, so it is started
						// before this one finishes and hands its result on.
						Intent intent = getIntent();
						
						
						startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
						
						finish();
						
					}
				});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Marks every checked row for publishing by setting its database status to 3 and relabelling
	 * its map marker "to publish", then closes the list.
	 */
	public void OnPublish(View v) {
		final MainActivity main = (MainActivity) MainActivity.context;

		for (int i = 0; i < mIsChecked.size(); i++) {

			SqlAdapter sa = new SqlAdapter();

			CheckedTextView ctv = mCheckedList.get(mIsChecked
					.get(i));
			String filename = (String) ctv.getTag(R.id.checkedView);
			int cat = (Integer) ctv.getTag(R.id.ibPOI);
			sa.updateRow("objects", "status", "3", "filename",
					new String[] { filename });

			main.displayObjects.changeDisplayedOverlayItem(cat, filename,
					"to publish");
		}
		finish();
	}

	@Override
	public void onDestroy() {
		
		 // Saves edited titles before teardown. Each field's tag is its filename, set in bindView,
		 // and the current text is written to that row's title.
		 SqlAdapter sa = new SqlAdapter();
		 for(EditText et:mIsEdited){
			 String filename =(String) et.getTag();
			 String title = et.getText().toString();
			 sa.updateRow("objects", "title",
						title, "filename", new String[] {filename});
		 }
		 mIsEdited.clear();
		 
		// Unregisters the call-state receiver registered in onStart.
		unregisterReceiver(brTelefony);
		brTelefony=null;
		
		audioManager=null;
		
		if (cursor != null) {
			if (!cursor.isClosed())
				cursor.close();
			cursor = null;
		}
		lv = null;

	
		super.onDestroy();
	}

	/**
	 * Binds one cursor row per list item. bindView also wires the row's check, title-focus and
	 * icon-click listeners, and these listeners update the activity's checked and edited
	 * collections.
	 */
	class MyAdapter extends CursorAdapter {
		private int pos = 0;
		private Context context;
		

		public MyAdapter(Context ctx, Cursor cur) {
			super(ctx, cur);
			this.context = ctx;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row gets a view of its own, never one recycled from another row: mCheckedList
			// and mIsEdited keep row views, which must stay with their rows.
			View view = super.getView(position, null, parent);
			// super.getView has already called bindView, so the tag read here is this row's cursor
			// position.
			CheckedTextView ctv = (CheckedTextView) view
					.findViewById(R.id.checkedView);
			// The checked state of a new view is applied from mIsChecked.
			if (mIsChecked.contains(ctv.getTag()))
				ctv.setChecked(true);
			else
				ctv.setChecked(false);
			return view;
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.playlist_item, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, final Context context, final Cursor cur) {
			final EditText tv_title = (EditText) view.findViewById(R.id.tv_dnld_title);
			// Title fields already in mIsEdited are not re-bound, so they keep the user's unsaved
			// text instead of being reset from the cursor.
			if(cur.getCount()>pos-1&&!mIsEdited.contains(tv_title)){
			final ImageButton butPOI = (ImageButton) view
					.findViewById(R.id.ibPOI);
			final CheckedTextView ctv = (CheckedTextView) view
					.findViewById(R.id.checkedView);
			final TextView tv_info = (TextView) view.findViewById(R.id.tv_owner);		
			
			String filename = cur.getString(cur.getColumnIndex("filename"));
			String title = cur.getString(cur.getColumnIndex("title"));
			// A row shown again after its title was edited shows the unsaved text.
			for (EditText et : mIsEdited) if (filename.equals(et.getTag())) title = et.getText().toString();
			final int cat = cur.getInt(cur.getColumnIndex("category"));

				// The cursor position is the key the click handlers use for mIsChecked and
				// mCheckedList, and the icon uses it to move the cursor back to this row.
				butPOI.setTag(cur.getPosition());
				ctv.setTag(cur.getPosition());
				ctv.setTag(R.id.ibPOI, cat);
				ctv.setTag(R.id.checkedView, filename);
				tv_title.setTag(filename);
				// An empty title falls back to the filename.
				tv_title.setText(title.equals("") ? filename : title);
				
				// Shows, for example, "(2048 bytes) ", followed for "objects" lists by the owner's
				// name.
				tv_info.setText("("
						+ cur.getString(cur.getColumnIndex("filesize")) + " "
						+ getResources().getString(R.string.bytes) + ") "
						+ (list.equals("objects") ? getResources().getString(
								R.string.from_user)
								+ " "
								+ cur.getString(cur.getColumnIndex("owner"))
								: ""));

				// Picks an icon from logo, then stat_icon, then cat_icon, moving on when a blob is
				// null or shorter than 100 bytes. For example, a 40-byte logo and a null stat_icon
				// lead to cat_icon.
				byte[] bitmapdata = cur.getBlob(cur
						.getColumnIndex("logo"));

				if (bitmapdata == null) {
					bitmapdata = cur.getBlob(cur
							.getColumnIndex("stat_icon"));
				} else if (bitmapdata.length < 100)
					bitmapdata = cur.getBlob(cur
							.getColumnIndex("stat_icon"));
				if (bitmapdata == null) {
					bitmapdata = cur.getBlob(cur
							.getColumnIndex("cat_icon"));
				} else if (bitmapdata.length < 100)
					bitmapdata = cur.getBlob(cur
							.getColumnIndex("cat_icon"));
				Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);
				// If no image decodes, the button keeps the image from the layout; a decoded one
				// is scaled to 32x32 pixels.
				if (bm != null) {
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32,
							32, false);
					butPOI.setImageBitmap(resizedBitmap);
				}
				

				ctv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctv.toggle();
						if (ctv.isChecked()) {
							// The Integer cast makes remove in the else branch call
							// remove(Object), which drops the position by value rather than by
							// index.
							mIsChecked.add((Integer) v.getTag());
							mCheckedList.put((Integer) v.getTag(), ctv);
						} else {
							mIsChecked.remove((Integer) v.getTag());
							mCheckedList.remove((Integer) v.getTag());
						}
					}

				});
				((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ctv.toggle();
							if (ctv.isChecked()) {
								// Tapping the title row toggles the same checkbox and updates the
								// same collections as tapping the checkbox itself.
								mIsChecked.add((Integer) ctv.getTag());
								mCheckedList.put((Integer) ctv.getTag(), ctv);
							} else {
								mIsChecked.remove((Integer) ctv.getTag());
								mCheckedList.remove((Integer) ctv.getTag());
							}
						}

					});
				tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus){
						// Adds the field on its first focus only; contains keeps duplicates out of
						// the save loop in onDestroy.
						if(hasFocus&&!mIsEdited.contains(v))mIsEdited.add(tv_title);			
					}
				});
				tv_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning false leaves the editor action to the default handling.
						return false;
					}
				});
				
			
			butPOI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				

					ImageButton butPOI = (ImageButton) v;
					Integer pos = (Integer) butPOI.getTag();
					// Moves the adapter's shared cursor to this row to read its coordinates.
					// Binding later rows positions the cursor again, so the move does not affect
					// how they are shown.
					cur.moveToPosition(pos);
					double lat = cur.getDouble(cur
							.getColumnIndex("latitude"));

					double lng = cur.getDouble(cur
							.getColumnIndex("longitude"));
					String filename = cur.getString(cur
							.getColumnIndex("filename"));
					String title = cur.getString(cur
							.getColumnIndex("title"));
					String owner = cur.getString(cur
							.getColumnIndex("owner"));
					int cat = cur.getInt(cur.getColumnIndex("category"));

					double[] gp = new double[] {
							lat, lng };

					Intent in = new Intent(getApplicationContext(),
							MainActivity.class);
					in.putExtra("gp", gp);
					// Category 1 files are in the audio folder and all others in the objects
					// folder.
					in.putExtra("path", (cat == 1 ? Settings.local_audio_dir
							.getPath() : Settings.local_objects_dir.getPath())
							+ "/" + filename);
					// The caller receives the coordinates and file path as the result. A "pbText"
					// broadcast then sends the player the text "'title' from owner", using the
					// filename when the title is empty.
					setResult(ActivityConstants.PLAY_LIST_ACTIVITY_RESULT, in);
					Intent inText = new Intent("pbText");
					inText.putExtra("element", "player");
					inText.putExtra("text", "'"
							+ (title.equals("") ? filename : title) + "'" + " "
							+ getResources().getString(R.string.from) + " "
							+ owner);
					
					getApplicationContext().sendBroadcast(inText);
					PlayListActivity.this.finish();
					
				}
			});
		}
		}
	}

	/**
	 * Loads the rows off the UI thread. onPreExecute reads the list type and prepares the view,
	 * doInBackground queries the database, and onPostExecute either attaches the adapter or leaves
	 * when there are no rows.
	 */
	class LoadListViewTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			// The dialog can't be dismissed by the user; onPostExecute closes it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Synchronizing, please wait...");
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}
			list = b.getString("list");
			// Views change on the UI thread only, so the title and the Publish button are set here.
			if (list.equals("objects"))
				setTitle(getResources().getString(R.string.audio_files_list));
			if (list.equals("tn")) {
				setTitle(getResources().getString(R.string.my_tn_list));
				findViewById(R.id.ib_share).setVisibility(ImageButton.VISIBLE);
			}
			 lv = getListView();
				lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				// Shares the main screen's audio manager, so playback here uses the same player.
				audioManager=MainActivity.audioManager;
				lv.setVisibility(ListView.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Closes any cursor from an earlier load before replacing it.
			if(cursor!=null)cursor.close();
			
		

			SqlAdapter sql = new SqlAdapter();
			StringBuilder where = new StringBuilder();
			// Builds the WHERE clause. For "tn" it reads "(categories._id=1) AND (status=1 OR
			// status=6 OR status=2 OR status=3)"; for "objects" it selects content type 1 outside
			// category 1.
			if (list.equals("objects")) {
				where.append("content_type=1 AND categories._id<>1 ");

			}
			if (list.equals("tn")) {
				where.append("(categories._id=1)");
			}

			where.append(" AND (status=1 OR status=6 OR status=2 OR status=3)");
			cursor = sql.getObjectsByWhere(where.toString());

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result shows a notice and closes the screen rather than an empty list.
			if(cursor.getCount()>0){
				mListAdapter = new MyAdapter(context, cursor);
		

				setListAdapter(mListAdapter);
				
				mListAdapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
				finish();
			}
			// Picks the header text by list type; "walks" has a header here but no query branch
			// above.
			int res = 0;
			if (list.equals("objects"))
				res = R.string.audio_files_list;
			else if (list.equals("tn"))
				res = R.string.my_tn_list;
			else if (list.equals("walks"))
				res = R.string.my_walks;
			final TextView tv = (TextView) findViewById(R.id.tv_title);	
			tv.setText(res);
			progressDialog.dismiss();

		}
	}

}
