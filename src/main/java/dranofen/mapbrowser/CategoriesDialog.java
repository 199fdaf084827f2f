/*
 * Shows a dialog listing categories read through SqlAdapter, one checkable row each, and keeps the
 * set of enabled category ids in mIsChecked. The adapter seeds that set from each row's state
 * column, where 1 means on. Tapping a row goes through UpdateDB, which flips the row, writes the
 * new state to the categories table, turns the matching layer of main.displayObjects on or off and
 * redraws the objects. The "all" checkbox sets bAllCheck or bAllUnCheck and attaches the adapter
 * again, so every row bound afterwards is forced to the checkbox state and written through
 * UpdateDB. The context passed in must be a MainActivity.
 */
package dranofen.mapbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.db.SqlAdapter;

public class CategoriesDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnDismissListener {

	/**
	 * Bulk flags: while either is set, bindView drives rows from the "all" checkbox and getView no
	 * longer restores them from mIsChecked.
	 */
	boolean bAllCheck = false;
	boolean bAllUnCheck = false;
	CheckBox mCheckBox;

	CategoryListAdapter mListAdapter;

	/**
	 * Ids of enabled categories, matched against each row's id tag.
	 */
	private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
	/**
	 * Row views of checked categories, by id, used by onClick to recolor the row.
	 */
	private HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();

	Cursor cursor_cat;

	MainActivity main;
	ListView lv;

	public CategoriesDialog(Context context) {
		super(context);
		this.main = (MainActivity) context;
		// Must precede setContentView in onCreate, as Android requires window features to be
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// Leaves the dialog in bulk-uncheck mode, so the next bind of each row goes through
		// UpdateDB.
		bAllUnCheck = true;
		bAllCheck = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.categories_list);
		// Syncs the "all" checkbox with the list; not attached to the list
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				CheckBox chk = (CheckBox) findViewById(R.id.cb_all);

				int checkedItemCount = getCheckedItemCount();

