package dranofen.mapbrowser.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osmdroid.util.GeoPoint;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.Settings;

public class Utilities {

	/**
	 * Names a file after its point and time: lat + "_" + lng + "h" + datetime + ext. DBHelper reads
	 * the latitude back as the text before the first '_' and the longitude up to the first 'h'.
	 */
	public static String getFileName(String lat, String lng, String datetime, String ext) {
		return lat + "_" + lng + "h" + datetime + ext;
	}

	/** The part of the address after its last dot: "http://a/b.mp3" gives "mp3". */
	public static String getExtension(String url) {
		return url.substring(url.lastIndexOf('.') + 1);
	}

	public boolean isNumeric(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The map view's corners: [0] top-left (higher latitude, lower longitude), [1] bottom-right. */
	public GeoPoint[] getCurrentDisplayArea(MainActivity main) {
		org.osmdroid.views.MapView map = main.getMapView();
		return new GeoPoint[] {
				(GeoPoint) map.getProjection().fromPixels(0, 0),
				(GeoPoint) map.getProjection().fromPixels(map.getWidth(), map.getHeight()) };
	}

	/**
	 * Metres per degree of longitude at the point, the shorter of the two degree lengths, so that
	 * ambit / ratio degrees reach at least the ambit in metres both ways.
	 */
	public float getDistanceRatio(double lat, double lng) {
		float[] results = new float[1];
		Location.distanceBetween(lat, lng, lat, lng + 1, results);
		return results[0];
	}

	/**
	 * Unpacks the archive under Settings.local_zip_dir, in a folder named after the archive, and
	 * returns its first .htm/.html/.mht/.mhtml entry (a file that does not exist when it has none).
	 */
	public File unzip(String filename, byte[] bytes) throws IOException {
		String name = new File(filename).getName().replace(".zip", "");
		File dir = new File(Settings.local_zip_dir, name);
		String root = dir.getCanonicalPath() + File.separator;
		File page = new File("");
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root))
					continue;
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				copy(zis, new FileOutputStream(out));
				String lower = out.getName().toLowerCase();
				if (!page.isFile() && (lower.endsWith(".htm") || lower.endsWith(".html")
						|| lower.endsWith(".mht") || lower.endsWith(".mhtml")))
					page = out;
			}
		} finally {
			zis.close();
		}
		return page;
	}

	public String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether two [top-left, bottom-right] boxes overlap. */
	public boolean Intersect(GeoPoint[] a, GeoPoint[] b) {
		return a[0].getLatitude() >= b[1].getLatitude() && a[1].getLatitude() <= b[0].getLatitude()
				&& a[0].getLongitude() <= b[1].getLongitude() && a[1].getLongitude() >= b[0].getLongitude();
	}

	public static boolean isTabletDevice(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static void copyDirectoryOneLocationToAnotherLocation(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			for (String child : src.list())
				copyDirectoryOneLocationToAnotherLocation(new File(src, child), new File(dst, child));
		} else {
			copy(new FileInputStream(src), new FileOutputStream(dst));
		}
	}

	/** This package's drawable of that name, or null. */
	public static Drawable getAndroidDrawable(Resources res, String name) {
		int id = res.getIdentifier(name, "drawable", "dranofen.mapbrowser");
		return id == 0 ? null : res.getDrawable(id);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[Settings.BUFFER_SIZE];
		int n;
		try {
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
			if (!(in instanceof ZipInputStream))
				in.close();
		}
	}
}
