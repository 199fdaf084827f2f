/*
 * Shows the settings screen and binds each row to a static field in Settings. In onCreate every
 * view is first set from the current static value. Each click then toggles the view, copies the
 * new state into Settings and persists it under the key LoadPreferences reads. Several handlers
 * also apply the change to the running MainActivity right away, through map data use, button
 * visibility or the map tile source. The activity reaches MainActivity through the static
 * MainActivity.context, so it relies on the main activity already existing.
 */
package dranofen.mapbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioButton;

    public class SettingsActivity extends Activity {
        /**
         * The running main activity; handlers use it to apply changes immediately instead of
         * waiting for the next LoadPreferences.
         */
        MainActivity main =null;
        @Override
        public void onCreate(Bundle SavedBundle) {
            super.onCreate(SavedBundle);
            setContentView(R.layout.settings_list);
            // The cast requires MainActivity.context to hold a MainActivity, otherwise it throws
            // ClassCastException.
            main = (MainActivity)MainActivity.context;


            final CheckedTextView cvWifi = (CheckedTextView)findViewById(R.id.cv_wifi);
            cvWifi.setChecked(Settings.UseWiFiDataTransfere);
            cvWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A standalone CheckedTextView does not toggle itself when clicked, so each
                    // handler flips the check mark and then reads the new state back.
                    cvWifi.setChecked(!cvWifi.isChecked());
                    Settings.UseWiFiDataTransfere = cvWifi.isChecked() ? true : false;
                    // Saved under "wifi", the key LoadPreferences uses to restore
                    // UseWiFiDataTransfere.
                    Settings.SavePreferences("wifi", Settings.UseWiFiDataTransfere);
                    // Applies the new state to the map view now, so map data use changes without a
                    // restart.
                    main.getMapView().setUseDataConnection(Settings.UseWiFiDataTransfere);
                }
            });
            final CheckedTextView cvVibr = (CheckedTextView)findViewById(R.id.cv_vibrator);
            cvVibr.setChecked(Settings.isVibrator);
            cvVibr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvVibr.setChecked(!cvVibr.isChecked());
                    Settings.isVibrator = cvVibr.isChecked() ? true : false;
                    // The key matches the one LoadPreferences reads, so the choice survives a
                    // restart.
                    Settings.SavePreferences("b_vibrator", Settings.isVibrator);
                }
            });

            final CheckedTextView cvDeleteAfter = (CheckedTextView)findViewById(R.id.cv_delete_after);
            cvDeleteAfter.setChecked(Settings.isDeleteAfter);
            cvDeleteAfter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvDeleteAfter.setChecked(!cvDeleteAfter.isChecked());
                    Settings.isDeleteAfter = cvDeleteAfter.isChecked() ? true : false;
                    Settings.SavePreferences("b_delete_after", Settings.isDeleteAfter);
                }
            });

            final CheckedTextView cvCopyright = (CheckedTextView)findViewById(R.id.cv_copyright);
            cvCopyright.setChecked(Settings.isCopyright);
            cvCopyright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvCopyright.setChecked(!cvCopyright.isChecked());
                    Settings.isCopyright = cvCopyright.isChecked() ? true : false;
                    Settings.SavePreferences("b_copyright", Settings.isCopyright);
                }
            });


            final CheckedTextView cvCam = (CheckedTextView)findViewById(R.id.cv_camera);
            final ImageView ivCam = (ImageView)findViewById(R.id.iv_cam);
            cvCam.setChecked(Settings.isCamera);
            // One listener serves both the icon and the text row, so tapping either one toggles
            // the same check mark.
            View.OnClickListener camListener = new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Always toggles cvCam, whichever of the two views was clicked.
                   cvCam.setChecked(!cvCam.isChecked());
                   Settings.isCamera = cvCam.isChecked() ? true : false;
                   Settings.SavePreferences("b_camera", Settings.isCamera);
                   // INVISIBLE hides the main screen's camera button but keeps its space in the
                   // layout, so the other buttons do not shift.
                   main.findViewById(R.id.ib_camera).setVisibility(Settings.isCamera ? View.VISIBLE : View.INVISIBLE);
               }
            };
            ivCam.setOnClickListener(camListener);
            cvCam.setOnClickListener(camListener);


            final CheckedTextView cvMic = (CheckedTextView)findViewById(R.id.cv_mic);
            final ImageView ivMic = (ImageView)findViewById(R.id.iv_mic);
            cvMic.setChecked(Settings.isMic);
            View.OnClickListener micListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvMic.setChecked(!cvMic.isChecked());
                    Settings.isMic = cvMic.isChecked() ? true : false;
                    Settings.SavePreferences("b_mic", Settings.isMic);
                    // Same pattern as the camera row: the flag, the "b_mic" key and the visibility
                    // of the main screen's mic button change together.
                    main.findViewById(R.id.ib_mic).setVisibility(Settings.isMic ? View.VISIBLE : View.INVISIBLE);
                }
            };
            ivMic.setOnClickListener(micListener);
            cvMic.setOnClickListener(micListener);

            final CheckedTextView cvLog = (CheckedTextView)findViewById(R.id.cv_log);
            final ImageView ivLog = (ImageView)findViewById(R.id.iv_log);
            cvLog.setChecked(Settings.isGPStracker);
            // Ties the "log" row to isGPStracker and its "b_gps_tracker" key, and to the ib_logger
            // button on the main screen.
            View.OnClickListener logListener = new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  cvLog.setChecked(!cvLog.isChecked());
                  Settings.isGPStracker = cvLog.isChecked() ? true : false;
                  Settings.SavePreferences("b_gps_tracker", Settings.isGPStracker);
                  main.findViewById(R.id.ib_logger).setVisibility(Settings.isGPStracker?View.VISIBLE:View.INVISIBLE);
              }
          };
           cvLog.setOnClickListener(logListener);
           ivLog.setOnClickListener(logListener);


            final CheckedTextView cvSel = (CheckedTextView)findViewById(R.id.cv_sel);
            final ImageView ivSel = (ImageView)findViewById(R.id.iv_sel);
            cvSel.setChecked(Settings.isSelArea);
            // Ties the selection row to isSelArea, the "b_sel_area" key and the ib_select_route
            // button on the main screen.
            View.OnClickListener selListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvSel.setChecked(!cvSel.isChecked());
                    Settings.isSelArea = cvSel.isChecked() ? true : false;
                    Settings.SavePreferences("b_sel_area", Settings.isSelArea);
                    main.findViewById(R.id.ib_select_route).setVisibility(Settings.isSelArea?View.VISIBLE:View.INVISIBLE);
                }
            };
            cvSel.setOnClickListener(selListener);
            ivSel.setOnClickListener(selListener);

            final RadioButton rb_mapnik = (RadioButton) findViewById(R.id.rb_mapnik);
            // Uses contains rather than equals, and a mode matching none of the four names leaves
            // every radio button unchecked.
            if(Settings.MAP_MODE.contains("MAPNIK")) rb_mapnik.setChecked(true);
            rb_mapnik.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton)v;
                    // A RadioButton stays checked after a click, so this branch runs on every
                    // click and re-applies the mode even when it is already selected.
                    if(rb.isChecked()){
                        Settings.MAP_MODE="MAPNIK";
                        // Switches the map view's tile source at once by passing the same name now
                        // stored in Settings.MAP_MODE.
                        main.getMapView().SetMapMode(Settings.MAP_MODE);
                    }
                }
            });

            final RadioButton rb_mapquest = (RadioButton) findViewById(R.id.rb_mapquest);
            if(Settings.MAP_MODE.contains("MAPQUEST")) rb_mapquest.setChecked(true);
            rb_mapquest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton)v;
                    if(rb.isChecked()){
                        Settings.MAP_MODE="MAPQUEST";
                        main.getMapView().SetMapMode(Settings.MAP_MODE);
                    }
                }
            });


            final RadioButton rb_cyclemap = (RadioButton) findViewById(R.id.rb_cyclemap);
            if(Settings.MAP_MODE.contains("CYCLEMAP")) rb_cyclemap.setChecked(true);
            rb_cyclemap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton)v;
                    if(rb.isChecked()){
                        Settings.MAP_MODE="CYCLEMAP";
                        main.getMapView().SetMapMode(Settings.MAP_MODE);
                    }
                }
            });

            final RadioButton rb_public_transport = (RadioButton) findViewById(R.id.rb_public_transport);
            if(Settings.MAP_MODE.contains("PUBLIC_TRANSPORT")) rb_public_transport.setChecked(true);
            rb_public_transport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton)v;
                    if(rb.isChecked()){
                        Settings.MAP_MODE="PUBLIC_TRANSPORT";
                        main.getMapView().SetMapMode(Settings.MAP_MODE);
                    }
                }
            });

        }
    }