				// The box is ticked only when every row is checked, for example 5 rows with 5
				// checked positions.
				if (lv.getCount() == checkedItemCount) {
					chk.setChecked(true);
				} else {
					chk.setChecked(false);
				}
			}
		};
		mCheckBox = ((CheckBox) findViewById(R.id.cb_all));
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The two flags are always opposite and follow the checkbox's new state.
				bAllUnCheck = mCheckBox.isChecked() ? false : true;
				bAllCheck = mCheckBox.isChecked() ? true : false;
				
				// Attaching the adapter again rebinds the visible rows, which makes bindView apply
				// the bulk state to each.
				lv.setAdapter(mListAdapter);
				
			}
		};
		mCheckBox.setOnClickListener(clickListener);

		lv = (ListView) findViewById(R.id.lv_downloads);

		SqlAdapter sa = new SqlAdapter();
		// The adapter reads the _id, state, icon and name columns from this cursor.
		cursor_cat = sa.getCategories();
		
		
		
		mListAdapter = new CategoryListAdapter(main, cursor_cat);
		lv.setAdapter(mListAdapter);
		
	}

	/**
	 * Counts positions 0 to count-1 that the list reports as checked.
	 */
	private int getCheckedItemCount() {
		int cnt = 0;
		SparseBooleanArray positions = lv.getCheckedItemPositions();
		int itemCount = lv.getCount();
		for (int i = 0; i < itemCount; i++) {
			if (positions.get(i)) {
				cnt++;
			}
		}
		return cnt;
	}

	@Override
	public void onClick(View v) {
		// Finds the row by the category id stored in the clicked view's tag, colors it white if
		// checked or gray if not, and records the id.
		CheckedTextView ct = mCheckedList.get(v
				.getTag(R.id.cb_is_copyright));
		if (ct != null) {
			if (ct.isChecked() == true) {
				ct.setTextColor(Color.WHITE);
			} else {
				ct.setTextColor(Color.parseColor("#c0c0c0"));
			}
			mIsChecked.add((Integer) (v
					.getTag(R.id.cb_is_copyright)));
		}
	}

	/**
	 * Seeds mIsChecked from the state column before any row is shown; the do-while reads the first
	 * row without checking for one, so the cursor must hold at least one row.
	 */
	private class CategoryListAdapter extends CursorAdapter {

		public CategoryListAdapter(Context context, Cursor c) {
			super(context, c);
			c.moveToFirst();
			int id;
			do {

				id = c.getInt(c.getColumnIndex("_id"));
				short state = c.getShort(c
						.getColumnIndex("state"));
				// State 1 adds the id only if it is not already present, so the set holds no
				// duplicates from seeding.
				if (state == 1) {
					if (mIsChecked.contains(id) == false)
						mIsChecked.add(id);
				} else {
					if (mIsChecked.contains(id) == true)
						mIsChecked.remove(id);
				}

			} while (c.moveToNext());
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView calls bindView first, so the tag read below already holds this row's
			// id.
			View view = super.getView(position, convertView, parent);

			
			// Outside bulk mode, a recycled row takes its checked state from mIsChecked rather
			// than keeping what the previous row left behind.
			if (bAllCheck == false && bAllUnCheck == false) {
				CheckedTextView ctv = (CheckedTextView) view
						.findViewById(R.id.cb_is_copyright);
				if (mIsChecked.contains(ctv
						.getTag(R.id.cb_is_copyright))) {
					ctv.setChecked(true);

				} else {
					ctv.setChecked(false);
				}
			}

			return view;
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.categories_list_item, parent, false);

			CheckedTextView ctv = ((CheckedTextView) v
					.findViewById(R.id.cb_is_copyright));

			ctv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A single row ends a bulk check or uncheck, so rebinding keeps its state.
					bAllCheck = false;
					bAllUnCheck = false;
					UpdateDB( (CheckedTextView) v);
					
				}
			});

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {

			ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_logo);

			byte[] bitmapdata = c.getBlob(c
					.getColumnIndex("icon"));

			// Icons are decoded and scaled to 32 by 32 pixels; a decode failure is logged and the
			// row keeps its old image.
			if (bitmapdata != null) {
				try {

					Bitmap resizedBitmap = Bitmap.createScaledBitmap(
							BitmapFactory.decodeByteArray(bitmapdata, 0,
									bitmapdata.length), 32, 32, false);

					BitmapDrawable drawable = new BitmapDrawable(
							context.getResources(), resizedBitmap);

					ivIcon.setImageDrawable(drawable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String sCat = c.getString(c
					.getColumnIndex("name"));

			CheckedTextView ctv = (CheckedTextView) view
					.findViewById(R.id.cb_is_copyright);
			ctv.setText(sCat);
			// The row's _id is stored under this key, and getView, UpdateDB and onClick all read
			// it back from there.
			ctv.setTag(R.id.cb_is_copyright,c.getInt(c
					.getColumnIndex("_id")));

			// The row is set to the checkbox state and then toggled because UpdateDB toggles it
			// once more. For example, with "all" ticked: true, then false, then true again in
			// UpdateDB, which writes state 1.
			if (bAllCheck == true || bAllUnCheck == true) {
				ctv.setChecked(mCheckBox.isChecked());
				ctv.toggle();
				ctv.invalidate();
				
				UpdateDB(ctv);
			}

		}

		/**
		 * Flips the row and then persists and applies its new state, so callers pass the row in
		 * the state it had before the click.
		 */
		private void UpdateDB(CheckedTextView ctv) {
			CheckedTextView v = ctv;
		
			int cat = 0;
			int updated = 0;

			SqlAdapter sa = new SqlAdapter();
			String whereArg = String.valueOf(v
					.getTag(R.id.cb_is_copyright));
			// CheckedTextView does not toggle itself on click, so this is the only place the row's
			// state changes.
			ctv.toggle();

			if (ctv.isChecked() == true) {
				cat = (Integer) v.getTag(R.id.cb_is_copyright);
				mIsChecked.add(cat);
				mCheckedList.put(cat, ctv);
				// Sets state to 1 for the category whose _id matches the tag.
				updated = sa.updateRow("categories",
						"state", "1", "_id",
						new String[] { whereArg });

				// The layer is enabled only if the database reports at least one changed row.
				if (updated > 0)
					main.displayObjects
							.setLayerEnabled(
									(Integer) v
											.getTag(R.id.cb_is_copyright),
									true);

				// Enabling category 10 also enables row _id 0 and layer 0.
				if (cat == 10) {
					updated = sa.updateRow("categories",
							"state", "1",
							"_id", new String[] { "0" });

					if (updated > 0)
						main.displayObjects.setLayerEnabled(0, true);
				}

			} else {
				cat = (Integer) v.getTag(R.id.cb_is_copyright);
				mIsChecked.remove((Integer) (v
						.getTag(R.id.cb_is_copyright)));
				mCheckedList.remove((Integer) (v
						.getTag(R.id.cb_is_copyright)));

				updated = sa.updateRow("categories",
						"state", "0", "_id",
						new String[] { whereArg });

				if (updated > 0)
					main.displayObjects
							.setLayerEnabled(
									(Integer) v
											.getTag(R.id.cb_is_copyright),
									false);

				// Disabling category 10 also disables row _id 0 and layer 0.
				if (cat == 10) {
					updated = sa.updateRow("categories",
							"state", "0",
							"_id", new String[] { "0" });

					if (updated > 0)
						main.displayObjects.setLayerEnabled(0, false);
				}

			}
			
				// Redraws after every change, so a bulk pass redraws once for each bound row.
				main.displayObjects.DisplayItemsMethod();
			

		}

	}

	
}
