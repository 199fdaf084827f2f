/*
 * Lists stored tracks or walks from the objects table. The user can check rows, rename them,
 * delete or publish the checked ones, or pick one to send back to MainActivity. The "list" extra
 * chooses the query: LoadListViewTask runs it off the UI thread, then hands the cursor to
 * MyAdapter, or closes the activity when no rows match. MyAdapter's click handlers fill three
 * shared collections. mIsChecked holds checked cursor positions in the order they were checked,
 * mCheckedList maps each position to its CheckedTextView, whose tag carries the file path, and
 * mIsEdited holds the title fields the user focused. The menu, delete and publish handlers read
 * paths from these, and onDestroy writes the edited titles back.
 */
package dranofen.mapbrowser.tracks;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.ActivityConstants;
import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;

public class TrackListActivity extends ListActivity {
    final String LOG_TAG = "IncomingCallReciever";
    Context context;
    /**
     * Set by doInBackground to 14 for "walks" and 15 for "my_tracks". bindView reads it to pick
     * the file directory. For any other list it stays 0, and rows then get the objects directory.
     */
    int category;
    private BroadcastReceiver brTelefony;
    private Cursor cursor = null;
    ListView lv = null;
    private ProgressDialog progressDialog;
    /**
     * Title fields the user has focused, each tagged with its row's file name. onDestroy saves
     * each one's text to the database.
     */
    private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
    /**
     * Keyed by cursor position, the same Integer stored in mIsChecked. Entries are added and
     * removed together with mIsChecked in the click handlers.
     */
    private HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
    /**
     * Holds boxed positions, so removal goes by value. The first element is the earliest row still
     * checked, and that is the row playCheckedItem returns.
     */
    private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
    MyAdapter mListAdapter;
    private Menu menu;
    private String list;
    int cnt = 0;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        context = this;

        // The starting intent must carry a "list" string, because later branches compare it with
        // "walks", "my_tracks" and "tn".
        list = getIntent().getExtras().getString("list");

        lv = getListView();
        // The ListView's own choice state is not consulted. Check state lives in mIsChecked and is
        // reapplied in MyAdapter.getView.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setVisibility(View.VISIBLE);

