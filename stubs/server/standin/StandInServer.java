/*
 * Stand-in for the social network's servers (stubs/, see README), run as a process of its own.
 * It serves HTTPS on 127.0.0.1:443 for graph.facebook.com and api.facebook.com from the data in
 * stubs/seed.json, kept in memory: objects by id, each of a "kind" (user, page, post, comment...),
 * and the edges between them ("id/edge" to a list of ids). Writes change that data. The seed's
 * "me" is the signed-in user; any non-empty access_token acts for it until auth.expireSession
 * expires it. Times are kept as unix seconds and given as ISO-8601 unless date_format=U. A POST
 * to /standin/reset, which tests send, loads the seed again. It also serves XMPP on
 * 127.0.0.1:5222 for chat.facebook.com: X-FACEBOOK-PLATFORM sign-in with the access token, then
 * each chat message is stored in the thread between me and its recipient.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final char[] PASS = "stubpass".toCharArray();
	private static final String GRAPH = "https://graph.facebook.com";
	private static final Set<String> PROFILES = Set.of("user", "page", "group", "event");
	private final String dir;
	private JSONObject seed;
	private JSONObject objects;
	private JSONObject edges;
	private String me;
	private final Set<String> expired = new HashSet<String>();
	private byte[] picture;
	private byte[] clip;
	/** The file of the multipart request being answered, and the uploaded files by media path. */
	private byte[] upload;
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** The column of each FQL table that holds the object's own id. */
	/** The edges of an event for each reply, with the reply as FQL's event_member gives it. */
	private static final Map<String, String> RSVP = Map.of("attending", "attending", "maybe", "unsure", "declined", "declined", "noreply", "not_replied");
	private static final Map<String, String> KEY = Map.of("user", "uid", "photo", "object_id", "album", "object_id", "event", "eid", "thread",
			"thread_id", "message", "message_id", "notification", "notification_id");
	private int lastId = 900000;

	StandInServer(String dir) throws IOException, JSONException {
		this.dir = dir;
		load();
	}

	private synchronized void load() throws IOException, JSONException {
		seed = new JSONObject(new String(read(new FileInputStream(dir + "/seed.json")), StandardCharsets.UTF_8));
		objects = seed.getJSONObject("objects");
		edges = seed.getJSONObject("edges");
		me = seed.getString("me");
		expired.clear();
	}

	public static void main(String[] args) throws Exception {
		new StandInServer(args.length > 0 ? args[0] : "stubs").start();
	}

	void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(dir + "/keystore.p12"), PASS);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		picture = Files.readAllBytes(Paths.get(dir, "picture.png"));
		clip = Files.readAllBytes(Paths.get(dir, "clip.mp4"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		new ChatServer(this).start();
	}

	synchronized String me() {
		return me;
	}

	synchronized boolean tokenValid(String token) {
		return token != null && !token.isEmpty() && !expired.contains(token);
	}

	/**
	 * Stores a chat message from me to the user, in the thread that has just the two of them,
	 * made when there is none.
	 */
	synchronized void chat(String to, String body) throws JSONException, GraphError {
		long now = System.currentTimeMillis() / 1000;
		JSONObject thread = null;
		for (JSONObject t : rows("thread")) {
			JSONArray r = t.getJSONArray("recipients");
			if (r.length() == 2 && r.toString().contains("\"" + me + "\"") && r.toString().contains("\"" + to + "\""))
				thread = t;
		}
		if (thread == null) {
			thread = new JSONObject().put("id", "T" + (++lastId)).put("kind", "thread").put("folder_id", 0).put("subject", "")
					.put("recipients", new JSONArray().put(me).put(to)).put("unread", 0).put("unseen", 0);
			objects.put(thread.getString("id"), thread);
		}
		thread.put("snippet", body).put("snippet_author", me).put("updated_time", now);
		String id = "M" + (++lastId);
		objects.put(id, new JSONObject().put("id", id).put("kind", "message").put("thread_id", thread.getString("id"))
				.put("author_id", me).put("body", body).put("created_time", now));
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), p);
		byte[] raw = read(ex.getRequestBody());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] file = type.startsWith("multipart/form-data") ? multipart(raw, type.replaceAll(".*boundary=", ""), p) : null;
		if (file == null)
			decode(new String(raw, StandardCharsets.UTF_8), p);
		String method = p.containsKey("method") ? p.get("method").toUpperCase() : ex.getRequestMethod();
		int code = 200;
		String body;
		String path = ex.getRequestURI().getPath();
		// The image itself comes back with 200, and every id without an upload shares one picture;
		// the Graph API answers /{id}/picture with a redirect to that id's own image.
		if (path.endsWith("/picture") || path.endsWith(".png") || path.endsWith(".mp4")) {
			byte[] media = uploads.containsKey(path) ? uploads.get(path) : path.endsWith(".mp4") ? clip : picture;
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "image/png");
			ex.sendResponseHeaders(200, media.length);
			ex.getResponseBody().write(media);
			ex.close();
			return;
		}
		try {
			if (path.equals("/standin/reset"))
				load();
			synchronized (this) {
				upload = file;
				body = answer(method, path, p);
			}
		} catch (GraphError e) {
			code = 400;
			body = e.json();
		} catch (JSONException e) {
			code = 500;
			body = new GraphError(e.getMessage(), "Exception", 1).json();
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * The body for one call, or a GraphError for the 400 answer.
	 */
	String answer(String method, String path, Map<String, String> p) throws GraphError, JSONException {
		if (path.equals("/standin/reset"))
			return "true";
		String token = p.get("access_token");
		if (token == null || token.isEmpty() || expired.contains(token))
			throw new GraphError("Error validating access token: the session is invalid.", "OAuthException", 190);
		if (path.equals("/restserver.php")) {
			if (!"auth.expireSession".equals(p.get("method")))
				throw new GraphError("Unknown method", "Exception", 3);
			expired.add(token);
			return "OK";
		}
		if (path.equals("/") && p.containsKey("batch"))
			return batch(new JSONArray(p.get("batch")), p).toString();
		String[] s = path.replaceAll("^/+|/+$", "").split("/");
		if (s[0].startsWith("notif_") && method.equals("POST")) {
			object(s[0].substring(s[0].lastIndexOf('_') + 1)).put("is_unread", Integer.parseInt(p.getOrDefault("unread", "0")));
			return "true";
		}
		String id = s[0].equals("me") ? me : s[0];
		// owner_object, the older form of an object's id, stands for the object
		if (!objects.has(id) && id.matches("\\d+_.+") && objects.has(id.substring(id.indexOf('_') + 1)))
			id = id.substring(id.indexOf('_') + 1);
		String edge = s.length > 2 ? s[1] + "/" + s[2] : s.length > 1 ? s[1] : "";
		if (method.equals("GET")) {
			if (id.equals("fql"))
				return fql(p.get("q")).toString();
			if (s.length == 1 && !id.equals("search")) {
				JSONObject o = fields(render(object(id), p), p.get("fields"));
				if ("1".equals(p.get("metadata")))
					o.put("metadata", new JSONObject().put("type", object(id).getString("kind")));
				return o.toString();
			}
			if (s.length == 3 && s[1].equals("friends")) {
				JSONArray data = new JSONArray();
				if (ids(id + "/friends").contains(s[2]))
					data.put(fields(render(object(s[2]), p), p.get("fields")));
				return new JSONObject().put("data", data).toString();
			}
			if (edge.equals("permissions"))
				return new JSONObject().put("data", new JSONArray().put(seed.getJSONObject("permissions"))).toString();
			List<JSONObject> list = id.equals("search") ? search(p) : edge.equals("feed") || edge.equals("home") ? posts(id, edge.equals("home"), p.get("q"))
					: edge.startsWith("events/") ? events(id, edge.substring(7)) : edge(id, edge);
			return page(list, path, p).toString();
		}
		if (method.equals("DELETE")) {
			object(id);
			if (edge.startsWith("permissions/"))
				seed.getJSONObject("permissions").remove(s[2]);
			else if (edge.equals("likes")) {
				JSONArray l = new JSONArray();
				for (String u : ids(id + "/likes"))
					if (!u.equals(me))
						l.put(u);
				edges.put(id + "/likes", l);
			} else
				objects.remove(id);
			return "true";
		}
		if (method.equals("POST") && edge.equals("likes")) {
			object(id);
			if (!ids(id + "/likes").contains(me))
				add(id + "/likes", me);
			return "true";
		}
		if (method.equals("POST") && edge.equals("invited")) {
			for (String u : p.getOrDefault("users", "").split(","))
				if (!u.isEmpty())
					add(id + "/noreply", u);
			return "true";
		}
		if (method.equals("POST") && Set.of("notes", "events", "albums", "photos", "checkins").contains(edge))
			return new JSONObject().put("id", create(id, edge, p)).toString();
		if (method.equals("POST") && RSVP.containsKey(edge)) {
			for (String status : RSVP.keySet()) {
				JSONArray l = new JSONArray();
				for (String u : ids(id + "/" + status))
					if (!u.equals(me))
						l.put(u);
				edges.put(id + "/" + status, l);
			}
			add(id + "/" + edge, me);
			return "true";
		}
		if (method.equals("POST") && edge.equals("tags")) {
			JSONObject to = object(p.getOrDefault("to", ""));
			object(id).getJSONArray("tags").put(new JSONObject().put("id", to.getString("id")).put("name", to.getString("name"))
					.put("x", Double.parseDouble(p.get("x"))).put("y", Double.parseDouble(p.get("y"))));
			return "true";
		}
		if (method.equals("POST") && (edge.equals("feed") || edge.equals("comments"))) {
			if (p.getOrDefault("message", "").isEmpty() && !p.containsKey("link"))
				throw new GraphError("(#100) Missing message or attachment", "OAuthException", 100);
			JSONObject o = new JSONObject().put("id", id + "_" + (++lastId)).put("from", me).put("created_time", System.currentTimeMillis() / 1000);
			for (String f : new String[] { "message", "link", "name", "caption", "description", "picture", "place" })
				if (p.containsKey(f))
					o.put(f, p.get(f));
			if (p.containsKey("privacy"))
				o.put("privacy", new JSONObject(p.get("privacy")));
			if (p.containsKey("tags"))
				o.put("tags", tags(p.get("tags")));
			if (edge.equals("feed")) {
				o.put("kind", "post").put("type", p.containsKey("link") ? "link" : "status");
				if (!id.equals(me))
					o.put("to", new JSONArray().put(id));
			} else {
				object(id);
				o.put("kind", "comment");
				add(id + "/comments", o.getString("id"));
			}
			objects.put(o.getString("id"), o);
			return new JSONObject().put("id", o.getString("id")).toString();
		}
		throw new GraphError("Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
	}

	/**
	 * The people of a comma-separated list of ids, as {id,name}.
	 */
	private JSONArray tags(String ids) throws JSONException {
		JSONArray tags = new JSONArray();
		for (String u : ids.split(","))
			if (objects.has(u))
				tags.put(new JSONObject().put("id", u).put("name", objects.getJSONObject(u).getString("name")));
		return tags;
	}

	/**
	 * Makes a note, event, album, photo (the uploaded file) or checkin of id, from me, and adds it
	 * to id's edge; an event also has me attending, a photo goes to its album. Returns its id.
	 */
	private String create(String id, String edge, Map<String, String> p) throws JSONException, GraphError {
		String nid = String.valueOf(++lastId);
		long now = System.currentTimeMillis() / 1000;
		JSONObject o = new JSONObject().put("id", nid).put("from", me).put("created_time", now).put("updated_time", now);
		for (String f : new String[] { "subject", "message", "name", "description", "location", "privacy_type", "place" })
			if (p.containsKey(f))
				o.put(f, p.get(f));
		if (edge.equals("events")) {
			o.put("kind", "event").put("owner", me).put("start_time", unix(p.get("start_time"))).put("end_time", unix(p.get("end_time")));
			add(nid + "/attending", me);
		} else if (edge.equals("photos")) {
			if (upload == null)
				throw new GraphError("(#324) Requires upload file", "OAuthException", 324);
			String media = "/standin/media/" + nid + ".png";
			uploads.put(media, upload);
			o.put("kind", "photo").put("album", id).put("name", p.getOrDefault("message", "")).put("picture", GRAPH + media)
					.put("source", GRAPH + media).put("object_id", nid).put("album_object_id", id).put("tags", new JSONArray());
			if (objects.has(id) && objects.getJSONObject(id).optString("kind").equals("album"))
				objects.getJSONObject(id).put("count", objects.getJSONObject(id).optInt("count") + 1);
		} else if (edge.equals("checkins")) {
			o.put("kind", "checkin").put("tags", tags(p.getOrDefault("tags", ""))).put("coordinates", p.get("coordinates"));
		} else
			o.put("kind", edge.equals("notes") ? "note" : "album").put("count", 0).put("link", "https://www.facebook.com/album.php?fbid=" + nid);
		objects.put(nid, o);
		JSONArray l = new JSONArray().put(nid);
		for (String x : ids(id + "/" + edge))
			l.put(x);
		edges.put(id + "/" + edge, l);
		return nid;
	}

	private static long unix(String iso) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(iso).getTime() / 1000;
		} catch (java.text.ParseException | NullPointerException e) {
			return System.currentTimeMillis() / 1000;
		}
	}

	/**
	 * Graph search: places within distance metres of center (lat,lng), or the objects of the type
	 * whose name holds q.
	 */
	private List<JSONObject> search(Map<String, String> p) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String type = p.getOrDefault("type", ""), q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		String[] c = p.getOrDefault("center", "0,0").split(",");
		for (Iterator<String> it = objects.keys(); it.hasNext();) {
			JSONObject o = objects.getJSONObject(it.next());
			if (!o.optString("kind").equals(type))
				continue;
			if (type.equals("place")) {
				JSONObject l = o.getJSONObject("location");
				double dLat = Math.toRadians(l.getDouble("latitude") - Double.parseDouble(c[0]));
				double dLng = Math.toRadians(l.getDouble("longitude") - Double.parseDouble(c[1]));
				double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(Double.parseDouble(c[0])))
						* Math.cos(Math.toRadians(l.getDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
				if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= Double.parseDouble(p.getOrDefault("distance", "1000")))
					list.add(o);
			} else if (o.optString("name").toLowerCase(Locale.ROOT).contains(q))
				list.add(o);
		}
		return list;
	}

	/**
	 * The text fields of a multipart body go to p; returns the bytes of its file part.
	 */
	private static byte[] multipart(byte[] raw, String boundary, Map<String, String> p) {
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		byte[] file = new byte[0];
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (h < 0 || !name.find())
				continue;
			String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (part.substring(0, h).contains("filename="))
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			else
				p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Answers each request of a batch in order, with the batch's own parameters added to it; a
	 * {result=name:$.data.*.id} in a relative_url becomes the ids of the named earlier answer.
	 */
	private JSONArray batch(JSONArray batch, Map<String, String> p) throws JSONException {
		JSONArray out = new JSONArray();
		Map<String, JSONObject> results = new HashMap<String, JSONObject>();
		for (int i = 0; i < batch.length(); i++) {
			JSONObject req = batch.getJSONObject(i);
			String url = req.getString("relative_url");
			Matcher ref = Pattern.compile("\\{result=([\\w-]+):\\$\\.data\\.\\*\\.id\\}").matcher(url);
			while (ref.find()) {
				JSONArray data = results.get(ref.group(1)).getJSONArray("data");
				List<String> ids = new ArrayList<String>();
				for (int j = 0; j < data.length(); j++)
					ids.add(data.getJSONObject(j).getString("id"));
				url = url.replace(ref.group(), String.join(",", ids));
				ref = ref.reset(url);
			}
			Map<String, String> q = new HashMap<String, String>(p);
			q.remove("batch");
			decode(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null, q);
			JSONObject r = new JSONObject().put("code", 200).put("headers", new JSONArray());
			try {
				r.put("body", answer(req.optString("method", "GET").toUpperCase(), "/" + url.replaceAll("\\?.*", ""), q));
			} catch (GraphError e) {
				r.put("code", 400).put("body", e.json());
			}
			if (req.has("name") && r.getInt("code") == 200)
				results.put(req.getString("name"), new JSONObject(r.getString("body")));
			out.put(r);
		}
		return out;
	}

	/**
	 * The posts of a wall (by or to id), or of a news feed (by or to id and id's friends), newest
	 * first; with q, only those whose message holds it.
	 */
	private List<JSONObject> posts(String id, boolean home, String q) throws JSONException {
		List<String> who = home ? ids(id + "/friends") : new ArrayList<String>();
		who.add(id);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Iterator<String> it = objects.keys(); it.hasNext();) {
			JSONObject o = objects.getJSONObject(it.next());
			if (!o.optString("kind").equals("post"))
				continue;
			boolean in = who.contains(o.getString("from"));
			JSONArray to = o.optJSONArray("to");
			for (int i = 0; to != null && i < to.length(); i++)
				in |= who.contains(to.getString(i));
			if (in && (q == null || o.optString("message").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))))
				list.add(o);
		}
		list.sort((a, b) -> Long.compare(b.optLong("created_time"), a.optLong("created_time")));
		return list;
	}

	/**
	 * The events the user gave that reply to (attending, maybe, declined or not_replied), each with
	 * its rsvp_status, the latest first.
	 */
	private List<JSONObject> events(String uid, String reply) throws JSONException, GraphError {
		String edge = reply.equals("not_replied") ? "noreply" : reply;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : rows("event_member"))
			if (row.getString("uid").equals(uid) && row.getString("edge").equals(edge))
				list.add(new JSONObject(object(row.getString("eid")).toString()).put("rsvp_status", reply));
		list.sort((a, b) -> Long.compare(b.optLong("start_time"), a.optLong("start_time")));
		return list;
	}

	private List<String> ids(String edge) throws JSONException {
		List<String> l = new ArrayList<String>();
		JSONArray a = edges.optJSONArray(edge);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getString(i));
		return l;
	}

	private void add(String edge, String id) throws JSONException {
		if (!edges.has(edge))
			edges.put(edge, new JSONArray());
		edges.getJSONArray(edge).put(id);
	}

	/**
	 * The objects an edge leads to that still exist.
	 */
	private List<JSONObject> edge(String id, String edge) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (String to : ids(id + "/" + edge))
			if (objects.has(to))
				l.add(objects.getJSONObject(to));
		return l;
	}

	/**
	 * FQL over the objects, each kind a table: SELECT columns FROM table [WHERE conditions joined
	 * by AND, each column compared (=, !=, <, <=, >, >=) with a value, or column IN (subquery or
	 * list)] [ORDER BY column [DESC]] [LIMIT n]. A value is 'text', a number or me(). A multiquery
	 * is a JSON object of named queries, which may read each other as #name. When LIMIT leaves
	 * rows out, paging.next gives until, the ORDER BY value of the last row.
	 */
	private JSONObject fql(String q) throws JSONException, GraphError {
		cut = null;
		JSONObject r = new JSONObject();
		if (q.trim().startsWith("{")) {
			multi = new JSONObject(q);
			named = new HashMap<String, JSONArray>();
			JSONArray data = new JSONArray();
			for (Iterator<String> it = multi.keys(); it.hasNext();) {
				String name = it.next();
				rows("#" + name);
				data.put(new JSONObject().put("name", name).put("fql_result_set", named.get(name)));
			}
			r.put("data", data);
		} else
			r.put("data", select(q));
		if (cut != null)
			r.put("paging", new JSONObject().put("next", GRAPH + "/fql?until=" + cut));
		return r;
	}

	/** The queries of the multiquery being answered, and the result sets found so far. */
	private JSONObject multi;
	private Map<String, JSONArray> named;
	/** When a LIMIT left rows out, the ORDER BY column of the last row given. */
	private Object cut;

	private JSONArray select(String q) throws JSONException, GraphError {
		Matcher m = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(#?\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(\\w+)(\\s+DESC|\\s+ASC)?)?(?:\\s+LIMIT\\s+(\\d+))?\\s*").matcher(q);
		if (!m.matches())
			throw new GraphError("(#601) Parser error: unexpected query " + q, "OAuthException", 601);
		String table = m.group(2);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : rows(table))
			if (m.group(3) == null || matches(o, table, m.group(3)))
				rows.add(o);
		if (m.group(4) != null) {
			String col = m.group(4);
			// Values are compared as text, so 10 sorts before 9, where FQL orders numbers by
			// value.
			rows.sort((a, b) -> String.valueOf(column(a, table, col)).compareTo(String.valueOf(column(b, table, col))));
			if (m.group(5) != null && m.group(5).trim().equalsIgnoreCase("DESC"))
				Collections.reverse(rows);
		}
		int to = m.group(6) == null ? rows.size() : Math.min(rows.size(), Integer.parseInt(m.group(6)));
		if (to < rows.size() && to > 0 && m.group(4) != null)
			cut = column(rows.get(to - 1), table, m.group(4));
		JSONArray data = new JSONArray();
		for (int i = 0; i < to; i++) {
			JSONObject row = new JSONObject();
			for (String col : m.group(1).split(","))
				row.put(col.trim(), column(rows.get(i), table, col.trim()) == null ? JSONObject.NULL : column(rows.get(i), table, col.trim()));
			data.put(row);
		}
		return data;
	}

	/**
	 * The rows of an FQL table: the objects of that kind, or, for friend and event_member, the
	 * friends and reply edges.
	 */
	private List<JSONObject> rows(String table) throws JSONException, GraphError {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (table.startsWith("#")) {
			String name = table.substring(1);
			if (!named.containsKey(name))
				named.put(name, select(multi.getString(name)));
			for (int i = 0; i < named.get(name).length(); i++)
				rows.add(named.get(name).getJSONObject(i));
			return rows;
		}
		for (Iterator<String> it = edges.keys(); it.hasNext();) {
			String[] key = it.next().split("/");
			if (table.equals("friend") && key[1].equals("friends"))
				for (String u : ids(key[0] + "/friends"))
					rows.add(new JSONObject().put("uid1", key[0]).put("uid2", u));
			if (table.equals("event_member") && RSVP.containsKey(key[1]) && objects.has(key[0])
					&& objects.getJSONObject(key[0]).optString("kind").equals("event"))
				for (String u : ids(key[0] + "/" + key[1]))
					rows.add(new JSONObject().put("eid", key[0]).put("uid", u).put("rsvp_status", RSVP.get(key[1])).put("edge", key[1]));
		}
		for (Iterator<String> it = objects.keys(); it.hasNext();) {
			JSONObject o = objects.getJSONObject(it.next());
			if (o.optString("kind").equals(table) || table.equals("profile") && PROFILES.contains(o.optString("kind")))
				rows.add(o);
		}
		return rows;
	}

	/**
	 * A column of a row; the table's key column defaults to the object's id, and pic columns to
	 * its picture.
	 */
	private Object column(JSONObject row, String table, String col) {
		if (row.has(col))
			return row.opt(col);
		if (col.equals(KEY.get(table)))
			return row.opt("id");
		return col.startsWith("pic") ? GRAPH + "/" + row.opt("id") + "/picture" : null;
	}

	private boolean matches(JSONObject row, String table, String where) throws JSONException, GraphError {
		int depth = 0, from = 0;
		List<String> conds = new ArrayList<String>();
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (depth == 0 && where.regionMatches(true, i, " AND ", 0, 5)) {
				conds.add(where.substring(from, i));
				from = i + 5;
			}
		}
		conds.add(where.substring(from));
		for (String cond : conds) {
			Matcher c = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>|IN)\\s*(.+?)\\s*").matcher(cond);
			if (!c.matches())
				throw new GraphError("(#601) Parser error: " + cond, "OAuthException", 601);
			Object cell = column(row, table, c.group(1));
			String v = cell == null ? "" : String.valueOf(cell);
			if (c.group(2).equalsIgnoreCase("IN")) {
				String in = c.group(3).replaceAll("^\\(|\\)$", "").trim();
				List<String> values = new ArrayList<String>();
				if (in.toUpperCase().startsWith("SELECT")) {
					JSONArray sub = select(in);
					for (int i = 0; i < sub.length(); i++) {
						Object x = sub.getJSONObject(i).get(sub.getJSONObject(i).keys().next());
						for (int j = 0; j < (x instanceof JSONArray ? ((JSONArray) x).length() : 1); j++)
							values.add(String.valueOf(x instanceof JSONArray ? ((JSONArray) x).get(j) : x));
					}
				} else
					for (String x : in.split(","))
						values.add(value(x));
				if (!values.contains(v))
					return false;
			} else if (c.group(2).matches("[<>]=?")) {
				double d = v.isEmpty() ? 0 : Double.parseDouble(v) - Double.parseDouble(value(c.group(3)));
				if (!(c.group(2).startsWith("<") ? d < 0 || d == 0 && c.group(2).endsWith("=") : d > 0 || d == 0 && c.group(2).endsWith("=")))
					return false;
			} else if (v.equals(value(c.group(3))) != c.group(2).equals("="))
				return false;
		}
		return true;
	}

	private String value(String v) {
		v = v.trim();
		return v.equalsIgnoreCase("me()") ? me : v.replaceAll("^'(.*)'$", "$1");
	}

	/**
	 * One page of the list, from offset, limit long (25 unless asked); paging.next repeats the
	 * whole query with the next offset, and is left out on the last page.
	 */
	private JSONObject page(List<JSONObject> list, String path, Map<String, String> p) throws JSONException {
		int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
		JSONArray data = new JSONArray();
		for (int i = offset; i < Math.min(list.size(), offset + limit); i++)
			data.put(fields(render(list.get(i), p), p.get("fields")));
		JSONObject r = new JSONObject().put("data", data);
		if (offset + limit < list.size()) {
			StringBuilder next = new StringBuilder(GRAPH + path + "?offset=" + (offset + limit));
			for (Map.Entry<String, String> e : p.entrySet())
				if (!e.getKey().equals("offset"))
					next.append("&").append(enc(e.getKey())).append("=").append(enc(e.getValue()));
			r.put("paging", new JSONObject().put("next", next.toString()));
		}
		return r;
	}

	/**
	 * An object as the Graph API gives it: people as {id,name,picture}, times in the asked
	 * format, and, on what can be liked, its likes and comments.
	 */
	private JSONObject render(JSONObject o, Map<String, String> p) throws JSONException {
		JSONObject r = new JSONObject(o.toString());
		String id = r.getString("id");
		String kind = (String) r.remove("kind");
		for (String t : new String[] { "created_time", "updated_time", "start_time", "end_time" })
			if (r.has(t) && !"U".equals(p.get("date_format")))
				r.put(t, iso(r.getLong(t)));
		for (String f : new String[] { "from", "owner" })
			if (r.has(f))
				r.put(f, person(r.getString(f)));
		if (r.has("to")) {
			JSONArray to = new JSONArray();
			for (int i = 0; i < r.getJSONArray("to").length(); i++)
				to.put(person(r.getJSONArray("to").getString(i)));
			r.put("to", new JSONObject().put("data", to));
		}
		if (r.opt("place") instanceof String && objects.has(r.getString("place"))) {
			JSONObject place = new JSONObject(objects.getJSONObject(r.getString("place")).toString());
			place.remove("kind");
			r.put("place", place);
		}
		if (r.has("tags"))
			r.put("tags", new JSONObject().put("data", r.getJSONArray("tags")));
		if (PROFILES.contains(kind)) {
			r.put("picture", picture(id));
			return r;
		}
		JSONArray likers = new JSONArray();
		for (String u : ids(id + "/likes"))
			likers.put(person(u));
		r.put("likes", new JSONObject().put("data", likers).put("count", likers.length()));
		if (kind.equals("comment"))
			r.put("like_count", likers.length()).put("user_likes", ids(id + "/likes").contains(me)).put("can_remove", o.getString("from").equals(me));
		else {
			JSONArray comments = new JSONArray();
			for (JSONObject c : edge(id, "comments"))
				comments.put(render(c, p));
			r.put("comments", new JSONObject().put("data", comments).put("count", comments.length()));
		}
		return r;
	}

	private JSONObject person(String id) throws JSONException {
		JSONObject o = objects.optJSONObject(id);
		return new JSONObject().put("id", id).put("name", o == null ? "" : o.optString("name")).put("picture", picture(id));
	}

	private static JSONObject picture(String id) throws JSONException {
		return new JSONObject().put("data", new JSONObject().put("url", GRAPH + "/" + id + "/picture"));
	}

	private static String iso(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private JSONObject object(String id) throws GraphError, JSONException {
		JSONObject o = seed.getJSONObject("objects").optJSONObject(id);
		if (o == null)
			throw new GraphError("Unsupported get request.", "GraphMethodException", 100);
		return o;
	}

	/**
	 * The object with only the asked fields and its id; all of it when none are asked. A field
	 * with modifiers, such as comments.limit(10), is taken by its name.
	 */
	private static JSONObject fields(JSONObject o, String fields) throws JSONException {
		if (fields == null)
			return o;
		JSONObject r = new JSONObject().put("id", o.get("id"));
		for (String f : fields.split(",")) {
			// Modifiers are dropped, not applied: comments.limit(10) gives every comment, where
			// the Graph API gives at most ten.
			f = f.replaceAll("[.(].*", "");
			if (o.has(f))
				r.put(f, o.get(f));
		}
		return r;
	}

	static class GraphError extends Exception {
		private static final long serialVersionUID = 1L;
		private final String type;
		private final int code;

		GraphError(String message, String type, int code) {
			super(message);
			this.type = type;
			this.code = code;
		}

		String json() {
			try {
				return new JSONObject().put("error", new JSONObject().put("message", getMessage()).put("type", type).put("code", code)).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void decode(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}
}
