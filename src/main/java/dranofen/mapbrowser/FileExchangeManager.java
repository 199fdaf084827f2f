/*
 * Synchronizes the app's local object records with the server: one pass uploads objects queued for
 * publication, downloads pending object files, unpacks downloaded archives and loads pending web
 * pages, in that order, while getRequestedAreaObjects separately asks the server for objects
 * inside areas drawn on the map. The steps hand work to each other through the status column of
 * the objects table: 0 is pending download, 3 queued for publishing, 6 published, 9 an archive
 * waiting to be unpacked, 1 done, and 5 or 7 mark problems. Progress and messages reach the UI as
 * broadcast intents: pbProgress with pbMax and pbTotal, and pbText with element and text. A pause
 * flag with a monitor can hold object downloads between chunks, and FTP helpers move single files
 * to and from a server.
 */
package dranofen.mapbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.utils.Utilities;
import dranofen.mapbrowser.web.TNHttpClient;
import dranofen.mapbrowser.web.TNWebArchiveView;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.osmdroid.util.GeoPoint;

public class FileExchangeManager {

	/**
	 * Guard that lets only one startToExchange pass run its steps; it is cleared when a pass
	 * starts and set back in its finally block, so a call arriving mid-pass returns without doing
	 * anything.
	 */
	private boolean isReadyToExchange = true;

	/**
	 * Monitor for the pause mechanism: a download loop held by paused waits on it, and setUnpaused
	 * notifies it so the wait ends before its one-second timeout.
	 */
	final private Object signal = new Object();
	volatile private boolean paused;

	TNHttpClient http = null;

	private ProgressBar pbDownload = null;
	
	/**
	 * Read from the sizesum column of the first pending row; used as the progress bar maximum and
	 * written as the final progress total when a download pass ends.
	 */
	int total_to_dnld = 0;

	protected Cursor dnld_cur;

	/**
	 * Filled per requested area by getRequestObjectsReply together with arMarkerCV; both are
	 * cleared before each area's request, so after getRequestedAreaObjects returns they hold only
	 * the last area's reply.
	 */
	public ArrayList<ContentValues> arObjectCV = new ArrayList<ContentValues>();

	public ArrayList<ContentValues> arMarkerCV = new ArrayList<ContentValues>();

	/**
	 * Locations of the rows handled by the current download pass; each pass replaces the list, and
	 * ZoomToSpan reads it to fit the map around them.
	 */
	private ArrayList<GeoPoint> items;

	private String url;

	private boolean isFileExchangeThread = true;

	/**
	 * One-at-a-time gate for web page loading: DownloadWeb sets it to false before starting a page
	 * load and waits in half-second steps while it stays false; DownloadObjectFiles sets it back
	 * to true in its finally block.
	 */
	public volatile Boolean isWebLoaded = true;

	static final int DONE = 0;
	static final int RUNNING = 1;

	/**
	 * Loop flag of DownloadWeb: true keeps the loop going, either after moving to the next row or
	 * to retry the current one.
	 */
	boolean res = false;

	public MainActivity main;

	/**
	 * The context must be a MainActivity, since the cast throws ClassCastException otherwise; the
	 * activity supplies broadcasts, resources, UI thread posting and the map view.
	 */
	public FileExchangeManager(Context ctx) {
		main = (MainActivity) ctx;
		http = new TNHttpClient(main);
	}

	/**
	 * Runs the four steps in this order. Unpacking must follow object downloads because a
	 * downloaded archive only gets status 9 there, and UnzipContentFiles selects status 9 rows.
	 * Any Throwable from a step skips the remaining steps, yet the finally block still refreshes
	 * the map and reopens the guard.
	 */
	public void startToExchange() {

		if (isReadyToExchange) {

			isReadyToExchange = false;

			try {

				publishTN();

				DownloadObjectFiles();
				
				UnzipContentFiles();
				
				DownloadWeb();

				
			} catch (Throwable e) {

				e.getMessage();

			} finally {

				// Map views may only be touched on the UI thread, so the overlay clearing and
				// redraw are posted there instead of run on the calling thread.
				main.runOnUiThread(new Runnable() {
					public void run() {

						// removing request area from map
							if (main.displayObjects.area_overlay != null)
								main.displayObjects.area_overlay.getMapArea().clear();

							// re-display downloaded objects on map with new
							// categories
							main.displayObjects.DisplayItemsMethod();

							main.getMapView().invalidate();
						

					}
				});

				// Both flags are reset even after a failed step, so the next call can start a new
				// pass.
				isFileExchangeThread = true;
				isReadyToExchange = true;

			}

		}// exchange

	}

