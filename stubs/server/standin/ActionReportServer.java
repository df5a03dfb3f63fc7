/*
 * Stand-in for the accelerator's user-action report server (report.example:8081/sdkAction),
 * which cannot be reached from this machine. It checks the request key as NodeListServer does,
 * parses each posted batch ({"guid","device","version","channel","list":[{"id","param"?,"time"}]})
 * and keeps it for tests to read, answering 200; a body that is not such a batch gets 400.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ActionReportServer implements HttpHandler {
	private final List<JsonObject> batches = new ArrayList<JsonObject>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"/sdkAction".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
			StandInServers.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!NodeListServer.keyValid(exchange.getRequestURI().getRawQuery())) {
			StandInServers.reply(exchange, 403, "text/plain", "bad key".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject batch;
		try {
			batch = JsonParser.parseString(new String(StandInServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
			if (batch.getAsJsonArray("list") == null)
				throw new IllegalArgumentException("no list");
		} catch (RuntimeException e) {
			StandInServers.reply(exchange, 400, "text/plain", "bad batch".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (batches) {
			batches.add(batch);
		}
		StandInServers.reply(exchange, 200, "text/plain", new byte[0]);
	}

	/** The batches received so far, oldest first. */
	public List<JsonObject> batches() {
		synchronized (batches) {
			return new ArrayList<JsonObject>(batches);
		}
	}
}
