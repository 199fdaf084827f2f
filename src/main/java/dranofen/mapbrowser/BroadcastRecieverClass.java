/*
 * Builds and registers broadcast receivers on the MainActivity, each bound to an action string,
 * and turns their intents into changes in the activity: GPS fixes, Wi-Fi state with a background
 * connection test, toasts, pausing audio during calls, address text and map centering, progress
 * bars, text labels, player controls and download stats. Most go through registerAppReceiver, so
 * from API 33 they are not exported. The Wi-Fi and telephony receivers are registered directly
 * because their filters also hold system actions. onDestroy undoes the constructor, unregistering
 * the same instances kept in the fields and stopping the call-state listener.
 */
package dranofen.mapbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import dranofen.mapbrowser.web.TNHttpClient;

import org.osmdroid.util.GeoPoint;

public class BroadcastRecieverClass {

	/**
	 * Each receiver is kept in a field so onDestroy can unregister the exact instance that was
	 * registered.
	 */
	BroadcastReceiver serviceReceiver = null;
	BroadcastReceiver wifiReceiver = null;
	BroadcastReceiver brProgress = null;
	BroadcastReceiver brPlayer = null;
	BroadcastReceiver brText = null;
	BroadcastReceiver brLocText = null;
	BroadcastReceiver brLocAddress = null;
	BroadcastReceiver brToast = null;
	BroadcastReceiver brTelefony = null;
	BroadcastReceiver brDownloadStat = null;
	BroadcastReceiver brCursor = null;
	/**
	 * Set from the telephony receiver's field initializer, so it is non-null once the constructor
	 * has run; onDestroy needs it to stop call-state callbacks.
	 */
	PhoneStateListener phoneStateListener = null;

	/**
	 * Activity used as the registration context, the source of views, and the holder of the shared
	 * http client and the track and audio managers.
	 */
	MainActivity main;

