/*
 * Acts as the app's network helper. It finds a reachable server, registers the user, downloads and
 * uploads media files, posts a statistics request, and parses the server's XML replies into
 * ContentValues lists. testConnection must run first, because it stores the server paths in
 * Settings that Registry, UploadFile and the registration request read. Results reach the rest of
 * the app as Settings fields, database rows and broadcast intents ("brToast", "pbProgress"). The
 * HttpClient interface methods return null; the real traffic goes through HttpURLConnection and a
 * separate DefaultHttpClient.
 */
package dranofen.mapbrowser.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.R;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.utils.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("NewApi")
public class TNHttpClient implements HttpClient {

	/**
	 * Static, so login and pswd are shared by every instance: a setter called on one instance
	 * changes what UploadFile sends from all of them.
	 */
	private static String login = "";
	private static String pswd = "";

	Context context;
	String LOG_TAG = "TNHttpClient";
	InputStream reg_ins = null;
	public static final int POST_TYPE = 1;
	public static final int GET_TYPE = 2;
	public static final int PUT_TYPE = 3;
	public static final int DELETE_TYPE = 4;

	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String MIME_FORM_ENCODED =
			"application/x-www-form-urlencoded";

	public static final String ENCODING_GZIP = "gzip";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_ENCODING = "Content-Encoding";

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		TNHttpClient.login = login;
	}

	public String getPswd() {
		return pswd;
	}

	public void setPswd(String pswd) {
		TNHttpClient.pswd = pswd;
	}
	
	/**
	 * testConnection and Registry cast or use this context as an Activity (runOnUiThread, Dialog),
	 * so it must be one for those calls; the icon runnables and the database insert act only when
	 * it is a MainActivity.
	 */
	public TNHttpClient(Context ctx) {
		this.context = ctx;
	}

	// Check up connection
	public String testConnection(String router_mac) {
		// res holds the HTTP status as text, so the checks below compare strings such as "200"
		// rather than ints.
		String res = null;
		String hostAr[] = Settings.host_list;
		int i = 0;
		HttpURLConnection urlc = null;

		InputStream in = null;
		// Tries each host in Settings.host_list in order and stops at the first whose connection
		// and input stream open without throwing. A null from ImportTextData throws here, is
		// caught, and moves on to the next host.
		do {

			try {
				urlc = ImportTextData(hostAr[i]);
				res = String.valueOf(urlc.getResponseCode());
				in = new BufferedInputStream(urlc.getInputStream());
				break;
			} catch (Throwable e) {
			}
			i++;
		} while (i < hostAr.length);

		// The first host's XML reply lists candidate servers, each with "http", "ftp" and
		// "router_id" attributes. Only when that first host answered 200 are the candidates
		// probed; otherwise the data icon is hidden and null is returned.
		if (res != null && res.equals("200")) {

			ArrayList<ContentValues> cv = new ArrayList<ContentValues>();
			getRequestObjectsReply(in, cv, null);
			urlc.disconnect();
			// Probes candidates in list order. The first answering 200 becomes the active server:
			// its paths and router id go into Settings, the data icon is shown on the UI thread
			// (views may only change there), and "200" is returned. If none answers, the icon is
			// hidden and the result is null.
			for (i = 0; i < cv.size(); i++) {
				try {
					URL url = new URL((String) cv.get(i).get("http"));
					urlc = (HttpURLConnection) url.openConnection();

					urlc.setRequestProperty("User-Agent",
							"Android Application:4.1");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(5000);
					urlc.connect();
					res = String.valueOf(urlc.getResponseCode());
					if (res.contains("200")) {
						Settings.http_server_path = (String) cv.get(i).get(
								"http");
						Settings.ftp_server_path = (String) cv.get(i)
								.get("ftp");
						Settings.router_id = (String) cv.get(i).get("router_id");
						((Activity) context).runOnUiThread(SetDataVisible);
						urlc.disconnect();
						return res;
					}
				} catch (Throwable e) {
				}
				urlc.disconnect();
			}
		}
		((Activity) context).runOnUiThread(SetDataInvisible);
		
		return null;
	}

	// Create dialog registration
	Dialog dialog;

	/**
	 * Builds and shows the registration dialog. The dialog field is kept because RegestryAsync
	 * reads the same views from it and dismisses it on success.
	 */
	public void Registry() {
		dialog = new Dialog(context);

		dialog.setContentView(R.layout.registration);
		dialog.setTitle(R.string.registration);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		display.getHeight();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// The dialog takes three quarters of the screen width, e.g. a 1080-pixel display gives
		// 810; height wraps its content.
		lp.width = (int) (width * 0.75);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		// In debug mode the email field is prefilled from Settings.USER_ADDRESS and the password
		// field is cleared.
		if(Settings.DEBUG_MODE){
			EditText etPw = (EditText) dialog.findViewById(R.id.editPassword);
			EditText etEm = (EditText) dialog.findViewById(R.id.editEmail);
			etPw.setText("");
			etEm.setText(Settings.USER_ADDRESS);
		}

		Button regButton = (Button) dialog.findViewById(R.id.but_registration);
		Button posponeButton = (Button) dialog.findViewById(R.id.but_pospone);

		regButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String lang = Settings.lang;

				TextView tvEmail = (TextView) dialog.findViewById(R.id.tvEmail);
				tvEmail.setTextColor(Color.BLACK);
				tvEmail.setText(R.string.tvEmail);

				EditText etPw = (EditText) dialog.findViewById(R.id.editPassword);
				EditText etEm = (EditText) dialog.findViewById(R.id.editEmail);
				// The only address check is the presence of "@"; anything else produces the
				// wrong-email toast and sends no request.
				if (etEm.getText().toString().contains("@")) {
				
					String url;
					try {
						// Every value is URL-encoded as UTF-8 so device strings with spaces or '&'
						// cannot break the query. The email and device fields go in the address;
						// the password is kept out of it.
						url = Settings.http_server_path
								+ "travelnotes/php/reg_pdo_2.php?"
								+ "email=" + URLEncoder.encode(etEm.getText().toString(), "UTF-8")
								+ "&lang=" + Settings.lang + "&device="
								+ URLEncoder.encode(android.os.Build.DEVICE, "UTF-8")
								+ "&deviceModel="
								+ URLEncoder.encode(android.os.Build.MODEL, "UTF-8")
								+ "&deviceUser="
								+ URLEncoder.encode(android.os.Build.USER, "UTF-8")
								+ "&deviceProduct="
								+ URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8")
								+ "&deviceBrand="
								+ URLEncoder.encode(android.os.Build.BRAND, "UTF-8")
								+ "&deviceManafacturer="
								+ URLEncoder.encode(android.os.Build.MANUFACTURER,
										"UTF-8")
								+ "&deviceType="
								+ URLEncoder.encode(android.os.Build.TYPE, "UTF-8")
								+ "&deviceDisplay="
								+ URLEncoder.encode(android.os.Build.DISPLAY, "UTF-8")
								+ "&deviceHost="
								+ URLEncoder.encode(android.os.Build.HOST, "UTF-8")
								+ "&deviceBoard="
								+ URLEncoder.encode(android.os.Build.BOARD, "UTF-8")
								+ "&deviceHardware="
								+ URLEncoder.encode(android.os.Build.HARDWARE, "UTF-8")
								+ "&deviceID="
								+ URLEncoder.encode(android.os.Build.ID, "UTF-8")
								+ "&deviceTime="
								+ URLEncoder.encode(String.valueOf(android.os.Build.TIME),
										"UTF-8")
								+ "&deviceSerial="
								+ URLEncoder.encode(android.os.Build.SERIAL, "UTF-8");

						// The address and the "password=..." form body are handed to
						// RegestryAsync, which performs the request off the UI thread.
						new RegestryAsync().execute(url, "password=" + URLEncoder.encode(etPw.getText().toString(), "UTF-8"));

					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					Intent inText = new Intent(
							"brToast");
					inText.putExtra("text",
							context.getString(R.string.wrong_email));
					context.sendBroadcast(inText);
				}
			}
		});

		posponeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Postponing stores user id "0" and the name "anonymous"; RegestryAsync treats "0"
				// as not registered.
				Settings.SavePreferences("user_id", "0");
				Settings.SavePreferences("user_name", "anonymous");
				dialog.dismiss();
			}
		});
	}

	// import Audio data
	public HttpURLConnection ImportAudioData(String address) throws Throwable {
		// Returns a connection that is already connected, using Settings._timeout; the caller
		// reads the stream and disconnects.
		URL url = new URL(address);
		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		urlc.setRequestProperty("Content-Type", "audio/mpeg");
		urlc.setRequestProperty("User-Agent", "Android Application:4.4");
		urlc.setRequestProperty("Connection", "close");
		urlc.setConnectTimeout(Settings._timeout);
		urlc.connect();
		return urlc;
	}

	/**
	 * Downloads adr into the local photo or audio folder chosen by filename's extension. On a
	 * saved file it records the file in the database when the context is a MainActivity and
	 * returns true. It returns false on a non-200 reply, a missing body or a write failure, and
	 * throws on a malformed address or a failed request.
	 */
	public boolean ImportData(String adr, String filename, int ctype)
			throws Throwable {
		URI target = new URI(adr);

		int timeoutConnection = Settings._timeout;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		int timeoutSocket = Settings._timeout;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		String filepath = null;
		String type = null;
		String cat = null;
		if (filename.contains(".jpg") || filename.contains(".png")
				|| filename.contains(".gif")) {
			type = "image/*";
			filepath = Settings.local_photo_dir.getPath() + "/" + filename;
			cat = "12";
		}

		// Audio names get the audio folder and category "1". This check runs second, so a name
		// matching both, such as "a.jpg.mp3", ends up as audio.
		if (filename.contains(".mp3") || filename.contains(".aac")
				|| filename.endsWith(".ogg") || filename.endsWith(".3gp")) {
			type = "audio/mpeg";
			filepath = Settings.local_audio_dir.getPath() + "/" + filename;
			cat = "1";
		}

		File file = new File(filepath);

		HttpGet httpget = new HttpGet(target);
		httpget.setHeader("Content-Type", type);
		httpget.setHeader("User-Agent", "Android Application:4.4");
		httpget.setHeader("Connection", "close");

		// Progress goes out as "pbProgress" broadcasts: pbMax first, then pbTotal as a running sum
		// after each chunk. Reads of 1000 and 500 bytes give pbTotal 1000, then 1500.
		int total = 0;
		Intent inProgBar = new Intent("pbProgress");
		File f = new File(target.getPath());
		inProgBar.putExtra("pbMax", (int) f.length());
		context.sendBroadcast(inProgBar);

		HttpResponse httpResponse;
		HttpEntity entity;

		httpResponse = httpclient.execute(httpget);

		entity = httpResponse.getEntity();
		// Only a 200 reply with a body is written to disk; any other status falls through to
		// return false.
		if (entity != null && httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) { // not an error page
			InputStream in = entity.getContent();
			try {
				OutputStream out = new FileOutputStream(file);
				if (in != null) {
					byte buffer[] = new byte[Settings.BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						inProgBar.putExtra("pbTotal", total);
						context.sendBroadcast(inProgBar);
					}
					out.flush();
					out.close();
					in.close();
					
					// The new row uses the current location, country and region from MainActivity,
					// the local file's name and size, and the remote file's name f.getName(). Its
					// status is "1" and info_0 is "0".
					if (context instanceof MainActivity) {
						SqlAdapter sa = new SqlAdapter();
						ContentValues cv = sa.createInsertContentValues(
								String.valueOf(MainActivity.cur_location
										.getLatitude()),
								String.valueOf(MainActivity.cur_location
										.getLongitude()), cat,
								file.getName(), ctype, f.getName(),
								file.length(), ((MainActivity) context).getCountry(),
								((MainActivity) context).getRegion(), "50", null);
						cv.put("status", "1");
						cv.put("info_0", "0");
						sa.insertDBItem(cv);
					}	

					return true;
				}

				// A null content stream means there is nothing to save: a toast is broadcast and
				// false is returned.
				Intent inText = new Intent(
						"brToast");
				inText.putExtra("text",
						"There're no data for downloading. Check up file" + " address.");
				context.sendBroadcast(inText);
				return false;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public void TestRouterConnection() {
	}

	/**
	 * Returns the connection after connect(). It is null for a malformed address, and unconnected
	 * but non-null when connecting throws an IOException, so callers must expect both.
	 */
	public HttpURLConnection ImportTextData(String address) {
		HttpURLConnection urlc = null;
		try {

			URL url = new URL(address);
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("Content-Type", "text/xml");
			urlc.setRequestProperty("User-Agent", "Android Application:4.4");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(5000);
			urlc.connect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return urlc;
	}

	// Download app statistics
	public String DownloadStat(String requestURL) {

		// The parameter map is never filled, so the POST body is an empty string.
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		String response = "";
		try {
			URL url = new URL(requestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				// Reply lines are joined without separators, so "a\nb" becomes "ab". Any status
				// other than 200, or an exception, returns "".
				while ((line = br.readLine()) != null) {
					response += line;
				}
				return response;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Builds "key=value" pairs joined by '&', with both sides URL-encoded as UTF-8. {"a": "x y"}
	 * gives "a=x+y". Pair order follows HashMap iteration, not insertion order.
	 */
	private String getPostDataString(HashMap<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * POSTs the named local file as multipart form data to upload.php on the active server and
	 * returns the reply lines joined together, or "" on failure or a non-200 status.
	 */
	public String UploadFile(String filename, String lang) throws IOException {
		String filePath = null;
		String response = "";
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// The folder comes from the extension, and a later matching check overrides an earlier
			// one (audio, then images, then .gpx tracks). A name matching none leaves filePath
			// null, and the name is then resolved on its own.
			if (filename.contains(".mp3") || filename.contains(".aac")
					|| filename.endsWith(".3gp") || filename.endsWith(".ogg"))
				filePath = Settings.local_audio_dir.getPath();
			if (filename.contains(".png") || filename.contains(".jpg"))
				filePath = Settings.local_photo_dir.getPath();
			if (filename.contains(".gpx"))
				filePath = Settings.local_tracks_dir.getPath();

			File file = new File(filePath, filename);
			URL url = new URL(
					Settings.http_server_path + "travelnotes/php/upload.php");

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Besides the file, the form carries the server path, database name, the shared login
			// and pswd, and the language.
			entity.addPart("host", new StringBody(Settings.http_server_path));
			entity.addPart("dbname", new StringBody(Settings.db_name));
			entity.addPart("login", new StringBody(login));
			entity.addPart("pswd", new StringBody(pswd));
			entity.addPart("lang", new StringBody(lang));
			entity.addPart("file", new FileBody(file));

			conn.setRequestProperty("Connection", "Keep-Alive");
			// The length and the multipart Content-Type, including its boundary, are taken from
			// the entity so the headers match the body written next.
			conn.addRequestProperty("Content-length", entity.getContentLength()
					+ "");
			conn.addRequestProperty(entity.getContentType().getName(), entity
					.getContentType().getValue());

			OutputStream os = conn.getOutputStream();
			entity.writeTo(conn.getOutputStream());
			os.close();
			conn.connect();

			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				while ((line = br.readLine()) != null) {
					response += line;
				}

				return response;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	// Method to get data
	public boolean getRequestObjectsReply(InputStream inputStream,
			ArrayList<ContentValues> arObjectCV,
			ArrayList<ContentValues> arMarkerCV) {
		// Requires the root element to be <sql>; if it is not, the method returns at once and
		// leaves the lists unchanged. It returns true in every path.
		StringBuilder x = new StringBuilder();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					false);

			parser.setInput(inputStream, "UTF-8");
			try {
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "sql");
			} catch (final XmlPullParserException e) {
				Intent inText = new Intent("pbText");
				inText.putExtra("element", "pb");
				inText.putExtra("text", e.getMessage());
				return true;
			}
			// Walks every event in the document, so <object> and <marker> tags are collected at
			// any depth. END_TAG and TEXT events are only logged.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG: {

					ContentValues cv;
					int n;
					// Each <object> becomes one ContentValues with "tmp" set to "object" and one
					// entry per attribute. type_logo, logo and content are Base64-decoded to
					// bytes; all others stay strings.
					if (parser.getName().equals("object")) {
						cv = new ContentValues();
						cv.put("tmp", parser.getName());
						for (n = 0; n < parser.getAttributeCount(); n++) {

							if (parser.getAttributeName(n).equals("type_logo")) {
								byte[] data = Base64.decode(parser.getAttributeValue(n), Base64.DEFAULT);

								// A value that decodes to zero bytes is left out, so the key is
								// absent rather than present with an empty array.
								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data); 
							} else if (parser.getAttributeName(n).equals("logo")) {
								byte[] data = Base64.decode(parser.getAttributeValue(n), Base64.DEFAULT);
								 
								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data);
							} else if (parser.getAttributeName(n).equals("content")) {
								byte[] data = Base64.decode(parser.getAttributeValue(n), Base64.DEFAULT);
								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data);
							} else
								cv.put(parser.getAttributeName(n),
										parser.getAttributeValue(n));

						}

						arObjectCV.add(cv);
					}
					// Each <marker> becomes one ContentValues tagged "tmp" = "marker" and goes
					// into arMarkerCV, which must therefore be non-null whenever the reply holds
					// markers.
					if (parser.getName().equals("marker")) {
						cv = new ContentValues();
						cv.put("tmp", parser.getName());

						for (n = 0; n < parser.getAttributeCount(); n++) {
							if (parser.getAttributeName(n).equals("country")) {
								String str = parser.getAttributeValue(n);
								cv.put(parser.getAttributeName(n), str);
							}
							// An attribute is decoded as Base64 only when its name matches its own
							// index minus one. At index 2, "marker_1" is decoded, while "marker_0"
							// would be stored as plain text.
							if (parser.getAttributeName(n).equals(
									"marker_" + String.valueOf(n - 1))) {
								byte[] data = Base64.decode(
										parser.getAttributeValue(n),
										Base64.DEFAULT);

								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data);
							} else
								cv.put(parser.getAttributeName(n),
										parser.getAttributeValue(n));

						}

						arMarkerCV.add(cv);
					}
					break;
					
				}
				case XmlPullParser.END_TAG:
					Log.d(LOG_TAG, "END_TAG: name = " + parser.getName());
					break;
				case XmlPullParser.TEXT:
					Log.d(LOG_TAG, "text = " + parser.getText());
					break;

				default:
					break;
				}
				parser.next();
			}

		} catch (final XmlPullParserException e1) {
			Intent inText = new Intent(
					"pbText");
			inText.putExtra("text", e1.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	// Method to get data
	public ArrayList<ContentValues> getLatLng(InputStream inputStream) {
		// Reads the whole stream into memory in 1000-byte chunks before parsing. The bytes are
		// turned into text with the platform default charset.
		byte[] bytes = new byte[1000];

		StringBuilder x = new StringBuilder();
		try {
			int numRead = 0;
			while ((numRead = inputStream.read(bytes)) >= 0) {
				x.append(new String(bytes, 0, numRead));
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		ArrayList<ContentValues> arCV = new ArrayList<ContentValues>();
		try {
			String sin = x.toString();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					false);

			// Same root rule as getRequestObjectsReply: a document not starting with <sql> yields
			// an empty list.
			parser.setInput(new StringReader(sin));
			try {
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "sql");
			} catch (final XmlPullParserException e) {
				Intent inText = new Intent("pbText");
				inText.putExtra("element", "pb");
				inText.putExtra("text", e.getMessage());
				return arCV;
			}
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_DOCUMENT: {
					Log.d(LOG_TAG, "START_DOCUMENT");
					break;
				}

				case XmlPullParser.START_TAG: {
					String str = null;
					ContentValues cv;
					int n;
					if (parser.getName().equals("object")) {
						cv = new ContentValues();
						cv.put("tmp", parser.getName());

						// Only <object> tags are collected. logo and content are Base64-decoded
						// and dropped when empty; every other attribute is URL-encoded as UTF-8,
						// so "Saint Peter" is stored as "Saint+Peter".
						for (n = 0; n < parser.getAttributeCount(); n++) {

							if (parser.getAttributeName(n).equals("logo")) {
								str = parser.getAttributeValue(n);
								byte[] data = Base64
										.decode(str, Base64.DEFAULT);
								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data);
							} else if (parser.getAttributeName(n).equals(
									"content")) {
								str = parser.getAttributeValue(n);
								byte[] data = Base64
										.decode(str, Base64.DEFAULT);
								if (data.length > 0)
									cv.put(parser.getAttributeName(n), data);
							} else
								cv.put(parser.getAttributeName(n), URLEncoder
										.encode(parser.getAttributeValue(n),
												"UTF-8"));

						}

						arCV.add(cv);
					}

					break;
				}
				case XmlPullParser.END_TAG:
					Log.d(LOG_TAG, "END_TAG: name = " + parser.getName());
					break;
				case XmlPullParser.TEXT:
					Log.d(LOG_TAG, "text = " + parser.getText());
					break;

				default:
					break;
				}

				parser.next();

			}
			// The input stream is closed only after a full, successful parse; the early return and
			// the exception paths leave it open.
			inputStream.close();

		} catch (final XmlPullParserException e1) {
			Intent inText = new Intent("pbText");
			inText.putExtra("element", "pb");
			inText.putExtra("text", e1.getMessage());
		}

		catch (IOException e) {
			e.printStackTrace();
		}
		return arCV;

	}

	/**
	 * Runs UploadFile in the background with stat[0] as the file name and stat[1] as the language;
	 * the reply is discarded.
	 */
	class DownloadStatAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... stat) {

			try {
				UploadFile(stat[0], stat[1]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * Its fields read the views from the dialog when the task is constructed, so the task must be
	 * created after Registry has built the dialog.
	 */
	class RegestryAsync extends AsyncTask<String, Void, Void> {
		String lang = Settings.lang;
		TextView tvEmail = (TextView) dialog.findViewById(R.id.tvEmail);
		EditText etPw = (EditText) dialog.findViewById(R.id.editPassword);
		EditText etEm = (EditText) dialog.findViewById(R.id.editEmail);

		@Override
		protected Void doInBackground(String... params) {

			HttpURLConnection urlc = null;
			try {
				// params[0] is the registration address with the query; params[1] is the
				// form-encoded password body.
				urlc = (HttpURLConnection) new URL(params[0]).openConnection();
				urlc.setRequestProperty(CONTENT_TYPE, MIME_FORM_ENCODED);
				urlc.setConnectTimeout(5000);
				urlc.setDoOutput(true); // a POST: the password goes in its body, not in the address
				urlc.getOutputStream().write(params[1].getBytes("UTF-8"));
				InputStream in = new BufferedInputStream(urlc.getInputStream());
				if (in != null) {
					try {
						// Settings.USER_ID receives the server's answer. A reply that cannot be
						// parsed, or has no <user> tag, yields "-1", the same value as an address
						// already in use.
						Settings.USER_ID = getRegistrationReply(in);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			urlc.disconnect();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// "-1" shows the used-email message in red, focuses the email field and resets the id
			// to "0". Any value other than "0", "-1" or "-2" is a new user id: it is saved with
			// the MD5 of the password and the email, a toast is broadcast and the dialog closes.
			// "0" and "-2" leave the dialog open with no message.
			if (Settings.USER_ID.equals("-1")) {
				tvEmail.setText(context.getResources().getString(R.string.usedEmail_text));
				tvEmail.setTextColor(Color.RED);
				etEm.requestFocus();
				Settings.USER_ID = "0";
			} else if (!Settings.USER_ID.equals("0")
					&& !Settings.USER_ID.equals("-1")
					&& !Settings.USER_ID.equals("-2")) {
				Settings.SavePreferences("user_id", Settings.USER_ID);
				Settings.SavePreferences("user_password", new Utilities().md5(etPw
						.getText().toString()));
				Settings.SavePreferences("user_email", etEm.getText()
						.toString());

				Settings.USER_ADDRESS = etEm.getText().toString();
				Intent inText = new Intent(
						"brToast");
				inText.putExtra(
						"text",
						context.getString(R.string.reg_text)
								+ Settings.USER_ADDRESS);
				context.sendBroadcast(inText);
				dialog.dismiss();
			}
		}

		// Get reply from server
		public String getRegistrationReply(InputStream inputStream) {
			// Requires the root to be <users> and returns the first attribute value of the first
			// <user> tag. <users><user id="57"/></users> gives "57", so the id must be that tag's
			// first attribute.
			String res = "-1";
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setFeature(
						"http://xmlpull.org/v1/doc/features.html#process-namespaces",
						false);
				parser.setInput(inputStream, "UTF-8");

				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "users");

				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (parser.getEventType()) {
					case XmlPullParser.START_DOCUMENT: {
						break;
					}

					case XmlPullParser.START_TAG: {
						if (parser.getName().equals("user")) {
							res = parser.getAttributeValue(0);
							return res;
						}
						break;
					}
					default:
						break;
					}
					parser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;
		}
	}

	/**
	 * Toggles the iv_data indicator in MainActivity. Both runnables are posted by testConnection
	 * on the UI thread and do nothing for any other kind of context.
	 */
	private Runnable SetDataInvisible = new Runnable() {
		@Override
		public void run() {
			if (context instanceof MainActivity) ((ImageView) ((MainActivity) context)
					.findViewById(R.id.iv_data)).setVisibility(View.INVISIBLE);
			
		}
	};

	private Runnable SetDataVisible = new Runnable() {
		public void run() {
			if (context instanceof MainActivity)  ((ImageView) ((MainActivity) context)
					.findViewById(R.id.iv_data)).setVisibility(View.VISIBLE);
			
		}
	};

	/**
	 * The HttpClient interface methods from here on return null without sending anything; requests
	 * in this class are made through HttpURLConnection and a separate DefaultHttpClient instead.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		return null;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return null;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		return null;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return null;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		return null;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return null;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return null;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return null;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return null;
	}

	@Override
	public HttpParams getParams() {
		return null;
	}
}
