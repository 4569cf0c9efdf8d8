/*
 * Stand-in for the servers the app talks to (the graph API, the portal's settings and check-login
 * scripts, ad tracking and video URLs): one JDK HTTP server on 127.0.0.1 that answers each path
 * with what its caller registered, 404 for any other, and keeps the requests it received.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

	/** One request received: its method, path, query (or null) and body. */
	public static class Hit {
		public final String method, path, query, body;

		Hit(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
	public final List<Hit> hits = new CopyOnWriteArrayList<>();

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.add(new Hit(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
					new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			byte[] body = bodies.get(path);
			int status = body == null ? 404 : statuses.get(path);
			if (body == null) body = new byte[0];
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Answers GET and POST requests for path with status and body from now on. */
	public void answer(String path, int status, byte[] body) {
		statuses.put(path, status);
		bodies.put(path, body);
	}

	public void answer(String path, String body) {
		answer(path, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The full URL of path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** How many requests path received. */
	public int count(String path) {
		int n = 0;
		for (Hit hit : hits) if (hit.path.equals(path)) n++;
		return n;
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
