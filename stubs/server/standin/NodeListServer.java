/*
 * Stand-in for the accelerator's node-list server (api.accel.example:8084), which cannot be
 * reached from this machine. It serves the node list held in the file it is given:
 * /get/version answers {"NodeList": version}, where the version is the file's last-modified time
 * in milliseconds (so rewriting the file publishes a newer list), and /nodelist answers the
 * file's "group,ip" lines. Requests must carry key = md5hex(request key + timestamp) with that
 * timestamp, as the accelerator's HttpUtils builds them; others get 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class NodeListServer implements HttpHandler {
	/** The secret shared with the accelerator (HttpUtils.REQUEST_KEY). */
	static final String REQUEST_KEY = "YOUR_REQUEST_KEY";

	private final Path file;

	public NodeListServer(Path nodeListFile) {
		this.file = nodeListFile;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!keyValid(exchange.getRequestURI().getRawQuery())) {
			StandInServers.reply(exchange, 403, "text/plain", "bad key".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (!Files.isRegularFile(file)) {
			StandInServers.reply(exchange, 404, "text/plain", "no node list".getBytes(StandardCharsets.UTF_8));
		} else if ("/get/version".equals(path)) {
			long version = Files.getLastModifiedTime(file).toMillis();
			StandInServers.reply(exchange, 200, "application/json",
					("{\"NodeList\": " + version + "}").getBytes(StandardCharsets.UTF_8));
		} else if ("/nodelist".equals(path)) {
			StandInServers.reply(exchange, 200, "text/plain", Files.readAllBytes(file));
		} else {
			StandInServers.reply(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Whether the query's key is the hex MD5 of the request key followed by its timestamp. */
	static boolean keyValid(String rawQuery) {
		Map<String, String> params = StandInServers.params(rawQuery);
		String timestamp = params.get("timestamp");
		String key = params.get("key");
		if (timestamp == null || timestamp.isEmpty() || key == null)
			return false;
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((REQUEST_KEY + timestamp).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString().equals(key);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
