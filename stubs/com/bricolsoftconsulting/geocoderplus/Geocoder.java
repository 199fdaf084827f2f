// Stand-in for GeocoderPlus's Geocoder (outside library, not served by any registry): the web
// service behind it can't be had, so names are looked up, case-insensitively, in the place list
// places.csv next to this class on the class path (exact names first, then names containing the
// query; an empty name finds none). IOException when the list can't be read.
package com.bricolsoftconsulting.geocoderplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geocoder {
	private Locale mLocale;

	public Geocoder(Locale locale) {
		mLocale = locale;
	}

	/** The locale is only kept: the place list has one language. */
	public void setLocale(Locale locale) {
		mLocale = locale;
	}

	public List<Address> getFromLocationName(String name) throws IOException {
		InputStream in = Geocoder.class.getResourceAsStream("places.csv");
		if (in == null)
			throw new IOException("places.csv is not on the class path");
		String query = name.trim().toLowerCase(Locale.ROOT);
		List<Address> exact = new ArrayList<Address>();
		List<Address> partial = new ArrayList<Address>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			// name,lat,lng,latSpanE6,lngSpanE6,region,country; lines starting with # are comments
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split(",");
				String place = f[0].trim().toLowerCase(Locale.ROOT);
				if (query.length() == 0 || !place.contains(query))
					continue;
				Address a = new Address(Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()),
						Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), f[5].trim(), f[6].trim());
				(place.equals(query) ? exact : partial).add(a);
			}
		} finally {
			reader.close();
		}
		exact.addAll(partial);
		return exact;
	}
}
