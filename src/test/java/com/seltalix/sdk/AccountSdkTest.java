/*
 * Drives the account flows end to end under Robolectric, starting from MainActivity's Unity-facing
 * calls (userLogin, userLogout, oncharge, showExitGameDia, SetLanguage) and moving through the
 * screens they start. Each test builds the next screen from the intent the previous one started,
 * types into and clicks views by their layout names, and hands results back with receiveResult as
 * Android would. Outcomes are read from the ClientMain.SDKLoginResult messages Unity receives,
 * from toasts, dialogs, log lines and the "data" shared preferences. The screen and finish helpers
 * share lastRequest, so they must be called in pairs and in that order.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.gv.lqzg.Hosts;
import com.gv.lqzg.MainActivity;
import com.skyme.util.ResUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account SDK from MainActivity's calls as Unity makes them, through the login screen
 * and its screens, against the stand-in SDK server (Hosts.sdk).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {
	/**
	 * Rebuilt for each test; every login flow begins with its userLogin.
	 */
	private MainActivity main;
	/**
	 * Unity messages drained but not yet consumed; loginResult takes from the front, so a message
	 * that arrives together with the first one is kept for the next call.
	 */
	private final List<String> sent = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		main = Hosts.startMainActivity().get();
		// Drops messages left over from start-up, so that the first loginResult sees only this
		// test's messages.
		UnityPlayer.takeMessages();
		// Clears the static Facebook session, so only tests that call facebookSession have one.
		AccessToken.setCurrentAccessToken(null);
	}

	/** Unity's userLogin, then the login screen it started. */
	private MfaceLoginActivity openLogin() {
		main.userLogin();
		Hosts.idle();
		// getNextStartedActivity takes the intent off the queue, so each openLogin sees only the
		// start that its own userLogin made.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MfaceLoginActivity.class.getName(), started.getComponent().getClassName());
		// setup runs the screen through create, start and resume, so its views exist before type
		// and click look them up.
		return Robolectric.buildActivity(MfaceLoginActivity.class, started).setup().get();
	}

	/**
	 * Views are found by resource name through ResUtils (et_id, et_pw and so on); the cast fails
	 * if the named view is not an EditText.
	 */
	private static void type(Activity screen, String id, String text) {
		((EditText) screen.findViewById(ResUtils.getResId(screen, id, "id"))).setText(text);
	}

	private static void click(Activity screen, String id) {
		screen.findViewById(ResUtils.getResId(screen, id, "id")).performClick();
		// Runs the work that the click queued before the test reads what it led to.
		Hosts.idle();
	}

	/** The screen that from started for a result, built and shown. */
	private static <T extends Activity> T screen(Activity from, Class<T> type) {
		// Takes the next start-for-result off from's queue; its intent is kept in lastRequest
		// because finish must hand that same request back.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		lastRequest = next.intent;
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/**
	 * Written by screen and read by finish, so finish always replies to the screen opened last;
	 * nested screens must restore it, as facebookBinding does with toSettings.
	 */
	private static Intent lastRequest;

	/** Waits until screen finishes and hands its result to from, as Android does. */
	private static Intent finish(Activity screen, Activity from) {
		// Waits for the screen to finish instead of assuming the click finished it at once; the
		// assert fails if it never does.
		assertTrue(Hosts.waitFor(screen::isFinishing));
		Intent result = shadowOf(screen).getResultIntent();
		// Delivers the request, result code and intent to from's onActivityResult, as returning
		// from the screen would.
		shadowOf(from).receiveResult(lastRequest, shadowOf(screen).getResultCode(), result);
		Hosts.idle();
		return result;
	}

	/** The argument of the SDKLoginResult that ClientMain receives, "Token,MemberIDN". */
	private String loginResult() {
		// Polls, moving every new Unity message into sent, until at least one message is buffered.
		assertTrue(Hosts.waitFor(() -> {
			sent.addAll(UnityPlayer.takeMessages());
			return !sent.isEmpty();
		}));
		String line = sent.remove(0);
		assertTrue(line, line.startsWith("ClientMain.SDKLoginResult("));
		// Strips the call prefix and the closing parenthesis: "ClientMain.SDKLoginResult(tok,42)"
		// gives "tok,42".
		return line.substring("ClientMain.SDKLoginResult(".length(), line.length() - 1);
	}

	private static void toast(String text) {
		// Waits because the toast can follow a reply that arrives later; on failure the message
		// shows the toast that was actually seen.
		assertTrue(ShadowToast.getTextOfLatestToast(), Hosts.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	private static String msg(String key) {
		// Looks the text up in the current LangConfig language, so the asserts follow SetLanguage.
		return LangConfig.getInstance().findMessage(key);
	}

	/** Registers through the login screen's register link; answers the new member's idn. */
	private static int register(MfaceLoginActivity login, String id, String pw, String email) throws Exception {
		click(login, "btn_register");
		MfaceRegActivity reg = screen(login, MfaceRegActivity.class);
		type(reg, "et_id", id);
		type(reg, "et_pw", pw);
		type(reg, "et_pw2", pw);
		type(reg, "et_email", email);
		click(reg, "btn_signup");
		// The result intent that the registration screen handed back to the login screen.
		Intent result = finish(reg, login);
		assertEquals(id, result.getStringExtra("Login_Id"));
		// MemberIDN comes from the data object inside the Login_Json extra; it is the idn that
		// loginResult's second field is compared against.
		return new JSONObject(result.getStringExtra("Login_Json")).getJSONObject("data").getInt("MemberIDN");
	}

	private static void facebookSession(String token, String userId) {
		// Gives the Graph host a user for this token, so Graph calls made with it answer; the
		// current token below matches it and, having a null expiry, never expires.
		Hosts.graph.addUser(token, userId, "Fay " + userId, "public_profile", "email");
		AccessToken.setCurrentAccessToken(
				new AccessToken(token, "100000000000001", userId, Arrays.asList("public_profile"), null, null));
	}

	@Test
	public void registerLogsTheNewAccountIn() throws Exception {
		MfaceLoginActivity login = openLogin();
		int idn = register(login, "bob", "pw-bob", "bob@example.com");
		// Registering logs the new member straight in, so the session ends in its idn.
		assertTrue(loginResult().endsWith("," + idn));
		// The login screen saves the last account id under "id" in the "data" preferences.
		assertEquals("bob", login.getSharedPreferences("data", Context.MODE_PRIVATE).getString("id", null));
		toast(String.format(msg("gameview.login.success"), "bob"));
	}

	@Test
	public void accountLogin() throws Exception {
		int idn = register(openLogin(), "ann", "pw-ann", "ann@example.com");
		// Consumes the registration's login, so the loginResult below can only be the password
		// login's.
		loginResult();
		MfaceLoginActivity login = openLogin();
		type(login, "et_id", "ann");
		type(login, "et_pw", "pw-ann");
		click(login, "btn_login");
		// Splits into {token, idn}; the token must not be empty.
		String[] got = loginResult().split(",");
		assertEquals(String.valueOf(idn), got[1]);
		assertFalse(got[0].isEmpty());
		assertTrue(login.isFinishing());
		assertTrue(GameviewHandlerUtils.isLogin());
	}

	/** Guest login shows the binding prompt; playing on logs in; the next guest login uses the saved guest. */
	@Test
	public void guestLoginThenSavedGuestLogin() {
		MfaceLoginActivity login = openLogin();
		click(login, "btn_guest_login");
		AlertDialog prompt = guestPrompt();
		// The positive button plays on as a guest; the negative one opens binding instead (see
		// guestBindingKeepsTheMember).
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String idn = loginResult().split(",")[1];
		String guestId = login.getSharedPreferences("data", Context.MODE_PRIVATE).getString("guestId", "");
		// The saved guest id is "G" plus the member idn, so idn 7 is saved as "G7".
		assertEquals("G" + idn, guestId);

		login = openLogin();
		click(login, "btn_guest_login");
		guestPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second guest login reuses the saved guest, so it gets the same idn.
		assertTrue(loginResult().endsWith("," + idn));
		toast(String.format(msg("gameview.login.success"), guestId));
	}

	private static AlertDialog guestPrompt() {
		assertTrue(Hosts.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(msg("gameview.hit.guestuser"), shadowOf(prompt).getMessage().toString());
		// Clears the latest dialog, so the next guestPrompt waits for a new dialog and does not
		// match this one again.
		ShadowAlertDialog.reset();
		return prompt;
	}

	@Test
	public void guestBindingKeepsTheMember() throws Exception {
		MfaceLoginActivity login = openLogin();
		click(login, "btn_guest_login");
		guestPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Hosts.idle();
		// The binding screen is the registration screen started with Action "Binding".
		MfaceRegActivity bind = screen(login, MfaceRegActivity.class);
		assertEquals("Binding", bind.getIntent().getStringExtra("Action"));
		type(bind, "et_id", "carl");
		type(bind, "et_pw", "pw-carl");
		type(bind, "et_pw2", "pw-carl");
		type(bind, "et_email", "carl@example.com");
		click(bind, "btn_signup");
		JSONObject data = new JSONObject(finish(bind, login).getStringExtra("Login_Json")).getJSONObject("data");
		// IsGuest 0 shows that the guest member became an account and kept its idn.
		assertEquals(0, data.getInt("IsGuest"));
		assertTrue(loginResult().endsWith("," + data.getInt("MemberIDN")));
		// Binding clears the saved guestId, so a later guest login does not reuse it.
		assertEquals("", login.getSharedPreferences("data", Context.MODE_PRIVATE).getString("guestId", ""));

		login = openLogin();
		type(login, "et_id", "carl");
		type(login, "et_pw", "pw-carl");
		click(login, "btn_login");
		assertTrue(loginResult().endsWith("," + data.getInt("MemberIDN")));
	}

	@Test
	public void passwordChange() throws Exception {
		MfaceLoginActivity login = openLogin();
		int idn = register(login, "dan", "old-pw", "dan@example.com");
		loginResult();
		login = openLogin();
		click(login, "restpwd_link");
		MfaceRestPwdActivity change = screen(login, MfaceRestPwdActivity.class);
		type(change, "et_id", "dan");
		type(change, "et_opw", "old-pw");
		type(change, "et_pw", "new-pw");
		type(change, "et_pw2", "new-pw");
		click(change, "btn_rpwd");
		finish(change, login);
		// The change screen's result fills the new password into the login screen's et_pw, so the
		// click below logs in with it.
		assertEquals("new-pw", ((EditText) login.findViewById(ResUtils.getResId(login, "et_pw", "id"))).getText().toString());
		click(login, "btn_login");
		assertTrue(loginResult().endsWith("," + idn));
	}

	@Test
	public void forgottenPasswordMailsANewOne() throws Exception {
		MfaceLoginActivity login = openLogin();
		int idn = register(login, "eve", "lost-pw", "eve@example.com");
		loginResult();
		login = openLogin();
		click(login, "forget_link");
		MfaceForgetActivity forget = screen(login, MfaceForgetActivity.class);
		type(forget, "et_id", "eve");
		type(forget, "et_email", "eve@example.com");
		click(forget, "btn_forget");
		toast("A new password has been sent to eve@example.com");
		String mail = Hosts.sdk.mailTo("eve@example.com");
		type(login, "et_id", "eve");
		// The new password is the last word of the mail's text.
		type(login, "et_pw", mail.substring(mail.lastIndexOf(' ') + 1));
		click(login, "btn_login");
		assertTrue(loginResult().endsWith("," + idn));
	}

	@Test
	public void facebookLoginWithTheSession() {
		facebookSession("fb-tok-1", "fb501");
		MfaceLoginActivity login = openLogin();
		click(login, "facebook_img");
		String idn = loginResult().split(",")[1];
		// A Facebook login's account name is "facebook_" plus the Facebook user id.
		toast(String.format(msg("gameview.login.success"), "facebook_fb501"));

		click(openLogin(), "facebook_img");
		assertTrue(loginResult().endsWith("," + idn));
	}

	/** Settings, bind Facebook: the session then logs into the bound account. */
	@Test
	public void facebookBinding() throws Exception {
		int idn = register(openLogin(), "fred", "pw-fred", "fred@example.com");
		loginResult();
		facebookSession("fb-tok-2", "fb502");
		MfaceLoginActivity login = openLogin();
		click(login, "setting");
		MfaceBindActivity settings = screen(login, MfaceBindActivity.class);
		// Kept because screen(settings, ...) overwrites lastRequest; it is restored before
		// settings is finished.
		Intent toSettings = lastRequest;
		click(settings, "btn_bindfb");
		MfacefbBindActivity bind = screen(settings, MfacefbBindActivity.class);
		type(bind, "et_id", "fred");
		type(bind, "et_pw", "pw-fred");
		click(bind, "btn_fbbind");
		Intent result = finish(bind, settings);
		// fblogin asks the settings screen to log in with the bound session, which ends in fred's
		// idn.
		assertTrue(result.getBooleanExtra("fblogin", false));
		lastRequest = toSettings;
		finish(settings, login);
		assertTrue(loginResult().endsWith("," + idn));

		click(openLogin(), "facebook_img");
		assertTrue(loginResult().endsWith("," + idn));
	}

	@Test
	public void logout() throws Exception {
		register(openLogin(), "gil", "pw-gil", "gil@example.com");
		loginResult();
		assertTrue(GameviewHandlerUtils.isLogin());
		main.userLogout();
		assertFalse(GameviewHandlerUtils.isLogin());
	}

	@Test
	public void payUnpaidThenPaidWithItsToast() throws Exception {
		register(openLogin(), "hal", "pw-hal", "hal@example.com");
		loginResult();
		// Cleared so that the assertNull below sees only toasts from this charge.
		ShadowToast.reset();
		main.oncharge("3", "role9", "60", "ord77");
		// An unpaid order is only logged, with no toast; the order id in the log, ord77_2002, is
		// the one that markPaid then settles.
		assertTrue(Hosts.waitFor(() -> ShadowLog.getLogsForTag(main.Tag).stream()
				.anyMatch(l -> l.msg.equals("pay result:Order ord77_2002 is awaiting payment"))));
		assertNull(ShadowToast.getLatestToast());

		Hosts.sdk.markPaid("ord77_2002", 600);
		main.oncharge("3", "role9", "60", "ord77");
		toast("Payment complete");
	}

	@Test
	public void exitCancelResumesAndConfirmExits() throws Exception {
		main.showExitGameDia();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(msg("dialog_message"), shadowOf(dialog).getMessage().toString());
		Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(msg("gameview.cannel"), cancel.getText().toString());
		cancel.performClick();
		Hosts.idle();
		// mUnityPlayer is private in UnityPlayerActivity, so reflection reads it to check that
		// cancelling resumed the player.
		Field player = com.unity3d.player.UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
		player.setAccessible(true);
		assertFalse(((UnityPlayer) player.get(main)).isPaused());
		// Cancelling must not kill the process; confirming, below, must.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		main.showExitGameDia();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void languageSwitch() {
		// Language 3 gives English labels and 9 gives Thai; each openLogin builds a fresh screen
		// that reads the current language.
		main.SetLanguage("3");
		assertEquals("Log in", ((Button) openLogin().findViewById(ResUtils.getResId(main, "btn_login", "id"))).getText());
		main.SetLanguage("9");
		assertEquals("เข้าสู่ระบบ", ((Button) openLogin().findViewById(ResUtils.getResId(main, "btn_login", "id"))).getText());
	}

	@Test
	public void wrongPasswordRefusedWithTheServersMessage() throws Exception {
		register(openLogin(), "ivy", "right-pw", "ivy@example.com");
		loginResult();
		MfaceLoginActivity login = openLogin();
		type(login, "et_id", "ivy");
		type(login, "et_pw", "wrong-pw");
		click(login, "btn_login");
		toast("Wrong password");
		assertFalse(login.isFinishing());
		// The refusal sends Unity no SDKLoginResult.
		assertTrue(UnityPlayer.takeMessages().isEmpty());
	}

	@Test
	public void emptyFieldsRefusedWithLangConfigMessages() {
		MfaceLoginActivity login = openLogin();
		type(login, "et_id", "someone");
		type(login, "et_pw", "");
		click(login, "btn_login");
		toast(msg("gameview.password.not.empty"));
		click(login, "btn_register");
		MfaceRegActivity reg = screen(login, MfaceRegActivity.class);
		type(reg, "et_id", "");
		click(reg, "btn_signup");
		toast(msg("gameview.username.not.empty"));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginScreenBeforeSdkInitClosesWithItsToast() throws Exception {
		Field instance = GameviewHandlerUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object sdk = instance.get(null);
		// Clears the static instance so that the screen meets an SDK that was never initialised;
		// the finally block restores it so that later tests keep the working SDK.
		instance.set(null, null);
		try {
			// Only create runs, so the finish and the toast both come from the screen's onCreate.
			MfaceLoginActivity login = Robolectric.buildActivity(MfaceLoginActivity.class).create().get();
			assertTrue(login.isFinishing());
			assertEquals("GameviewHandlerUtils is not init!", ShadowToast.getTextOfLatestToast());
		} finally {
			instance.set(null, sdk);
		}
	}
}