        if (list.equals("my_tracks")) {
        }
        // Only the walks list shows the share button.
        if (list.equals("walks")) {
            findViewById(R.id.ib_share).setVisibility(View.VISIBLE);
        }

        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.my_tracks_list);

        // From API 11, execute() runs tasks one at a time, so the thread pool is named explicitly
        // to let this load run in parallel with other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadListViewTask().execute();
        }

        // On each matching broadcast this registers phoneStateListener for call-state changes. The
        // listener only passes events to its superclass.
        brTelefony = new BroadcastReceiver() {
            private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                }
            };

            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int events = PhoneStateListener.LISTEN_CALL_STATE;
                tm.listen(phoneStateListener, events);
            }
        };

        // Matches the app-defined "telefony" action plus the phone-state and outgoing-call
        // actions. onDestroy unregisters this receiver, so the two calls must stay paired.
        IntentFilter intentFilter_tel = new IntentFilter("telefony");
        intentFilter_tel.addAction("android.intent.action.PHONE_STATE");
        intentFilter_tel.addAction("android.intent.action.NEW_OUTGOING_CALL");
        this.registerReceiver(brTelefony, intentFilter_tel);
    }

    public void onStart() {
        super.onStart();

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.tracklist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super call runs even after playCheckedItem has called finish().
        if (item.getItemId() == R.id.mi_track)
            playCheckedItem(item);
        return super.onOptionsItemSelected(item);
    }

    private void playCheckedItem(MenuItem item) {
        // With nothing checked, the menu item does nothing. Otherwise only mIsChecked.get(0), the
        // earliest checked row, is returned.
        if (!mIsChecked.isEmpty()) {
            // The full path comes from the R.id.checkedView tag that bindView sets from the
            // category and the file name.
            String filename = (String) mCheckedList.get(mIsChecked.get(0)).getTag(R.id.checkedView);

            Intent in = new Intent(getApplicationContext(), MainActivity.class);
            in.putExtra("trackpath", filename);
            setResult(ActivityConstants.TRACK_LIST_ACTIVITY_RESULT, in);
            finish();
        }
    }

    public void OnDelete(View v) {
        ListView lv = getListView();
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(((View) lv.getParent()).getContext());
        alertDialogBuilder.setTitle(v.getResources()
                .getString(list.equals("tn") ? R.string.sDelTN : R.string.sDel));
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setPositiveButton(v.getResources().getString(R.string.sDel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // For each checked row, the file is deleted, its layer is dropped from
                        // MainActivity's displayObjects, and its row is deleted from objects. The
                        // last two steps match by file name only.
                        SqlAdapter sa = new SqlAdapter();
                        for (int i = 0; i < mIsChecked.size(); i++) {
                            String filepath =
                                    (String) mCheckedList.get(mIsChecked.get(i)).getTag(R.id.checkedView);
                            File file = new File(filepath);
                            // A path that is missing or is a directory is skipped here, but its
                            // layer and database row are still removed.
                            if (file.isFile()) {
                                file.delete();
                            }
                            // MainActivity.context must hold the running MainActivity for this
                            // cast to succeed.
                            MainActivity main = (MainActivity) MainActivity.context;
                            main.displayObjects.deleteLayer(file.getName());
                            sa.deleteItem("objects", "filename", new
                                    String[]{file.getName()});
                        }
                        // Restarts this activity with the same intent, so the list reloads without
                        // the deleted rows. The new list answers the caller's request in this one's
                        // place, so it is started before this one finishes and hands its result on.
                        Intent i = TrackListActivity.this.getIntent();
                        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                        TrackListActivity.this.finish();
                    }
                });
        // Back and outside taps do not close the dialog, so the user must pick a button.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void OnPublish(View v) {
        MainActivity main = (MainActivity) MainActivity.context;
        // Each checked row gets status "3" in the database, and its overlay item is updated with
        // category 15 and the label "to publish". The activity then finishes without setting a
        // result.
        for (int i = 0; i < mIsChecked.size(); i++) {
            SqlAdapter sa = new SqlAdapter();
            String filename =
                    (String) mCheckedList.get(mIsChecked.get(i)).getTag(R.id.checkedView);
            File file = new File(filename);
            sa.updateRow("objects", "status", "3", "filename", new String[]{file.getName()});
            // The overlay is addressed by full path, while the database row above is matched by
            // bare file name.
            main.displayObjects.changeDisplayedOverlayItem(15, filename, "to publish");
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Every focused title is written, changed or not. For example, if the field for "a.gpx"
        // was focused and now reads "Park", the row whose filename is a.gpx gets the title "Park".
        SqlAdapter sa = new SqlAdapter();
        for (EditText et : mIsEdited) {
            String filename = (String) et.getTag();
            String title = et.getText().toString();
           sa.updateRow("objects", "title", title, "filename", new
                    String[]{filename});
        }
        mIsEdited.clear();
        unregisterReceiver(brTelefony);
        brTelefony = null;
        // The cursor belongs to this activity, so it is closed here once the list is gone.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        lv = null;

        super.onDestroy();
    }

    private class MyAdapter extends CursorAdapter {
        private Context context;
        /**
         * pos stays 0, so bindView's test cur.getCount() > -1 holds for any cursor, and whether a
         * row is rebound depends on mIsEdited alone.
         */
        private int pos = 0;

        public MyAdapter(Context ctx, Cursor cur) {
            super(ctx, cur);
            context = ctx;
        }

        /**
         * Each row gets a view of its own, never one recycled from another row: mCheckedList and
         * mIsEdited keep row views, which must stay with their rows. Check state is applied from
         * mIsChecked.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            try {
                view = super.getView(position, null, parent);
                CheckedTextView ctv = view.findViewById(R.id.checkedView);
                // ctv's tag is the Integer cursor position set in bindView, so contains() compares
                // positions.
                if (mIsChecked.contains(ctv.getTag())) {
                    ctv.setChecked(true);
                } else {
                    ctv.setChecked(false);
                }
            } catch (IllegalStateException ex) {
                ex.getMessage();
                view = parent;
            }
            return view;
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater li =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself.
            View v = li.inflate(R.layout.playlist_item, parent, false);
            return v;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cur) {
            final EditText tv_title = view.findViewById(R.id.tv_dnld_title);

            // A title field the user has focused is not rebound. This keeps its unsaved text from
            // being overwritten by the cursor's.
            if (cur.getCount() > pos - 1 && !mIsEdited.contains(tv_title)) {
                final ImageButton butPOI = view.findViewById(R.id.ibPOI);
                final CheckedTextView ctv = view.findViewById(R.id.checkedView);
                final TextView tv_info = view.findViewById(R.id.tv_owner);
                String title = cur.getString(cur.getColumnIndex("title"));
                String filename = cur.getString(cur.getColumnIndex("filename"));
                // A row shown again after its title was edited shows the unsaved text.
                for (EditText et : mIsEdited) if (filename.equals(et.getTag())) title = et.getText().toString();

                // The cursor position serves as the row key for the check collections, and
                // butPOI's click handler uses it to move the cursor back to this row.
                butPOI.setTag(cur.getPosition());
                ctv.setTag(cur.getPosition());
                // For example, in the my_tracks list a row with filename "x.gpx" gets
                // local_tracks_dir's path followed by "/x.gpx".
                ctv.setTag(R.id.checkedView,
                        (category == 15 ? Settings.local_tracks_dir.getPath() : Settings.local_objects_dir.getPath())
                                + "/" + filename);

                tv_title.setTag(filename);
                // A row with an empty title shows its file name instead.
                tv_title.setText(title.equals("") ? filename : title);
                // Shows the info_0 integer followed by the meters string, for example "(1200 "
                // plus that string plus ") ".
                tv_info.setText("(" + cur.getInt(cur.getColumnIndex("info_0"))
                        + " " + getResources().getString(R.string.meters) + ") ");

                // Icon fallback: stat_icon replaces logo when logo is null or shorter than 100
                // bytes, and cat_icon replaces the result by the same test. For example, a 40-byte
                // logo with a null stat_icon ends at cat_icon.
                byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
                if (bitmapdata == null) {
                    bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
                } else if (bitmapdata.length < 100) {
                    bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
                }
                if (bitmapdata == null) {
                    bitmapdata = cur.getBlob(cur.getColumnIndex("cat_icon"));
                } else if (bitmapdata.length < 100) {
                    bitmapdata = cur.getBlob(cur.getColumnIndex("cat_icon"));
                }
                // decodeByteArray returns null for data it cannot decode, and the button then
                // keeps the layout's image.
                Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                if (bm != null) {
                    // Scaled to 32×32 pixels without filtering.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
                    butPOI.setImageBitmap(resizedBitmap);
                }
                final View.OnClickListener cl = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }

                };
                LinearLayout ll = view.findViewById(R.id.filename);
                ll.setOnClickListener(cl);

                // The checkbox and the title's parent row toggle the same way, so a tap on either
                // updates both collections.
                ctv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ctv.toggle();
                        if (ctv.isChecked()) {
                            mIsChecked.add((Integer) v.getTag());
                            mCheckedList.put((Integer) v.getTag(), ctv);
                        } else {
                            // The Integer cast selects remove(Object), which removes the value.
                            // For example, with position 5 as the only entry, remove(5) as an int
                            // index would throw, while the boxed form removes the 5.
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
                            mIsChecked.add((Integer) ctv.getTag());
                            mCheckedList.put((Integer) ctv.getTag(), ctv);
                        } else {
                            mIsChecked.remove((Integer) ctv.getTag());
                            mCheckedList.remove((Integer) ctv.getTag());
                        }
                    }
                });
                tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // v is the title field itself, so each field is added to mIsEdited at most
                        // once.
                        if (hasFocus && !mIsEdited.contains(v)) {
                            mIsEdited.add(tv_title);
                        }

                    }
                });
                butPOI.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Moves the shared cursor to this row's position and reads its filename
                        // and category. Category 15 takes the tracks directory, 14 the objects
                        // directory, and any other value passes the bare file name.
                        final ImageButton butPOI = (ImageButton) v;
                        final Integer pos = (Integer) butPOI.getTag();
                        cur.moveToPosition(pos);
                        final String filename = cur.getString(cur.getColumnIndex("filename"));
                        final int cat = cur.getInt(cur.getColumnIndex("category"));
                        String path = filename;
                        if (cat == 15) {
                            path = Settings.local_tracks_dir.getPath() + "/" + filename;
                        }
                        if (cat == 14) {
                            path = Settings.local_objects_dir.getPath() + "/" + filename;
                        }
                        Intent in = new Intent(getApplicationContext(), MainActivity.class);
                        in.putExtra("trackpath", path);
                        setResult(ActivityConstants.TRACK_LIST_ACTIVITY_RESULT, in);
                        finish();
                        finish();

                    }
                });
            }
        }
    }

    public class LoadListViewTask extends AsyncTask<Void, Void, Void> {

        @Override
        // Runs on the UI thread before doInBackground(Params...)
        protected void onPreExecute() {
            // The dialog is created once and reused on later runs. It cannot be cancelled, so it
            // stays up until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Synchronizing, please wait...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
            // The title is a view change, so it is set here on the UI thread.
            if (list.equals("walks"))
                setTitle(getResources().getString(R.string.walks_list));
            if (list.equals("my_tracks"))
                setTitle(getResources().getString(R.string.my_tracks_list));
        }

        @Override
        // This method runs on a background thread and performs the actual task.
        protected Void doInBackground(Void... arg0) {
            // A cursor from an earlier load is closed before the field is replaced.
            if (cursor != null) {
                cursor.close();
            }
            SqlAdapter sql = new SqlAdapter();
            // For "walks" the clause becomes categories._id=14 AND filename LIKE '%.gpx' AND
            // (status=1 OR status=6 OR status=2 OR status=3). For "my_tracks" it is
            // categories._id=15 followed by the same status test.
            StringBuilder where = new StringBuilder();
            where.append("categories._id");
            if (list.equals("walks")) {
                where.append("=14");
                where.append(" AND filename LIKE '%.gpx'");
                category = 14;
            }

            if (list.equals("my_tracks")) {
                where.append("=15");
                category = 15;
            }
            where.append(" AND (status=1 OR status=6 OR status=2 OR status=3)");
            cursor = sql.getObjectsByWhere(where.toString());

            return null;
        }

        @Override
        protected void onPostExecute(Void curs) {
            // An empty result shows a toast and closes the list instead of showing it.
            if (cursor.getCount() > 0) {
                mListAdapter = new MyAdapter(TrackListActivity.this, cursor);
                setListAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            // Dismissal follows both branches, so the dialog never outlives the load.
            progressDialog.dismiss();
        }
    }

}
