package com.seltalix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lorvelin.floatbutton.FloatWindowService;
import com.skyme.util.ResUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The account SDK's facade: set-up, the login screen and its session, pay, exit, language and the
 * board. Requests go to the SDK server as form POSTs to http://sdk.gameview.example/ACTION carrying
 * appId and sign = md5 of the parameters sorted by name ("k=v&...&") followed by the secret key;
 * the server answers JSON with code (1000 = success), message and data. Answers are given to the
 * callbacks on the main thread, null when the server could not be reached.
 */
public class GameviewHandlerUtils {
	private static final String TAG = "GameviewHandlerUtils";
	static final String SERVER = "http://sdk.gameview.example/";
	public static final int SUCCESS = 1000;

	private static GameviewHandlerUtils instance;
	private static String appsFlyerKey;
	private static String facebookAppId;
	private static boolean showFacebook;
	private static boolean googleShow = true;
	private static GoogleCalls googleCalls;
	private static LoginCallback loginCallback;
	private static volatile int idn;
	private static volatile String token;
	private static String payZoneId = "", payRoleId = "";

	private final String appId, secretKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private GameviewHandlerUtils(String appId, String secretKey) {
		this.appId = appId;
		this.secretKey = secretKey;
	}

	/** Keeps the AppsFlyer key; logins are then reported to AppsFlyer. */
	public static void appsflyInit(String appsFlyerDevKey) {
		appsFlyerKey = appsFlyerDevKey;
	}

	/** Keeps the Facebook app id. */
	public static void facebookInit(String appId) {
		facebookAppId = appId;
	}

	/**
	 * Sets the SDK up: the app's id and secret key for the server, and the language (1-4, as
	 * updateLang). debug and orientation are taken as given and not used: the board reads the
	 * orientation from the activity it is started from.
	 */
	public static void initialSdk(String appId, String secretKey, boolean debug, int language, int orientation,
			Context context) {
		Context app = context.getApplicationContext();
		LangConfig.getInstance().init(app, language);
		ScreenUtils.init(app);
		instance = new GameviewHandlerUtils(appId, secretKey);
	}

	public static void initShowFacebookLogin(boolean show) {
		showFacebook = show;
	}

	public static boolean isShowFacebook() {
		return showFacebook;
	}

	public static void setGoogle_show(boolean show) {
		googleShow = show;
	}

	public static boolean isGoogle_show() {
		return googleShow;
	}

	/** On the login screen, hides the Facebook binding link while Facebook login is hidden. */
	public static void setIconStatus(Activity activity) {
		if (!showFacebook) {
			View link = activity.findViewById(ResUtils.getResId(activity, "fbbind_link", "id"));
			if (link != null)
				link.setVisibility(View.GONE);
		}
	}

	/** The SDK, null before initialSdk. */
	public static GameviewHandlerUtils getInstance(Context context) {
		return instance;
	}

	public static GameviewHandlerUtils getInstance() {
		return instance;
	}

	/** Keeps the logged-in member. */
	public static void updateIdn(int memberIdn) {
		idn = memberIdn;
	}

	public static int getIdn() {
		return idn;
	}

	public static boolean isAppsflyerFlag() {
		return appsFlyerKey != null && appsFlyerKey.length() > 0;
	}

	/** No TalkingData key is given to this SDK, so logins are not reported there. */
	public static boolean isTalkingGameFlag() {
		return false;
	}

	public static LoginCallback getLoginCallback() {
		return loginCallback;
	}

	/** Records an SDK event (there is no analytics service here, so it is logged). */
	public static void doevent(Context context, String event, String value) {
		Log.d(TAG, "event " + event + "=" + value);
	}

	/** Google sign-in, or null while Google login is hidden. */
	public static GoogleCalls getGoogleCalls(Context context) {
		if (!googleShow)
			return null;
		if (googleCalls == null)
			googleCalls = new GoogleCalls();
		return googleCalls;
	}