	/**
	 * Sends one import request per area of the request overlay and parses each reply into
	 * arObjectCV and arMarkerCV. Areas are fetched with get(i) for i from 0 up to the map size, so
	 * the keys are expected to run 0..n-1. Returns the number of areas looped over, or 0 without a
	 * request overlay; synchronized, so concurrent callers on one manager run one after the other.
	 */
	public synchronized int getRequestedAreaObjects() {

		int i = 0;
		HttpURLConnection urlc = null;

		if (main.displayObjects.area_overlay != null) {

			String act_cat = "";

			SqlAdapter sa = new SqlAdapter();

			HashMap<Integer, GeoPoint[]> al = main.displayObjects.area_overlay.getMapArea();

			for (i = 0; i < al.size(); i++) {
				try {

					act_cat = ""; // each area's request lists the active categories once

					// Active category ids are joined by ';' in cursor order: ids 2, 5 and 7 give
					// "2;5;7", the last row adding no separator.
					Cursor reqCur = sa.getActiveCategories();

					if (reqCur.getCount() > 0) {

						reqCur.moveToFirst();

						while (!reqCur.isAfterLast()) {
							if (reqCur.isLast()) {
								act_cat += String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
							} else {
								act_cat += String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id"))) + ";";
							}
							reqCur.moveToNext();
						}

					}

					// Strips a trailing separator should one remain; with the isLast check above,
					// an empty category list stays empty.
					if (act_cat.endsWith(";")) {

						act_cat = act_cat.substring(0, act_cat.length() - 1);
					}
					
					// Shop downloads replace the category list with the single category 10,
					// whatever categories are active.
					if (main.dnld_type != null && ((main.dnld_type.contains("shop_region")) || (main.dnld_type.contains("shop_country")))) {
						
						act_cat = "10";
					}
					
					// clear progress bars
					Intent inProgBar = new Intent("pbProgress");
					// The progress bar is reset to 0 of 100 before each area's request.
					inProgBar.putExtra("pbMax", 100);
					inProgBar.putExtra("pbTotal", 0);
					main.sendBroadcast(inProgBar);

					// show request text
					Intent inText = new Intent("pbText");
					inText.putExtra("element", "pb");
					inText.putExtra("text", main.getResources().getString(R.string.download_request_toast));
					main.sendBroadcast(inText);

					// Each area is a pair of corners: index 0 gives lat_1/lng_1 and index 1 gives
					// lat_2/lng_2.
					GeoPoint[] gp = al.get(i);

					String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;

					String import_data = Settings.http_server_path + "travelnotes/php/import_data_5.php?";

					String app = main.getPackageName();
					
					url = import_data + "lang=" + Settings.lang + "&act_cat=" + act_cat + "&lat_1=" + gp[0].getLatitude() + "&lng_1=" + gp[0].getLongitude() + "&lat_2=" + gp[1].getLatitude() + "&lng_2=" + gp[1].getLongitude() 
							+ "&uid=" + Settings.USER_ID + "&cr=" + Settings.isCopyright
							+ (!Settings.router_ssid.isEmpty() ? "&wifi=" + URLEncoder.encode(Settings.router_ssid, "UTF-8") : "") 
							+ "&app=" + URLEncoder.encode(app, "UTF-8")+ "." + URLEncoder.encode(versionName, "UTF-8") 
							+ "&device=" + URLEncoder.encode(Build.DEVICE, "UTF-8") 
							+ "&deviceModel="+ URLEncoder.encode(Build.MODEL, "UTF-8") 
							+  "&deviceUser=" + URLEncoder.encode(Build.USER,"UTF-8")
							+ "&deviceProduct="+URLEncoder.encode(Build.PRODUCT,"UTF-8")
							+ "&deviceBrand="+URLEncoder.encode(Build.BRAND,"UTF-8")
							+ "&deviceManafacturer="+URLEncoder.encode(Build.MANUFACTURER,"UTF-8")
							+ "&deviceType="+URLEncoder.encode(Build.TYPE,"UTF-8")
							+ "&deviceDisplay="+URLEncoder.encode(Build.DISPLAY,"UTF-8")
							+ "&deviceHost="+URLEncoder.encode(Build.HOST,"UTF-8")
							+ "&deviceBoard="+URLEncoder.encode(Build.BOARD,"UTF-8")
							+ "&deviceHardware="+URLEncoder.encode(Build.HARDWARE,"UTF-8")
							+ "&deviceID="+URLEncoder.encode(Build.ID,"UTF-8")
							+ "&deviceTime="+URLEncoder.encode(String.valueOf(Build.TIME),"UTF-8") 
							+ "&deviceSerial="+URLEncoder.encode(Build.SERIAL, "UTF-8");

					// A failed connection is only logged; urlc then stays null, the getInputStream
					// call below throws, and the outer catch moves on to the next area.
					try {
						urlc = http.ImportTextData(url);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}

					arObjectCV.clear();

					arMarkerCV.clear();
					
					// read the requested objects and markers
					http.getRequestObjectsReply(urlc.getInputStream(), arObjectCV, arMarkerCV);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Disconnected and nulled per area, so the next iteration starts without a
					// leftover connection.
					if (urlc != null)
						urlc.disconnect();
					urlc = null;
				}

				if (arObjectCV != null) {
					if (!arObjectCV.isEmpty()) {

						int m = arObjectCV.size();

					}

				}
			}

			// After the last area the progress bar is reset to 0 of 100.
			Intent inProgBar = new Intent("pbProgress");

			inProgBar.putExtra("pbMax", 100);
			inProgBar.putExtra("pbTotal", 0);

			main.sendBroadcast(inProgBar);

		}
		return i;
	}

