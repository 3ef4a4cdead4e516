// Stand-in for Google Drive (not reachable here): a Drive v2 server on this machine (127.0.0.1) that keeps files and
// folders in memory and answers what the program sends through the Drive v2 client: files.list with the queries the
// program writes (in pages of 100), files.get, files.insert of a folder and the resumable upload of a package with its thumbnail, the
// download through a file's downloadUrl, and permissions.insert. The program talks to it when its setting
// "PREFS_DRIVE_ROOT_URL" (see DriveHelper.getRootUrl) holds getRootUrl().
package drivestub;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	// My Drive's own id; "root" is only its alias, accepted wherever an id is asked for
	private static final String ROOT_ID = "0A";
	// files.list's page size: Drive's default
	private static final int PAGE_SIZE = 100;
	private static final JsonFactory JSON = new GsonFactory();
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|'(?:[^'\\\\]|\\\\.)*'|=|\\w+)");

	private final HttpServer server;
	private final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<String, File>());
	private final Map<String, byte[]> contents = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private final Map<String, File> uploads = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> uploaded = new HashMap<>();
	private int lastId;

	private DriveServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		files.put(ROOT_ID, new File().setId(ROOT_ID).setTitle("My Drive").setMimeType(FOLDER)
				.setParents(new ArrayList<ParentReference>()).setShared(false));
	}

	public static DriveServer start() throws IOException {
		DriveServer driveServer = new DriveServer();
		driveServer.server.start();
		return driveServer;
	}

	public void stop() {
		server.stop(0);
	}

	public String getRootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Puts a file (content given) or a folder (content null) into the folder parentId; answers its id. */
	public String addFile(String title, String parentId, byte[] content) {
		File file = new File().setTitle(title).setMimeType(content == null ? FOLDER : "application/piccal")
				.setParents(Arrays.asList(new ParentReference().setId(parentId)));
		return insert(file, content).getId();
	}

	public File getFile(String id) {
		return files.get(id);
	}

	public byte[] getContent(String id) {
		return contents.get(id);
	}

	private synchronized File insert(File file, byte[] content) {
		String id = "0B" + (++lastId);
		file.setId(id).setShared(false);
		if (file.getParents() == null || file.getParents().isEmpty())
			file.setParents(Arrays.asList(new ParentReference().setId(ROOT_ID)));
		for (ParentReference parent : file.getParents()) parent.setId(idOf(parent.getId()));
		if (content != null) {
			file.setFileSize((long) content.length).setDownloadUrl(getRootUrl() + "download/" + id);
			contents.put(id, content);
		}
		files.put(id, file);
		return file;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Requests are never checked for an OAuth token, whereas Drive answers 401 without a valid
		// one.
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readBody(exchange);
		String[] segments = path.substring(1).split("/");
		File file = segments.length > 3 ? files.get(idOf(segments[3])) : null;
		if (path.equals("/drive/v2/files") && method.equals("GET")) {
			List<File> items = new ArrayList<>();
			synchronized (files) {
				for (File item : files.values())
					if (!item.getId().equals(ROOT_ID) && matches(item, query.get("q"))) items.add(item);
			}
			// a page of at most PAGE_SIZE items, and the next page's token while there is more
			int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0, to = Math.min(items.size(), from + PAGE_SIZE);
			// Drive v2 lets maxResults set the page size; here that parameter is ignored.
			send(exchange, 200, new FileList().setItems(items.subList(from, to)).setNextPageToken(to < items.size() ? String.valueOf(to) : null));
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			send(exchange, 200, insert(JSON.fromString(new String(body, "UTF-8"), File.class), null));
		} else if (segments.length == 4 && path.startsWith("/drive/v2/files/") && method.equals("GET") && file != null) {
			// The fields parameter is ignored here; Drive trims its answer to the fields it names.
			send(exchange, 200, file);
		} else if (segments.length == 5 && segments[4].equals("permissions") && method.equals("POST") && file != null) {
			List<Permission> permissions = file.getPermissions() == null ? new ArrayList<Permission>() : file.getPermissions();
			// Drive gives a permission its own id; here ids count up per file from 1.
			Permission permission = JSON.fromString(new String(body, "UTF-8"), Permission.class).setId(String.valueOf(permissions.size() + 1));
			permissions.add(permission);
			file.setPermissions(permissions);
			send(exchange, 200, permission);
		} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
			String uploadId = String.valueOf(uploads.size() + 1);
			uploads.put(uploadId, JSON.fromString(new String(body, "UTF-8"), File.class));
			uploaded.put(uploadId, new ByteArrayOutputStream());
			exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			send(exchange, 200, null);
		} else if (path.equals("/upload/drive/v2/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
			// Content-Range: bytes first-last/total
			Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
			range.find();
			ByteArrayOutputStream received = uploaded.get(query.get("upload_id"));
			received.write(body);
			if (Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
				// The Range header repeats the last byte the client sent, not a count of the bytes
				// stored, as Drive's would.
				exchange.getResponseHeaders().set("Range", "bytes=0-" + range.group(2));
				send(exchange, 308, null);
			} else send(exchange, 200, insert(uploads.get(query.get("upload_id")), received.toByteArray()));
		} else if (segments.length == 2 && segments[0].equals("download") && contents.containsKey(segments[1])) {
			sendBytes(exchange, 200, contents.get(segments[1]));
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			sendBytes(exchange, 404, ("{\"error\":{\"code\":404,\"message\":\"Not found: " + path + "\"}}").getBytes("UTF-8"));
		}
	}

	private static String idOf(String id) {
		return id.equals("root") ? ROOT_ID : id;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) for (String pair : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return query;
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, Object json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		sendBytes(exchange, code, json == null ? new byte[0] : JSON.toString(json).getBytes("UTF-8"));
	}

	private static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The clauses of the queries the program writes: title = / contains 'x', mimeType = 'x', 'id' in parents,
	 * trashed = false (nothing is ever trashed here), sharedWithMe (nothing is shared with this only user), with
	 * and, or and parentheses.
	 */
	private static boolean matches(File file, String q) {
		if (q == null) return true;
		List<String> tokens = new ArrayList<>();
		Matcher matcher = TOKEN.matcher(q);
		while (matcher.find()) tokens.add(matcher.group(1));
		return new Query(file, tokens).or();
	}

	private static class Query {
		private final File file;
		private final List<String> tokens;
		private int next;

		Query(File file, List<String> tokens) {
			this.file = file;
			this.tokens = tokens;
		}

		boolean or() {
			boolean result = and();
			while (next < tokens.size() && tokens.get(next).equals("or")) {
				next++;
				result |= and();
			}
			return result;
		}

		boolean and() {
			boolean result = clause();
			while (next < tokens.size() && tokens.get(next).equals("and")) {
				next++;
				result &= clause();
			}
			return result;
		}

		boolean clause() {
			String first = tokens.get(next++);
			if (first.equals("(")) {
				boolean result = or();
				next++;
				return result;
			}
			if (first.equals("sharedWithMe")) return false;
			String operator = tokens.get(next++);
			String value = tokens.get(next++);
			if (operator.equals("in")) {
				for (ParentReference parent : file.getParents())
					if (parent.getId().equals(idOf(text(first)))) return true;
				return false;
			}
			// Any field but title and mimeType reads as the text false, so trashed = false holds
			// for every file; Drive compares the file's own field, and an unknown one makes the
			// query fail.
			String field = first.equals("title") ? file.getTitle() : first.equals("mimeType") ? file.getMimeType() : "false";
			return operator.equals("contains") ? field.contains(text(value)) : field.equals(text(value));
		}

		private static String text(String token) {
			return token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
		}
	}
}
