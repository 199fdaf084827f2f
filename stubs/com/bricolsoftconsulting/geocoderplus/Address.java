// Stand-in for GeocoderPlus's Address (outside library, not served by any registry): one place of
// the stand-in Geocoder's list: its point, the span around it, region and country. Places have no
// street number (null).
package com.bricolsoftconsulting.geocoderplus;

public class Address {
	private final double mLatitude;
	private final double mLongitude;
	private final ViewPort mViewPort;
	private final String mSubAdminArea;
	private final String mCountryName;

	public Address(double latitude, double longitude, int latSpanE6, int lngSpanE6, String subAdminArea, String countryName) {
		mLatitude = latitude;
		mLongitude = longitude;
		mViewPort = new ViewPort(latSpanE6, lngSpanE6);
		mSubAdminArea = subAdminArea;
		mCountryName = countryName;
	}

	public String getStreetNumber() {
		return null;
	}

	public String getSubAdminArea() {
		return mSubAdminArea;
	}

	public String getCountryName() {
		return mCountryName;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public ViewPort getViewPort() {
		return mViewPort;
	}

	/** The area to show around the place, in millionths of a degree. */
	public static class ViewPort {
		private final int mLatitudeSpanE6;
		private final int mLongitudeSpanE6;

		public ViewPort(int latitudeSpanE6, int longitudeSpanE6) {
			mLatitudeSpanE6 = latitudeSpanE6;
			mLongitudeSpanE6 = longitudeSpanE6;
		}

		public int getLatitudeSpanE6() {
			return mLatitudeSpanE6;
		}

		public int getLongitudeSpanE6() {
			return mLongitudeSpanE6;
		}
	}
}
