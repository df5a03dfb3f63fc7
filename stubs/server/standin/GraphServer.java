/*
 * Stand-in for Facebook's Graph API (host graph.facebook.com), which can't be reached from this
 * machine. It knows the users, access tokens and friendships that a test registers, and answers
 * from them: GET /me (id, name of the token's user), GET /me/friends (the user's friends who use the
 * app, as {"data":[{"id","name"}...]}), POST /me/photos (a PNG body) and POST /me/feed (form of the
 * link), which need publish_actions and answer the new post's id. Anything else answers a Graph
 * error JSON.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GraphServer implements HttpHandler {
	private static final class User {
		final String id;
		final String name;
		final Set<String> permissions;
		final Set<String> friends = new LinkedHashSet<String>();

		User(String id, String name, Set<String> permissions) {
			this.id = id;
			this.name = name;
			this.permissions = permissions;
		}
	}

	private final Map<String, User> byToken = new ConcurrentHashMap<String, User>();
	private final Map<String, User> byId = new ConcurrentHashMap<String, User>();
	private final List<String> requests = new ArrayList<String>();
	private final List<String> posts = new ArrayList<String>();
	private int nextPost = 1;

	/** Registers a user of the app, signed in with the token and holding these permissions. */
	public synchronized void addUser(String token, String id, String name, String... permissions) {
		User user = new User(id, name, new HashSet<String>(Arrays.asList(permissions)));
		byToken.put(token, user);
		byId.put(id, user);
	}

	/** Makes two registered users friends of each other. */
	public synchronized void addFriend(String id, String friendId) {
		byId.get(id).friends.add(friendId);
		byId.get(friendId).friends.add(id);
	}

	/** Every request so far, as "METHOD /path". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Every post made so far, as "postId userId edge bytes". */
	public synchronized List<String> posts() {
		return new ArrayList<String>(posts);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = StandInServers.params(exchange.getRequestURI().getRawQuery());
		byte[] body = StandInServers.body(exchange);
		Object answer;
		int status = 200;
		synchronized (this) {
			requests.add(method + " " + path);
			User user = byToken.get(String.valueOf(query.get("access_token")));
			if (user == null) {
				status = 400;
				answer = error(190, "OAuthException", "Invalid OAuth access token.");
			} else if ("GET".equals(method) && path.equals("/me")) {
				answer = fields("id", user.id, "name", user.name);
			} else if ("GET".equals(method) && path.equals("/me/friends")) {
				List<Object> data = new ArrayList<Object>();
				if (user.permissions.contains("user_friends"))
					for (String id : user.friends)
						data.add(fields("id", id, "name", byId.get(id).name));
				answer = fields("data", data);
			} else if ("POST".equals(method) && (path.equals("/me/photos") || path.equals("/me/feed"))) {
				if (!user.permissions.contains("publish_actions")) {
					status = 403;
					answer = error(200, "OAuthException", "(#200) Requires extended permission: publish_actions");
				} else if (body.length == 0) {
					status = 400;
					answer = error(324, "OAuthException", "(#324) Requires upload file");
				} else {
					String id = user.id + "_" + nextPost++;
					posts.add(id + " " + user.id + " " + path.substring(4) + " " + body.length);
					answer = fields("id", id);
				}
			} else {
				status = 400;
				answer = error(2500, "OAuthException", "Unknown path components: " + path);
			}
		}
		StandInServers.reply(exchange, status, "application/json", new Gson().toJson(answer).getBytes("UTF-8"));
	}

	private static Object error(int code, String type, String message) {
		return fields("error", fields("message", message, "type", type, "code", code));
	}

	private static Map<String, Object> fields(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
