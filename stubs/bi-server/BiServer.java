/*
 * Stand-in for the BI server the app talks to (JDK only), for tests and the start command.
 * It checks users and passwords from data/bi.json, issues OAuth tokens and answers the API only
 * for tokens it issued. Reports, dashboards, views, table grids, comments and import forms come
 * from the data file; comments, drill levels, import submissions, push registrations and the
 * filter and date/time definitions it was sent are kept in memory.
 * Run: java stubs/bi-server/BiServer.java [port [data dir]]   (serves http://127.0.0.1:<port>/)
 */
package biserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BiServer {

	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final Path dataDir;
	private final Map<String, Object> data;
	private final HttpServer server;
	/** token -> user */
	private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
	/** view id -> drill levels of the undoable steps, drillIndex holding the current one */
	private final Map<String, List<Integer>> drillHistory = new ConcurrentHashMap<>();
	private final Map<String, Integer> drillIndex = new ConcurrentHashMap<>();
	private final Map<String, List<Object>> comments = new ConcurrentHashMap<>();
	/**
	 * what the server was sent: "registerGCM", "unregisterGCM", "import/forms/&lt;id&gt;", "drill",
	 * and under "filter &lt;view id&gt;" and "dateTimeDefinition &lt;view id&gt;" what each content
	 * request of a view was sent
	 */
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public BiServer(Path dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		this.data = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("bi.json")));
		for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("comments")).entrySet()) {
			comments.put(e.getKey(), Collections.synchronizedList(new ArrayList<>((List<Object>) e.getValue())));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Path dir = Path.of(args.length > 1 ? args[1] : "stubs/bi-server/data");
		BiServer s = new BiServer(dir, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("BI server stand-in on " + s.getUrl());
	}

	/** @return the service URL to give the app */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** @return what the server received under the key, oldest first */
	public List<String> received(String key) {
		return received.getOrDefault(key, Collections.emptyList());
	}

	/** @return the current drill level of a view */
	public int drillLevel(String viewId) {
		List<Integer> history = drillHistory.get(viewId);
		return history == null ? 0 : history.get(drillIndex.get(viewId));
	}

	private void record(String key, String value) {
		received.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(value);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			}
			if (path.equals("oauth/accessToken")) {
				login(ex, params);
				return;
			}
			if (!path.startsWith("api/")) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Matcher m = TOKEN.matcher(auth == null ? "" : auth);
			Map<String, Object> user = m.find() ? tokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
			if (user == null) {
				send(ex, 401, "text/plain", "oauth_problem=token_rejected");
				return;
			}
			api(ex, path.substring(4).split("/"), params, user);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void login(HttpExchange ex, Map<String, String> params) throws IOException {
		for (Map<String, Object> user : list(data.get("users"))) {
			if (user.get("username").equals(params.get("x_auth_username"))
					&& user.get("password").equals(params.get("x_auth_password"))) {
				if (!Boolean.TRUE.equals(user.get("active"))) {
					send(ex, 403, "application/x-www-form-urlencoded", "oauth_problem=user_not_active");
				} else if (Boolean.TRUE.equals(user.get("domainExpired"))) {
					send(ex, 403, "application/x-www-form-urlencoded", "oauth_problem=domain_expired");
				} else {
					String token = UUID.randomUUID().toString();
					tokens.put(token, user);
					send(ex, 200, "application/x-www-form-urlencoded",
							"oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
				}
				return;
			}
		}
		send(ex, 401, "application/x-www-form-urlencoded", "oauth_problem=bad_credentials");
	}

	private void api(HttpExchange ex, String[] p, Map<String, String> params, Map<String, Object> user)
			throws IOException {
		String first = p[0];
		String last = p[p.length - 1];
		if (("reports".equals(first) || "dashboards".equals(first)) && p.length == 1) {
			List<Map<String, Object>> all = list(data.get(first));
			int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
			int size = Integer.parseInt(params.getOrDefault("size", "50"));
			List<Object> page = new ArrayList<>();
			for (Map<String, Object> item : all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size()))) {
				Map<String, Object> entry = new LinkedHashMap<>();
				for (String key : new String[] { "id", "name", "description", "lastChange" }) {
					entry.put(key, item.get(key));
				}
				page.add(entry);
			}
			json(ex, Map.of(first, page, "offset", offset, "size", page.size()));
		} else if (("reports".equals(first) || "dashboards".equals(first) || "users".equals(first)) && p.length == 3
				&& ("thumbnail".equals(last) || "image".equals(last))) {
			Path image = dataDir.resolve("images").resolve(first + "-" + p[1] + ".png");
			if (Files.exists(image)) {
				ex.getResponseHeaders().set("Content-Type", "image/png");
				byte[] bytes = Files.readAllBytes(image);
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			} else {
				send(ex, 404, "text/plain", "no image");
			}
		} else if (("reports".equals(first) || "dashboards".equals(first)) && p.length == 2) {
			Object item = byId(list(data.get(first)), p[1]);
			if (item == null) {
				send(ex, 404, "text/plain", "no such " + first);
			} else {
				json(ex, item);
			}
		} else if ("reports".equals(first) && "comments".equals(last)) {
			List<Object> list = comments.computeIfAbsent(p[1], k -> Collections.synchronizedList(new ArrayList<>()));
			if ("POST".equals(ex.getRequestMethod())) {
				SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
				Map<String, Object> comment = new LinkedHashMap<>();
				comment.put("text", params.get("text"));
				comment.put("author", user.get("name"));
				comment.put("authorId", user.get("id"));
				comment.put("when", rfc1123.format(new Date()));
				list.add(comment);
				json(ex, comment);
			} else {
				json(ex, Map.of("comments", new ArrayList<>(list)));
			}
		} else if ("reports".equals(first) && "drilldownAttributeValues".equals(last)) {
			filterValues(ex, params);
		} else if ("reports".equals(first) && "views".equals(p[1]) && p.length >= 4) {
			view(ex, p[2], String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length)), params);
		} else if ("import".equals(first) && p.length == 2) {
			json(ex, Map.of("forms", data.get("importForms")));
		} else if ("import".equals(first) && p.length == 3 && "POST".equals(ex.getRequestMethod())) {
			record("import/forms/" + p[2], params.get("data"));
			json(ex, Map.of("result", "ok"));
		} else if ("notifications".equals(first) && p.length == 2) {
			record(last, user.get("id") + ":" + params.get("registrationId"));
			json(ex, Map.of("result", "ok"));
		} else {
			send(ex, 404, "text/plain", "unknown call");
		}
	}

	@SuppressWarnings("unchecked")
	private void view(HttpExchange ex, String viewId, String call, Map<String, String> params) throws IOException {
		Map<String, Object> view = (Map<String, Object>) map(data.get("views")).get(viewId);
		if (view == null) {
			send(ex, 404, "text/plain", "no such view");
			return;
		}
		List<Integer> history = drillHistory.computeIfAbsent(viewId, k -> new ArrayList<>(List.of(0)));
		int index = drillIndex.computeIfAbsent(viewId, k -> 0);
		switch (call) {
		case "chart/drilldownselect":
		case "table/drilldown":
		case "table/drilldownselect":
		case "table/drillup":
			record("drill", viewId + ":" + call + ":" + params.getOrDefault("attributeId", ""));
			int level = Math.max(0, history.get(index) + (call.endsWith("drillup") ? -1 : 1));
			if (call.endsWith("select")) {
				while (history.size() > index + 1) {
					history.remove(history.size() - 1);
				}
				history.add(level);
				drillIndex.put(viewId, index + 1);
			} else {
				// a plain drill down or up changes the current step; only a pick is an undoable step
				history.set(index, level);
			}
			json(ex, Map.of("drillLevel", drillLevel(viewId)));
			return;
		case "undo":
		case "redo":
			int moved = index + ("undo".equals(call) ? -1 : 1);
			if (moved < 0 || moved >= history.size()) {
				send(ex, 400, "text/plain", "nothing to " + call);
				return;
			}
			drillIndex.put(viewId, moved);
			json(ex, Map.of("drillLevel", drillLevel(viewId)));
			return;
		case "removeHistory":
			drillHistory.put(viewId, new ArrayList<>(List.of(0)));
			drillIndex.put(viewId, 0);
			json(ex, Map.of("drillLevel", 0));
			return;
		case "drilldownAttributes":
			json(ex, Map.of("attributes", data.get("drilldownAttributes")));
			return;
		default:
			break;
		}
		// what a content request was sent, "" for none
		for (String key : new String[] { "filter", "dateTimeDefinition" }) {
			record(key + " " + viewId, params.getOrDefault(key, ""));
		}
		String kind = call.startsWith("table/") ? "table" : call;
		Object content = view.get(kind);
		if (content == null) {
			send(ex, 404, "text/plain", "view has no " + kind);
			return;
		}
		if (kind.equals("table")) {
			table(ex, (Map<String, Object>) content, call.substring(6), params, drillLevel(viewId));
		} else {
			Map<String, Object> answer = new LinkedHashMap<>((Map<String, Object>) content);
			answer.put("drillLevel", drillLevel(viewId));
			json(ex, answer);
		}
	}

	/** Answers the table's bounds, or a slice of its grid (bounds half-open). */
	@SuppressWarnings("unchecked")
	private void table(HttpExchange ex, Map<String, Object> table, String part, Map<String, String> params, int level)
			throws IOException {
		List<List<Object>> grid = (List<List<Object>>) (List<?>) table.get("grid");
		int top = ((Number) table.get("topHeaderRowsCount")).intValue();
		int left = ((Number) table.get("leftHeaderColumnsCount")).intValue();
		int rows = grid.size() - top;
		int columns = grid.get(0).size() - left;
		int rowsFrom = Integer.parseInt(params.getOrDefault("rowsFrom", "0"));
		int rowsTo = Math.min(rows, Integer.parseInt(params.getOrDefault("rowsTo", String.valueOf(rows))));
		int columnsFrom = Integer.parseInt(params.getOrDefault("columnsFrom", "0"));
		int columnsTo = Math.min(columns, Integer.parseInt(params.getOrDefault("columnsTo", String.valueOf(columns))));
		switch (part) {
		case "bounds":
			json(ex, Map.of("topHeaderRowsCount", top, "leftHeaderColumnsCount", left, "rowsCount", rows,
					"columnsCount", columns, "drillLevel", level));
			return;
		case "data":
			json(ex, Map.of("rowsFrom", rowsFrom, "columnsFrom", columnsFrom,
					"cells", slice(grid, top + rowsFrom, top + rowsTo, left + columnsFrom, left + columnsTo)));
			return;
		case "topHeader":
			json(ex, Map.of("columnsFrom", columnsFrom, "cells", slice(grid, 0, top, left + columnsFrom, left + columnsTo)));
			return;
		case "leftHeader":
			json(ex, Map.of("rowsFrom", rowsFrom, "cells", slice(grid, top + rowsFrom, top + rowsTo, 0, left)));
			return;
		default:
			send(ex, 404, "text/plain", "unknown table call");
		}
	}

	private static List<Object> slice(List<List<Object>> grid, int r0, int r1, int c0, int c1) {
		List<Object> rows = new ArrayList<>();
		for (int r = r0; r < r1; r++) {
			rows.add(new ArrayList<>(grid.get(r).subList(c0, c1)));
		}
		return rows;
	}

	/** Values of the attribute that contain the search text, the selected ones left out. */
	private void filterValues(HttpExchange ex, Map<String, String> params) throws IOException {
		List<?> values = (List<?>) map(data.get("attributeValues")).getOrDefault(params.get("code"), List.of());
		String search = params.getOrDefault("filter", "").toLowerCase(Locale.ROOT);
		List<String> selected = allValues(ex, "selectedValues");
		List<Object> found = new ArrayList<>();
		for (Object value : values) {
			if (String.valueOf(value).toLowerCase(Locale.ROOT).contains(search) && !selected.contains(value)) {
				found.add(Map.of("label", value));
			}
		}
		json(ex, Map.of("values", found));
	}

	private static List<String> allValues(HttpExchange ex, String name) {
		List<String> values = new ArrayList<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && name.equals(decode(kv[0]))) {
				values.add(decode(kv[1]));
			}
		}
		return values;
	}

	private static Object byId(List<Map<String, Object>> items, String id) {
		for (Map<String, Object> item : items) {
			if (id.equals(String.valueOf(item.get("id")))) {
				return item;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", Json.write(value));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A small JSON reader and writer: objects become ordered maps, arrays lists. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.i != text.length()) {
				throw new IllegalArgumentException("Trailing text at " + json.i);
			}
			return value;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					space();
					String key = string();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (s.charAt(i++) == ',');
				check(s.charAt(i - 1) == '}');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(value());
					space();
				} while (s.charAt(i++) == ',');
				check(s.charAt(i - 1) == ']');
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			check(!number.isEmpty());
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			char c;
			while ((c = s.charAt(i++)) != '"') {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		private void expect(char c) {
			check(s.charAt(i++) == c);
		}

		private void check(boolean ok) {
			if (!ok) {
				throw new IllegalArgumentException("Bad JSON at " + i);
			}
		}

		static String write(Object value) {
			StringBuilder b = new StringBuilder();
			write(value, b);
			return b.toString();
		}

		private static void write(Object value, StringBuilder b) {
			if (value instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					b.append(sep);
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (value instanceof List) {
				b.append('[');
				String sep = "";
				for (Object item : (List<?>) value) {
					b.append(sep);
					write(item, b);
					sep = ",";
				}
				b.append(']');
			} else if (value instanceof String) {
				b.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else {
				b.append(value);
			}
		}
	}
}
