/*
 * Keeps the app's settings as static fields that every class can read. The constructor receives
 * the main activity and sets the language code from the device locale. For Ukrainian and for any
 * other non-Russian language it also forces the resource locale and the window title. It then
 * records whether the device is a tablet and calls LoadPreferences, which copies the stored
 * SharedPreferences values into the static fields and restores the map position and zoom. The
 * SavePreferences overloads write one key at a time. The settings screen and other callers use
 * them to persist changes as they happen.
 */
package dranofen.mapbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;

import java.io.File;
import java.util.Locale;

import dranofen.mapbrowser.utils.Utilities;

import org.osmdroid.util.GeoPoint;

/**
 * Every setting is a static field, so an instance matters only for its constructor's side effects,
 * and the values are shared by the whole process.
 */
public class Settings {

        public static boolean LOCATION_MODE = false;

        public static boolean isPlayNavigation = true;
        public static boolean isDeleteAfter = false;

        public static String http_server_path = "http://files.example/";
        public static String ftp_server_path = "ftp://files.example/";
        // Where testConnection looks for the host list, in this order.
        public static String[] host_list = {"https://hosts.example/host.xml?dl=1", "http://mirror.example/host.xml" };
        public static String audio_format = "aac";
        public static String track_format = "gpx";
        public static String db_0_name = "USER_0.sql";
        public static String db_name = "USER.db";
        public static String USER_ID = "0";
        public static String USER_ACCESS_TOKEN;
        public static String USER_NAME;
        public static String USER_ADDRESS;
        public static String MAP_MODE = "MAPQUEST";
        public static int filesize_limit = 5000000;
        public static int record_duration = 120000;
        static double LAT_COEF = 200000;
        static double LNG_COEF = 100000;

        public static boolean isTABLET;

        public static boolean UseWiFiDataTransfere = true;

        public static boolean Use3gDataTransfere = true;
        public static int _timeout = 5000;
        protected static boolean isWifi=false;

        public static final int BUFFER_SIZE = 1024;

        public static boolean isVibrator = false;
        public static boolean DataAutoDownloadMode = false;

        public static boolean isCacheManager = true;
        public static boolean isFirstStart = true;
        /**
         * Evaluated once, when the class is first initialized, so a debugger attached later does
         * not change it.
         */
        public static final boolean DEBUG_MODE = Debug.isDebuggerConnected();

        public static String lang;
        public static String router_mac_adr = "";
        public static String router_id=null;
        protected static int router_network_id=-1;
        protected static String router_ssid="";

        public static File local_assets_dir;
        public static File local_objects_dir;
        public static File local_photo_dir;
        public static File local_tracks_dir;
        public static File local_web_dir;
        public static File local_zip_dir;
        public static File import_dir;

        public static File local_db_dir;
        public static File local_audio_dir;
        public static boolean isGPStracker = true;
        public static boolean isCamera = true;
        public static boolean isMic = true;
        public static boolean isSelArea = true;
        public static float MIN_DIST = 5;
        public static int marker_rate = 500;
        protected static boolean isCopyright=true;

        public static File osmdroid_dir;
        public static final float minDistance = 10;
        public static final long minPeriod = 0;
        /**
         * Set by the constructor; setLocationMode and LoadPreferences dereference it, so neither
         * may run before a Settings instance has been created.
         */
        private static MainActivity main = null;

