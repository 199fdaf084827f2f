// Stand-in for the app's content server (the server at Settings.http_server_path, found through
// a host list by TNHttpClient.testConnection), which can't be had here. It answers what
// TNHttpClient and FileExchangeManager ask of it, from the data in its data folder:
//   GET  /hosts.xml                                the host list: <sql><object http ftp router_id/></sql>
//   GET  /                                         200 (the connection test)
//   GET  /travelnotes/php/import_data_5.php?...    the objects whose point lies in the box lat_1/lng_1,
//                                                  lat_2/lng_2 and whose category is in act_cat ("1;3;14"),
//                                                  with the marker rows of their countries
//   GET  /travelnotes/content/<filename>[?dl=1]    the files the objects' url attributes name
//   POST /travelnotes/php/downloaded.php?...       records the download report, answers OK
//   POST /travelnotes/php/upload.php               multipart: stores the "file" part, answers OK
//   POST /travelnotes/php/reg_pdo_2.php?email=..   <users><user id=".."/></users>: a new id for a new
//                                                  address, -1 for a used one (the password is in the body)
//   GET  /travelnotes/help/help.<lang>.htm         the help page
// Data folder: objects.xml (objects-table columns; url, filesize and status are added here),
// content/ (the objects' files), markers/ (marker pictures), help/ (help pages).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ContentServer {

	private final File dataDir;
	private final File contentDir;
	private final File uploadDir;
	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	private final List<Map<String, String>> objects = new ArrayList<Map<String, String>>();
	// country -> marker_0..marker_2 as base64
	private final Map<String, String[]> markers = new HashMap<String, String[]>();
	private final Map<String, Integer> users = new HashMap<String, Integer>();
	private int lastUserId = 0;
	private final List<Map<String, String>> downloadRecords = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

	public ContentServer(File dataDir, int port) throws IOException {
		this(dataDir, port, Files.createTempDirectory("contentserver-uploads").toFile());
	}

	public ContentServer(File dataDir, int port, File uploadDir) throws IOException {
		this.dataDir = dataDir;
		this.contentDir = new File(dataDir, "content");
		this.uploadDir = uploadDir;
		this.port = port;
		uploadDir.mkdirs();
		loadData();
	}

	private void loadData() throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(dataDir, "objects.xml")).getDocumentElement();
			NodeList list = root.getElementsByTagName("object");
			for (int i = 0; i < list.getLength(); i++) {
				NamedNodeMap attrs = list.item(i).getAttributes();
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int n = 0; n < attrs.getLength(); n++)
					row.put(attrs.item(n).getNodeName(), attrs.item(n).getNodeValue());
				// the size is the file's real size
				row.put("filesize", String.valueOf(new File(contentDir, row.get("filename")).length()));
				row.put("status", "0");
				objects.add(row);
			}
			list = root.getElementsByTagName("marker");
			for (int i = 0; i < list.getLength(); i++) {
				Element m = (Element) list.item(i);
				String[] pics = new String[3];
				for (int n = 0; n < 3; n++)
					pics[n] = Base64.getEncoder().encodeToString(Files.readAllBytes(
							new File(new File(dataDir, "markers"), m.getAttribute("marker_" + n)).toPath()));
				markers.put(m.getAttribute("country"), pics);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server's base address, e.g. "http://127.0.0.1:8080/": the host list's http value. */
	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The host list's address, for the app's host list setting. */
	public String hostListUrl() {
		return baseUrl() + "hosts.xml";
	}

	public File getUploadDir() {
		return uploadDir;
	}

	/** The query parameters of each downloaded.php report, in order. */
	public synchronized List<Map<String, String>> getDownloadRecords() {
		return new ArrayList<Map<String, String>>(downloadRecords);
	}

	/** The query parameters of each reg_pdo_2.php request, in order. */
	public synchronized List<Map<String, String>> getRegistrations() {
		return new ArrayList<Map<String, String>>(registrations);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			if (path.equals("/")) {
				send(ex, 200, "text/plain", "content server\n".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/hosts.xml")) {
				sendXml(ex, "<sql>\n<object http=\"" + esc(baseUrl()) + "\" ftp=\"ftp://127.0.0.1/\" router_id=\"1\"/>\n</sql>\n");
			} else if (path.equals("/travelnotes/php/import_data_5.php")) {
				sendXml(ex, area(q));
			} else if (path.equals("/travelnotes/php/downloaded.php")) {
				synchronized (this) {
					downloadRecords.add(q);
				}
				send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/travelnotes/php/upload.php")) {
				send(ex, 200, "text/plain", upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/travelnotes/php/reg_pdo_2.php")) {
				sendXml(ex, "<users><user id=\"" + register(q) + "\"/></users>\n");
			} else if (path.startsWith("/travelnotes/content/")) {
				sendFile(ex, contentDir, path.substring("/travelnotes/content/".length()));
			} else if (path.startsWith("/travelnotes/help/")) {
				sendFile(ex, new File(dataDir, "help"), path.substring("/travelnotes/help/".length()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// the objects in the box whose category is in act_cat, then the marker rows of their countries
	private String area(Map<String, String> q) {
		double lat1 = Double.parseDouble(q.get("lat_1")), lng1 = Double.parseDouble(q.get("lng_1"));
		double lat2 = Double.parseDouble(q.get("lat_2")), lng2 = Double.parseDouble(q.get("lng_2"));
		Set<String> cats = new LinkedHashSet<String>(Arrays.asList(q.getOrDefault("act_cat", "").split(";")));
		StringBuilder sb = new StringBuilder("<sql>\n");
		Set<String> countries = new LinkedHashSet<String>();
		for (Map<String, String> row : objects) {
			double lat = Double.parseDouble(row.get("latitude"));
			double lng = Double.parseDouble(row.get("longitude"));
			if (lat < Math.min(lat1, lat2) || lat > Math.max(lat1, lat2) || lng < Math.min(lng1, lng2)
					|| lng > Math.max(lng1, lng2) || !cats.contains(row.get("category")))
				continue;
			sb.append("<object");
			for (Map.Entry<String, String> e : row.entrySet())
				sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
			// zipped pages (type 3) are addressed with ?dl=1, which the app strips to name the archive
			String url = baseUrl() + "travelnotes/content/" + row.get("filename")
					+ ("3".equals(row.get("content_type")) ? "?dl=1" : "");
			sb.append(" url=\"").append(esc(url)).append("\"/>\n");
			countries.add(row.get("country"));
		}
		for (String c : countries) {
			String[] m = markers.get(c);
			if (m != null)
				sb.append("<marker country=\"").append(esc(c)).append("\" marker_0=\"").append(m[0])
						.append("\" marker_1=\"").append(m[1]).append("\" marker_2=\"").append(m[2]).append("\"/>\n");
		}
		return sb.append("</sql>\n").toString();
	}

	private synchronized int register(Map<String, String> q) {
		registrations.add(q);
		String email = q.get("email");
		if (users.containsKey(email))
			return -1;
		users.put(email, ++lastUserId);
		return lastUserId;
	}

	// stores the part named "file" of a multipart/form-data body under its file name
	private String upload(String contentType, byte[] body) throws IOException {
		// e.g. "multipart/form-data; boundary=XyZ; charset=US-ASCII"
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		int pos = text.indexOf(boundary);
		while (pos >= 0) {
			int headEnd = text.indexOf("\r\n\r\n", pos);
			int next = text.indexOf("\r\n" + boundary, pos + boundary.length());
			if (headEnd < 0 || next < 0)
				break;
			String head = text.substring(pos, headEnd);
			if (head.contains("name=\"file\"") && head.contains("filename=\"")) {
				int f = head.indexOf("filename=\"") + 10;
				String name = new File(head.substring(f, head.indexOf('"', f))).getName();
				Files.write(new File(uploadDir, name).toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
				return "OK";
			}
			pos = next + 2;
		}
		return "ENOENT";
	}

	private void sendFile(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (name.contains("/") || name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".zip") ? "application/zip" : name.endsWith(".gpx") ? "application/gpx+xml"
				: name.endsWith(".htm") ? "text/html; charset=utf-8" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Args: [data folder (default stubs/contentserver/data)] [port (default 0: any)] [upload folder]. */
	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/contentserver/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ContentServer cs = args.length > 2 ? new ContentServer(data, port, new File(args[2]))
				: new ContentServer(data, port);
		cs.start();
		System.out.println("content server at " + cs.baseUrl() + ", host list " + cs.hostListUrl()
				+ ", uploads in " + cs.getUploadDir());
	}
}
