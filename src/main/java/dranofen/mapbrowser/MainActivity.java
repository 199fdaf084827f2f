/*
 * Main map screen. onCreate wires up a map view, two sliding side menus and flip-in control
 * panels. When no DBHelper exists yet, it also prepares the storage paths and the SQLite database.
 * It then waits for the map to be shown before selecting objects and starting the file exchange.
 * Shared state lives in static fields (context, locations, managers, database) and in Settings
 * statics. A chained single-update location listener keeps gps_location fresh. SetMarkerLocation
 * and LocationChange broadcast and save coordinates, and SelectObjects reloads area content for
 * DisplayObjects to draw. Child-activity results are dispatched by result code, and each dispatch
 * ends with a forced redraw.
 */
package dranofen.mapbrowser;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import dranofen.mapbrowser.audio.TNAudioManager;
import dranofen.mapbrowser.db.DBHelper;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.images.GalleryPhotoActivity;
import dranofen.mapbrowser.images.GalleryPictureActivity;
import dranofen.mapbrowser.images.TNImageManager;
import dranofen.mapbrowser.map.DisplayObjects;
import dranofen.mapbrowser.map.TNMapView;
import dranofen.mapbrowser.service.TNService;
import dranofen.mapbrowser.tracks.TNTrackManager;
import dranofen.mapbrowser.tracks.TrackListActivity;
import dranofen.mapbrowser.utils.Utilities;
import dranofen.mapbrowser.web.TNHttpClient;
import dranofen.mapbrowser.web.WebViewActivity;

