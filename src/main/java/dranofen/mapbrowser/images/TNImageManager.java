/*
 * Shows photos stored near the user's current position in a horizontal strip that slides in and
 * out of MainActivity's image flipper. GetImagesThread passes through an empty background task so
 * that GetImages runs on the UI thread. GetImages queries SqlAdapter, keeps the rows within range,
 * builds one ImageView per file with getView, and hands them to setGallery through imageMap.
 * setGallery adds only paths not already in pathList to the gallery container, newest first, and
 * wires up swipe and long-press handling. ShowImagePanel and HideImagePanel flip the flipper
 * between child 0 and child 1, and ClearImagePanel empties the container and its bookkeeping so
 * the next query rebuilds it.
 */
package dranofen.mapbrowser.images;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;

public class TNImageManager implements SensorEventListener{

    public Thread galThread;
    /**
     * Views built by the latest GetImages pass, keyed by file path; setGallery consumes them and
     * clears the map afterwards.
     */
    HashMap<String, ImageView> imageMap = new HashMap<>();
    /**
     * Paths already placed in mGal, used to skip duplicates across passes; only ClearImagePanel
     * empties it, after which every path can be added again.
     */
    ArrayList<String> pathList = new ArrayList<>();
    int cur_index = 0;
    private boolean isShowingPanel = false;
    private boolean isToShow = true;
    MainActivity main;
    ViewGroup mGal;
    /**
     * Background resource applied to each thumbnail by getView; it stays 0 here, which
     * setBackgroundResource treats as no background.
     */
    int imageBackground;

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * The single pending delayed hide: HideImagePanel cancels any earlier one before replacing it,
     * and thumbnail touches cancel or restart it.
     */
    private AsyncTask<Void, Animation, Void> hide_task;
    private Runnable waitForTask;

    public boolean isPhotoSlideShow = false;

    private TNSlideShowView mSlideView;

