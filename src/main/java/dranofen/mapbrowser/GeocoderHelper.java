/*
 * Looks up places off the UI thread and reports the outcome by broadcast. The constructor builds
 * the platform geocoder used for coordinate lookups, and the string overload of SetTask builds a
 * geocoderplus instance for name lookups. Both overloads start a GeocodeTask with a two-element
 * array of query and locale, where the marker "empty" in the first slot selects the coordinate
 * path. The task fills a "locAddress" intent from the first result and broadcasts it, or sends a
 * "pbText" intent with an error message when the service throws IOException.
 */
package dranofen.mapbrowser;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.bricolsoftconsulting.geocoderplus.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {
	private Geocoder geoCoderPlus = null;
	private android.location.Geocoder geoCoder = null;
	private Context context;
	private String locationName = null;
	Intent inText = null;

	double cur_latitude;
	double cur_longitude;

	public GeocoderHelper(Context ctx) {
		context = ctx;
		geoCoder = new android.location.Geocoder(ctx, Locale.getDefault());
	}

	/**
	 * geoCoderPlus is created here rather than in the constructor, so a name lookup always uses a
	 * fresh instance. From Honeycomb on, plain execute runs tasks one after another, so the thread
	 * pool executor is chosen to let lookups overlap.
	 */
	public void SetTask(final String address) {
		locationName = address;
		geoCoderPlus = new Geocoder(Locale.getDefault());
		geoCoderPlus.setLocale(Locale.getDefault());
		final GeocodeTask geocodeTask = new GeocodeTask();
		final String[] strAr = new String[] { address, Locale.getDefault().toString() };
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			geocodeTask.executeOnExecutor(GeocodeTask.THREAD_POOL_EXECUTOR, strAr);
		else
			geocodeTask.execute(strAr);
	}

	/**
	 * The fields must be set before the task is constructed, because the task copies them in its
	 * field initializers.
	 */
	public void SetTask(final double lat, final double lng) {
		cur_latitude = lat;
		cur_longitude = lng;
		final GeocodeTask geocodeTask = new GeocodeTask();
		// "empty" is the marker that sends doInBackground down the coordinate branch instead of a
		// name search.
		final String[] strAr = new String[] { "empty", Locale.getDefault().toString() };
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			geocodeTask.executeOnExecutor(GeocodeTask.THREAD_POOL_EXECUTOR, strAr);
		else
			geocodeTask.execute(strAr);
	}

	class GeocodeTask extends AsyncTask<String, String, Void> {
		Location loc;
		List<Address> addresses = null;
		List<com.bricolsoftconsulting.geocoderplus.Address> addresses_plus = null;
		Intent inText = new Intent("locAddress");
		// Each task keeps the coordinates it was started with, so a later SetTask can't change them.
		final double cur_latitude = GeocoderHelper.this.cur_latitude, cur_longitude = GeocoderHelper.this.cur_longitude;

		@Override
		protected void onPreExecute() {
		}

		protected Void doInBackground(final String... args) {
			List<com.bricolsoftconsulting.geocoderplus.Address> addresses_plus = null;
			final String locationName = new String(args[0]);
			final String locale = args[1];
			if (!args[0].equals("empty")) {// получено название местоположения и пр.
				try {
					inText.putExtra("method", "by_name");
					addresses_plus = geoCoderPlus.getFromLocationName(locationName);
					// Only the name path sets location_mode, and only after the lookup returned
					// without throwing.
					inText.putExtra("location_mode", false);
				} catch (final IllegalArgumentException iae) {
					iae.printStackTrace();
				} catch (final IOException ioe) {
					final String msg = context.getResources().getString(R.string.geocoder_unavailable);
					final Intent in = new Intent("pbText");
					in.putExtra("element", "pb");
					in.putExtra("text", msg);
					inText.putExtra("locale", locale);
					context.sendBroadcast(in);
					return null;
				}
				try {
					if (addresses_plus != null && addresses_plus.size() > 0) {
						// Only the first match is used, and null strings become "" so receivers
						// always read a string for these keys.
						inText.putExtra("address", addresses_plus.get(0).getStreetNumber() == null ? "" : addresses_plus.get(0).getStreetNumber());
						inText.putExtra("region", addresses_plus.get(0).getSubAdminArea() == null ? "" : addresses_plus.get(0).getSubAdminArea());
						inText.putExtra("country", addresses_plus.get(0).getCountryName() == null ? "" : addresses_plus.get(0).getCountryName());
						inText.putExtra("lat", addresses_plus.get(0).getLatitude());
						inText.putExtra("lng", addresses_plus.get(0).getLongitude());
						inText.putExtra("lat_span", addresses_plus.get(0).getViewPort().getLatitudeSpanE6());
						inText.putExtra("lng_span", addresses_plus.get(0).getViewPort().getLongitudeSpanE6());
					}
				} catch (final ClassCastException cce) {
					// A cast failure ends the task without sending any broadcast.
					return null;
				}
			} else {// поиск данных о местоположении по координатам
				List<Address> addresses;
				try {
					inText.putExtra("method", "by_loc");
					// Up to two results are requested, but only the first is read below.
					addresses = geoCoder.getFromLocation(cur_latitude, cur_longitude, 2);
				} catch (final IOException e) {
					e.printStackTrace();
					final String msg = context.getResources().getString(R.string.geocoder_unavailable);
					final Intent in = new Intent("pbText");
					in.putExtra("element", "pb");
					in.putExtra("text", msg);
					inText.putExtra("locale", locale);
					context.sendBroadcast(in);
					return null;
				}
				if (addresses != null)
					try {
						if (addresses.size() > 0) {
							inText.putExtra("address", addresses.get(0).getAddressLine(0) != null ? addresses.get(0).getAddressLine(0) : "");
							inText.putExtra("region", addresses.get(0).getSubAdminArea() != null ? addresses.get(0).getSubAdminArea() : "");
							inText.putExtra("country", addresses.get(0).getCountryName() != null ? addresses.get(0).getCountryName() : "");
							// The requested coordinates are echoed back, not the position of the
							// matched address.
							inText.putExtra("lat", cur_latitude);
							inText.putExtra("lng", cur_longitude);
						}
					} catch (final ClassCastException cce) {
						cce.printStackTrace();
					}
			}
			// This broadcast is sent even when nothing matched; in that case it lacks "address"
			// and the other result keys, so receivers must check that they are present.
			inText.putExtra("locale", locale);
			context.sendBroadcast(inText);
			return null;
		}
	}
}