import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends SlidingFragmentActivity implements ActivityConstants {
    private static final String LOG_TAG = "MainActivityLog";
    /**
     * Static so the values outlive an activity instance. onSaveInstanceState copies the progress
     * bar's value here and onRestoreInstanceState writes it back, instead of going through the
     * Bundle.
     */
    static int progBarVal;
    /**
     * Maximum of the progress bar, stored and restored together with progBarVal.
     */
    static int progMax;
    /**
     * Static helper whose null check in onCreate decides whether database setup and InitPaths run.
     * onDestroy and onExit set it to null, so the next onCreate repeats the setup.
     */
    public static DBHelper dbHelper;
    /**
     * Set to this activity in onCreate. Many methods and inner classes cast it back to
     * MainActivity, so it must be assigned before any of them runs.
     */
    public static Context context = null;
    /**
     * Latest fix delivered by the location listener. The camera button, camera results and
     * OnClickLocation read their coordinates from it.
     */
    public static Location gps_location = new Location("gps");
    /**
     * Position the UI treats as current. StartLocationService seeds it, SetMarkerLocation replaces
     * the reference, and the coordinate search changes the object in place.
     */
    public static Location cur_location = new Location("gps");
    /**
     * Location of the item picked in a child activity (gallery, play list, track list, wiki list).
     * It is passed to SetMarkerLocation.
     */
    public static Location target_location = null;
    public static TNAudioManager audioManager = null;
    public static TNImageManager photoManager = null;
    public static TNContentManager contentManager = null;
    static Intent service_intent = null;
    /**
     * Player controls are static and bound in onCreate, so the shared audio manager can reach
     * them.
     */
    public static SeekBar songSeekBar;
    public static TextView songCurrentDurationLabel;
    public static TextView songTotalDurationLabel;
    /**
     * Opened from dbHelper in onCreate. If getWritableDatabase throws, the exception is swallowed
     * and the field keeps its previous value, which is null on first start.
     */
    public static SQLiteDatabase mDB;
    /**
     * Download type returned by the web view or wiki list activity. A non-null value from the web
     * view switches location mode off.
     */
    public String dnld_type;
    /**
     * The most recent FileExchangeAsync, replaced on each FileExchangeRun call.
     */
    public FileExchangeAsync fea = null;
    String[] choices = null;
    Drawable[] choices_img = null;
    MenuItem[] choices_item = null;
    /**
     * Each control flipper holds a transparent panel at child 0 and the real control panel at
     * child 1. HideCtrlPanel tests for child 1 to know the panels are showing.
     */
    public ViewFlipper mLeftCtrlFlipper;
    public ViewFlipper mRightCtrlFlipper;
    public ViewFlipper mImageFlipper;
    public ViewFlipper viewFlipper;
    private EditText et;
    private float fromPosition;
    /**
     * Absolute path the camera is asked to write to. It is saved in the instance state so the
     * camera result can still find the file after the activity is recreated.
     */
    String mCameraFile;
    private Uri outputFileUri;
    public GeocoderHelper gh;
    public Settings mSettings = null;
    Chronometer chronometer = null;
    double lat_correction_factor = 0;
    double lng_correction_factor = 0;

    private ImageButton zoom_in = null;
    private TextView zoomText = null;

    public ImageButton imbut_play = null;
    public ImageButton imbut_next = null;
    public ImageButton imbut_rewind = null;
    public ImageButton imbut_select_route = null;

    /**
     * Address parts filled from outside through the setters. getCurrentAddress, getCountry and
     * getRegion feed them into the database rows created for photos and recordings.
     */
    private String cur_address = "";
    private String country = "";
    private String region = "";
    private String cur_street = "";
    public FileExchangeManager fileExchManager = null;
    public DisplayObjects displayObjects = null;
    /**
     * True while StartFileExchange's connection test is running. The test thread clears it when
     * done, and FileExchangeRun and onSelectRouteArea reset it too.
     */
    boolean isTestConnectionProc = false;

    TNHttpClient http = null;

    public ReentrantLock lock = new ReentrantLock();
    InfoBarFragment frInfoBar = null;

    /**
     * StartLocationService replaces all three on every call. onDestroy and OnClickLocation remove
     * the listener and clear the handler, so that no queued re-request fires.
     */
    LocationManager mLocationManager;
    LocationListener mGpsLocationListener;
    Handler mLocationHandler;

    private TNMapView mapView = null;
    TextView OSMtextView = null;
    BroadcastRecieverClass mBRC = null;
    public boolean isContentSelected = false;

    /**
     * Provider chosen for fine accuracy and high power. getBestProvider is called with enabledOnly
     * false, so the result may be a provider that is currently switched off.
     */
    String mBestProvider = null;
    protected float minDistance = 0;
    public RelativeLayout rll;
    SlidingMenu mSlidingMenu = null;
    private Menu menu;
    public TNTrackManager trackManager;


    /**
     * Null until onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return menu;
    }

    public TNAudioManager getAudioManager() {
        return audioManager;
    }

    public TNImageManager getPhotoManager() {
        return photoManager;
    }

    public String getCurrentAddress() {
        return cur_address;
    }

    public void setCurrentAddress(String add) {
        cur_address = add;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Besides storing the value, this makes DisplayObjects rebuild its marker list for the
     * country, so displayObjects must already exist.
     */
    public void setCountry(String country) {
        this.country = country;
        displayObjects.SetMarkerList(country);
    }

    public String getRegion() {
        return region;
    }

    public String getCurStreet() {
        return cur_street;
    }

    public void setCurStreet(String cur_street) {
        this.cur_street = cur_street;
    }

    public TNMapView getMapView() {
        return mapView;
    }

    /**
     * Synchronized on the class object. It returns the database opened in onCreate, or null if
     * opening failed on first start.
     */
    public synchronized static SQLiteDatabase getDB() {
        return mDB;
    }

    public static void setDB(SQLiteDatabase db) {
        MainActivity.mDB = db;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        Settings.SavePreferences("zoom_level", mapView.getZoom());
        audioManager.getMP().setOnCompletionListener(audioManager);
        ImageButton ib = (ImageButton) this.findViewById(R.id.ib_shop);
        // The offset is the screen width minus twice the shop button's width, so the open menu
        // leaves a strip that wide. For example, 1080 px minus 2×96 px gives 888 px. The same
        // formula is used in waitForMapTimeTaskMain and onConfigurationChanged, once button sizes
        // are known.
        mSlidingMenu.setBehindOffset(context.getResources().getDisplayMetrics().widthPixels - ib.getWidth() * 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mBRC is null if onCreate did not get as far as creating it. The resulting
        // NullPointerException is only logged, so the rest of the teardown still runs.
        try {
            mBRC.onDestroy();

        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "onDestroy Exception");
        }
        // Removing the listener and all queued runnables ends the chain of single-update requests,
        // so no location callback runs after destruction.
        mLocationManager.removeUpdates(mGpsLocationListener);
        mLocationHandler.removeCallbacksAndMessages(null);
        // Clears the tile cache and detaches the tile provider before the view's caches are
        // dropped.
        mapView.getTileProvider().clearTileCache();
        mapView.getTileProvider().detach();
        mapView.clearDisappearingChildren();
        mapView.destroyDrawingCache();
        // These statics are nulled so the next onCreate rebuilds them. audioManager and
        // contentManager are not touched, so a new instance reuses them.
        photoManager = null;
        displayObjects = null;
        dbHelper = null;
        System.gc();
        Debug.stopMethodTracing();
    }

    /**
     * Synchronized, and ignores a null location. The coordinates are formatted to six decimals in
     * the default locale, then decimal commas are swapped for points. For example, 48.8566 under a
     * German locale gives "48,856600", which becomes "48.856600". These strings go out in a
     * "locText" broadcast, and both coordinates are saved to preferences.
     */
    public synchronized void SetMarkerLocation(Location loc) {
        if (loc != null) {
            String lat = String.format("%9.6f", loc.getLatitude());
            lat = lat.replace(',', '.');
            String lng = String.format("%9.6f", loc.getLongitude());
            lng = lng.replace(',', '.');
            Intent i = new Intent("locText");
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            this.sendBroadcast(i);
            // This assigns the reference, so afterwards cur_location is the very object passed in,
            // not a copy.
            cur_location = loc;
            Settings.SavePreferences("latitude", loc.getLatitude());
            Settings.SavePreferences("longitude", loc.getLongitude());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getTheme();
        int sdkInt = Build.VERSION.SDK_INT;
        // mCameraFile is restored from the saved state before anything else, so a camera result
        // delivered to a recreated activity still knows the photo path.
        if (savedInstanceState != null) {
            mCameraFile = savedInstanceState.getString("mCameraFile");
        }
        super.onCreate(savedInstanceState);
        this.getWindow().setWindowAnimations(android.R.anim.fade_in);
        // Keeps the screen on for as long as this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every later MainActivity.context cast depends on this assignment, including the
        // TNHttpClient built just below.
        context = this;
        setContentView(R.layout.main);
        // This first call seeds cur_location from the last known fix. It runs before
        // GeocoderHelper and the map setup, and is repeated after the service starts.
        StartLocationService();

        gh = new GeocoderHelper(context);
        // customize the SlidingMenu
        setBehindContentView(R.layout.categories_layout);
        // The sliding menu has categories on the left and the main menu on the right. Content
        // fades by half as a menu opens.
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMenu(R.layout.categories_layout);
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setSecondaryMenu(R.layout.menu_layout);
        mSlidingMenu.setFadeDegree(0.5f);
        songCurrentDurationLabel = (TextView) findViewById(R.id.et_current_duration);
        songTotalDurationLabel = (TextView) findViewById(R.id.et_total_duration);
        songSeekBar = (SeekBar) findViewById(R.id.sb_player);
        mBRC = new BroadcastRecieverClass(this);
        // The default locale is set from the device configuration. String.format uses it, which is
        // why coordinate strings elsewhere replace ',' with '.'.
        Locale.setDefault(this.context.getResources().getConfiguration().locale);
        CloudmadeUtil.retrieveCloudmadeKey(getApplicationContext());
        mapView = (TNMapView) this.findViewById(R.id.osm_map_view);
        mSettings = new Settings(this.context);
        // From here on gps_location and cur_location are the same Location object, until either
        // one is reassigned.
        gps_location = cur_location;
        mapView.InitMapView();
        http = new TNHttpClient((MainActivity) MainActivity.context);

        // Each panel is inflated transparent first and control second, so index 0 is the hidden
        // state and index 1 the visible one. Both flippers start invisible.
        mLeftCtrlFlipper = (ViewFlipper) this.findViewById(R.id.left_flipper);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int[] layouts = {R.layout.transp_panel_left, R.layout.left_ctrl_panel};
        for (int layout : layouts) {
            mLeftCtrlFlipper.addView(inflater.inflate(layout, null));
        }
        mLeftCtrlFlipper.setVisibility(ViewFlipper.INVISIBLE);

        mRightCtrlFlipper = (ViewFlipper) this.findViewById(R.id.right_flipper);
        layouts = new int[]{R.layout.transp_panel_right, R.layout.right_ctrl_panel};
        for (int layout : layouts) {
            mRightCtrlFlipper.addView(inflater.inflate(layout, null));
        }
        mRightCtrlFlipper.setVisibility(ViewFlipper.INVISIBLE);

        // The gallery flipper likewise pairs a transparent layout with the horizontal gallery, but
        // it stays visible.
        mImageFlipper = (ViewFlipper) this.findViewById(R.id.gallery_flipper);
        layouts = new int[]{R.layout.transp_gallery, R.layout.hor_gallery_layout};
        for (int layout : layouts) {
            mImageFlipper.addView(inflater.inflate(layout, null));
        }

        viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        layouts = new int[]{R.layout.transp_gallery};
        for (int layout : layouts) {
            viewFlipper.addView(inflater.inflate(layout, null));
        }

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on either transparent side area advances both flippers at once. With two
                // children, showNext toggles between the transparent panel and the control panel,
                // sliding the left panel from the left and the right panel from the right.
                mLeftCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.in_from_left));
                mLeftCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.out_to_right));
                mLeftCtrlFlipper.showNext();

                mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.in_from_right));
                mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.out_to_left));
                mRightCtrlFlipper.showNext();
            }

            public boolean onGenericMotion(View v, MotionEvent event) {
                mLeftCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.in_from_left));
                mLeftCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.out_to_right));
                mLeftCtrlFlipper.showNext();

                mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.in_from_right));
                mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.out_to_left));
                mRightCtrlFlipper.showNext();

                HideCtrlPanel(5000);
                return false;
            }
        };

        // Kept as a field because the track-list result calls rll.performClick to slide the panels
        // in from code.
        rll = (RelativeLayout) this.findViewById(R.id.rl_transp_left);
        rll.setOnClickListener(cl);

        RelativeLayout rlr = (RelativeLayout) this.findViewById(R.id.rl_transp_right);
        rlr.setOnClickListener(cl);

        ImageView iv = (ImageView) this.findViewById(R.id.iv_data);
        iv.setVisibility(View.INVISIBLE);
        zoomText = (TextView) this.findViewById(R.id.tb_zoom_text);
        // The zoom label starts with the level the map was initialised with.
        zoomText.setText(String.valueOf(mapView.getZoomLevel()));

        // Database setup runs only while the static helper is null, so creating another activity
        // in the same process skips it.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
            try {
                mDB = dbHelper.getWritableDatabase();
            } catch (SQLiteException sqlEx) {
                String errMessage = sqlEx.getMessage();
            }
            // InitPaths runs only inside this branch, so the static Settings directories are
            // filled once per process while dbHelper stays non-null.
            InitPaths();
            boolean res;
            // res true means "run the full creation script". That happens every time in debug
            // mode, and otherwise only when checkDataBase reports that USER.db does not pass its
            // check.
            if (Settings.DEBUG_MODE) res = true;
            else res = !dbHelper.checkDataBase(this.getDatabasePath("USER.db"));

            if (res) {
                try {
                    // Runs the script named by Settings.db_0_name and then creates the area view.
                    dbHelper.executeSqlFromAssets(mDB, Settings.db_0_name);
                    dbHelper.createAreaView();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                AssetManager am = this.getAssets();
                InputStream is = null;
                try {
                    is = am.open("db/UPDATE_" + String.valueOf(mDB.getVersion()) + ".sql");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (Settings.DEBUG_MODE)
                    dbHelper.AddFilesToDB();
                // The upgrade script runs only when the helper flags an upgrade and the matching
                // asset exists. Files are then added to the database.
                if (dbHelper.bUpgrade && is != null) {
                    try {
                        dbHelper.executeSqlFromAssets(mDB, "UPDATE_" + String.valueOf(mDB.getVersion()) + ".sql");
                        dbHelper.AddFilesToDB();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The area view is rebuilt on this path too, so both branches end with it in
                // place.
                dbHelper.createAreaView();
            }
        }

        // The background service is started with location enabled. OnClickLocation later rebuilds
        // this intent with the flag matching the location mode.
        service_intent = new Intent(this, TNService.class);
        service_intent.putExtra("location", true);
        startService(service_intent);

        // The second call replaces the listener registered by the first call and drops its queued
        // re-requests.
        StartLocationService();

        if (Settings.DEBUG_MODE) {
            mapView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean arg1) {
                }
            });
        }

        // A new track manager is built on every creation. Location callbacks and track buttons use
        // it.
        trackManager = new TNTrackManager(this);

        ImageButton imb = (ImageButton) findViewById(R.id.ib_logger);
        imb.setVisibility(Settings.isGPStracker ? View.VISIBLE : View.INVISIBLE);
        // DisplayObjects is built only if none exists. An OutOfMemoryError during construction is
        // logged and leaves the field null.
        try {
            if (displayObjects == null) displayObjects = new DisplayObjects(this);
        } catch (OutOfMemoryError e) {
            Log.d("OutOfMemoryError", "displayObjects");
        }

        // The file exchange manager is recreated each time. The static audio, photo and content
        // managers are reused if an earlier instance already built them.
        fileExchManager = new FileExchangeManager(this);
        if (audioManager == null) audioManager = new TNAudioManager(this);
        if (photoManager == null) this.photoManager = new TNImageManager();
        if (contentManager == null) contentManager = new TNContentManager(this);

        // The player row is hidden unless audio is already playing, for example when audioManager
        // survived from an earlier activity instance.
        if (!audioManager.isFilePlaying()) {
            LinearLayout player_lt = (LinearLayout) this.findViewById(R.id.player_layout);
            player_lt.setVisibility(View.INVISIBLE);
        }

        songSeekBar.setOnSeekBarChangeListener(audioManager);
        imbut_select_route = (ImageButton) this.findViewById(R.id.ib_select_route);
        imbut_select_route.setVisibility(Settings.isSelArea ? View.VISIBLE : View.INVISIBLE);
        ImageButton imbut_mic = (ImageButton) this.findViewById(R.id.ib_mic);
        imbut_mic.setVisibility(Settings.isMic ? View.VISIBLE : View.INVISIBLE);

        ImageButton ib_history = (ImageButton) this.findViewById(R.id.ib_history);
        // Alpha 100 of 255 draws the history icon dimmed.
        ib_history.getDrawable().setAlpha(100);
        ib_history.invalidate();

        ImageButton ib_cam = (ImageButton) this.findViewById(R.id.ib_camera);
        ib_cam.setVisibility(Settings.isCamera ? View.VISIBLE : View.INVISIBLE);
        ib_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The photo name combines cur_location with a "yyMMddhhmmss" stamp. In Android's
                // DateFormat, "hh" is the 12-hour field. The file goes into
                // Settings.local_photo_dir.
                Date date = new Date(System.currentTimeMillis());
                String datetime = DateFormat.format("yyMMddhhmmss", date).toString();
                // Making the latest GPS fix current first means the file name carries that fix's
                // coordinates.
                SetMarkerLocation(gps_location);
                String file = Utilities.getFileName(String.valueOf(cur_location.getLatitude()), String.valueOf(cur_location.getLongitude()), datetime, ".jpg");
                File tempPic = new File((Settings.local_photo_dir.getAbsolutePath()) + "/" + file);
                mCameraFile = tempPic.getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, file);
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image captured by camera");
                outputFileUri = Uri.fromFile(tempPic);
                if (outputFileUri != null) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    // The capture is started only if some installed activity can handle the
                    // intent; otherwise the click does nothing.
                    if ((cameraIntent.resolveActivity(getPackageManager()) != null)) {
                        // camera request
                        startActivityForResult(cameraIntent, CAMERA_ACTIVITY_RESULT);
                    }
                }
            }
        });

        imbut_play = (ImageButton) this.findViewById(R.id.ib_play);
        imbut_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With no MediaPlayer the click is ignored. Otherwise it pauses a playing file and
                // shows the play icon, or resumes and shows the pause icon. IllegalStateException
                // from the player is only printed.
                if (audioManager.getMP() != null) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_play);
                    try {
                        if (audioManager.isFilePlaying()) {
                            imbut_play.setImageDrawable(drawable);
                            audioManager.getMP().pause();
                        } else {
                            drawable = context.getResources().getDrawable(R.drawable.ic_pause);
                            imbut_play.setImageDrawable(drawable);
                            audioManager.getMP().start();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        zoom_in = (ImageButton) this.findViewById(R.id.ib_zoom_in);
        zoom_in.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on zoom-in jumps straight to level 17 and refreshes the zoom label.
                mapView.getController().setZoom(17);
                Button zb = (Button) findViewById(R.id.tb_zoom_text);
                zb.setText(String.valueOf(mapView.getZoomLevel()));
                return true;
            }
        });
        imbut_next = (ImageButton) this.findViewById(R.id.ib_next);
        imbut_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The current file is stopped and the play icon shown first. If playNext
                    // starts another file the pause icon returns; if not, the track manager is
                    // flagged to move to the next audio track.
                    audioManager.stopPlayFile();
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_play);
                    imbut_play.setImageDrawable(drawable);

                    if (audioManager.playNext()) {
                        drawable = context.getResources().getDrawable(R.drawable.ic_pause);
                        imbut_play.setImageDrawable(drawable);
                    } else {
                        trackManager.audioNextTrack = true;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        imbut_rewind = (ImageButton) this.findViewById(R.id.ib_rewind);
        imbut_rewind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnRewind(v);
            }
        });

        OSMtextView = (TextView) this.findViewById(R.id.OSMtextView);

        SetInitialCategories();

        // After 20 ms, waitForMapTimeTaskMain starts polling until the map is shown.
        mapView.postDelayed(waitForMapTimeTaskMain, 20);
    }

    private void StartLocationService() {

        // Chooses the best fine-accuracy provider and seeds cur_location with its last known fix.
        // With no fix, an empty Location named after the provider is used, which sits at 0,0.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        mBestProvider = mLocationManager.getBestProvider(criteria, false);
        cur_location = mLocationManager.getLastKnownLocation(mBestProvider);
        if (cur_location == null) cur_location = new Location(mBestProvider);

        final Looper myLooper = Looper.myLooper();
        // A new call replaces the previous listener and drops its pending requests.
        if (mGpsLocationListener != null) {
            mLocationManager.removeUpdates(mGpsLocationListener);
            mLocationHandler.removeCallbacksAndMessages(null);
        }
        // The handler runs on the calling thread's looper, so delayed re-requests and location
        // callbacks arrive on that thread.
        final Handler myHandler = mLocationHandler = new Handler(myLooper);

        mGpsLocationListener = new LocationListener() {
            private boolean isGpsProviderEnable;

            @Override
            public void onLocationChanged(Location loc) {
                Log.d(LOG_TAG, "onLocationChanged: " + loc.toString());
                // gps_location changes only when the coordinates differ from the previous fix. In
                // location mode the track path is extended first. The next request is scheduled
                // even when the position is unchanged.
                if ((loc.getLatitude() != gps_location.getLatitude()) || (loc.getLongitude() != gps_location.getLongitude())) {
                    if (Settings.LOCATION_MODE)
                        trackManager.MoveLocationPath(loc);

                    gps_location = loc;

                }
                // request the next fix sooner the faster we move
                float f = (loc.getSpeed() > Settings.MIN_DIST) ? loc.getSpeed() : Settings.MIN_DIST;
                // The delay is 60000 / f ms. At 10 m/s it is 6000 ms. Below the floor, f is
                // Settings.MIN_DIST, so if that were 5 a still device would wait 12000 ms.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLocationManager.requestSingleUpdate(criteria, mGpsLocationListener, myLooper);
                    }
                }, (long) (60000 / (f)));
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only OUT_OF_SERVICE and AVAILABLE change the private flag;
                // TEMPORARILY_UNAVAILABLE leaves it as it was.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        this.isGpsProviderEnable = false;
                        break;
                    case LocationProvider.AVAILABLE:
                        this.isGpsProviderEnable = true;
                        break;
                }
            }
        };
        // One request is made now and another after 1 s. Each fix posts its own follow-up request
        // through the handler.
        mLocationManager.requestSingleUpdate(criteria, mGpsLocationListener, myLooper);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLocationManager.requestSingleUpdate(criteria, mGpsLocationListener, myLooper);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back closes whichever sliding menu is showing instead of leaving the activity.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sleeps dur ms off the UI thread, then on the UI thread slides both panels back to their
     * transparent child. It does so only if the right panel still shows its controls (child 1) and
     * no track is playing.
     */
    public void HideCtrlPanel(final int dur) {
        AsyncTask<Void, Animation, Void> thread = new AsyncTask<Void, Animation, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(dur);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;

            }

            @Override
            protected void onPostExecute(Void v) {
                MainActivity main = (MainActivity) MainActivity.context;
                // showNext from child 1 wraps to child 0. The animations are mirrored relative to
                // the open direction, so the panels leave the way they came.
                if (main.mRightCtrlFlipper.getDisplayedChild() == 1
                        && !trackManager.isPlaying) {
                    main.mRightCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.in_from_left));
                    main.mRightCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.out_to_right));
                    main.mRightCtrlFlipper.showNext();

                    main.mLeftCtrlFlipper.setInAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.in_from_right));
                    main.mLeftCtrlFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.out_to_left));
                    main.mLeftCtrlFlipper.showNext();

                }

            }
        };

        // From Honeycomb on, the task uses the thread pool, so its sleep does not hold up other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            thread.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void InitPaths() {
        final String domain = "/" + getApplicationContext().getPackageName();
        ArrayList<String> appDirAr = new ArrayList<String>();
        String extCD = System.getenv("SECONDARY_STORAGE");
        appDirAr.add(extCD + "/Android/data/" + domain);
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File primaryExternalStorage = Environment.getExternalStorageDirectory();
            String externalStorageRootDir = primaryExternalStorage.getParent();
            if (externalStorageRootDir != null) {
                File externalStorageRoot = new File(externalStorageRootDir);
                File[] files = externalStorageRoot.listFiles();
                // Only the first qualifying sibling folder is added, because of the break.
                if (files != null) for (File file : files) {
                    if (file.isDirectory() && file.canRead() && (file.listFiles() != null && file.listFiles().length > 0)) {
                        appDirAr.add((file.getAbsolutePath() + "/Android/data/" + domain + "/files"));
                        break;
                    }
                }
            } else {
                appDirAr.add(externalStorageRootDir + "/" + domain);
            }
        }
        // Each of the next three lookups sits in its own try, so a NullPointerException skips only
        // that candidate and is logged.
        try {
            appDirAr.add((getApplicationContext().getExternalFilesDir(null)).getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }
        try {
            appDirAr.add(getDir("", MODE_PRIVATE).getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }
        try {
            appDirAr.add(getFilesDir().getPath());
        } catch (NullPointerException e) {
            Log.d("initPath", e.getMessage());
        }
        File local_assets_dir;
        File local_objects_dir;
        File local_audio_dir;
        File local_photo_dir;
        File local_tracks_dir;
        File local_web_dir;
        File local_temp_dir;

        // The assets and osmdroid folders are fixed under the primary external storage, and the
        // database path comes from the context.
        local_assets_dir = new File(Environment.getExternalStorageDirectory().getPath() + "/assets");
        Settings.local_assets_dir = local_assets_dir;
        Settings.local_db_dir = getDatabasePath(Settings.db_name);
        Settings.osmdroid_dir = new File(Environment.getExternalStorageDirectory().getPath() + "/osmdroid");
        getCacheDir();

        // the first candidate directory that exists or can be created wins
        for (int i = 0; i < appDirAr.size(); i++) {
            // Every Settings field is set only while still null. Once a candidate succeeds, later
            // candidates are skipped, and a second InitPaths call keeps the existing paths. If
            // mkdirs fails on the first candidate, the next one is tried.
            local_objects_dir = new File(appDirAr.get(i) + "/objects");
            if (Settings.local_objects_dir == null)
                if (!local_objects_dir.exists()) {
                    if (local_objects_dir.mkdirs()) {
                        Settings.local_objects_dir = local_objects_dir;
                    }
                } else Settings.local_objects_dir = local_objects_dir;

            local_audio_dir = new File(appDirAr.get(i) + "/audio");
            if (Settings.local_audio_dir == null)
                if (!local_audio_dir.exists()) {
                    if (local_audio_dir.mkdirs()) {
                        Settings.local_audio_dir = local_audio_dir;
                    }
                } else Settings.local_audio_dir = local_audio_dir;

            local_tracks_dir = new File(appDirAr.get(i) + "/tracks");
            if (Settings.local_tracks_dir == null)
                if (!local_tracks_dir.exists()) {
                    if (local_tracks_dir.mkdirs()) {
                        Settings.local_tracks_dir = local_tracks_dir;
                    }
                } else Settings.local_tracks_dir = local_tracks_dir;

            local_photo_dir = new File(appDirAr.get(i) + "/photo");
            if (Settings.local_photo_dir == null)
                if (!local_photo_dir.exists()) {
                    if (local_photo_dir.mkdirs()) {
                        Settings.local_photo_dir = local_photo_dir;
                    }
                } else Settings.local_photo_dir = local_photo_dir;

            local_temp_dir = new File(appDirAr.get(i) + "/temp");
            if (Settings.local_zip_dir == null)
                if (!local_temp_dir.exists()) {
                    if (local_temp_dir.mkdirs()) {
                        Settings.local_zip_dir = local_temp_dir;
                    }
                } else Settings.local_zip_dir = local_temp_dir;

            // The web folder always uses the candidate at index 2, whatever the loop index, so
            // every pass checks the same path. With mounted storage and a readable sibling folder,
            // that entry is the getExternalFilesDir path.
            local_web_dir = new File(appDirAr.get(2) + "/web");
            if (Settings.local_web_dir == null)
                if (!local_web_dir.exists()) {
                    if (local_web_dir.mkdirs()) {
                        Settings.local_web_dir = local_web_dir;
                    }
                } else Settings.local_web_dir = local_web_dir;
        }
    }

    public void OnCickSignUp(View v) {
    }

    public void OnClickTrack(View v) {
        // While a track is recording, a click restores the path icon and stops it. Otherwise it
        // starts only if GetPhotoAndTN returns a cursor: the icon turns red, the track file is
        // saved, objects are redrawn and location mode is turned off.
        ImageButton track = (ImageButton) findViewById(R.id.ib_logger);
        if (track != null)
            if (trackManager.isPlaying) {
                track.setImageResource(R.drawable.ic_path);
                trackManager.stopTrack();

            } else {
                if (GetPhotoAndTN() != null) {
                    track.setImageResource(R.drawable.ic_track_red);
                    track.invalidate();
                    trackManager.saveTrackFile();
                    displayObjects.isUpdate = true;
                    displayObjects.DisplayItemsMethod();
                    Settings.setLocationMode(false);
                }
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Exceptions from the configuration handling are swallowed. The menu offset is then
        // recomputed for the new screen width.
        try {
            super.onConfigurationChanged(newConfig);
            if (this.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE) {
            } else if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
            }
        } catch (Exception ex) {
        }
        ImageButton ib = (ImageButton) this.findViewById(R.id.ib_shop);
        mSlidingMenu.setBehindOffset(context.getResources().getDisplayMetrics().widthPixels - ib.getWidth() * 2);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The progress bar state goes into statics rather than the Bundle. The camera path goes
        // into the Bundle so onCreate can read it back.
        ProgressBar progBar = (ProgressBar) findViewById(R.id.ProgressBar01);
        progMax = progBar.getMax();
        progBarVal = progBar.getProgress();
        outState.putString("mCameraFile", mCameraFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the progress bar from the statics written in onSaveInstanceState.
        ProgressBar progBar = (ProgressBar) findViewById(R.id.ProgressBar01);
        progBar.setMax(progMax);
        progBar.setProgress(progBarVal);
    }

    /**
     * Formats, saves and broadcasts coordinates as SetMarkerLocation does, but leaves cur_location
     * alone. It then starts reverse geocoding, centres the map and runs SelectObjects in the
     * background before redrawing on the UI thread.
     */
    public void LocationChange(Location location) {
        String lat;
        String lng;
        if (location != null) {
            lat = String.format("%9.6f", location.getLatitude());
            lat = lat.replace(',', '.');
            lng = String.format("%9.6f", location.getLongitude());
            lng = lng.replace(',', '.');
            Settings.SavePreferences("latitude", location.getLatitude());
            Settings.SavePreferences("longitude", location.getLongitude());
            try {
                Intent it = new Intent("locText");
                it.putExtra("lat", lat);
                it.putExtra("lng", lng);
                this.sendBroadcast(it);
                GeoPoint gp = new GeoPoint(location.getLatitude(), location.getLongitude());

                gh.SetTask(gp.getLatitude(), gp.getLongitude());
                if(gp!=null) {
                    mapView.getController().animateTo(gp);
                    mapView.getController().setCenter(gp);
                }
                // SelectObjects runs off the UI thread here; its own UI changes are posted back
                // with runOnUiThread.
                AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        SelectObjects();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (displayObjects != null)
                            displayObjects.DisplayItemsMethod();
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    thread.execute();

                }
            } catch (IndexOutOfBoundsException e) {
                String mes = e.getMessage();
            } catch (NullPointerException e) {
                String mes = e.getMessage();
            }
        }
    }

    private Runnable waitForMapTimeTaskMain = new Runnable() {
        @Override
        public void run() {

            // wait until the map view is laid out
            if (!mapView.isShown()) {
                // The map is checked every 500 ms until it is on screen.
                mapView.postDelayed(this, 500);
            } else {
                // Once the map is shown, the visible area is stored as "display_area" and area
                // objects are selected. The menu offset is set from real button widths, the menu
                // is toggled (open at start if closed), the map is redrawn and a file exchange
                // starts.
                SqlAdapter sa = new SqlAdapter();
                sa.updateDisplayArea("display_area", new Utilities().getCurrentDisplayArea((MainActivity) MainActivity.context));

                SelectObjects();

                ImageButton ib = (ImageButton) MainActivity.this.findViewById(R.id.ib_shop);
                mSlidingMenu.setBehindOffset(context.getResources().getDisplayMetrics().widthPixels - ib.getWidth() * 2);
                mSlidingMenu.toggle();
                mapView.invalidate();
                StartFileExchange(false);
            }
        }
    };

    /**
     * A worker thread creates the HTTP client if needed and tests the connection against
     * Settings.router_mac_adr. A non-null result sets Settings.isWifi. With bTestCon false it also
     * starts FileExchangeRun; with true it only updates the flag.
     */
    private void StartFileExchange(boolean bTestCon) {
        isTestConnectionProc = true;
        Thread testconThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (http == null)
                    http = new TNHttpClient((MainActivity) MainActivity.this.context);

                if (http.testConnection(Settings.router_mac_adr) != null) {
                    Settings.isWifi = true;
                    if (!bTestCon)
                        FileExchangeRun();
                }
                isTestConnectionProc = false;
            }
        }, "test Connection Thread");

        testconThread.start();
    }

    /**
     * chronometer must already be bound. onRecord binds it from the recording dialog before
     * calling this. Setting the base to elapsedRealtime makes the display start at 00:00.
     */
    public void startChronometer(View view) {
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setTextColor(Color.RED);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    public void stopChronometer(View v) {
        // Does nothing when no chronometer is bound or it is not on screen.
        if (chronometer != null)
            if (chronometer.isShown()) {
                chronometer.stop();
                chronometer.setVisibility(View.INVISIBLE);
            }
    }

    public void FileExchangeRun() {

        // This is called from the connection-test thread, and AsyncTask runs onPreExecute on the
        // thread that calls execute. That is why the download dialog inside it is posted with
        // runOnUiThread.
        fea = new FileExchangeAsync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fea.execute();
        }
        isTestConnectionProc = false;
    }

    /**
     * Runs a full exchange in the background. Before that, if the manager reports requested
     * objects for the area, the pre-download dialog is shown.
     */
    public class FileExchangeAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A NullPointerException from the manager is caught here, so the exchange still
                // starts without the dialog.
                if (fileExchManager.getRequestedAreaObjects() > 0)
                    runOnUiThread(PreDownloadRun);

            } catch (NullPointerException e) {
                String mes = e.getMessage();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            fileExchManager.startToExchange();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        protected void onProgressUpdate(Integer... progress) {
        }
    }

    public void CacheManagerRun() {
        // Tile caching runs only when enabled in Settings.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Settings.isCacheManager) {
                    final CacheManager cacheManager = new CacheManager(mapView);

                    int zoom = mapView.getZoomLevel();
                    zoom = mapView.getZoomLevel() + 3;
                    // Min and max zoom are both 17, so only that level is downloaded, for the
                    // map's current bounding box.
                    cacheManager.downloadAreaAsync(context, mapView.getBoundingBox(), 17, 17);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // The hardware menu key opens or closes the sliding menu and is consumed; other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mSlidingMenu.toggle(true);
        } else res = super.onKeyDown(keyCode, event);
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for getMenu. The first-start flag is cleared in preferences the first
        // time the menu is built.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);

        WindowManager w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        int w2 = d.getWidth();
        int h2 = d.getHeight();
        if (Settings.isFirstStart) {
            Settings.SavePreferences("b_first_start", false);
        }
        return true;
    }

    /**
     * Each category button carries two tags. The plain tag holds its category id as text, and the
     * tag keyed by the button's own id holds a Boolean for whether it is enabled. Hidden buttons
     * get false. Visible ones read their state from the database and are drawn at alpha 250 (on)
     * or 100 (off).
     */
    private void SetInitialCategories() {
        TableLayout tl = (TableLayout) findViewById(R.id.tl_cat_container);
        SqlAdapter sa = new SqlAdapter();
        for (int i = 0; i < tl.getChildCount(); i++) {
            TableRow tr = (TableRow) tl.getChildAt(i);
            for (int col = 0; col < tr.getChildCount(); col++) {
                final ImageButton ib = (ImageButton) tr.getChildAt(col);

                if (ib.getVisibility() == View.INVISIBLE) {
                    ib.setTag(ib.getId(), false);
                } else {
                    // The plain tag must parse as an integer category id, or Integer.valueOf
                    // throws.
                    int cat = Integer.valueOf(String.valueOf(ib.getTag()));
                    int state = sa.getCategoryStatus(cat);
                    ib.setTag(ib.getId(), state == 0 ? false : true);
                    ib.getDrawable().setAlpha(state == 0 ? 100 : 250);
                    // long click leaves only this category enabled
                    ib.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // OnClickCategory flips each state it receives, so the pressed button
                            // is preset to false and every other visible button to true. After the
                            // flip, the pressed one ends up enabled and all others disabled, and
                            // each change is written to the database.
                            TableLayout tl = (TableLayout) MainActivity.this.findViewById(R.id.tl_cat_container);
                            for (int i = 0; i < tl.getChildCount(); i++) {
                                TableRow tr = (TableRow) tl.getChildAt(i);
                                for (int col = 0; col < tr.getChildCount(); col++) {
                                    ImageButton cat_but = (ImageButton) tr.getChildAt(col);
                                    if (cat_but.getVisibility() != View.INVISIBLE) {
                                        if (cat_but == ib) {
                                            ib.setTag(cat_but.getId(), false);
                                        } else {
                                            cat_but.setTag(cat_but.getId(), true);
                                        }
                                        OnClickCategory(cat_but);
                                    }
                                }
                            }
                            return true;
                        }
                    });

                }
            }

        }
    }

    /**
     * Flips the enabled Boolean in the keyed tag, with a missing tag counted as true so it becomes
     * false. It then redraws at alpha 250 or 100 and writes "1" or "0" to categories.state for the
     * row whose _id is the plain tag. The layer is toggled only if a row was updated. Returns
     * false in every case.
     */
    public boolean OnClickCategory(View v) {
        boolean res = false;
        ImageButton ib = (ImageButton) v;
        Drawable dr = ib.getDrawable();

        Boolean b = v.getTag(v.getId()) == null ? true : (Boolean) v.getTag(v.getId());
        v.setTag(v.getId(), !b);
        if (!((Boolean) v.getTag(v.getId()))) {
            dr.setAlpha(100);
        } else {
            dr.setAlpha(250);
        }
        v.invalidate();
        SqlAdapter sa = new SqlAdapter();
        String whereArg = String.valueOf(v.getTag());
        String s = (Boolean) v.getTag(v.getId()) ? "1" : "0";
        if (sa.updateRow("categories", "state", s, "_id", new String[]{whereArg}) > 0)
            displayObjects.setLayerEnabled(Integer.valueOf(whereArg), (Boolean) v.getTag(v.getId()));

        // category 14 also switches category 15
        if (String.valueOf(v.getTag()).equals("14")) {
            // The same new state s is written to row 15, and its layer changes only if that update
            // touched a row.
            whereArg = "15";
            if (sa.updateRow("categories", "state", s, "_id", new String[]{whereArg}) > 0)
                displayObjects.setLayerEnabled(Integer.valueOf(whereArg), (Boolean) v.getTag(v.getId()));
        }
        return res;
    }

    public boolean OnClickMenu(View v) {
        boolean res = false;
        // Matches the clicked view's id. Seven list and gallery ids go to onPlayList, and the rest
        // open settings, status management, help or exit. Returns true only for a matched id.
        int id = v.getId();

        if (id == R.id.ib_audio_list) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_record_list) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_sights) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_food) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_wiki_list) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_photo_list) {
            onPlayList(v);
            res = true;
        } else if (id == R.id.ib_image) {
            onPlayList(v);
            res = true;
        }  else if (id == R.id.ib_shop) {
            onSettings(v);
            res = true;
        } else if (id == R.id.ib_museum) {
            onStatusManagement(v);
            res = true;
        } else if (id == R.id.iv_help) {
            onHelp(v);
            res = true;
        } else if (id == R.id.ib_exit) {
            onExit();
            res = true;
        }
        return res;
    }

    /**
     * For type 3 the url is taken as a path from the file-system root; any other type looks for
     * filename in the web folder. Returns the absolute path if it names a regular file, else null.
     */
    public String IsHtmlFileExist(int type, String url, String filename) {
        String tmpPath = (type == 3) ? "/" + url : Settings.local_web_dir.getPath() + "/" + filename;
        File f = new File(tmpPath);
        return f.isFile() ? new String(f.getAbsolutePath()) : null;
    }

    public void StartWebActivity(int type, int cat, String url, String filename, String title) {
        String tmpPath = Settings.local_web_dir.getPath();
        switch (type) {
            case 3: {
                tmpPath = "/" + url;
                break;
            }
            case 6:
                tmpPath = Settings.local_objects_dir.getPath();
                break;
        }
        File f = new File((type == 3) ? tmpPath : tmpPath + "/" + filename);
        Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
        i.putExtra("web_address", (type == 3) ? "file://" + f.getAbsolutePath() : f.getAbsolutePath());
        i.putExtra("category", cat);
        i.putExtra("title", title);
        i.putExtra("type", type);
        startActivityForResult(i, WEB_VIEW_ACTIVITY_RESULT);
    }

    private void OnWebBrowser(View v) {
        Intent i = new Intent(this, WebViewActivity.class);
        // The help page is chosen by language, e.g. lang "EN" gives help.EN.htm.
        if (v != null && v.getId() == R.id.iv_help)
            i.putExtra("web_address", Settings.http_server_path + "travelnotes/help/help." + Settings.lang + ".htm?app=wb");
        // When called with null (from onClickImportText), no "web_address" extra is set, and
        // WebViewActivity starts with none.
        startActivityForResult(i, WEB_VIEW_ACTIVITY_RESULT);
        String url = String.valueOf(i.getStringExtra("web_address"));
    }

    public void OnZoomIn(View v) {

        // The zoom label is refreshed after each step so it matches the map's new level.
        mapView.getController().zoomIn();
        Button zb = (Button) this.findViewById(R.id.tb_zoom_text);
        zb.setText(String.valueOf(mapView.getZoomLevel()));
    }

    public void OnZoomOut(View v) {
        mapView.getController().zoomOut();
        Button zb = (Button) this.findViewById(R.id.tb_zoom_text);
        zb.setText(String.valueOf(mapView.getZoomLevel()));

    }

    /**
     * The last search text, put back into the field the next time the dialog opens.
     */
    String strSearch = "";
    public void onLocationSearch(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.location_search);
        dialog.setTitle(R.string.find_location);
        // et is a field so that a speech result arriving in onActivityResult can fill this
        // dialog's input.
        et = (EditText) dialog.findViewById(R.id.et_import);
        et.setText(strSearch);
        Button dialogButton = (Button) dialog.findViewById(R.id.but_search);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location mode is turned off and the image panel cleared before the search, so
                // GPS updates do not pull the map back.
                dialog.dismiss();
                Settings.setLocationMode(false);
                photoManager.ClearImagePanel();
                strSearch = et.getText().toString();

                // "lat lng" input moves the map directly, anything else is geocoded
                final String[] res = et.getText().toString().split(" ");
                // Input is split on single spaces. "48.85 2.35" centres the map and sets
                // cur_location in place to those values. A missing second number or an unparsable
                // one throws, and the message is shown as a toast. Both branches set
                // marker_country to "tn" and end by scheduling the map's object refresh.
                if (new Utilities().isNumeric(res[0])) {
                    try {
                        String lat = res[0].replace(" ", "");
                        String lng = res[1].replace(" ", "");
                        GeoPoint gp = new GeoPoint(Double.valueOf(lat), Double.valueOf(lng));
                        Location location = new Location("gps");
                        cur_location.setLatitude(Double.valueOf(lat));
                        cur_location.setLongitude(Double.valueOf(lng));
                        mapView.getController().setCenter(gp);

                        mapView.getController().animateTo(gp);
                        displayObjects.marker_country = "tn";
                        gh.SetTask(gp.getLatitude(), gp.getLongitude());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast t = Toast.makeText(mapView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                        t.show();
                    }
                } else {
                    displayObjects.marker_country = "tn";
                    gh.SetTask(et.getText().toString());
                }
                mapView.postDelayed(mapView.waitForMapTimeTask, 20);
            }
        });
        ImageView btnSpeak = (ImageView) dialog.findViewById(R.id.iv_recognition);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The device locale's display name is put in the language-model extra. The field
                // is cleared before the recogniser answers, and a toast is shown when no
                // recogniser is installed.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, MainActivity.this.context.getResources().getConfiguration().locale.getDisplayName());

                try {
                    // speech recognition request
                    startActivityForResult(intent, SPEECH_RESULT);
                    et.setText("");
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(getApplicationContext(),
                            "Opps! Your device doesn't support Speech to Text",
                            Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        });
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        // The dialog's current window attributes are copied, widened to full screen width and
        // applied after the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    private void onCategories(View item) {
        // Shows the category selection dialog sized to its content.
        CategoriesDialog dialog = new CategoriesDialog(context);
        dialog.setContentView(R.layout.categories_list);
        dialog.setTitle(R.string.category_check_title);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    public void OnClickSignUp(View item) {
        // A USER_ID of "0" means not registered yet, so registration starts. Otherwise a toast
        // shows the registered address.
        if (Settings.USER_ID.equals("0"))
            http.Registry();
        else
            Toast.makeText(this, context.getString(R.string.reg_text) + Settings.USER_ADDRESS, Toast.LENGTH_SHORT).show();
    }

    private void onStatusManagement(View item) {
        // Shows the status-management dialog.
        StatusManagementDialog dialog = new StatusManagementDialog(context);
        dialog.setContentView(R.layout.status_management_dlg);
        dialog.setTitle(R.string.status_management);
        dialog.show();
    }

    public void onSettings(View item) {

        // Opens settings; the result comes back through onActivityResult.
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivityForResult(i, SETTINGS_ACTIVITY_RESULT);
    }

    public void onPlayList(View item) {
        // Each list button opens its own activity with an extra that selects the list. For
        // example, ib_record_list opens PlayListActivity with "list" = "tn", and ib_wiki_list
        // opens WikiListActivity with "my_tracks".
        int id = item.getId();
        if (id == R.id.ib_audio_list) {
            Intent i = new Intent(this.getApplicationContext(), PlayListActivity.class);
            i.putExtra("list", "objects");
            startActivityForResult(i, PLAY_LIST_ACTIVITY_RESULT);
        } else if (id == R.id.ib_record_list) {
            Intent i = new Intent(this.getApplicationContext(), PlayListActivity.class);
            i.putExtra("list", "tn");
            startActivityForResult(i, PLAY_LIST_ACTIVITY_RESULT);
        } else if(id == R.id.ib_photo_list){
            Intent i = new Intent(getApplicationContext(), GalleryPhotoActivity.class);
            i.putExtra("menu_item", id);
            startActivityForResult(i, GALLERY_ACTIVITY_RESULT);
        }
        else if (id == R.id.ib_image) {
            Intent i = new Intent(getApplicationContext(), GalleryPictureActivity.class);
            i.putExtra("menu_item", id);
            startActivityForResult(i, GALLERY_ACTIVITY_RESULT);
        }
      else if(id == R.id.ib_food){
            Intent i = new Intent(this.getApplicationContext(), TrackListActivity.class);
            i.putExtra("list", "walks");
            startActivityForResult(i, TRACK_LIST_ACTIVITY_RESULT);
        } else if(id == R.id.ib_wiki_list){
            Intent i = new Intent(this.getApplicationContext(), WikiListActivity.class);
            i.putExtra("list", "my_tracks");
            startActivityForResult(i, WIKI_LIST_ACTIVITY_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode. A branch such as GALLERY_ACTIVITY_RESULT
        // runs only when the child finishes with that constant as its result code. RESULT_OK
        // results then check requestCode for the speech and camera requests, and unmatched codes
        // fall to default.
        switch (resultCode) {

            case RESULT_OK: {

                if (requestCode == SPEECH_RESULT) {
                    // speech recognition
                    if (resultCode == RESULT_OK && null != data) {
                        // Only the first recognised phrase goes into the search field.
                        ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        et.setText(text.get(0));
                    }
                } else if (requestCode == CAMERA_ACTIVITY_RESULT) {
                    Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT");
                    // The photo is handled only if the camera actually wrote the file. A
                    // media-scan broadcast makes it visible to other apps. A database row is then
                    // inserted with gps_location coordinates, category "12", type 2, file size,
                    // address parts, ambit "50" and a timestamp.
                    File file = new File(mCameraFile);
                    if (file.exists()) {
                        outputFileUri = Uri.fromFile(file);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(outputFileUri);
                        this.sendBroadcast(mediaScanIntent);
                        Log.d(LOG_TAG, "Camera File:" + file.getName());
                        Date date = new Date(System.currentTimeMillis());
                        String dt = DateFormat.format("yyMMddhhmmss", date).toString();
                        SqlAdapter sa = new SqlAdapter();
                        ContentValues cv = sa.createInsertContentValues(String.valueOf(gps_location.getLatitude()), String.valueOf(gps_location.getLongitude()), "12", file.getName(),
                                2, getCurrentAddress(), file.length(), getCountry(), getRegion(), "50", dt);

                        cv.put("status", "1");
                        cv.put("info_0", "0");
                        sa.insertDBItem(cv);
                        // After saving, the map zooms to 17 and LocationChange re-centres on
                        // cur_location and reloads nearby objects before the image list is
                        // refreshed.
                        mapView.getController().setZoom(17);
                        LocationChange(cur_location);
                        Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT: gps_location= " + gps_location.toString());
                        Log.d(LOG_TAG, "CAMERA_ACTIVITY_RESULT: cur_location= " + cur_location.toString());
                        photoManager.GetImagesThread();
                    }
                }
                break;
            }
            case CONTENT_VIEW_ACTIVITY_RESULT: {
                // Tells the "content_logo" receiver to hide its logo.
                Intent in = new Intent("content_logo");
                in.putExtra("visible", View.INVISIBLE);
                sendBroadcast(in);
                break;
            }
            case WEB_VIEW_ACTIVITY_RESULT: {
                // Clears the progress text and, if enabled, deletes played objects. It geocodes
                // any returned address, re-marks cur_location and keeps dnld_type. data must be
                // non-null here, because it is read without a check.
                Intent inText = new Intent("pbText");

                inText.putExtra("element", "pb");
                inText.putExtra("text",  "");
                context.sendBroadcast(inText);
                if (Settings.isDeleteAfter) {
                    SqlAdapter sa = new SqlAdapter();
                    sa.DeletePlayedObjects();
                }
                if (data.getStringExtra("address") != null)
                    gh.SetTask(data.getStringExtra("address"));
                SetMarkerLocation(cur_location);
                isContentSelected = false;
                dnld_type = data.getStringExtra("dnld_type");
                mapView.postDelayed(mapView.waitForMapTimeTask, 20);
                if (dnld_type != null) Settings.setLocationMode(false);
                this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case GALLERY_ACTIVITY_RESULT: {
                // Expects "gp" as a two-element array of latitude and longitude. The map zooms to
                // 17 on that point, marks it as target_location, geocodes it, reloads images and
                // markers, and reselects area objects.
                double[] dArPhoto = data.getExtras().getDoubleArray("gp");
                GeoPoint gp_photo = new GeoPoint(dArPhoto[0], dArPhoto[1]);
                Settings.setLocationMode(false);
                mapView.getController().setCenter(gp_photo);
                mapView.getController().animateTo(gp_photo);
                target_location = new Location("gps");
                target_location.setLatitude(gp_photo.getLatitude());
                target_location.setLongitude(gp_photo.getLongitude());
                mapView.getController().setCenter(gp_photo);
                mapView.getController().animateTo(gp_photo);
                mapView.getController().setZoom(17);
                SetMarkerLocation(target_location);
                gh.SetTask(gp_photo.getLatitude(), gp_photo.getLongitude());
                photoManager.ClearImagePanel();
                photoManager.GetImagesThread();
                mapView.postDelayed(mapView.waitForMapTimeTask, 20);
                displayObjects.DisplayMarkerPub();
                SelectObjects();
                break;
            }
            case PHOTO_VIEW_ACTIVITY_RESULT: {
                // Returning from the photo view reselects area objects so changes show on the map.
                SelectObjects();
                break;
            }
            case PLAY_LIST_ACTIVITY_RESULT: {
                if (data != null) {
                    // The "gp" array is read before the path check, so it must be present even
                    // when no path comes back. With a path, the current audio stops, the new file
                    // plays and the map moves to its point.
                    String path = data.getExtras().getString("path");
                    double[] dAr = data.getExtras().getDoubleArray("gp");
                    GeoPoint gp = new GeoPoint(dAr[0], dAr[1]);
                    if (path != null) {
                        try {
                            audioManager.stopPlayFile();
                            audioManager.playFile(path);
                            audioManager.updateProgressBar();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Settings.setLocationMode(false);
                        mapView.getController().setCenter(gp);
                        mapView.getController().animateTo(gp);
                        target_location = new Location("gps");
                        target_location.setLatitude(gp.getLatitude());
                        target_location.setLongitude(gp.getLongitude());
                        SetMarkerLocation(target_location);
                        gh.SetTask(gp.getLatitude(), gp.getLongitude());
                        photoManager.ClearImagePanel();
                        photoManager.GetImagesThread();
                        mapView.postDelayed(mapView.waitForMapTimeTask, 20);
                        displayObjects.DisplayMarkerPub();
                    }
                }
                break;
            }
            case TRACK_LIST_ACTIVITY_RESULT: {
                if (data != null) {
                    // A "trackpath" extra loads that track and turns the logger icon red.
                    // performClick slides the control panels in. The break leaves the switch
                    // early, but the redraw after the switch still runs.
                    if (data.getExtras().getString("trackpath") != null) {
                        Settings.setLocationMode(false);
                        trackManager.GetTrackThread(data.getExtras().getString("trackpath"));
                        ImageButton track = (ImageButton) findViewById(R.id.ib_logger);
                        track.setImageResource(R.drawable.logger_red);
                        rll.performClick();
                        break;
                    }
                    // Without a track, the returned point always becomes the marked target; the
                    // map moves and geocodes only when "path" is also present.
                    String path = data.getExtras().getString("path");
                    double[] dAr = data.getExtras().getDoubleArray("gp");
                    GeoPoint gp = new GeoPoint(dAr[0], dAr[1]);
                    target_location = new Location("gps");
                    target_location.setLatitude(gp.getLatitude());
                    target_location.setLongitude(gp.getLongitude());
                    SetMarkerLocation(target_location);
                    if (path != null) {
                        Settings.setLocationMode(false);
                        mapView.getController().setCenter(gp);
                        mapView.getController().animateTo(gp);
                        gh.SetTask(gp.getLatitude(), gp.getLongitude());
                        mapView.postDelayed(mapView.waitForMapTimeTask, 20);
                        displayObjects.DisplayMarkerPub();
                    }
                }
                break;
            }
            case PHOTOSLIDE_SHOW_ACTIVITY_RESULT: {
                // When a slideshow ends during track playback, the next-track listener is fired so
                // playback goes on.
                photoManager.isPhotoSlideShow = false;
                if (trackManager.isPlaying && trackManager.isNextTrackListener()) {
                    trackManager.getNextTrackListener().onEvent();
                }
                break;
            }
            case WIKI_LIST_ACTIVITY_RESULT: {
                if (data != null) {
                    // Any exception while reading the returned extras or moving the map is caught
                    // and logged, so the redraw after the switch still happens.
                    try {
                        isContentSelected = false;
                        dnld_type = data.getStringExtra("dnld_type");
                        String path = data.getExtras().getString("path");
                        double[] dAr = data.getExtras().getDoubleArray("gp");
                        GeoPoint gp = new GeoPoint(dAr[0], dAr[1]);
                        Settings.setLocationMode(false);
                        mapView.getController().setZoom(17);
                        mapView.getController().setCenter(gp);
                        mapView.getController().animateTo(gp);
                        target_location = new Location("gps");
                        target_location.setLatitude(gp.getLatitude());
                        target_location.setLongitude(gp.getLongitude());
                        SetMarkerLocation(target_location);
                        if (!Settings.LOCATION_MODE) {
                            displayObjects.DisplayMarkerPub();
                            displayObjects.DisplayItemsMethod();
                        }

                        gh.SetTask(gp.getLatitude(), gp.getLongitude());
                        photoManager.ClearImagePanel();
                        photoManager.GetImagesThread();
                        mapView.postDelayed(mapView.waitForMapTimeTask, 20);
                        if (Settings.isDeleteAfter) {
                            SqlAdapter sa = new SqlAdapter();
                            sa.DeletePlayedObjects();
                        }
                    } catch (Exception e) {
                        Log.d("WIKI_ACTIVITY_RESULT", e.getMessage());
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every result closes an open sliding menu, then marks DisplayObjects for update and
        // redraws it.
        if (mSlidingMenu.isMenuShowing())
            mSlidingMenu.toggle(true);
        displayObjects.isUpdate = true;
        displayObjects.DisplayItemsMethod();
    }

    /**
     * Can be called off the UI thread. It stores the visible area, starts content loading (unless
     * a track is playing), audio and image loading. The logger button is then enabled on the UI
     * thread only when GetPhotoAndTN returns a cursor or a track is playing; otherwise it is
     * disabled at 30% alpha.
     */
    public void SelectObjects() {
        SqlAdapter sa = new SqlAdapter();
        sa.updateDisplayArea("display_area", new Utilities().getCurrentDisplayArea(this));
        if (!trackManager.isPlaying)
            contentManager.GetContentThread();
        audioManager.GetAudioThread();
        photoManager.GetImagesThread();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton ib = (ImageButton) MainActivity.this.findViewById(R.id.ib_logger);
                if (GetPhotoAndTN() == null && !trackManager.isPlaying) {
                    ib.setClickable(false);
                    ib.setAlpha(0.3F);
                } else {
                    ib.setClickable(true);
                    ib.setAlpha(1F);
                }
            }
        });
    }

    /**
     * Callers treat a null cursor as "nothing to record" when deciding whether tracking may start.
     */
    private Cursor GetPhotoAndTN() {
        SqlAdapter sa = new SqlAdapter();
        return sa.getPhotoAndTN();
    }

    public void OnImport(MenuItem item) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.import_file);
        dialog.setTitle(R.string.import_str);
        Button btnImport = (Button) dialog.findViewById(R.id.but_import);
        final EditText etImportFile = (EditText) dialog.findViewById(R.id.et_import_file);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) dialog.findViewById(R.id.et_import_file);
                final String adr = et.getText().toString();
                // Only addresses containing "http" or "ftp" anywhere are imported; otherwise the
                // click does nothing.
                if (adr.contains("http") || adr.contains("ftp")) {
                    Thread importThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The imported file is named from cur_location, a "yyMMddhhmmss"
                                // stamp and the source extension. After the download the marker is
                                // refreshed on the UI thread. Any Throwable is printed and leaves
                                // the dialog open.
                                String ext = Utilities.getExtension(adr);
                                Date date = new Date(System.currentTimeMillis());
                                String datetime = DateFormat.format("yyMMddhhmmss", date).toString();
                                String filename = Utilities.getFileName(String.valueOf(cur_location.getLatitude()), String.valueOf(cur_location.getLongitude()), datetime, "." + ext);
                                http.ImportData(adr, filename, 1);
                                runOnUiThread(SetMarkerLocationRun);
                                dialog.dismiss();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    importThread.start();
                }
            }

        });
        etImportFile
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap pastes the text of the first clipboard item, if there is one.
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = myClipboard.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            ClipData.Item textItem = clip.getItemAt(0);
                            clip.getDescription().getMimeType(0).toString();
                            etImportFile.setText(textItem.getText());
                        }
                    }

                });
        etImportFile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press pastes the first clipboard item the same way and consumes the
                // event.
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = myClipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item textItem = clip.getItemAt(0);
                    clip.getDescription().getMimeType(0).toString();
                    etImportFile.setText(textItem.getText());
                }
                return true;
            }

        });
        dialog.show();
    }

    public void onClickImportText(View v) {
        OnWebBrowser(null);
    }

    public void onHelp(View v) {
        OnWebBrowser(v);
    }

    public void onReset(MenuItem item) {
        // Resets object status in the current area, passing "2" to the adapter.
        SqlAdapter sqlAdapter = new SqlAdapter();
        sqlAdapter.resetStatusInArea(context, "2");
    }

    public void OnRewind(View arg0) {
        // Rewind is handled entirely by the audio manager.
        audioManager.playRewind();
    }

    public void onSelectRouteArea(View v) {
        // Only when no selection areas exist yet are area overlays added. The test flag is then
        // cleared and a file exchange started; otherwise the click does nothing.
        HashMap<Integer, GeoPoint[]> al = displayObjects.area_overlay.getMapArea();
        if (al.size() == 0) {
            displayObjects.addAreaOverlays();
            isTestConnectionProc = false;
            StartFileExchange(false);
        }
    }

    public void OnClickLocation(View v) {
        ImageButton ib = (ImageButton) v;
        // Only the location button toggles the mode; any other view reapplies the current mode.
        if (ib.getId() == R.id.ib_location) {
            Settings.setLocationMode(!Settings.LOCATION_MODE);
        }

        // Location off: service_intent is rebuilt with location false and the single-update chain
        // is cut by removing the listener and its pending re-requests. The service is started with
        // the rebuilt service_intent; onExit passes it to stopService.
        if (!Settings.LOCATION_MODE && v != null) {
            service_intent = new Intent(this, TNService.class);
            service_intent.putExtra("location", false);
            mLocationManager.removeUpdates(mGpsLocationListener);
            mLocationHandler.removeCallbacksAndMessages(null);
        } else {
            // With location on, the service intent carries true and the listener chain is
            // restarted. The map centres on gps_location and marks it, then coordinates are
            // broadcast like in SetMarkerLocation. Objects, audio and images are reloaded and the
            // panels hide after 3 s.
            service_intent = new Intent(this, TNService.class);
            service_intent.putExtra("location", true);
            StartLocationService();
            GeoPoint gp = new GeoPoint(gps_location.getLatitude(), gps_location.getLongitude());
            mapView.getController().setCenter(gp);
            mapView.getController().animateTo(gp);
            SetMarkerLocation(gps_location);
            displayObjects.marker_country = "tn";
            String lat = String.format("%9.6f", gp.getLatitude());
            lat = lat.replace(',', '.');
            String lng = String.format("%9.6f", gp.getLongitude());
            lng = lng.replace(',', '.');
            Intent it = new Intent("locText");
            it.putExtra("lat", lat);
            it.putExtra("lng", lng);
            this.sendBroadcast(it);
            mapView.postDelayed(mapView.waitForMapTimeTask, 10);
            audioManager.GetAudioThread();
            photoManager.GetImages();
            HideCtrlPanel(3000);
        }
        startService(service_intent);
    }

    public void onExit() {
        // Stops the service with the latest service_intent. System.exit then ends the whole
        // process, so onDestroy and the other lifecycle callbacks are not run.
        stopService(service_intent);
        dbHelper = null;
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void OnClickRecord(View v) {
        // An IOException from building the recording dialog is only printed.
        try {
            onRecord(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onRecord(MenuItem item) throws IOException {
        // One dialog with a microphone button. The first click binds the chronometer, starts it
        // and starts recording; the next click stops, saves and closes. The chronometer field is
        // bound only in the start branch.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.recording);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int w = display.getWidth();  // deprecated
        int h = display.getHeight();  // deprecated

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        final ImageButton recordButton = (ImageButton) dialog.findViewById(R.id.ib_microphone);
        // one click starts recording, the next one stops and saves it
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioManager.isRecording) {
                    chronometer.stop();
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_microphone);
                    recordButton.setImageBitmap(bmp);
                    // StopRecording is called here and again inside SaveRecord before the file is
                    // finalised.
                    audioManager.StopRecording();
                    SaveRecord();
                    dialog.dismiss();


                } else if (!audioManager.isRecording) {
                    chronometer = (Chronometer) dialog.findViewById(R.id.chronometer1);
                    startChronometer(mapView);
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_microphone_active);
                    recordButton.setImageBitmap(bmp);
                    StartRecording();
                }
            }
        });
        dialog.show();
    }

    public void StartRecording() {

        // The timestamp is handed to the audio manager before recording starts. The same stamp
        // goes into the database row.
        Date date = new Date(System.currentTimeMillis());
        String dt = DateFormat.format("yyMMddhhmmss", date).toString();
        audioManager.setDate(dt);
        try {
            audioManager.StartRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        SqlAdapter sqlAdapter = new SqlAdapter();
        // The row template is built right after recording starts, from cur_location with category
        // "1", type 1 and the file's current length. SaveRecord later overwrites the size.
        audioManager.cv_record = sqlAdapter.createInsertContentValues(String.valueOf(cur_location.getLatitude()), String.valueOf(cur_location.getLongitude()), "1", audioManager.getAudioFile().getName(), 1, cur_address,
                audioManager.getAudioFile().length(), country, region, "50", dt);

    }

    public void SaveRecord() {
        stopChronometer(mapView);
        audioManager.StopRecording();
        long size;
        // Runs only if a recording file exists. FinalizeRecord returns the final size, and the row
        // is completed with size, status "1", ambit "50" and info_0 "0", then inserted.
        if (audioManager.getAudioFile() != null) {
            size = audioManager.FinalizeRecord();
            SqlAdapter sqlAdapter = new SqlAdapter();
            String filename = sqlAdapter.getInsertFilename(audioManager.cv_record);
            audioManager.cv_record.put("filesize", String.valueOf(size));
            audioManager.cv_record.put("status", "1");
            audioManager.cv_record.put("ambit", "50");
            audioManager.cv_record.put("info_0", "0");
            sqlAdapter.insertDBItem(audioManager.cv_record);
            // The redraw holds the displayObjects monitor, so other code synchronized on it cannot
            // run the redraw at the same time.
            synchronized (displayObjects) {
                displayObjects.isUpdate = true;
                displayObjects.DisplayItemsMethod();
            }
            mapView.invalidate();
            // Reports the saved file name through the "pbText" broadcast.
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "File " + filename + " was saved.");
            this.sendBroadcast(inText);
        }
    }

    Runnable PreDownloadRun = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread. It clears the progress text and saves any received marker
            // records to the database. It then shows a full-width list of the objects waiting for
            // download.
            Intent inText = new Intent("pbText");

            inText.putExtra("element", "pb");
            inText.putExtra("text", "");
            context.sendBroadcast(inText);
            final DownloadsDialog dlg = new DownloadsDialog(context, fileExchManager.arObjectCV);
            dlg.setContentView(R.layout.downloads_list);
            dlg.setTitle(R.string.pre_download_list);
            SqlAdapter sa = new SqlAdapter();
            if (!fileExchManager.arMarkerCV.isEmpty())
                sa.insertObjectsItem(fileExchManager.arMarkerCV);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int w = display.getWidth();  // deprecated
            int h = display.getHeight();  // deprecated

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dlg.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().setAttributes(lp);

            dlg.show();
        }

    };
    Runnable SetMarkerLocationRun = new Runnable() {

        @Override
        public void run() {
            // Used after an import finishes: marks cur_location, then re-centres the map and
            // reloads objects around it.
            SetMarkerLocation(cur_location);
            LocationChange(cur_location);
        }

    };

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
