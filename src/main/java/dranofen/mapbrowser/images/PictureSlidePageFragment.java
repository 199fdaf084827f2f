/*
 * Shows one page of a paged picture grid, where each page fragment loads the thumbnails for its
 * slice of a shared gallery cursor on a background task. Bitmaps and their cursor positions are
 * cached per page in static maps that every page shares. The grid adapter reads those caches and
 * turns a cell's in-page position back into a cursor position, which keys the selection flags,
 * file paths and filenames. Static handlers publish or delete the selected pictures through the
 * database, and a picture's coordinates can be handed back to the map as the gallery's result.
 * create must run before a page's onCreateView, because it sets the picture directory the loader
 * reads.
 */
package dranofen.mapbrowser.images;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import dranofen.mapbrowser.ActivityConstants;
import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.db.SqlAdapter;

/**
 * A fragment showing one page of picture thumbnails in a grid. Thumbnails can be selected for
 * publishing or deleting, and a picture's location can be shown on the map.
 */

public class PictureSlidePageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Set by the page that last ran onCreate; the static handlers and the adapter use it as their
	 * context.
	 */
	static Activity activity = null;
	static int mCategoryID = 0;
	/**
	 * Created only by page 0's loader, and dismissed both after any page finishes loading and
	 * whenever a grid cell is drawn.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Keyed by page number; each list holds the page's bitmaps in load order. A page whose list is
	 * present and non-empty is not loaded again, and OnDelete clears the whole map so pages
	 * reload.
	 */
	static HashMap<Integer, ArrayList<Bitmap>> thumbnails_pages = new HashMap<Integer, ArrayList<Bitmap>>();
	// The cursor position of each page's cells, filled with thumbnails_pages.
	private static HashMap<Integer, ArrayList<Integer>> rows_pages = new HashMap<Integer, ArrayList<Integer>>();

	/**
	 * Keyed by cursor position, and only filled for pictures whose file exists.
	 */
	private static HashMap<Integer, String> arrPath = new HashMap<Integer, String>();
	/**
	 * Keyed by cursor position, holding each row's status column as read during loading.
	 */
	private static HashMap<Integer, Short> status = new HashMap<Integer, Short>();
	/**
	 * Keyed by cursor position, holding each row's filename as read during loading.
	 */
	private static HashMap<Integer, String> filenameAr = new HashMap<Integer, String>();
	// Concurrent, as the publish, delete and view loops walk its keys while a page may still load.
	private static ConcurrentHashMap<Integer, Boolean> thumbnailsselection = new ConcurrentHashMap<Integer, Boolean>();

	private int count;
	private volatile boolean paused;
	/**
	 * Lock held around each page's whole load, so only one page's loader moves the shared gallery
	 * cursor at a time.
	 */
	private static final Object signal = new Object();

	/**
	 * Shared by all pages; each call to create overwrites it.
	 */
	static File pic_dir = null;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static Fragment create(int pageNumber, Cursor cur, File pd) {
		// Stored statically, so the latest create call decides the directory for every page that
		// loads afterwards.
		pic_dir = pd;

		PictureSlidePageFragment fragment = new PictureSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Constructor
	 */
	public PictureSlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments, which the framework keeps when it recreates the fragment.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		setHasOptionsMenu(true);
		activity = getActivity();
	}

	@Override
	public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the page layout containing the image grid.
		final ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.fragment_screen_slide_page, container, false);
		final GridView imagegrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);

		// Loads this page's thumbnails off the UI thread, then attaches an adapter sized to what
		// actually loaded.
		AsyncTask<String, Void, Integer> at = new AsyncTask<String, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				// Only the first page shows the blocking dialog, so swiping to later pages does
				// not open one dialog per page.
				if (mPageNumber == 0) {
					progressDialog = new ProgressDialog(rootView.getContext());
					progressDialog.setMessage("Please wait...");
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
	                progressDialog.setCancelable(false);
				}
			}

			@Override
			protected Integer doInBackground(String... params) {
				ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
				ArrayList<Integer> rows = new ArrayList<Integer>();
				synchronized (signal) {
					// Items per page is columns times rows; with 3 columns and 4 rows that is 12,
					// so page 2 covers cursor positions 24 to 35.
					int cnt = 0, ITEM_NUM = GalleryPictureActivity.cols * GalleryPictureActivity.rows;

					// A cached page is reused as is, and its selection flags are kept.
					if (thumbnails_pages.get(mPageNumber) == null || thumbnails_pages.get(mPageNumber).isEmpty()) {

						for (int i = mPageNumber * ITEM_NUM; i < (mPageNumber + 1) * ITEM_NUM; i++) {

							String title = "";
							String filename = "";

							try {
								// Positions past the end of the cursor make moveToPosition return
								// false and are skipped.
								if (!GalleryPictureActivity.cursor.moveToPosition(i))
									continue;
							} catch (NullPointerException ex) {
								ex.getMessage();
							} catch (IllegalStateException e) {
								continue;
							}

							cnt++;
							title = GalleryPictureActivity.cursor
									.getString(GalleryPictureActivity.cursor.getColumnIndex("title"));
							filename = GalleryPictureActivity.cursor
									.getString(GalleryPictureActivity.cursor.getColumnIndex("filename"));
							filenameAr.put(i, filename);
							status.put(i, GalleryPictureActivity.cursor.getShort(GalleryPictureActivity.cursor
									.getColumnIndex("status")));
							// Each position loaded starts unselected, so reloading a page resets
							// its selection.
							thumbnailsselection.put(i, false);

							// Thumbnails are 128 pixels square, or 256 on KitKat and later.
							int THUMBSIZE = 128;
							int sdkVersion = android.os.Build.VERSION.SDK_INT;
							try {
								if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
									THUMBSIZE = 256;
								}
								File pic = new File((pic_dir.getPath() + "/" + filename));
								// A missing file gets status 5 and no thumbnail. The later cells
								// then shift, so an in-page index no longer equals the cursor
								// position minus the page start.
								if (pic.isFile() == false) {
									// picture file is missing: mark the object accordingly
									SqlAdapter sa = new SqlAdapter();
									sa.updateRow("objects", "status", "5", "filename",
											new String[] { filenameAr.get(i) });
									count = GalleryPictureActivity.cursor.getCount();
								} else {
									try {
										// Picasso's get() decodes synchronously, which is allowed
										// here because this runs on a background thread.
										thumbnails.add(Picasso.with(MainActivity.context).load(pic)
												.resize(THUMBSIZE, THUMBSIZE).get());
										// The position is recorded only after its bitmap is added,
										// keeping rows and thumbnails aligned index by index.
										rows.add(i);
									} catch (IOException e) {
										e.printStackTrace();
									}
									String path = pic_dir + "/" + filename;
									arrPath.put(i, path);
								}
							} catch (OutOfMemoryError e) {
								System.gc();
								break;
							}
						}
						// Stored even when partial or empty; an empty list makes the page load
						// again next time.
						thumbnails_pages.put(mPageNumber, thumbnails);
						rows_pages.put(mPageNumber, rows);
					}
				}
				return thumbnails_pages.get(mPageNumber).size();
			}

			@Override
			protected void onPostExecute(Integer result) {
				// update the UI (this is executed on UI thread)
				ImageAdapter imageAdapter = new ImageAdapter(thumbnails_pages.get(mPageNumber).size());
				imagegrid.setAdapter(imageAdapter);
				imagegrid.setVisibility(View.VISIBLE);
				imagegrid.setTag(R.id.pager, mPageNumber);

				if (progressDialog != null) {
                    progressDialog.dismiss();
                }
			}
		};

		// On Honeycomb and later the pool executor lets several page tasks start, though they
		// still run one at a time on the shared lock.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// can use executeOnExecutor
			at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// can use execute method
			at.execute();
		}


		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the row at the given URI, takes the first row's image id, and asks the media store for
	 * its mini thumbnail.
	 */
	public Bitmap getThumbnailBitmap(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		CursorLoader cursorLoader = new CursorLoader(activity, uri, proj, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		cursor.moveToFirst();
		long imageId = cursor.getLong(column_index);
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId,
				MediaStore.Images.Thumbnails.MINI_KIND, null);

		return bitmap;
	}

	/**
	 * Looks up the media store row whose data path equals the file's absolute path and returns a
	 * content URI ending in its id. If there is no row, it inserts one when the file exists and
	 * returns null when it does not.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Kept in each recycled cell's tag, so the cell's child views are looked up only once.
	 */
	class ViewHolder {
		int id;
		ImageView imageview;
		String filename;
		CheckBox checkbox;
		ImageButton poiview;
	}

	/**
	 * Marks every selected picture with status 3.
	 */
	public static void OnPublish(View v) {

		// Collects the filenames of every selected position across all loaded pages before writing
		// anything.
		if (thumbnailsselection != null) {
			int cnt = 0;
			String selectImages = "";
			ArrayList<String> selectFilename = new ArrayList<String>();
			// Keys are the positions of the pages loaded so far, which need not run from 0.
			for (int i : thumbnailsselection.keySet()) {
				if (thumbnailsselection.get(i)) {
					cnt++;
					selectImages = selectImages + arrPath.get(i) + "|";
					selectFilename.add(filenameAr.get(i));
				}
			}

			// With nothing selected the user gets a toast and the database is left unchanged.
			if (cnt == 0) {
				Toast.makeText(activity.getApplicationContext(), "Please select at least one image",
						Toast.LENGTH_LONG).show();
				return;
			}

			SqlAdapter sa = new SqlAdapter();
			// One update per selected filename, setting that row's status to 3.
			for (int i = 0; i < selectFilename.size(); i++) {
				sa.updateRow("objects", "status", "3", "filename", new String[] { selectFilename.get(i) });
			}

			selectFilename.clear();
		}
	}

	public class ImageAdapter extends BaseAdapter {
		private int count = 0;
		private LayoutInflater mInflater;

		public ImageAdapter(int cnt) {
			super();
			count = cnt;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallery_item, null);

				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
				// The checkbox only displays the state; selection is toggled by tapping the image,
				// which also updates the shared selection map.
				holder.checkbox.setClickable(false);
				holder.poiview = (ImageButton) convertView.findViewById(R.id.ib_other);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			// Each view's id is set to its in-page position, and the click listeners read it back
			// to find the cursor row.
			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			holder.poiview.setId(position);
			holder.poiview
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The in-page position is turned back into a cursor position; on page
							// 2 with 12 items per page and no file missing, id 5 gives 29.
							int pos = rows_pages.get(mPageNumber).get(v.getId());
							
							GalleryPictureActivity.cursor.moveToPosition(pos);
							double lat = GalleryPictureActivity.cursor.getDouble(GalleryPictureActivity.cursor.getColumnIndex("latitude"));
							double lng = GalleryPictureActivity.cursor.getDouble(GalleryPictureActivity.cursor.getColumnIndex("longitude"));

							// return the picture's location to the map
							Intent in = new Intent(getActivity().getApplicationContext(), MainActivity.class);
							in.putExtra("gp", new double[] { lat, lng });
							getActivity().setResult(ActivityConstants.GALLERY_ACTIVITY_RESULT, in);
							getActivity().finish();
						}
					});

			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = 0;
					final ImageView iv = ((ImageView) v);
					// Maps the cell to its cursor position, which is the key of the selection map.
					id = rows_pages.get(mPageNumber).get(iv.getId());

					// toggle the selection of the clicked thumbnail
					if (thumbnailsselection.get(id)) {
						holder.checkbox.setChecked(false);
						thumbnailsselection.put(id, false);
					} else {
						holder.checkbox.setChecked(true);
						thumbnailsselection.put(id, true);
					}
				}
			});

			ArrayList<Bitmap> thumbnails = thumbnails_pages.get(mPageNumber);
			ArrayList<Integer> rows = rows_pages.get(mPageNumber);
			// Guards against cells beyond the loaded thumbnails.
			if (position < thumbnails.size()) {
				holder.imageview.setImageBitmap(thumbnails.get(position));
				// Restores the checkbox from the selection map, so a recycled cell does not show
				// another picture's state.
				holder.checkbox.setChecked(thumbnailsselection.get(rows.get(position)));
				holder.id = rows.get(position);
			}
			if (progressDialog != null) {
                progressDialog.dismiss();
            }

			return convertView;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests garbage collection after the page is destroyed.
		System.gc();
	}

	/**
	 * Deletes the selected pictures from the map, the database and storage.
	 */
	public static void OnDelete(View v) {
		if (thumbnailsselection != null) {
			int cnt = 0;
			String selectImages = "";
			ArrayList<String> selectFilename = new ArrayList<String>();
			// Keys are the positions of the pages loaded so far, which need not run from 0.
			for (int i : thumbnailsselection.keySet()) {
				if (thumbnailsselection.get(i)) {
					cnt++;
					selectImages = selectImages + arrPath.get(i) + "|";
					selectFilename.add(filenameAr.get(i));
				}
			}

			if (cnt == 0) {
				Toast.makeText(activity.getApplicationContext(), "Please select one image at least",
						Toast.LENGTH_LONG).show();
			} else {
				SqlAdapter sa = new SqlAdapter();
				for (int i = 0; i < selectFilename.size(); i++) {
					// For each selected picture, the map overlay item is marked deleted and the
					// map is redrawn before the database row is removed.
					MainActivity main = (MainActivity) MainActivity.context;
					
				main.displayObjects.changeDisplayedOverlayItem(13, selectFilename.get(i),"deleted");
				main.getMapView().invalidate();
				
					// The file is deleted only when at least one row was removed. A successful
					// file delete clears every page's thumbnail cache, so pages reload without it.
					if (sa.deleteItem("objects", "filename", new String[] { selectFilename.get(i) }) > 0) {
						File pic = new File((pic_dir.getPath() + "/" + selectFilename.get(i)));
						if (pic.isFile()) {
							if (pic.delete()) {
								thumbnails_pages.clear();
							}
						}
					}
				}

				selectFilename.clear();
			}

			// The activity is recreated whether or not anything was selected, so all pages are
			// rebuilt.
			activity.recreate();
		}
	}

	// The options menu's View photos item.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other menu item goes to the default handling.
		if (item.getItemId() != R.id.mi_view_photos)
			return super.onOptionsItemSelected(item);
		onViewPhotos();
		return true;
	}

	/**
	 * Opens one image-viewer activity for each selected picture, using a file URI built from its
	 * stored path.
	 */
	private void onViewPhotos() {
		if (thumbnailsselection != null) {
			for (int i : thumbnailsselection.keySet()) {
				if (thumbnailsselection.get(i)) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + arrPath.get(i)), "image/*");
					startActivity(intent);
				}
			}
		}
	}
}