    /**
     * Stores the flag, persists it under "b_location_mode" (the key LoadPreferences reads back)
     * and swaps the button icon: false shows ic_location, true shows ic_out_location. If the
     * current layout has no ib_location view, only the flag and the preference change.
     */
    public static void setLocationMode(boolean in_out) {
        LOCATION_MODE = in_out;
        Drawable drawable_act = main.getResources().getDrawable(R.drawable.ic_location);
        Drawable drawable = main.getResources().getDrawable(R.drawable.ic_out_location);
        Settings.SavePreferences("b_location_mode", in_out);
        ImageButton ib_location = (ImageButton) main.findViewById(R.id.ib_location);
        if (ib_location != null) {
            ib_location.setImageDrawable(!in_out ? drawable_act : drawable);
            ib_location.invalidate();
        }
    }
        public Settings(Context ctx){
            // The context must be the MainActivity itself, otherwise this cast throws
            // ClassCastException.
            main = (MainActivity)ctx;

            // Locale language codes are two lowercase letters ("ru", "uk" for Ukrainian), compared
            // here without regard to case; any other code, for example "de", takes the English
            // branch.
            if (main.getResources().getConfiguration().locale
                    .getLanguage().toUpperCase().equalsIgnoreCase("RU"))
            {      lang = "RU";
            } else if (main.getResources().getConfiguration().locale
                    .getLanguage().toUpperCase().equalsIgnoreCase("UK"))
            {    lang = "UK";

                Locale.getAvailableLocales();
                Configuration config = new Configuration();
                config.locale = new Locale("uk","UA");

                // Updates the base context's resources so that later string lookups, such as the
                // title below, resolve to the Ukrainian resources.
                main.getBaseContext().getResources().updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());
                Locale.setDefault(config.locale);

                main.setTitle(main.getBaseContext().getResources().getString(R.string.app_name));
            } else
            {  lang = "EN";
                Configuration config = new Configuration();
                config.locale = Locale.ENGLISH;
                main.getBaseContext().getResources().updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());
                Locale.setDefault(config.locale);
                main.setTitle("Travel Notes");
            }
            // SavePreferences reaches the preferences through MainActivity.context, not through
            // ctx, so that static field must already refer to the activity when this constructor
            // runs.
            SavePreferences("b_cash_manager", false);
            isTABLET = Utilities.isTabletDevice(main);
            // Runs last because it picks its default map position from lang, which must be set
            // first.
            LoadPreferences();

        }

    /**
     * Each overload opens its own editor, writes a single key and calls commit(), which writes
     * synchronously. Saving several keys therefore means several separate disk writes.
     */
    public static void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                (Activity)MainActivity.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static void SavePreferences(String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                (Activity)MainActivity.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public static void SavePreferences(String key,int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((Activity)MainActivity.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    /**
     * The double is narrowed to a float, so the value can only be read back with getFloat. About
     * seven significant digits survive, which leaves a latitude such as 55.742984 with roughly
     * five reliable decimals.
     */
    public static void SavePreferences(String key,double value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((Activity)MainActivity.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, (float) value );
        editor.commit();
    }


        /**
         * Reads each stored key with a default for first runs, writing the result into the static
         * fields and into MainActivity.cur_location and the map view.
         */
        public void LoadPreferences() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(main);
            audio_format = sharedPreferences.getString("audio_format", "aac");
            try {
                GeoPoint gp = null;
                // lang holds exactly "RU", "UK" or "EN" after the constructor, and it picks a
                // default location that is used only when no latitude or longitude is stored.
                if (lang.contains("RU"))
                { gp=new GeoPoint(55.742984,37.626843);  //MOSCOW
                }
                else if (lang.contains("EN"))
                { gp=new GeoPoint(51.508515,-0.12548719); //LONDON
                }
                else if (lang.contains("UK"))
                { gp=new GeoPoint(50.4477225,30.5218275); //KIEV
                }

                // getFloat throws ClassCastException when the key holds another type. If the
                // latitude read throws, the longitude line is skipped as well and cur_location
                // keeps its previous values.
                MainActivity.cur_location.setLatitude(sharedPreferences.getFloat("latitude", (float) gp.getLatitude()));
                MainActivity.cur_location.setLongitude(sharedPreferences.getFloat("longitude", (float) gp.getLongitude()));
            }catch (ClassCastException e) {
                Log.d("sharedPreferences",e.getMessage());
            }
            // Zoom falls back to level 15 when no "zoom_level" has been stored.
            main.getMapView().TNSetZoom(sharedPreferences.getInt("zoom_level", 15));
            UseWiFiDataTransfere = sharedPreferences.getBoolean("wifi", true);
            USER_ID = sharedPreferences.getString("user_id", "0");
            USER_ACCESS_TOKEN = sharedPreferences.getString("user_access_token", "0");
            USER_NAME = sharedPreferences.getString("user_name", "0");
            USER_ADDRESS = sharedPreferences.getString("user_email", "");

            // setLocationMode also writes the "b_location_mode" preference, so loading settings
            // performs a write.
            setLocationMode(sharedPreferences.getBoolean("b_location_mode", false));
            isPlayNavigation = sharedPreferences.getBoolean("b_play_nav", true);
            isVibrator = sharedPreferences.getBoolean("b_vibrator", false);

            isDeleteAfter = sharedPreferences.getBoolean("b_delete_after", false);
            isCopyright = sharedPreferences.getBoolean("b_copyright", true);

            isFirstStart = sharedPreferences.getBoolean("b_first_start", true);
            isGPStracker = sharedPreferences.getBoolean("b_gps_tracker", true);
            isCamera = sharedPreferences.getBoolean("b_camera", true);
            isMic = sharedPreferences.getBoolean("b_mic", true);
            isSelArea = sharedPreferences.getBoolean("b_sel_area", true);
            DataAutoDownloadMode = sharedPreferences.getBoolean("b_auto_download", false);

            // The default "DEFAULT_TILE_SOURCE" contains none of the four names the settings
            // screen checks, so on a first run no tile-source radio button starts checked.
            MAP_MODE = sharedPreferences.getString("map_mode","DEFAULT_TILE_SOURCE");

        }
    }
