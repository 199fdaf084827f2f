/*
 * Reports the device position to the rest of the app by broadcast: each position goes out as an
 * intent with action "serviceReceiver" and double extras "latitude" and "longitude". onCreate gets
 * the LocationManager, broadcasts the last known GPS fix and builds the listener. onStartCommand
 * broadcasts the last known fix again and then, from the boolean "location" extra, registers or
 * removes that listener through setLocationUpdates. Once registered, the listener broadcasts each
 * new fix, and onDestroy unregisters it. locationManager and the listener are set only in
 * onCreate, which the service lifecycle runs before any start command.
 */
package dranofen.mapbrowser.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class TNService extends Service {
    final String LOG_TAG = "TNServiceLogs";
    LocationManager locationManager;
    LocationListener gpsLocationListener;
    /**
     * Starts false. Only onStatusChanged changes it: OUT_OF_SERVICE sets it to false and AVAILABLE
     * sets it to true.
     */
    public boolean isGpsProviderEnable = false;

    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        try {
            // Creation pauses 5000 ms before the first lookup. An interrupt only prints its stack
            // trace, and creation goes on.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // This is null when no GPS fix is cached. The fixed fallback coordinates below are then
        // sent instead, so receivers always get both extras.
        Location last_known_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Intent loc_intent = new Intent();
        loc_intent.setAction("serviceReceiver");
        loc_intent.putExtra("latitude", last_known_loc != null ? last_known_loc.getLatitude() : 55.742984771728516);
        loc_intent.putExtra("longitude", last_known_loc != null ? last_known_loc.getLongitude() : 37.6268424987793);
        sendBroadcast(loc_intent);

        // The listener is only built here. setLocationUpdates registers it or removes it, and
        // onDestroy removes it.
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                Log.d(LOG_TAG, "onLocationChanged");
                Intent loc_intent = new Intent();
                loc_intent.setAction("serviceReceiver");
                loc_intent.putExtra("latitude", loc.getLatitude());
                loc_intent.putExtra("longitude", loc.getLongitude());
                sendBroadcast(loc_intent);
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onProviderEnabled(String provider){
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(LOG_TAG, "onStatusChanged");
                // Any other status, such as TEMPORARILY_UNAVAILABLE, leaves the flag as it was.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        isGpsProviderEnable = false;
                        break;
                    case LocationProvider.AVAILABLE:
                        isGpsProviderEnable = true;
                        break;
                }
            }
        };

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        Intent loc_intent = new Intent();
        loc_intent.setAction("serviceReceiver");
        // The fix is looked up again on each start, so every start command sends a broadcast even
        // before any update arrives.
        Location last_known_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        loc_intent.putExtra("latitude", last_known_loc != null ? last_known_loc.getLatitude() : 55.742984771728516);
        loc_intent.putExtra("longitude", last_known_loc != null ? last_known_loc.getLongitude() : 37.6268424987793);
        sendBroadcast(loc_intent);

        // A sticky restart delivers a null intent; treat it like the default
        boolean enable = intent == null || intent.getBooleanExtra("location", true);

        setLocationUpdates(enable);

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(gpsLocationListener);
        Log.d(LOG_TAG, "onDestroy");
    }

    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        // Returning null means clients cannot bind. The service is driven by start intents and
        // answers only through broadcasts.
        return null;
    }

    /**
     * When enable is true, updates come from the best fine-accuracy provider, at least 1000 ms
     * apart, with no minimum distance. When false, they are removed.
     */
    void setLocationUpdates(boolean enable) {
        Log.d(LOG_TAG, "setLocationUpdates start");
        if (enable) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Because enabledOnly is false, the best fine-accuracy provider is picked even if the
            // user has switched it off.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            // A repeated request with the same listener replaces the earlier one, so several start
            // commands do not stack registrations.
            locationManager.requestLocationUpdates(bestProvider, 1000, 0, gpsLocationListener);
        } else {
            locationManager.removeUpdates(gpsLocationListener);
        }
        Log.d(LOG_TAG, "setLocationUpdates finish");
    }
}