	/**
	 * Takes effect at the next chunk of an object download, which then waits on signal until
	 * setUnpaused is called.
	 */
	public void setPaused() {
		paused = true;
	}

	/**
	 * The flag is cleared before notifying, so the woken loop sees paused as false and goes on
	 * writing.
	 */
	public void setUnpaused() {
		paused = false;
		synchronized (signal) {
			signal.notify();
		}
	}

	/**
	 * Downloads every object file still at status 0 except web content. Each loop pass reads the
	 * first row of the cursor, changes that row's status or deletes it, then queries again, so
	 * handled rows drop out of the where clause and the loop ends once a new query is empty.
	 * Progress goes out as byte totals on pbProgress and per-file text on pbText.
	 */
	private void DownloadObjectFiles() {
		
		
		SqlAdapter sa = new SqlAdapter();

		Cursor reqCur = null;

		int type;
		
		int total_cnt;

		int download_cnt = 0;

		int total = 0;

		Intent inProgBar = new Intent("pbProgress");

		items = new ArrayList<GeoPoint>();

		String where = " status=0 AND content_type<>4 ";// not downloaded objects, except web content

		try {

			// If the query fails, reqCur stays null and the getCount call below throws; the outer
			// catch absorbs that and the finally block still runs.
			reqCur = sa.getObjectsByWhere(where);

		} catch (SQLiteException e) {
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "SQL getObjectsByWhere error:" + e.getMessage());
			main.sendBroadcast(inText);
		}

