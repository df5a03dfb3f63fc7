/*
 * Stand-in for the servers that the program names by host (the statistics collector, the
 * accelerator's node list and action report, the account SDK's server, Facebook's Graph API): none
 * of them can be reached from this machine. One small HTTP server on 127.0.0.1 answers every host
 * by its Host header; each host's handler is registered with host(). A run points the program at
 * it with the JVM's standard proxy setting (useAsProxy), so the program's URLs stay as written.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServers {
	private final HttpServer server;
	private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	private StandInServers(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on a free port of 127.0.0.1, with no host registered yet. */
	public static StandInServers start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StandInServers servers = new StandInServers(server);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				servers.dispatch(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return servers;
	}

	/** Answers requests for the given host name (without port) with the handler. */
	public StandInServers host(String host, HttpHandler handler) {
		hosts.put(host.toLowerCase(Locale.ROOT), handler);
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's plain HTTP connections at this server, as a proxy. */
	public StandInServers useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = exchange.getRequestURI().getHost();
		HttpHandler handler = null;
		if (host != null) {
			int colon = host.lastIndexOf(':');
			if (colon > 0)
				host = host.substring(0, colon);
			handler = hosts.get(host.toLowerCase(Locale.ROOT));
		}
		try {
			if (handler == null)
				reply(exchange, 502, "text/plain", ("no stand-in for host " + host).getBytes("UTF-8"));
			else
				handler.handle(exchange);
		} finally {
			exchange.close();
		}
	}

	/** The whole request body. */
	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Sends a whole answer. */
	public static void reply(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The query or form parameters of a request, decoded. */
	public static Map<String, String> params(String query) {
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(java.net.URLDecoder.decode(key, "UTF-8"), java.net.URLDecoder.decode(value, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return params;
	}
}