	/** Asks whether to leave the game: exit calls exit.exit(), cancel calls cannel.cannel(activity). */
	public static void exitGame(final Activity activity, final ExitCallBack exit, final CannelCallback cannel) {
		LangConfig lang = LangConfig.getInstance();
		new AlertDialog.Builder(activity).setMessage(lang.findMessage("dialog_message")).setCancelable(false)
				.setPositiveButton(lang.findMessage("gameview.exit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exit.exit();
					}
				}).setNegativeButton(lang.findMessage("gameview.cannel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cannel.cannel(activity);
					}
				}).show();
	}

	/** Switches the SDK's language: 1 simplified Chinese, 2 traditional Chinese, 3 English, 4 Thai. */
	public static void updateLang(int lang) {
		LangConfig.getInstance().setLanguage(lang);
	}

	/** Shows the login screen; a login is reported to callback. */
	public static void startLogin(Activity activity, LoginCallback callback) {
		loginCallback = callback;
		activity.startActivity(new Intent(activity, MfaceLoginActivity.class));
	}

	public static boolean isLogin() {
		return idn != 0;
	}

	/** Ends the member's session. */
	public static void logout() {
		idn = 0;
		token = null;
		SdkConfig.initialIdn(null);
	}

	/**
	 * Asks the server to pay for product in zone/role for the logged-in member; extra is the game's
	 * order reference. callback gets the server's code (1000 = paid), message and currency.
	 */
	public static void startPay(Activity activity, String zoneId, String roleId, int productId, String extra,
			final PayResultCallback callback) {
		payZoneId = zoneId;
		payRoleId = roleId;
		instance.post("pay", instance.secretKey, new HandlerCallback<JSONObject>() {
			@Override
			public void run(JSONObject t) {
				if (t == null)
					callback.payResultCallback(-1, LangConfig.getInstance().findMessage("gameview.data.err"), 0);
				else
					callback.payResultCallback(t.optInt("code"), t.optString("message", null), t.optInt("currency"));
			}
		}, "token", token, "zoneId", zoneId, "roleId", roleId, "productId", String.valueOf(productId), "extra", extra);
	}

	/** Loads an ad; there is no ad service, so there is nothing to fetch. */
	public void ad(Context context) {
	}

	/** Loads the banner; there is no ad service, so there is nothing to fetch. */
	public void bannerInfo2(Context context) {
	}

	/** Shows the post-login ad, then runs after; with no ad service, after runs at once. */
	public void showAdView(Activity activity, Runnable after) {
		after.run();
	}

	public void platformlogin(String id, String email, String platform, String imei, String pictureUrl,
			String accessToken, HandlerCallback<JSONObject> callback) {
		post("platformLogin", secretKey, callback, "platformId", id, "email", email, "platform", platform, "imei", imei,
				"picture", pictureUrl, "accessToken", accessToken);
	}

	public void login(String userName, String password, String imei, HandlerCallback<JSONObject> callback) {
		post("login", secretKey, callback, "loginId", userName, "password", password, "imei", imei);
	}

	/** Logs in this device's guest, which the server creates on its first login. */
	public void guestLogin(String deviceId, HandlerCallback<JSONObject> callback) {
		post("guestLogin", secretKey, callback, "deviceId", deviceId);
	}

	/** Creates an account and logs it in. */
	public void register(String loginId, String password, String email, HandlerCallback<JSONObject> callback) {
		post("register", secretKey, callback, "loginId", loginId, "password", password, "email", email);
	}

	/** Turns the guest account (its login id and password) into an account with the given id and password. */
	public void bindGuest(String guestId, String guestPwd, String loginId, String password, String email,
			HandlerCallback<JSONObject> callback) {
		post("bindGuest", secretKey, callback, "guestId", guestId, "guestPwd", guestPwd, "loginId", loginId,
				"password", password, "email", email);
	}

	/** Binds a platform (e.g. Facebook) id to an existing account and logs it in. */
	public void bindPlatform(String loginId, String password, String platform, String platformId,
			HandlerCallback<JSONObject> callback) {
		post("bindPlatform", secretKey, callback, "loginId", loginId, "password", password, "platform", platform,
				"platformId", platformId);
	}

	public void changePassword(String loginId, String oldPassword, String password, HandlerCallback<JSONObject> callback) {
		post("changePassword", secretKey, callback, "loginId", loginId, "oldPassword", oldPassword, "password", password);
	}

	/** Asks the server to send a new password to the account's e-mail. */
	public void forgetPassword(String loginId, String email, HandlerCallback<JSONObject> callback) {
		post("forgetPassword", secretKey, callback, "loginId", loginId, "email", email);
	}

	/** Starts the floating button for the logged-in member (Unity's ShowBanner). */
	public void startBoard(Activity activity) {
		Intent intent = new Intent(activity, FloatWindowService.class);
		intent.putExtra("idn", idn);
		intent.putExtra("ori",
				activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2);
		intent.putExtra("language", String.valueOf(LangConfig.getInstance().getLanguage()));
		intent.putExtra("zoneId", payZoneId);
		intent.putExtra("roleid", payRoleId);
		intent.putExtra("SDK_SecretKEY", secretKey);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
		intent.putExtra("isWifi", net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI);
		activity.startService(intent);
	}

	/**
	 * Asks the server for the member's board: LastUpdate, ShowButton, ProfilePicture, UserName, data
	 * (buttons) and data2 (news). May be called from any thread.
	 */
	public void floatInfo(int idn, String language, String zoneId, String roleid, String SDK_SecretKEY, Boolean isWifi,
			HandlerCallback<JSONObject> callback) {
		post("floatInfo", SDK_SecretKEY, callback, "idn", String.valueOf(idn), "language", language, "zoneId", zoneId,
				"roleid", roleid, "isWifi", String.valueOf(isWifi));
	}

	/** Sends action with the name/value pairs on a background thread; callback gets the answer on the main thread. */
	private void post(final String action, final String key, final HandlerCallback<JSONObject> callback,
			String... pairs) {
		final TreeMap<String, String> params = new TreeMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		params.put("appId", appId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = new JSONObject(request(action, params, key));
				} catch (Exception e) {
					Log.w(TAG, action + " failed", e);
				}
				final JSONObject result = answer;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						JSONObject data = result == null ? null : result.optJSONObject("data");
						if (data != null && result.optInt("code") == SUCCESS && data.has("Token"))
							token = data.optString("Token");
						callback.run(result);
					}
				});
			}
		}, "sdk-" + action).start();
	}

	private static String request(String action, TreeMap<String, String> params, String key) throws Exception {
		StringBuilder signed = new StringBuilder();
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		form.append("sign=").append(md5(signed + (key == null ? "" : key)));
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + action).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
