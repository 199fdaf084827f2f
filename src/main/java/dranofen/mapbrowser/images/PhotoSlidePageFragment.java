/*
 * Shows one page of a paged photo grid built over GalleryPhotoActivity's shared cursor, and lets
 * the user select photos to publish, delete or view, or jump back to one photo's map position.
 * Each page's onCreateView starts a background task that fills static per-page caches of bitmaps
 * and cursor rows, then an ImageAdapter binds those caches to the grid. Every page instance shares
 * the static maps, keyed by page number or by absolute cursor position, so a selection made on one
 * page is still there on another and can be read by the static OnPublish and OnDelete handlers.
 * create sets the static picture directory from which the loader and OnDelete build file paths.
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

public class PhotoSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    /**
     * Only page 0's loader shows this dialog, but any page's onPostExecute or getView may dismiss
     * it, so it is shared statically.
     */
    static ProgressDialog progressDialog;
    /**
     * Reset by each onCreate; the static handlers and ImageAdapter use it for context, toasts and
     * recreate.
     */
    static Activity activity;
    /**
     * Maps a page number to its loaded bitmaps in grid order. A missing or empty entry makes that
     * page's loader scan the cursor again, and OnDelete clears the whole map to force this.
     */
    static HashMap<Integer, ArrayList<Bitmap>> thumbnails_pages = new HashMap<>();
    // The cursor position of each page's cells, filled with thumbnails_pages.
    private static HashMap<Integer, ArrayList<Integer>> rows_pages = new HashMap<>();
    /**
     * Maps a cursor position to a full file path, stored only for files that exist on disk;
     * onViewPhotos opens these paths.
     */
    private static HashMap<Integer, String> arrPath = new HashMap<>();
    private static HashMap<Integer, Short> status = new HashMap<>();
    /**
     * Maps a cursor position to its filename column, which OnPublish and OnDelete use to address
     * database rows.
     */
    private static HashMap<Integer, String> filenameAr = new HashMap<>();
    // Concurrent, as the publish, delete and view loops walk its keys while a page may still load.
    private static ConcurrentHashMap<Integer, Boolean> thumbnailsselection = new ConcurrentHashMap<>();
    /**
     * Lock held by every page's loader, so loaders of different pages take turns on the shared
     * cursor and maps.
     */
    private static final Object signal = new Object();
    private int count;
    static int mCategoryID;
    private int mPageNumber;
    static File pic_dir = null;


    /**
     * Stores pd as the shared picture directory and puts only the page number in the arguments;
     * the loader reads rows from GalleryPhotoActivity.cursor, not from cur.
     */
    public static Fragment create(int pageNumber, Cursor cur, File pd) {
        pic_dir = pd;
        PhotoSlidePageFragment fragment = new PhotoSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page number comes from the arguments set in create, and Android restores arguments
        // when it recreates the fragment.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        // Needed for onOptionsItemSelected to receive the View photos item.
        setHasOptionsMenu(true);
        activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        GridView view = (GridView) rootView.findViewById(R.id.PhoneImageGrid);

        AsyncTask<String, Void, Integer> at = new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // The dialog is not cancelable, so it stays up until a page's results are bound.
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
                ArrayList<Bitmap> thumbnails = new ArrayList<>();
                ArrayList<Integer> rows = new ArrayList<>();
                synchronized (signal) {
                    // Cells per page; with 3 columns and 4 rows this is 12.
                    int ITEM_NUM = GalleryPhotoActivity.cols * GalleryPhotoActivity.rows;

                    int cnt = 0;
                    // A page that is already cached skips the scan, which also leaves its
                    // selection state as it was.
                    if (thumbnails_pages.get(mPageNumber) == null
                            || thumbnails_pages.get(mPageNumber).isEmpty()) {
                        // Scans the absolute cursor positions of this page; with 12 items per
                        // page, page 2 covers positions 24 to 35.
                        for (int i = mPageNumber * ITEM_NUM; i < (mPageNumber + 1) * ITEM_NUM; i++) {
                            try {
                                // Positions past the end of the cursor are skipped, so the last
                                // page can hold fewer cells.
                                if (!GalleryPhotoActivity.cursor.moveToPosition(i))
                                    continue;
                            } catch (NullPointerException ex) {
                                ex.getMessage();
                            } catch (IllegalStateException e) {
                                continue;
                            }
                            cnt++;
                            String filename = GalleryPhotoActivity.cursor.getString(GalleryPhotoActivity.cursor.getColumnIndex("filename"));
                            filenameAr.put(i, filename);
                            status.put(i, GalleryPhotoActivity.cursor.getShort(GalleryPhotoActivity.cursor.getColumnIndex("status")));
                            // Each scanned position starts unselected, including those whose file
                            // is missing, so the selection loops can read any key. A reload after
                            // OnDelete resets the selection in this way.
                            thumbnailsselection.put(i, false);
                            try {
                                File pic = new File(pic_dir.getPath() + "/" + filename);

                                // A missing file gets status 5 and no grid cell. If position 27 is
                                // missing on page 2, rows becomes 24, 25, 26, 28 and so on, and
                                // grid cell 3 shows row 28.
                                if (!pic.isFile()) {
                                    // The file is gone: mark the record accordingly
                                    SqlAdapter sa = new SqlAdapter();
                                    sa.updateRow("objects", "status", "5", "filename", new String[]{filenameAr.get(i)});
                                    count = GalleryPhotoActivity.cursor.getCount();
                                } else {
                                    try {
                                        // Picasso's get() loads synchronously, which is allowed
                                        // because this runs on the background thread; the image is
                                        // resized and center-cropped to the cell size.
                                        thumbnails.add(Picasso.with(MainActivity.context).load(pic).resize(GalleryPhotoActivity.photoWidth, GalleryPhotoActivity.photoHeight)
                                                .centerCrop().get());
                                        // The row is added only after its bitmap loaded, so rows
                                        // and thumbnails keep the same index for each cell.
                                        rows.add(i);

                                    } catch (IOException e) {
                                        // A failed load gives no cell, though the path is still
                                        // stored below.
                                        e.printStackTrace();
                                    }
                                    String path = (pic_dir + "/" + filename);
                                    arrPath.put(i, path);
                                }
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                break;
                            }
                        }

                        thumbnails_pages.put(mPageNumber, thumbnails);
                        rows_pages.put(mPageNumber, rows);
                    }
                }
                // For a cached page this is the size stored by the earlier scan.
                return thumbnails_pages.get(mPageNumber).size();
            }

            @Override
            protected void onPostExecute(Integer result) {
                GridView imagegrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
                // The grid gets as many cells as the page has bitmaps, not as many as the rows it
                // scanned.
                ImageAdapter imageAdapter = new ImageAdapter(result);
                imagegrid.setAdapter(imageAdapter);
                imagegrid.setVisibility(View.VISIBLE);
                // Tags the grid with its page number so other code can tell which page a grid
                // belongs to.
                imagegrid.setTag(R.id.pager, mPageNumber);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        };

        // From Honeycomb on, plain execute() runs tasks one after another on a single serial
        // executor; the thread pool lets pages start without queuing behind each other, while the
        // signal lock still orders their cursor work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            at.execute();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs the query synchronously through loadInBackground, takes the _ID of the first row, and
     * asks MediaStore for that image's mini thumbnail.
     */
    public Bitmap getThumbnailBitmap(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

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
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
     * its content URI.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            // Where no row matches, a file that exists is inserted as a new MediaStore row and the
            // URI of that row is returned; a file that does not exist gives null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    // Mark selected images for publishing
    public static void OnPublish(View v) {

        if (thumbnailsselection != null) {
            int cnt = 0;
            String selectImages = "";
            ArrayList<String> selectFilename = new ArrayList<>();
            int i;
            // Keys are the positions of the pages loaded so far, which need not run from 0.
            for (int key : thumbnailsselection.keySet()) {
                if (thumbnailsselection.get(key)) {
                    cnt++;

                    selectImages = selectImages + arrPath.get(key) + "|";
                    selectFilename.add(filenameAr.get(key));
                }
            }
            if (cnt == 0) {
                Toast.makeText(activity.getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
            } else {
                SqlAdapter sa = new SqlAdapter();
                for (i = 0; i < selectFilename.size(); i++) {
                    // Status 3 marks each selected row as published; a selection is never cleared
                    // here, so publishing again updates the same rows.
                    sa.updateRow("objects", "status", "3", "filename", new String[]{selectFilename.get(i)});
                }
                selectFilename.clear();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    // Delete selected images
    public static void OnDelete(View v) {
        if (thumbnailsselection != null) {

            int cnt = 0;
            String selectImages = "";
            ArrayList<String> selectFilename = new ArrayList<>();
            int i;
            // Keys are the positions of the pages loaded so far, which need not run from 0.
            for (int key : thumbnailsselection.keySet()) {
                if (thumbnailsselection.get(key)) {
                    cnt++;

                    selectImages = selectImages + arrPath.get(key) + "|";
                    selectFilename.add(filenameAr.get(key));
                }
            }
            if (cnt != 0) {
                SqlAdapter sa = new SqlAdapter();
                for (i = 0; i < selectFilename.size(); i++) {
                    // For each selected photo, the map overlay item is marked deleted and the map
                    // redrawn before the database row is removed.
                    MainActivity main = (MainActivity) MainActivity.context;
                    main.displayObjects.changeDisplayedOverlayItem(13, selectFilename.get(i), "deleted");
                    main.getMapView().invalidate();
                    // The file is removed only when at least one database row was deleted.
                    if (sa.deleteItem("objects", "filename", new String[]{selectFilename.get(i)}) > 0) {
                        File pic = new File(pic_dir.getPath() + "/" + selectFilename.get(i));
                        if (pic.isFile()) {
                            if (pic.delete()) {
                                // Clearing the cache makes every page scan again after recreate
                                // below; that scan also resets all selections to false.
                                thumbnails_pages.clear();
                            }
                        }

                    }
                }
                selectFilename.clear();
            } else {
                Toast.makeText(activity.getApplicationContext(), "Please select one image at least", Toast.LENGTH_LONG).show();
            }
            // The activity is recreated whether or not anything was selected.
            activity.recreate();
        }
    }

    // The options menu's View photos item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.mi_view_photos)
            return super.onOptionsItemSelected(item);
        onViewPhotos();
        return true;
    }

    // View selected images
    private void onViewPhotos() {


        if (thumbnailsselection != null) {
            // Starts a separate viewer activity for each selected photo.
            for (int i : thumbnailsselection.keySet()) {
                if (thumbnailsselection.get(i)) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // The path comes from arrPath, so the intent uses a file URI built from the
                    // picture directory and the filename.
                    intent.setDataAndType(Uri.parse("file://" + arrPath.get(i)), "image/*");
                    startActivity(intent);
                }
            }
        }
    }

    /*
     * ViewHolder for the Grid
     */
    class ViewHolder {
        /**
         * The fields are filled once when a cell view is first inflated and reused when the grid
         * recycles that view.
         */
        ImageView imageview;
        CheckBox checkbox;
        String filename;
        int id;
        ImageButton poiview;
    }

    /*
     * Adapter for the Grid view
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * The number of loaded bitmaps for this page, passed in from onPostExecute.
         */
        private int count = 0;

        public ImageAdapter(int cnt) {
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            count = cnt;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by grid position; the bitmaps and rows are read from the
            // static page caches.
            return position;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled view keeps its holder in its tag, so the child lookups run only when a
            // view is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gallery_item, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                // The checkbox only shows state; a tap on the image is what toggles the selection.
                holder.checkbox.setClickable(false);
                holder.poiview = (ImageButton) convertView.findViewById(R.id.ib_other);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each view's id is set to its grid position, so the click listeners read back which
            // cell was tapped through v.getId().
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            holder.poiview.setId(position);

            holder.poiview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = v.getId();

                    // The cursor row is the one whose thumbnail this cell shows.
                    GalleryPhotoActivity.cursor.moveToPosition(rows_pages.get(mPageNumber).get(pos));
                    double lat = GalleryPhotoActivity.cursor.getDouble(GalleryPhotoActivity.cursor.getColumnIndex("latitude"));
                    double lng = GalleryPhotoActivity.cursor.getDouble(GalleryPhotoActivity.cursor.getColumnIndex("longitude"));

                    Intent in = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                    // Hands the photo's latitude and longitude back to MainActivity as a
                    // two-element array under "gp".
                    in.putExtra("gp", new double[]{lat, lng});

                    // Sets the result and finishes the gallery so that MainActivity can receive
                    // the coordinates.
                    getActivity().setResult(ActivityConstants.GALLERY_ACTIVITY_RESULT, in);
                    getActivity().finish();
                }
            });


            holder.imageview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ImageView iv = (ImageView) v;

                    // Selection keys are absolute cursor positions, not grid positions. On page 1
                    // of a 12-item page with no file missing, grid cell 5 is key 17.
                    int id = rows_pages.get(mPageNumber).get(iv.getId());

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

            // Binds only positions that have a bitmap; count equals thumbnails.size() when
            // onPostExecute built the adapter.
            if (position < thumbnails.size()) {
                holder.imageview.setImageBitmap(thumbnails.get(position));
                // The checkbox is set from the shared selection map on every bind, so a recycled
                // view shows the state of its new row.
                holder.checkbox.setChecked(thumbnailsselection.get(rows.get(position)));
                holder.id = rows.get(position);
            }

            // Dismissing again also closes the dialog if the cells draw before onPostExecute has
            // dismissed it.
            if (progressDialog != null)
                progressDialog.dismiss();

            return convertView;
        }

    }
}