    public TNImageManager() {

        // Needs MainActivity's layout already inflated, since listeners are set directly on the
        // views found here.
        main = (MainActivity) MainActivity.context;
        mGal = (ViewGroup) main.findViewById(R.id.gallery_container);
        LinearLayout transp_gallery = (LinearLayout) main.findViewById(R.id.transp_gallery);
        // Both listeners return false, so touches are observed but never consumed and still reach
        // scrolling and the flipper.
        transp_gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        main.mImageFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    public void GetImagesThread(){
        // The background step does nothing; the task exists so GetImages runs afterwards in
        // onPostExecute on the UI thread, where it touches views.
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... voids) {

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Bitmap images) {
                GetImages();
            }
        };
        // From Honeycomb on, the thread pool keeps this from waiting behind other AsyncTasks on
        // the default serial executor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            task.execute();
        }
    }

    public void setGallery(){
        // isToShow ends true only if this pass added at least one new path.
        isToShow = false;

        for(Iterator<String> iter=imageMap.keySet().iterator(); iter.hasNext();) {
            String path = iter.next();
            ImageView iv = imageMap.get(path);

            ViewGroup newView = (ViewGroup) LayoutInflater.from(main).inflate(R.layout.hor_gallery_item, mGal, false);
            newView.addView(iv);
            iv.setTag(R.id.iv_gallery, path);
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String filepath = (String) v.getTag(R.id.iv_gallery);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + filepath), "image/*");
                    main.startActivity(intent);
                    return false;
                }
            });

            // Only unseen paths go in, at index 0, so the newest images appear first.
            if(!pathList.contains(path)){
                // main.lock guards the container and pathList against other code holding the same
                // lock.
                main.lock.lock();
                iv.setClickable(true);
                mGal.addView(newView, 0);
                pathList.add(path);
                isToShow = true;
                main.lock.unlock();

                iv.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        event.getAction();
                        return false;
                    }
                });

                // Detects a short upward swipe on a thumbnail to hide the panel at once; any other
                // gesture pushes a pending hide back by five seconds.
                iv.setOnTouchListener(new View.OnTouchListener() {
                    boolean bScroll;
                    int MOVE_LENGTH = 5;
                    int START_TO = 100;
                    float fromPosition_Y = 0.0f;
                    float fromPosition_X = 0.0f;
                    float toPosition_Y = 0.0f;
                    float toPosition_X = 0.0f;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                CancelHideTask();
                                fromPosition_Y = event.getY();
                                fromPosition_X = event.getX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                toPosition_Y = event.getY();
                                toPosition_X = event.getX();

                                // For example, a touch down at y=150 that moves to y=140 with 2 px
                                // of sideways drift gives 10 > 5, 150 >= 100 and 2 < 5, so the
                                // panel hides; starting at y=80 would not.
                                if (fromPosition_Y - toPosition_Y > MOVE_LENGTH && fromPosition_Y >= START_TO &&
                                        Math.abs(fromPosition_X-toPosition_X) < MOVE_LENGTH) {
                                    HideImagePanel(0);

                                    fromPosition_Y = 0.0f;
                                    fromPosition_X = 0.0f;
                                } else if (hide_task != null && hide_task.cancel(true)) {
                                    HideImagePanel(5000);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                toPosition_Y = event.getY();
                                toPosition_X = event.getX();
                                if (fromPosition_Y - toPosition_Y > MOVE_LENGTH && fromPosition_Y >= START_TO &&
                                        Math.abs(fromPosition_X-toPosition_X) < MOVE_LENGTH) {
                                    HideImagePanel(0);

                                } else if (hide_task != null && hide_task.cancel(true)) {
                                    HideImagePanel(5000);
                                }

                                // The start point is reset after every release, so the next
                                // gesture measures from its own ACTION_DOWN.
                                fromPosition_Y = 0.0f;
                                fromPosition_X = 0.0f;
                                break;
                            case MotionEvent.ACTION_SCROLL:
                                bScroll = true;
                                break;
                            default:
                                break;
                        }

                        // Returning false leaves the gesture to the scrolling parent and the
                        // long-click handling.
                        return false;
                    }
                });

            }
        }
        imageMap.clear();
    }

    /**
     * Returns null when the path is not a regular file; otherwise returns the view at once while
     * Picasso loads the image into it asynchronously.
     */
    public View getView(String filepath) {
        ImageView v = new ImageView(main);
        LinearLayout ll = (LinearLayout) main.findViewById(R.id.transp_gallery);
        try {
            File pic = new File(filepath);
            if (!pic.isFile()) {
                return null;
            }
            // A width of 0 lets Picasso keep the aspect ratio at the strip's height; if the strip
            // has not been laid out, both sizes are 0, Picasso throws, and the catch below logs
            // it.
            Picasso.with(main).load(pic).resize(0, ll.getHeight()).into(v, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {

                }
            });
        } catch (RuntimeException e) {
            Log.d("Picasso", e.getMessage());
        }
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setBackgroundResource(imageBackground);
        v.setTag(R.id.iv_gallery, filepath);
        v.setPadding(5, 5, 5, 5);
        return v;
    }

    public void GetImages(){
        // The UI thread, where GetImagesThread runs this, keeps its priority.
        if (Looper.myLooper() != Looper.getMainLooper())
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        SqlAdapter sa = new SqlAdapter();
        // The query depends on the map zoom level and whether a track is playing; each row carries
        // position, range, category and file name.
        Cursor cursor = sa.getSelectedImages(main.getMapView().getZoomLevel(), main.trackManager.isPlaying);
        int cnt = cursor.getCount();
        if(cnt > 0){
            cursor.moveToFirst();
            do{
                int ambit = cursor.getInt(cursor.getColumnIndex("ambit"));
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                float[] results = new float[1];
                Location.distanceBetween(MainActivity.cur_location.getLatitude(),
                        MainActivity.cur_location.getLongitude(), lat, lng, results);
                // A row is kept only when its distance is at most half its ambit: with ambit 100
                // m, a photo 40 m away (80 <= 100) is shown, while one 60 m away (120 > 100) is
                // skipped.
                if(results[0] * 2 > ambit) {
                    continue;
                }

                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String filepath;
                // Rows with category 13 are looked up under local_objects_dir, and all other rows
                // under local_photo_dir.
                if(cursor.getInt(cursor.getColumnIndex("category")) == 13)
                    filepath = (Settings.local_objects_dir + "/" + filename);
                else
                    filepath = (Settings.local_photo_dir + "/" + filename);

                File file = new File(filepath);
                try {
                    // Opening the stream only tests that the file can be read; on success a
                    // media-scanner broadcast is sent for it and the stream is closed at once.
                    FileInputStream fis = new FileInputStream(file);
                    main.sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                    );
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A file that cannot be opened has its row deleted from "objects" by filename.
                    // The continue in a do-while still evaluates moveToNext, so the loop goes on
                    // to the next row.
                    sa.deleteItem("objects", "filename", new String[]{filename});
                    file.delete();
                    continue;
                }
                try{
                    ImageView iv = (ImageView) getView(filepath);

                    if (iv != null) {
                        imageMap.put(filepath, iv);
                    }
                }catch (RuntimeException e){}
            }while(cursor.moveToNext());
            cursor.close();

            // Rows may exist but all be out of range or unreadable, which is why the map size is
            // checked and not just cnt.
            if(imageMap.size() > 0) {
                try {
                    setGallery();
                    main.trackManager.imagesNextTrack = true;
                } catch (ConcurrentModificationException e) {
                    e.getMessage();
                }
                // The flag is set before showing so that later passes do not re-trigger the
                // slide-in animation.
                if (!isShowingPanel) {
                    isShowingPanel = true;
                    ShowImagePanel();
                }
            }else{
                main.trackManager.imagesNextTrack = true;
                // While a track is playing, an empty result leaves the current panel on screen.
                if(isShowingPanel && !main.trackManager.isPlaying) {
                    HideImagePanel(0);
                }
            }
        }else {
            cursor.close();
            main.trackManager.imagesNextTrack = true;
            // With no rows at all, the panel hides immediately and is cleared without waiting for
            // the hide animation.
            this.HideImagePanel(0);
            this.ClearImagePanel();
        }
    }

    void deleteOldImages(ArrayList<String> oldList, ArrayList<String> newList){
        if(oldList != null) {
            for (int i = 0; i < oldList.size(); i++) {
                String str = oldList.get(i);
                if (!newList.contains(str) && !newList.contains(str)) {
                    ImageView view = imageMap.get(str);
                }
            }
            imageMap.clear();
        }
    }

    /**
     * Clearing pathList lets the next GetImages pass re-add every image; the view removal is
     * posted to the UI thread so this can be called from any thread.
     */
    public void ClearImagePanel(){
        pathList.clear();
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGal.removeAllViewsInLayout();
            }
        });
        imageMap.clear();
    }

    /**
     * Returns true only if a live task was actually cancelled; an absent or already cancelled task
     * gives false.
     */
    boolean CancelHideTask(){
        if (this.hide_task != null && !this.hide_task.isCancelled())
            return this.hide_task.cancel(true);
        else return false;
    }

    /**
     * Waits dur milliseconds off the UI thread and then flips the panel out. A cancel(true)
     * interrupts the sleep, and a cancelled AsyncTask never runs onPostExecute, so only the latest
     * request takes effect.
     */
    void HideImagePanel(final int dur){

        CancelHideTask();
        hide_task = new AsyncTask<Void, Animation, Void>(){
            @Override
            protected void onPreExecute() {}
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(dur);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void nothing) {
                // Child 1 is the image panel, so nothing happens if it is already hidden.
                if(main.mImageFlipper.getDisplayedChild() == 1) {
                    main.mImageFlipper.setOutAnimation(AnimationUtils.loadAnimation(main, R.anim.slide_out_top));
                    main.mImageFlipper.setInAnimation(AnimationUtils.loadAnimation(main, R.anim.slide_in_bottom));
                    isShowingPanel = false;
                    main.mImageFlipper.showNext();
                    // The strip is emptied once the slide-in ends, unless ShowImagePanel has set
                    // isShowingPanel again in the meantime.
                    main.mImageFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation arg) { }
                        @Override
                        public void onAnimationEnd(Animation arg) {
                            if(!isShowingPanel)
                                ClearImagePanel();
                        }
                        @Override public void onAnimationRepeat(Animation arg) { }
                    });
                    main.trackManager.imagesNextTrack = true;
                }
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hide_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            hide_task.execute();
        }
    }

    /**
     * Flips in only from child 0, so repeated calls while the panel is visible do nothing.
     */
    public void ShowImagePanel(){

        if(main.mImageFlipper.getDisplayedChild()==0) {
            main.mImageFlipper.setInAnimation(AnimationUtils.loadAnimation(main, R.anim.slide_in_top));
            main.mImageFlipper.setOutAnimation(AnimationUtils.loadAnimation(main, R.anim.slide_out_bottom));

            main.mImageFlipper.showNext();
            main.mImageFlipper.setVisibility(View.VISIBLE);
            isShowingPanel = true;
        }
    }
}
