/*
 * Looks up selected content on a background AsyncTask. GetContentThread starts the task, and the
 * task calls GetContent, which asks SqlAdapter.getSelectedContent for a cursor. When the row's
 * content_type is 3, 4 or 6, GetContent opens the web activity for it, writes status "2" to the
 * object's row and marks the overlay item "played". StopThread cancels the most recent task, and
 * isContentByFilename looks names up in contentFilenames.
 */
package dranofen.mapbrowser;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

import dranofen.mapbrowser.db.SqlAdapter;

public class TNContentManager {
    MainActivity main = null;
    private Context context;
    Cursor cursor = null;
    ArrayList<String> contentFilenames = null;
    /**
     * Holds only the latest task; each GetContentThread call replaces it, so StopThread cannot
     * cancel earlier runs.
     */
    private AsyncTask<Void, Void, Void> thread;
    private Runnable waitForTask;
    public TNContentManager(Context ctx) {
        this.main = (MainActivity)ctx;
    }



    public void GetContentThread() {
        thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // If the task was cancelled with interruption before this point, the sleep
                    // throws InterruptedException, which is printed, and GetContent still runs.
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GetContent();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a shared serial
        // executor. The thread pool lets this task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            thread.execute();
    }


    private void GetContent(){
            SqlAdapter sa = new SqlAdapter();
            cursor = sa.getSelectedContent();
            // Replaced by a new empty list on every run, so results from a previous run are
            // dropped.
            contentFilenames = new ArrayList<String>();
            try {
            if (cursor.getCount() > 0) {
                int cat = cursor.getInt(cursor.getColumnIndex("category"));
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                cursor.getBlob(cursor.getColumnIndex("logo"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int type = cursor.getInt(cursor.getColumnIndex("content_type"));
                if(type==4||type==3||type==6) {
                    main.StartWebActivity(type,cat, url, filename, title);
                    // Writes the same status value "2" that the status dialog passes to
                    // resetStatusInArea.
                    sa.updateRow("objects", "status", "2", "_id", new String[]{String.valueOf(id)});
                    main.displayObjects.changeDisplayedOverlayItem(cat,filename,"played");
                }
            cursor.close();
            }
            } catch (NullPointerException e) {
                e.getMessage();
            }
    }

    private Handler mStopThreadHandler = new Handler();
    public void StopThread(){
        // cancel(true) also interrupts the worker thread if the task is already running.
        if (thread != null) thread.cancel(true);
    }
    /**
     * contentFilenames stays null until GetContent has run. Calling this earlier throws NullPointerException.
     */
    public boolean isContentByFilename(String filename) {
        return  contentFilenames.contains(filename);
    }
}
