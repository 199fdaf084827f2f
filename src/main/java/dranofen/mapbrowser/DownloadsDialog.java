/*
 * Lets the user choose which listed objects to download, then starts the download. The dialog is
 * built with a MainActivity context and a list of rows. In onCreate it hands that same list to a
 * DownloadsListAdapter, whose mIsChecked positions and size counters are read and written by the
 * select-all box and ChangeStatistics. The download button marks each row's status through the
 * adapter, inserts the rows into the database on a background thread, empties the shared list and
 * starts main.fileExchManager. When sizesum is 100000 or more, a confirmation alert comes first,
 * and its cancel button deletes status-0 object rows instead.
 */
package dranofen.mapbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dranofen.mapbrowser.db.SqlAdapter;

public class DownloadsDialog extends Dialog implements android.view.View.OnClickListener, 
DialogInterface.OnDismissListener {
	ListView lv ;
    CheckBox mCheckBox;
    CheckBox mMapOffline;
    DownloadsListAdapter mListAdapter;
	boolean bAllCheck = false;
	boolean bAllUnCheck = false;
	protected int sizesum;
	MainActivity main;
	private Button mDownload;
	ArrayList<ContentValues> arCV;

	/**
	 * The context is cast to MainActivity, so any other context throws ClassCastException here;
	 * the list is kept by reference and is cleared once its rows are inserted.
	 */
	public DownloadsDialog(Context context, ArrayList<ContentValues> arCV) {
		super(context);
		this.main = (MainActivity) context;
		this.arCV = arCV;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {

	}
	
    /**
     * all is a byte count, shown in Mb with two decimals: 2500000 gives "(2.50 Mb.)". The file
     * counts come from the adapter, so while mListAdapter is null only the size text changes.
     */
    public void ChangeStatistics(int all) {
        TextView tv_total_files = findViewById(R.id.tv_total_files);
        TextView tv_files_selected = findViewById(R.id.tv_files_selected);
        TextView tv_selected_size = findViewById(R.id.tv_selected_size);

        if (this.main.getResources().getText(R.string.total_files) != null && mListAdapter !=null) {
            tv_total_files.setText(this.main.getResources().getText(R.string.total_files) + ": " + String.valueOf(mListAdapter.getCount()));
        }
        if (this.main.getResources().getText(R.string.files_selected) != null && mListAdapter !=null) {
            tv_files_selected.setText(this.main.getResources().getText(R.string.files_selected) + ": " + String.valueOf(mListAdapter.mIsChecked.size()));
        }
        tv_selected_size.setText("(" + String.format("%.2f", ((float)all / 1000000)) + " Mb.)");
    }  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_list);
		lv = (ListView) findViewById(R.id.lv_downloads);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The adapter's constructor looks up this dialog's statistics views, so it must be created
		// after setContentView.
		mListAdapter = new DownloadsListAdapter(main, this, arCV);
		lv.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();

		setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

        // Select all checkbox
        mCheckBox = (CheckBox) findViewById(R.id.cb_all);
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				if (mListAdapter!=null) {
                    if (!cb.isChecked()) {
                        for(int i=0;i<mListAdapter.getCount();i++){
                            // Wrapping i in Integer.valueOf makes remove drop the value i;
                            // remove(int) would drop the element at index i instead.
                            if (mListAdapter.mIsChecked.contains(i)) {
                                mListAdapter.mIsChecked.remove(Integer.valueOf(i));
                            }
                        }
                        // Both branches pass the new size to ChangeStatistics and store it in
                        // selected_size, so a later row click adds to or subtracts from 0 or the
                        // full total.
                        ChangeStatistics(0);
                        mListAdapter.selected_size = 0;
                         } else {
                        for(int i=0;i<mListAdapter.getCount();i++){
                            if (!mListAdapter.mIsChecked.contains(i)) {
                                mListAdapter.mIsChecked.add(i);
                            }
                        }
                            ChangeStatistics(mListAdapter.total_filesize);
                            mListAdapter.selected_size = mListAdapter.total_filesize;
                    }
				}
                mListAdapter.notifyDataSetChanged();
			}
		});

		//Map of area offline
		mMapOffline= findViewById(R.id.cb_map_offline);
		// This checkbox mirrors the global Settings.isCacheManager flag and writes clicks straight
		// back to it.
		mMapOffline.setChecked(Settings.isCacheManager);
		mMapOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
					Settings.isCacheManager=cb.isChecked();
			}
		});

		View.OnClickListener POIbtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.OnClickSignUp(v);
			}
		};

		Button but_download = findViewById(R.id.but_download);
		but_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The threshold is in the same units as the sizes shown above, where 100000 is
				// 0.10 Mb; below it the download starts with no confirmation.
				if (sizesum<100000) {
					Thread downloadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Must run before the insert: it gives each row status 0 when its
								// position is checked and 7 otherwise.
								mListAdapter.ContentValuesChange();
								SqlAdapter sa = new SqlAdapter();
								if (!arCV.isEmpty()) {
									sa.insertObjectsItem(arCV);
									// Clearing also empties the adapter's data, since the dialog
									// and the adapter hold the same ArrayList.
									arCV.clear();
								}
								main.fileExchManager.startToExchange();
								main.CacheManagerRun();
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}, "Download Thread");
					downloadThread.start();

                    // The dialog closes at once while the thread keeps working.
                    cancel();
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(main);
					// set title
					alertDialogBuilder.setTitle(main.getResources().getString(R.string.pre_download) + String.format("%.2f", ((float)sizesum / 1000000)));
					// set dialog message
					alertDialogBuilder.setMessage(main.getResources().getString(R.string.pre_load_message));

					alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent inDisp = new Intent("marker");
							main.sendBroadcast(inDisp);

							SqlAdapter sa = new SqlAdapter();
							// Removes every row of the objects table with status "0", the status
							// that ContentValuesChange gives to checked rows.
							sa.deleteItem("objects", "status", new String[]{"0"});
						}
					});
					alertDialogBuilder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Marks and inserts the rows of arCV as the small download does, then
							// starts the exchange.
							Thread downloadThread = new Thread(new Runnable() {
								@Override
								public void run() {
									Intent inDebug = new Intent("pbText");
									inDebug.putExtra("element", "pb");
									inDebug.putExtra("text", "DownloadDialog fileExchManager.downloadRequestedAreaFiles");
									main.sendBroadcast(inDebug);

									try {
										mListAdapter.ContentValuesChange();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Unlike the short path, a failure in ContentValuesChange does
									// not stop the insert here, and CacheManagerRun is not called.
									if (!arCV.isEmpty()) {
										new SqlAdapter().insertObjectsItem(arCV);
										arCV.clear();
									}
									main.fileExchManager.startToExchange();
								}
							}, "Download Thread");
							downloadThread.start();

							Intent inDebug = new Intent("pbText");
							inDebug.putExtra("element", "pb");
							inDebug.putExtra("text", "DownloadDialog downloadThread.start()");
							main.sendBroadcast(inDebug);

							cancel();
						}
					});
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();

					// The download dialog closes as soon as the alert shows; the alert's buttons
					// still reach this instance's arCV and mListAdapter.
					cancel();
				}

			}
		});
	}

	private int getCheckedItemCount() {
		int cnt = 0;
		SparseBooleanArray positions = lv.getCheckedItemPositions();
		int itemCount = lv.getCount();

		for(int i=0; i<itemCount ; i++){
			if(positions.get(i))
				cnt++;
		}

		return cnt;
	}

	/**
	 * Colors a row and records its licence choice on the ContentValues stored under the
	 * R.id.ll_title tag: checked gives white text and licence 0, unchecked gives grey text and an
	 * empty licence.
	 */
	@Override
	public void onClick(View v) {
		CheckedTextView ctv = (CheckedTextView)v;
		ContentValues cv = (ContentValues)v.getTag(R.id.ll_title);
		if (ctv!=null){
			if(ctv.isChecked()) {
				ctv.setTextColor(Color.WHITE);
				cv.put("licence",0);
			}else{
				ctv.setTextColor(Color.parseColor("#c0c0c0"));
				cv.put("licence","");
			}
		}
	}
}
