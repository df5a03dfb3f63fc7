/*
 * Stand-in for the account SDK's server (host sdk.gameview.example), which can't be reached from
 * this machine. It keeps accounts in memory and answers from them: register, login, guest login by
 * device id, platform (Facebook) login by platform id, guest binding, platform binding, password
 * change, forgotten password (the new password is "mailed": kept for mailTo), pay and floatInfo.
 * Requests are form POSTs to /ACTION with appId and sign = md5 of the other parameters sorted by name
 * ("k=v&...&") followed by the app's secret key. Answers are JSON {"code","message","data"}, code
 * 1000 = success. Pay answers unpaid until a test calls markPaid. floatInfo answers the board read
 * from the file given to the constructor, with UserName from the account and LastUpdate from the
 * time that file changed.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class SdkServer implements HttpHandler {
	private static final class Account {
		final int idn;
		String loginId, password, email;
		boolean guest;

		Account(int idn, String loginId, String password, String email, boolean guest) {
			this.idn = idn;
			this.loginId = loginId;
			this.password = password;
			this.email = email;
			this.guest = guest;
		}
	}

	private static final class Order {
		boolean paid;
		int currency;
	}

	private final Path board;
	/** The apps this server serves: app id to secret key (as the app's res/values/strings.xml holds them). */
	private final Map<String, String> apps = new HashMap<String, String>();
	private final Map<String, Account> byLoginId = new HashMap<String, Account>();
	private final Map<Integer, Account> byIdn = new HashMap<Integer, Account>();
	private final Map<String, Account> byToken = new HashMap<String, Account>();
	private final Map<String, Account> byDevice = new HashMap<String, Account>();
	private final Map<String, Account> byPlatform = new HashMap<String, Account>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final Map<String, String> mails = new HashMap<String, String>();
	private int nextIdn = 10001;

	public SdkServer(Path boardFile) {
		board = boardFile;
		apps.put("2001", "gv-secret-key");
		apps.put("2002", "gp-secret-key");
	}

	/** Marks the order with this reference (the pay request's extra) paid, giving currency. */
	public synchronized void markPaid(String orderRef, int currency) {
		Order order = orders.get(orderRef);
		if (order == null)
			orders.put(orderRef, order = new Order());
		order.paid = true;
		order.currency = currency;
	}

	/** The latest mail sent to this address, null if none. */
	public synchronized String mailTo(String email) {
		return mails.get(email);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = StandInServers.params(new String(StandInServers.body(exchange), "UTF-8"));
		String action = exchange.getRequestURI().getPath().substring(1);
		Map<String, Object> answer;
		synchronized (this) {
			answer = signed(p) ? answer(action, p) : fail("Invalid signature");
		}
		StandInServers.reply(exchange, 200, "application/json", new Gson().toJson(answer).getBytes("UTF-8"));
	}

	private boolean signed(Map<String, String> p) {
		String secret = apps.get(p.get("appId"));
		if (secret == null || p.get("sign") == null)
			return false;
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet())
			if (!e.getKey().equals("sign"))
				s.append(e.getKey()).append('=').append(e.getValue()).append('&');
		return md5(s + secret).equals(p.get("sign"));
	}

	private Map<String, Object> answer(String action, Map<String, String> p) throws IOException {
		String loginId = value(p, "loginId"), password = value(p, "password");
		Account account;
		if (action.equals("register")) {
			if (loginId.isEmpty() || password.isEmpty() || value(p, "email").isEmpty())
				return fail("Account, password and e-mail are required");
			if (byLoginId.containsKey(loginId))
				return fail("Account already exists");
			return login(create(loginId, password, value(p, "email"), false));
		} else if (action.equals("login")) {
			account = byLoginId.get(loginId);
			if (account == null)
				return fail("Account does not exist");
			if (!account.password.equals(password))
				return fail("Wrong password");
			return login(account);
		} else if (action.equals("guestLogin")) {
			String device = value(p, "deviceId");
			if (device.isEmpty())
				return fail("Device id is required");
			account = byDevice.get(device);
			if (account == null || !account.guest) {
				account = create(null, UUID.randomUUID().toString().substring(0, 8), "", true);
				byDevice.put(device, account);
			}
			Map<String, Object> answer = login(account);
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) answer.get("data");
			data.put("GameLoginID", account.loginId);
			data.put("Password", account.password);
			return answer;
		} else if (action.equals("platformLogin")) {
			String key = value(p, "platform") + ":" + value(p, "platformId");
			if (value(p, "platform").isEmpty() || value(p, "platformId").isEmpty())
				return fail("Platform id is required");
			account = byPlatform.get(key);
			if (account == null) {
				account = create(value(p, "platform") + "_" + value(p, "platformId"),
						UUID.randomUUID().toString(), value(p, "email"), false);
				byPlatform.put(key, account);
			}
			return login(account);
		} else if (action.equals("bindGuest")) {
			account = byLoginId.get(value(p, "guestId"));
			if (account == null || !account.guest || !account.password.equals(value(p, "guestPwd")))
				return fail("No guest account to bind");
			if (loginId.isEmpty() || password.isEmpty() || value(p, "email").isEmpty())
				return fail("Account, password and e-mail are required");
			if (byLoginId.containsKey(loginId))
				return fail("Account already exists");
			byLoginId.remove(account.loginId);
			account.loginId = loginId;
			account.password = password;
			account.email = value(p, "email");
			account.guest = false;
			byLoginId.put(loginId, account);
			return login(account);
		} else if (action.equals("bindPlatform")) {
			account = byLoginId.get(loginId);
			if (account == null || !account.password.equals(password))
				return fail(account == null ? "Account does not exist" : "Wrong password");
			if (value(p, "platform").isEmpty() || value(p, "platformId").isEmpty())
				return fail("Platform id is required");
			byPlatform.put(value(p, "platform") + ":" + value(p, "platformId"), account);
			return login(account);
		} else if (action.equals("changePassword")) {
			account = byLoginId.get(loginId);
			if (account == null || !account.password.equals(value(p, "oldPassword")))
				return fail(account == null ? "Account does not exist" : "Wrong password");
			if (password.isEmpty())
				return fail("Password is required");
			account.password = password;
			return answer(1000, "Password changed");
		} else if (action.equals("forgetPassword")) {
			account = byLoginId.get(loginId);
			if (account == null)
				return fail("Account does not exist");
			if (account.email.isEmpty() || !account.email.equalsIgnoreCase(value(p, "email")))
				return fail("The e-mail does not match the account");
			account.password = UUID.randomUUID().toString().substring(0, 8);
			mails.put(account.email, "Your new password for " + account.loginId + " is " + account.password);
			return answer(1000, "A new password has been sent to " + account.email);
		} else if (action.equals("pay")) {
			account = byToken.get(value(p, "token"));
			if (account == null)
				return fail("Please log in first");
			String ref = value(p, "extra");
			Order order = orders.get(ref);
			if (order == null)
				orders.put(ref, order = new Order());
			if (!order.paid) {
				Map<String, Object> answer = answer(1002, "Order " + ref + " is awaiting payment");
				answer.put("currency", 0);
				return answer;
			}
			Map<String, Object> answer = answer(1000, "Payment complete");
			answer.put("currency", order.currency);
			return answer;
		} else if (action.equals("floatInfo")) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(board), "UTF-8")).getAsJsonObject();
			info.put("LastUpdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(Files.getLastModifiedTime(board).toMillis())));
			info.put("ShowButton", json.get("ShowButton").getAsBoolean());
			info.put("ProfilePicture", json.get("ProfilePicture").getAsString());
			account = byIdn.get(Integer.parseInt(value(p, "idn")));
			info.put("UserName", account == null ? "" : account.loginId);
			info.put("data", json.get("data"));
			info.put("data2", json.get("data2"));
			return info;
		}
		return fail("Unknown action " + action);
	}

	private Account create(String loginId, String password, String email, boolean guest) {
		int idn = nextIdn++;
		Account account = new Account(idn, loginId == null ? "G" + idn : loginId, password, email, guest);
		byLoginId.put(account.loginId, account);
		byIdn.put(idn, account);
		return account;
	}

	/** A new session for the account. */
	private Map<String, Object> login(Account account) {
		String token = UUID.randomUUID().toString().replace("-", "");
		byToken.put(token, account);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("MemberIDN", account.idn);
		data.put("LoginID", account.loginId);
		data.put("Token", token);
		data.put("IsGuest", account.guest ? 1 : 0);
		Map<String, Object> answer = answer(1000, "Login succeeded");
		answer.put("data", data);
		return answer;
	}

	private static Map<String, Object> fail(String message) {
		return answer(1001, message);
	}

	private static Map<String, Object> answer(int code, String message) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", code);
		answer.put("message", message);
		return answer;
	}

	private static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