	public BroadcastRecieverClass(final MainActivity m) {
		this.main = m;

		// Missing latitude or longitude extras read as 0.
		serviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				double lat = intent.getDoubleExtra("latitude", 0);
				double lng = intent.getDoubleExtra("longitude", 0);

				Location loc = new Location(LocationManager.GPS_PROVIDER);
				loc.setLatitude(lat);
				loc.setLongitude(lng);

				// Only a fix that differs from the stored static location replaces it, so a
				// repeated identical fix neither rebuilds the location nor extends the track.
				if (lat != MainActivity.gps_location.getLatitude()
						|| lng != MainActivity.gps_location.getLongitude()) {

					// Stores a copy, so later changes to loc do not alter the shared static
					// location.
					MainActivity.gps_location = new Location(loc);
					// The track path follows the fix only while location mode is on.
					if (Settings.LOCATION_MODE == true) {
						main.trackManager.MoveLocationPath(loc);
					}
				}
			}
		};
		registerAppReceiver(serviceReceiver, new IntentFilter(
				"serviceReceiver"));

		// On any Wi-Fi broadcast, stores the current connection's network id, MAC address and SSID
		// in Settings, then may start a connection test.
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				WifiManager wifi = (WifiManager) main
						.getSystemService(Context.WIFI_SERVICE);

				final WifiInfo wi = wifi.getConnectionInfo();

				Settings.router_network_id = wi.getNetworkId();
				Settings.router_mac_adr = wi.getMacAddress();
				Settings.router_ssid = wi.getSSID();

				// WifiInfo reports network id -1 when not connected to a network, so only that
				// value clears the Wi-Fi flag.
				if (Settings.router_network_id != -1) {
					Settings.isWifi = true;
				} else {
					Settings.isWifi = false;

				}

				// A test runs unless Wi-Fi-only transfer is required and Wi-Fi is down.
				if (!Settings.UseWiFiDataTransfere || Settings.isWifi) {
					// The flag is set before the thread starts and cleared at the end of run, so
					// another broadcast during a test does not start a second thread.
					if (main.isTestConnectionProc == false) {
						main.isTestConnectionProc = true;

						Thread testconThread = new Thread(new Runnable() {
							public void run() {
								// Creates the shared client the first time it is needed; later
								// tests and the download-stat receiver reuse it.
								if (main.http == null)
									main.http = new TNHttpClient((MainActivity) context);
								// A non-null test result against the router MAC marks Wi-Fi as
								// available, even if the network id check above cleared it.
								if (main.http
										.testConnection(Settings.router_mac_adr) != null) {
									Settings.isWifi = true;

								}
								main.isTestConnectionProc = false;

							}

						}, "test Connection Thread");
						testconThread.start();
					}
				}

			}
		};
		// Combines the app's own "wifi" action with two system Wi-Fi actions; this is why the
		// receiver is registered without the not-exported flag.
		IntentFilter intentFilter = new IntentFilter("wifi");
		intentFilter.addAction("android.net.wifi.SCAN_RESULTS"); // android.net.wifi.SCAN_RESULTS
		intentFilter.addAction("android.net.wifi.STATE_CHANGE"); // android.net.wifi.STATE_CHANGE

		main.registerReceiver(wifiReceiver, intentFilter);

		brToast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Shows the "text" extra as a long toast.
				Toast.makeText(context, intent.getStringExtra("text"),
						Toast.LENGTH_LONG).show();

			}
		};
		registerAppReceiver(brToast, new IntentFilter("brToast"));

		brTelefony = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Every phone-state or outgoing-call broadcast subscribes the listener to
				// call-state changes again.
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				tm.listen(phoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}

			// Created once per receiver and also stored in the outer field, so the instance passed
			// to listen here is the one onDestroy unsubscribes.
			private final PhoneStateListener phoneStateListener = BroadcastRecieverClass.this.phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {

					// An incoming ring pauses the current audio file.
					if (TelephonyManager.CALL_STATE_RINGING == state) {
						try {
							MainActivity.audioManager.pausePlayFile();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Playback resumes when the call ends.
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						try {
							MainActivity.audioManager.continuePlayFile();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					super.onCallStateChanged(state, incomingNumber);
				}

			};
		};
		// Custom "telefony" action plus the system phone-state and outgoing-call actions.
		IntentFilter intentFilter_tel = new IntentFilter("telefony");
		intentFilter_tel.addAction("android.intent.action.PHONE_STATE");
		intentFilter_tel.addAction("android.intent.action.NEW_OUTGOING_CALL");

		main.registerReceiver(brTelefony, intentFilter_tel);

		brLocAddress = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String locale = intent.getStringExtra("locale");
				String cur_address = intent.getStringExtra("address");
				String region = intent.getStringExtra("region");
				String country = intent.getStringExtra("country");

				TextView pbText = (TextView) main.findViewById(R.id.pbText);

				// The country is passed to the activity only for English-locale results.
				if (locale.equals("en"))
					main.setCountry(country);

				Bundle b = intent.getExtras();

				// A missing extra such as "method" raises a NullPointerException, which this catch
				// swallows, so the rest of the update is skipped.
				try {
					// A ready-made "location" string is shown as is, and the address and map steps
					// are skipped.
					if (b.getString("location") != null) {
						pbText.setText((intent.getStringExtra("location")));
						pbText.invalidate();

					} else {
						if (b.getString("method").contains("by_loc")) {
							PreferenceManager
									.getDefaultSharedPreferences(main).getInt(
											"zoom_level", 15);

						}
						// A lookup by name centers the map on the lat and lng extras, falling back
						// to the current location, moves the marker there and zooms to the given
						// span.
						if (b.getString("method").contains("by_name")) {
							double lat = intent.getDoubleExtra("lat",
									MainActivity.cur_location.getLatitude());
							double lng = intent.getDoubleExtra("lng",
									MainActivity.cur_location.getLongitude());
							GeoPoint gp = new GeoPoint(lat, lng);

							main.getMapView().getController().setCenter(gp);

							main.getMapView().getController().animateTo(gp);

							Location loc = new Location(
									LocationManager.GPS_PROVIDER);
							loc.setLatitude(gp.getLatitude());
							loc.setLongitude(gp.getLongitude());
							main.SetMarkerLocation(loc);

							// Without span extras the span is 0, which zoomToSpan ignores, so
							// the zoom stays.
							int lat_span = intent.getIntExtra("lat_span",
									0);
							int lng_span = intent.getIntExtra("lng_span",
									0);
							main.getMapView()
									.getController()
									.zoomToSpan(lat_span, lng_span);

						}

						// The address, region and country are joined with single spaces, both for
						// the activity and for the label.
						main.setCurrentAddress(cur_address + " " + region + " "
								+ country);
						pbText.setText(cur_address + " " + region + " "
								+ country);
						pbText.invalidate();
						main.setCurStreet(cur_address);

					}
				} catch (NullPointerException e) {

					e.getMessage();
				}

			}
		};
		registerAppReceiver(brLocAddress,
				new IntentFilter("locAddress"));

		brProgress = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				ProgressBar progBar = (ProgressBar) main
						.findViewById(R.id.ProgressBar01);
				ProgressBar pbSpin = (ProgressBar) main
						.findViewById(R.id.pb_download);
				// Missing extras read as 0.
				int pbMax = intent.getIntExtra("pbMax", 0);
				int prog = intent.getIntExtra("pbTotal", 0);

				// A positive max with zero progress starts a run: the bar gets its max and the
				// spinner appears.
				if (pbMax > 0 && prog == 0) {

					progBar.setMax(pbMax);
					pbSpin.setVisibility(ProgressBar.VISIBLE);
				}

				if (prog > 0) {

					progBar.setProgress(prog);
				}

				// Reaching the max ends the run. For example pbMax 10 and pbTotal 10 reset the bar
				// and hide the spinner, and an intent with neither extra (0 and 0) also hides it.
				if (pbMax <= prog) {
					progBar.setProgress(0);
					pbSpin.setVisibility(ProgressBar.GONE);
				}

				progBar.getProgress();
				progBar.invalidate();

			}
		};
		registerAppReceiver(brProgress,
				new IntentFilter("pbProgress"));

		brText = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle b = intent.getExtras();
				TextView pbText = null;
				// The "element" extra picks which label gets the text: "pb" for the progress text
				// or "player" for the player title.
				if (b.getString("element").equals("pb")) {
					pbText = (TextView) main.findViewById(R.id.pbText);
					pbText.setText(b.getString("text"));

				} else if (b.getString("element").equals("player")) {
					pbText = (TextView) main.findViewById(R.id.player);
					pbText.setText(b.getString("text"));
				}
				pbText.invalidate();

			}
		};

		registerAppReceiver(brText,
				new IntentFilter("pbText"));

		brLocText = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TextView latlngText = (TextView) main.findViewById(R.id.tv_coord);
				String lat = intent.getStringExtra("lat");
				String lng = intent.getStringExtra("lng");
				// Shows the lat and lng strings separated by two spaces.
				latlngText.setText(lat + "  " + lng);

			}
		};
		registerAppReceiver(brLocText,
				new IntentFilter("locText"));

		brPlayer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle b = intent.getExtras();

				// A play request from MainActivity shows the player bar with a pause icon, but
				// only if a file is actually playing.
				if (b.getString("play") != null
						&& b.getString("play").contains("MainActivity")) {
					if (main.getAudioManager().isFilePlaying()) {
						LinearLayout player_layout = (LinearLayout) main
								.findViewById(R.id.player_layout);
						player_layout.setVisibility(View.VISIBLE);

						Drawable drawable = context.getResources()
								.getDrawable(R.drawable.ic_pause);
						main.imbut_play.setImageDrawable(drawable);
					}
				}
				if (b.getString("stop") != null
						&& b.getString("stop").contains("MainActivity")) {

					LinearLayout player_layout = (LinearLayout) main
							.findViewById(R.id.player_layout);
					// INVISIBLE hides the player bar but keeps its space in the layout.
					player_layout.setVisibility(View.INVISIBLE);
				}
				if (!(b.getString("pause") == null)) {
					// A "pause" value containing "pause" shows the play icon; any other value
					// shows the pause icon.
					if (b.getString("pause").contains("pause")) {
						Drawable drawable = context.getResources().getDrawable(
								R.drawable.ic_play);
						main.imbut_play.setImageDrawable(drawable);
					} else {
						Drawable drawable = context.getResources().getDrawable(
								R.drawable.ic_pause);
						main.imbut_play.setImageDrawable(drawable);
					}
				}

			}

		};
		registerAppReceiver(brPlayer,
				new IntentFilter("pbPlayer"));

		brDownloadStat = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Runs the stat call on the UI thread; main.http must already be non-null by then.
				final String url = intent.getExtras().getString("url");

				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						main.http.DownloadStat(url);

					}
				});
			}
		};
		registerAppReceiver(brDownloadStat,
				new IntentFilter("dnldstat"));

		brCursor = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		registerAppReceiver(brCursor, new IntentFilter("brCursor"));

	}

	/**
	 * From API 33 (TIRAMISU) the not-exported flag limits these custom actions to broadcasts from
	 * this app; older versions take no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			main.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			main.registerReceiver(receiver, filter);
		}
	}
	/**
	 * Must run once before the activity is gone, so that no receiver outlives it; each field is
	 * cleared after it is unregistered.
	 */
	public void onDestroy() {

		main.unregisterReceiver(serviceReceiver);
		serviceReceiver = null;

		main.unregisterReceiver(wifiReceiver);
		wifiReceiver = null;

		main.unregisterReceiver(brPlayer);
		brPlayer = null;

		main.unregisterReceiver(brProgress);
		brProgress = null;

		main.unregisterReceiver(brText);
		brText = null;

		main.unregisterReceiver(brLocText);
		brLocText = null;

		main.unregisterReceiver(brLocAddress);
		brLocAddress = null;

		main.unregisterReceiver(brToast);
		brToast = null;

		main.unregisterReceiver(brTelefony);
		brTelefony = null;
		((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).listen(
				phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = null;

		main.unregisterReceiver(brDownloadStat);
		brDownloadStat = null;

		main.unregisterReceiver(brCursor);
		brCursor = null;

	}

}
