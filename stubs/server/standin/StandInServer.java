/*
 * Stand-in for the social network's servers (stubs/, see README), run as a process of its own.
 * It serves HTTPS on 127.0.0.1:443 for graph.facebook.com and api.facebook.com from the data in
 * stubs/seed.json, kept in memory: objects by id and the edges between them. The seed's "me" is
 * the signed-in user; any non-empty access_token acts for it until auth.expireSession expires it.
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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final char[] PASS = "stubpass".toCharArray();
	private final JSONObject seed;
	private final String me;
	private final Set<String> expired = new HashSet<String>();

	StandInServer(JSONObject seed) throws JSONException {
		this.seed = seed;
		me = seed.getString("me");
	}

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "stubs";
		new StandInServer(new JSONObject(new String(read(new FileInputStream(dir + "/seed.json")), StandardCharsets.UTF_8))).start(dir);
	}

	void start(String dir) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(dir + "/keystore.p12"), PASS);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), p);
		decode(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		String method = p.containsKey("method") ? p.get("method").toUpperCase() : ex.getRequestMethod();
		int code = 200;
		String body;
		try {
			synchronized (this) {
				body = answer(method, ex.getRequestURI().getPath(), p);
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
		String token = p.get("access_token");
		if (token == null || token.isEmpty() || expired.contains(token))
			throw new GraphError("Error validating access token: the session is invalid.", "OAuthException", 190);
		if (path.equals("/restserver.php")) {
			if (!"auth.expireSession".equals(p.get("method")))
				throw new GraphError("Unknown method", "Exception", 3);
			expired.add(token);
			return "OK";
		}
		String[] s = path.replaceAll("^/+|/+$", "").split("/");
		String id = s[0].equals("me") ? me : s[0];
		if (method.equals("GET") && s.length == 1)
			return fields(object(id), p.get("fields")).toString();
		if (method.equals("GET") && s.length == 2 && s[1].equals("permissions"))
			return new JSONObject().put("data", new JSONArray().put(seed.getJSONObject("permissions"))).toString();
		throw new GraphError("Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
	}

	private JSONObject object(String id) throws GraphError, JSONException {
		JSONObject o = seed.getJSONObject("objects").optJSONObject(id);
		if (o == null)
			throw new GraphError("Unsupported get request.", "GraphMethodException", 100);
		return o;
	}

	/**
	 * The object with only the asked fields and its id; all of it when none are asked.
	 */
	private static JSONObject fields(JSONObject o, String fields) throws JSONException {
		if (fields == null)
			return o;
		JSONObject r = new JSONObject().put("id", o.get("id"));
		for (String f : fields.split(","))
			if (o.has(f))
				r.put(f, o.get(f));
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