		try {
			
			if (reqCur.getCount() > 0) {

				reqCur.moveToFirst();

				// Number of pending rows at the start; compared with download_cnt at the end, so
				// the completion text appears only when every one of them was counted as
				// downloaded or already present.
				total_cnt = reqCur.getCount();
				
				// set text view to display what files are downloading
				Intent inStart = new Intent("pbText");
				inStart.putExtra("element", "pb");
				inStart.putExtra("text", main.getResources().getString(R.string.data_select_download));
				main.sendBroadcast(inStart);

				total_to_dnld = reqCur.getInt(reqCur.getColumnIndex("sizesum"));
				// set max progress bar
				inProgBar.putExtra("pbMax", total_to_dnld);
				main.sendBroadcast(inProgBar);

				while (true) {
					String filename = reqCur.getString(reqCur.getColumnIndex("filename"));
					String title = reqCur.getString(reqCur.getColumnIndex("title"));
					int cat = reqCur.getInt(reqCur.getColumnIndex("category"));
					int id = reqCur.getInt(reqCur.getColumnIndex("_id"));
					String site = reqCur.getString(reqCur.getColumnIndex("url"));
					String lat = reqCur.getString(reqCur.getColumnIndex("latitude"));
					String lng = reqCur.getString(reqCur.getColumnIndex("longitude"));
					type = reqCur.getInt(reqCur.getColumnIndex("content_type"));
					reqCur.getInt(reqCur.getColumnIndex("filesize"));

					File tmp = null;
					File file;

					// Each pass adds this row's location, so ZoomToSpan in the finally block fits
					// the map around all handled rows.
					synchronized (items) {
					  items.add(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
					}

					// Archives of content type 3 go to the zip folder, where UnzipContentFiles
					// looks for them; other types go to the objects folder.
					if (type == 3) { // If content type = tn (3)
					
						file = new File(Settings.local_zip_dir.getPath(), filename);
						
					} else {
					
						file = new File(Settings.local_objects_dir.getPath(), filename);
					}

					// Branches in order: a file name resolving outside its target folder drops the
					// record; an existing file already played is deleted; a file over 1000 bytes,
					// or a played record without a file, is marked done; anything else is fetched
					// from the row's url.
					if (!isInsideDir(type == 3 ? Settings.local_zip_dir : Settings.local_objects_dir, file)) {

						// file name points outside of the content folder - drop the record
						sa.deleteItem("objects", "filename", new String[] { filename });

						if (!reqCur.isClosed())
							reqCur.close();
						// Queried again because the deleted row was the cursor's current one; the
						// next pass reads the new first row.
						reqCur = sa.getObjectsByWhere(where);
						reqCur.moveToFirst();

					} else if (file.isFile() && sa.isPlayed(filename)) {
					
						// No status change or query here: the next pass reads the same row, finds
						// no file but a played record, and so takes the following branch, which
						// sets status 1.
						file.delete();
						
					} else if (file.isFile() && (file.length() > 1000) || sa.isPlayed(filename)) { 
						
						// ... do nothing, if file exist or is played
						// updating status equal to 1 - "Done";
						sa.updateRow("objects", "status", "1", "_id",
								new String[] { String.valueOf(id) });

						// Status 1 takes the row out of the where clause, so the new query starts
						// at the next pending row.
						if (!reqCur.isClosed())
							reqCur.close();
						reqCur = sa.getObjectsByWhere(where);
						reqCur.moveToFirst();

						// Bytes of an existing file count toward the progress total as if
						// downloaded.
						total += (int) file.length(); // add downloaded
														// file size in
														// total bytes
														// downloaded
						// set text view to display what files are
						// downloading
						Intent inText = new Intent("pbText");
						inText.putExtra("element", "pb");
						inText.putExtra("text", main.getResources().getString(R.string.file_downloaded) + title);
						main.sendBroadcast(inText);

						download_cnt++;
						// if file exist does not download again

					} else {

						// set when the whole file has been downloaded
						boolean downloaded = false;

						try {

							// downloading file
							OutputStream out = new FileOutputStream(file);

							// Each read writes only count bytes of this buffer.
							byte data[] = new byte[Settings.BUFFER_SIZE];
							
							int count;
							
							HttpURLConnection urlc = http.ImportAudioData(site); // "read" of web URL

							InputStream in = new BufferedInputStream(urlc.getInputStream());
							while ((count = in.read(data)) != -1) {

								// Checked after each read: while paused, the thread waits on
								// signal for up to one second at a time and rechecks the flag
								// after each wake.
								while (paused) { // if paused - freeze here...
									synchronized (signal) {
										signal.wait(1 * 1000);
									}
								}

								out.write(data, 0, count);
								// Running byte total across all files of this pass, sent after
								// each chunk as pbTotal.
								total += count;
								// setting up total loaded bytes - to display
								// progress
								inProgBar.putExtra("pbTotal", total);
								main.sendBroadcast(inProgBar);
							}
							out.flush();
							out.close();
							in.close();
							
							// Each finished download is reported to downloaded.php with url,
							// status, category, file name, title and device model, all
							// URL-encoded.
							String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
							String url_stat;

							// A file shorter than the filesize column counts as partial: 300,000
							// bytes against a filesize of 500,000 deletes the file and sets status
							// 5, which also takes the row out of the pending query.
							if (file != null && file.length() < reqCur.getInt(reqCur.getColumnIndex("filesize"))) {
								// file partially downloaded

								long downloaded_length = file.length();

								file.delete();

								// set status to 5 - "Downloaded with problem"
								sa.updateRow("objects", "status", "5", "_id", new String[] { String.valueOf(id) });

								if (!reqCur.isClosed())
									reqCur.close();
								reqCur = sa.getObjectsByWhere(where);
								reqCur.moveToFirst();

								file = tmp;

								total += count;
								inProgBar.putExtra("pbTotal", total);
								main.sendBroadcast(inProgBar);

								// sending stats
								url_stat = post_dnld + "url=" + URLEncoder.encode(site, "UTF-8") + "&status=" + "5"
										+ "&category=" + URLEncoder.encode(String.valueOf(cat), "UTF-8") + "&filename="
										+ URLEncoder.encode(filename, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") 
										+ "&problem=" + URLEncoder.encode("downloaded file length(" + String.valueOf(downloaded_length) + ")<filesize", "UTF-8");

								// The problem text carries the received length, so the report
								// shows how much arrived.
								http.DownloadStat(url_stat);

							} else {// file downloaded all

								url_stat = post_dnld + "url=" + URLEncoder.encode(site, "UTF-8") + "&status=" + "1"
										+ "&category=" + URLEncoder.encode(String.valueOf(cat), "UTF-8") + "&filename="
										+ URLEncoder.encode(filename, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8");

								http.DownloadStat(url_stat);

								download_cnt++;

								// Archives wait at status 9 for UnzipContentFiles; other files are
								// done at once.
								if (type == 3) {
									// set status to 9 - archive waits for unpacking
									sa.updateRow("objects", "status", "9", "_id", new String[] { String.valueOf(id) });
								} else {
									// set status to 1 - "Done, downloaded"
									sa.updateRow("objects", "status", "1", "_id", new String[] { String.valueOf(id) });
								}

								// set text view to display what files are
								// downloading
								Intent inText = new Intent("pbText");
								inText.putExtra("element", "pb");
								inText.putExtra("text", main.getResources().getString(R.string.file_downloaded) + title);
								main.sendBroadcast(inText);

								// display downloaded object on map
								main.displayObjects.DisplayItemsMethod();

								// Makes the code after the try block query again, so the loop
								// moves past this row.
								downloaded = true;
							}

						} catch (IOException e) {

							// The exception class name is broadcast as a toast only in debug mode.
							if (e != null) {
								Intent inText = new Intent("brToast");
								inText.putExtra("text", e.getClass().getName());
								if (Settings.DEBUG_MODE)
									main.sendBroadcast(inText);
							}

							// On an I/O failure the record is removed rather than retried, and any
							// partly written file is deleted.
							sa.deleteItem("objects", "filename", new String[] { filename });

							if (!reqCur.isClosed())
								reqCur.close();
							reqCur = sa.getObjectsByWhere(where);
							reqCur.moveToFirst();

							if (file != null && file.isFile())
								file.delete();

							// The progress maximum is recomputed from the new first row's sizesum.
							total_to_dnld = reqCur.getInt(reqCur.getColumnIndex("sizesum"));
							// set max progress bar
							inProgBar.putExtra("pbMax", total_to_dnld);
							main.sendBroadcast(inProgBar);

						} catch (Throwable e) {

							// Any other Throwable, including an interruption of the pause wait, is
							// handled the same way: file and record removed, cursor queried again.
							if (file != null && file.isFile())
								file.delete();

							sa.deleteItem("objects", "filename", new String[] { filename });

							if (!reqCur.isClosed())
								reqCur.close();
							reqCur = sa.getObjectsByWhere(where);
							reqCur.moveToFirst();

							Intent inText = new Intent("pbText");
							inText.putExtra("element", "pb");
							inText.putExtra("text", "download file exception");
							if (Settings.DEBUG_MODE)
								main.sendBroadcast(inText);

						}

						if (downloaded) {
							if (!reqCur.isClosed())
								reqCur.close(); // closing cursor
							reqCur = sa.getObjectsByWhere(where);
							reqCur.moveToFirst();
						}
					}

					// With no pending rows left, pbTotal is set to total_to_dnld, the same value
					// sent as pbMax, so the bar shows full.
					if (reqCur.getCount() <= 0) {
						// reset total bytes download progress
						inProgBar.putExtra("pbTotal", total_to_dnld);
						main.sendBroadcast(inProgBar);

						if (download_cnt == total_cnt) {
							// setting text about completion of all files
							// downloads
							Intent inText = new Intent("pbText");
							inText.putExtra("element", "pb");
							inText.putExtra("text",
									main.getResources().getString(R.string.files_downloaded) + String.valueOf(download_cnt) + " (" + String.valueOf(total_cnt) + ").");
							main.sendBroadcast(inText);

						}

						break; // breaking the loop - end of selected objects
								// from db
					}

				}
								
		} 
		} catch (Exception e) {
           e.getMessage();
		}

		finally {

			// Whether or not the loop finished, the finally block reopens the web-load gate,
			// closes the cursor, fits the map around the handled rows, then clears them and the
			// progress text.
			isWebLoaded = true;

			// closing db cursor
			if (reqCur != null) {
				reqCur.close();
			}

			// reset total bytes download progress
			inProgBar.putExtra("pbTotal", total_to_dnld);
			main.sendBroadcast(inProgBar);

			// zoom to span of loaded objects
			ZoomToSpan();

			// Cleared after ZoomToSpan has taken its copy, so the posted map work still sees the
			// points.
			items.clear();
			// clearing progress text
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "");
			main.sendBroadcast(inText);

		}

	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
	 * test: with folder /data/obj, a file name ../x.mp3 resolves to /data/x.mp3 and is rejected.
	 * The separator is appended so a sibling such as /data/obj2/x.mp3 does not pass as inside
	 * /data/obj. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = new File(dir.getPath()).getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Centers and zooms the map on the bounding box of the points in items; returns at once when
	 * there are none.
	 */
	public void ZoomToSpan() {
		if (items.isEmpty()) {
			return;
		}

		
		synchronized (items) {
			// a copy: the caller clears items before the posted work runs
			final ArrayList<GeoPoint> span = new ArrayList<GeoPoint>(items);

			main.runOnUiThread(new Runnable() {
				public void run() {
					
					// Bounds are kept in microdegrees; sums of two bounds stay within int range,
					// at most 180,000,000 for latitude and 360,000,000 for longitude.
					int maxLat = Integer.MIN_VALUE;
					int minLat = Integer.MAX_VALUE;
					int maxLon = Integer.MIN_VALUE;
					int minLon = Integer.MAX_VALUE;

					// Find the boundaries of the item set
					for (GeoPoint item : span) {
						int lat = item.getLatitudeE6();
						int lon = item.getLongitudeE6();

						maxLat = Math.max(lat, maxLat);
						minLat = Math.min(lat, minLat);
						maxLon = Math.max(lon, maxLon);
						minLon = Math.min(lon, minLon);
					}

					// Only a box with extent in both directions moves the map, so a single point,
					// or points sharing a latitude or longitude, leave it as is. Example: points
					// (10.0, 20.0) and (10.2, 20.4) give a center of 10100000, 20200000
					// microdegrees, that is (10.1, 20.2), shown at zoom 17.
					if (maxLat > minLat && maxLon > minLon) {
						main.getMapView().getController().setCenter(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
						main.getMapView().getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
						main.getMapView().getController().setZoom(17);
					}
				}
			});
		}
	}

	/**
	 * Uploads objects at status 3 one at a time through the HTTP client. A reply containing OK
	 * sets status 6, adds the size to the progress and marks the object as published on the map; a
	 * reply containing ENOENT drops the record. Rows over Settings.filesize_limit, rows whose
	 * upload throws and rows with any other reply keep status 3 and are tried again on the next
	 * exchange.
	 */
	private void publishTN() {

		SqlAdapter sa = new SqlAdapter();
		File file = null;
		int total = 0;

		Cursor pubCur = sa.getObjectsByWhere("status=3");// objects sent to publication

		if (pubCur.getCount() > 0) {

			pubCur.moveToFirst();

			// The first row's sizesum sets the progress maximum, cast to int.
			long size = pubCur.getLong(pubCur.getColumnIndex("sizesum"));

			Intent inProgBar = new Intent("pbProgress");

			inProgBar.putExtra("pbMax", (int) size);
			main.sendBroadcast(inProgBar);

			do {

				String filename = "";
				String res = "";

				filename = pubCur.getString(pubCur.getColumnIndex("filename"));
				int filesize = pubCur.getInt(pubCur.getColumnIndex("filesize"));
				int id = pubCur.getInt(pubCur.getColumnIndex("_id"));
				int cat = pubCur.getInt(pubCur.getColumnIndex("category"));

				if (filesize <= Settings.filesize_limit) {

					try {
						res = http.UploadFile(filename, Settings.lang);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (res.contains("OK")) { // if uploaded successfully

						sa.updateRow("objects", "status", "6", "_id", new String[] { String.valueOf(id) });
						total += filesize;

						inProgBar.putExtra("pbTotal", total);
						main.sendBroadcast(inProgBar);

						main.displayObjects.changeDisplayedOverlayItem(cat, filename, "published");// redisplay
																			// uploaded
																			// object
																			// on
																			// map

					} else if (res.contains("ENOENT")) { // if file does not
															// exist

						sa.deleteItem("objects", "filename", new String[] { filename });

					}
				}

			} while (pubCur.moveToNext());

			// After the last row the cursor is closed and the bar reset to 0.
			pubCur.close();

			inProgBar.putExtra("pbTotal", 0);
			main.sendBroadcast(inProgBar);

		}
		System.gc();
	}

	/**
	 * Loads web content rows (type 4, status 0). A row whose archive file already exists is
	 * checked and reported; otherwise one page load is started through TNWebArchiveView on the UI
	 * thread, and while isWebLoaded stays false the loop sleeps half a second and retries the same
	 * row. The cursor is not queried again; the loop ends when moveToNext returns false.
	 */
	private void DownloadWeb() {

		int total = 0;

		SqlAdapter sa = new SqlAdapter();

		Cursor reqCur = null;

		Intent inProgBar = new Intent("pbProgress");

		items = new ArrayList<GeoPoint>();

		String where = " status=0 AND content_type=4";// not downloaded web content (4)

		try {

			reqCur = sa.getObjectsByWhere(where);

		} catch (SQLiteException e) {
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", "SQL getObjectsByWhere error:" + e.getMessage());
			main.sendBroadcast(inText);
		}

		if (reqCur.getCount() != 0) {

			reqCur.moveToFirst();

			// set text view to display what files are downloading
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", main.getResources().getString(R.string.data_select_download));
			main.sendBroadcast(inText);

			total_to_dnld = reqCur.getInt(reqCur.getColumnIndex("sizesum"));
			// set max progress bar
			inProgBar.putExtra("pbMax", total_to_dnld);
			main.sendBroadcast(inProgBar);

			do {
				// Reset on each pass; every branch below sets it again before the loop condition.
				res = false;

				final String filename = reqCur.getString(reqCur.getColumnIndex("filename"));
				final String title = reqCur.getString(reqCur.getColumnIndex("title"));
				final int cat = reqCur.getInt(reqCur.getColumnIndex("category"));
				int id = reqCur.getInt(reqCur.getColumnIndex("_id"));
				final String site = reqCur.getString(reqCur.getColumnIndex("url"));
				String lat = reqCur.getString(reqCur.getColumnIndex("latitude"));
				String lng = reqCur.getString(reqCur.getColumnIndex("longitude"));
				final int type = reqCur.getInt(reqCur.getColumnIndex("content_type"));

				// A row retried while waiting adds its location again.
				synchronized (items) {
					items.add(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
				}

				// Archive extension depends on the platform: .mht from KitKat on, .webarchivexml
				// before.
				String fext=".webarchivexml";
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					fext = ".mht";
				}

                File tmp = new File(Settings.local_web_dir + "/" + filename + fext); // downloaded web archive of the object

				if (tmp.isFile()) {

					String problem = "";
					String stat = "1";

					// Files under 1000 bytes count as failed: deleted, status 5 and a problem text
					// for the report; larger ones store their real length as filesize and get
					// status 1.
					if (tmp.length() < 1000) {

						tmp.delete();

						sa.updateRow("objects", "status", "5", "_id", new String[] { String.valueOf(id) });
						problem = "&problem=web file length<1000";
						stat = "5";
					} else {
						// updating file size of the record in db
						sa.updateRow("objects", "filesize", String.valueOf(tmp.length()), "_id", new String[] { String.valueOf(id) });
						sa.updateRow("objects", "status", "1", "_id", new String[] { String.valueOf(id) });
					}
					total++;

					String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
					String url_stat = null;
					// UTF-8 is a charset every Java platform must support, so this catch does not
					// run in practice.
					try {
						url_stat = post_dnld + "url=" + URLEncoder.encode(site, "UTF-8") + "&status=" + stat + "&category=" + URLEncoder.encode(String.valueOf(cat), "UTF-8")
								+ "&filename=" + URLEncoder.encode(filename, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") + problem;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					http.DownloadStat(url_stat);
					
					res = reqCur.moveToNext();

				} else {

					// doInBackground does nothing, so the work is in onPostExecute, which
					// AsyncTask runs on the UI thread: it builds the archive view for this row and
					// starts loading its url.
					AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

							super.onPostExecute(result);

							TNWebArchiveView webarch = new TNWebArchiveView(main.getApplicationContext(), main);

							webarch.setParams(site, title, filename, cat, type);

							if (Settings.DEBUG_MODE) {
								// showing which file is loading
								Intent inText = new Intent("pbText");
								inText.putExtra("element", "pb");
								inText.putExtra("text", "Загружается файл: " + title);
								main.sendBroadcast(inText);
							}

							webarch.LoadURL();

						}

						protected void onProgressUpdate(Integer... progress) {
						}
					};

					total++;

					// The gate is closed before launch and the cursor moves on; if moving throws
					// IllegalStateException, res is set to true and the loop continues.
					if (isWebLoaded == true) {

						isWebLoaded = false;
						// From Honeycomb on, executeOnExecutor with the thread pool keeps the task
						// from queueing behind other tasks on the serial executor that execute
						// uses.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else
							thread.execute();

						try {
							res = reqCur.moveToNext();
						} catch (IllegalStateException e) {
							res = true;
						}
					} else {

						// previous web page is still loading
						try {
							// Waiting leaves the cursor on this row, so the next pass handles it
							// again, possibly now finding its archive file.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						res = true;
					}

				}

			} while (res);

			if (reqCur != null) {
				reqCur.close();
			}

			// reset total bytes download progress
			inProgBar = new Intent("pbProgress");
			inProgBar.putExtra("pbTotal", 100);
			main.sendBroadcast(inProgBar);

		}// if (reqCur.getCount()!=0)

	}

	/**
	 * Unpacks archives waiting at status 9. The local zip name comes from the last segment of the
	 * row's url with a trailing ?dl=1 and .zip removed; Utilities.unzip turns the archive bytes
	 * into a page file, and on success the row gets status 1 and its url is replaced by that
	 * file's path. Synchronized, so two callers on one manager don't unpack at the same time.
	 */
	synchronized void UnzipContentFiles() {

		SqlAdapter sa = new SqlAdapter();
		File web, zip;
		String url = null;
		String filename = null;
		int cat = 0;
		int id = 0;
		Cursor zipCur = sa.getObjectsByWhere("status=9");
		try {

			if (zipCur.getCount() > 0) {

				zipCur.moveToFirst();

				do {

					url = Uri.decode(zipCur.getString(zipCur.getColumnIndex("url")));
					filename = Uri.decode(zipCur.getString(zipCur.getColumnIndex("filename")));
					cat = zipCur.getInt(zipCur.getColumnIndex("category"));
					id = zipCur.getInt(zipCur.getColumnIndex("_id"));

					String[] strAr = null; // array from url

					// Example: a url ending in /guide.zip?dl=1 becomes guide.zip?dl=1, splits at
					// '?' into guide.zip and loses .zip, giving guide.zip and guide.html in the
					// zip folder.
					int last_slash = url.lastIndexOf("/");
					url = url.substring(last_slash + 1);

					if (url.endsWith("?dl=1"))
						strAr = url.split("\\?");
					else
						strAr = new String[] { url };
					if (strAr[0].endsWith(".zip")) {
						strAr[0] = strAr[0].replace(".zip", "");
					}
						

					web = new File(Settings.local_zip_dir.getPath() + "/" + strAr[0] + ".html");
					zip = new File(Settings.local_zip_dir.getPath() + "/" + strAr[0] + ".zip");

					// Without a local archive the record is deleted.
					if (zip.isFile()) {

						try {

							InputStream inputStream = new FileInputStream(zip);

							// The whole archive is read in one call into a buffer sized by
							// available(), which for a file stream gives the bytes left to read.
							byte[] buffer = new byte[inputStream.available()];
							inputStream.read(buffer);
							inputStream.close();

							if (buffer.length > 0) {

								Utilities ut = new Utilities();
								web = ut.unzip(filename, buffer);
							} else {

								// An empty archive is deleted and the row set back to status 0, so
								// the next object download pass fetches it again; continue in a
								// do-while jumps to the moveToNext condition.
								zip.delete();

								sa.updateRow("objects", "status", "0", "_id", new String[] { String.valueOf(id) });

								continue;
							}

						} catch (FileNotFoundException e) {
							// A missing archive sets status 7 and ends the method, leaving later
							// status 9 rows for the next call; the finally block closes the
							// cursor.
							e.printStackTrace();
							sa.updateRow("objects", "status", "7", "_id", new String[] { String.valueOf(id) });
							return;
						} catch (IOException e) {
							// On other read errors web keeps the .html path built above, so an
							// existing page file there still counts as unpacked.
							e.printStackTrace();
						}

						if (web.isFile()) {
							try {

								sa.updateRow("objects", "status", "1", "_id", new String[] { String.valueOf(id) });
								sa.updateRow("objects", "url", web.getPath(), "_id", new String[] { String.valueOf(id) });

								// Queried again because the updated row has left status 9.
								zipCur.close();
								zipCur = sa.getObjectsByWhere("status=9");
								zipCur.moveToPosition(-1); // the loop's moveToNext goes to its first row

								if (zip.isFile())
									zip.delete();

							} catch (SQLException sqle) {
								throw sqle;
							}
						}

					} // zip.isFile()
					else
						sa.deleteItem("objects", "_id", new String[] { String.valueOf(id) });

				} while (zipCur.moveToNext());

				zipCur.close();
			}

		}
		finally {
			if (zipCur != null)
				zipCur.close();
		}
		System.gc();
	}

	/**
	 * Uploads a file from the objects folder by FTP into wd + "tn", connecting, logging in and
	 * switching to passive binary mode only when the client is not yet connected. Returns 0 when
	 * the local file doesn't exist, otherwise the local file's length cast to int; connect and
	 * store exceptions are printed, not thrown. The client stays connected for later calls.
	 */
	private int transferFileToServer(FTPClient client, String host, String wd, String user, String psw, String filename) throws Exception {
		String filepath = Settings.local_objects_dir.getPath() + "/" + filename;

		File pathSpec = new File(filepath);

		if (!pathSpec.isFile())
			return 0;

		try {
			if (!client.isConnected()) {
				client.connect(InetAddress.getByName(host));
				client.login(user, psw);
				client.enterLocalPassiveMode();
				client.changeWorkingDirectory(wd + "tn");
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileInputStream instream = new FileInputStream(pathSpec);
		try {
			client.storeFile(filename, instream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		instream.close();

		return (int) pathSpec.length();

	}

	/**
	 * Downloads destname from wd + "audio" into the objects folder. Returns false when the listed
	 * size is 0, true once downloadFile returns, false after an IOException; other exceptions
	 * propagate. The finally block runs on every path, early returns included, and disconnects the
	 * client, so each call logs in again.
	 */
	public boolean transferFileFromServer(FTPClient client, String host, String wd, String user, String psw, String destname) throws Exception {

		long fileSize = 0;

		boolean res = false;

		InputStream is = null;

		try {
			if (!client.isConnected()) {
				client.connect(InetAddress.getByName(host));
				client.login(user, psw);
				client.enterLocalPassiveMode();
				client.changeWorkingDirectory(wd + "audio");
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {

			fileSize = getFileSize(client, destname);
			if (fileSize != 0) {
				is = retrieveInputStream(client, destname);
				downloadFile(is, fileSize, destname);
				is.close();
			} else {
				return res;
			}

			return true;

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (is != null) {
					is.close();
				}
				client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;

	}

	/**
	 * A null stream, or a reply that is neither 1xx preliminary nor 2xx completion, raises an
	 * Exception with the server's reply text: 150 passes, 550 throws.
	 */
	private InputStream retrieveInputStream(FTPClient ftp, String filepath) throws Exception {
		if (!ftp.isConnected()) // the caller's connection is logged in and in its folder
			ftp.connect("files.example");
		InputStream is = ftp.retrieveFileStream(filepath);
		int reply = ftp.getReplyCode();
		if (is == null || !FTPReply.isPositivePreliminary(reply) && !FTPReply.isPositiveCompletion(reply)) {
			throw new Exception(ftp.getReplyString());
		}
		return is;
	}

	/**
	 * Copies a remote file into the given stream, then flushes and closes that stream, so the
	 * caller must not use it afterwards, and ends the session with logout and disconnect.
	 */
	private void retrieveOutputStream(FTPClient ftp, OutputStream outputStream, String filepath) throws SocketException, IOException {
		ftp.connect("ftp://files.example");
		ftp.retrieveFile(filepath, outputStream);
		outputStream.flush();
		outputStream.close();
		ftp.logout();
		ftp.disconnect();
	}

	/**
	 * Writes the stream to the objects folder only when no file of that name exists yet, reading
	 * in chunks as large as the listed size, e.g. a 2,000,000 byte buffer for a 2,000,000 byte
	 * file; returns that buffer, or null when the file was already there and nothing was read.
	 */
	private byte[] downloadFile(InputStream is, long fileSize, String filename) throws Exception {

		File pathSpec = new File(Settings.local_objects_dir.getPath() + "/" + filename);

		if (!pathSpec.isFile()) {

			FileOutputStream os = new FileOutputStream(Settings.local_objects_dir.getPath() + "/" + filename);
			byte[] buffer = new byte[(int) fileSize];
			int readCount;
			while ((readCount = is.read(buffer)) > 0) {
				os.write(buffer, 0, readCount);
			}
			os.close();
			return buffer;

		}

		return null;

	}

	/**
	 * Returns a size only when the listing has exactly one entry and it is a file; any other
	 * listing gives 0, which transferFileFromServer treats as nothing to fetch.
	 */
	private long getFileSize(FTPClient ftp, String filePath) throws Exception {
		long fileSize = 0;
		FTPFile[] files = ftp.listFiles(filePath);
		if (files.length == 1 && files[0].isFile()) {
			fileSize = files[0].getSize();
		}
		return fileSize;
	}

	/**
	 * Free space on external storage in GiB: available blocks times block size over 1024^3. Both
	 * factors are cast to double first, since their int product would overflow past 2^31 bytes.
	 * Example: 25,000,000 blocks of 4096 bytes are 102,400,000,000 bytes, about 95.4, so true is
	 * returned; any result at or below 100 returns true.
	 */
	private boolean isEnoughMemory() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdFreeGB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / (1024 * 1024 * 1024);
		if (sdFreeGB <= 100) {
			return true;
		}
		return false;
	}

}
