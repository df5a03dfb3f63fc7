/*
 * Drives MainActivity's Facebook methods the way Unity calls them, then checks the ClientMain
 * messages sent through UnityPlayer and the requests and posts that Hosts.graph records. Before
 * each test, start seeds the Graph with three users and Ann's two friendships, clears the current
 * AccessToken and drains queued Unity messages, so every test begins with no session and an empty
 * message queue. Tests that need a session set one with session. Answers that arrive later are
 * awaited with received, which keeps running the main looper until the expected line has been
 * collected.
 */
package com.gv.lqzg;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook through MainActivity's public methods as Unity calls them, with the session a
 * test sets and the stand-in Graph (Hosts.graph) behind the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MainActivity activity;
	/**
	 * UnityPlayer.takeMessages drains its queue, so matching lines are kept here across calls;
	 * without this list, a second facebookMessages call would lose what the first had seen.
	 */
	private final List<String> sent = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		activity = Hosts.startMainActivity().get();
		// Only Ann's Graph-side token holds user_friends and publish_actions, which is why Bob's
		// share fails later even when his session claims publish_actions.
		Hosts.graph.addUser("tok-ann", "501", "Ann", "public_profile", "user_friends", "publish_actions");
		Hosts.graph.addUser("tok-bob", "502", "Bob", "public_profile");
		Hosts.graph.addUser("tok-cid", "503", "Cid", "public_profile");
		Hosts.graph.addFriend("501", "502");
		Hosts.graph.addFriend("501", "503");
		AccessToken.setCurrentAccessToken(null);
		// Discards messages queued while the activity started, so facebookMessages sees only those
		// caused by the test.
		UnityPlayer.takeMessages();
	}

	/**
	 * The permissions listed here are only what the local session claims; what Hosts.graph granted
	 * to the token in start decides what the Graph answers.
	 */
	private static void session(String token, String userId, String... permissions) {
		AccessToken.setCurrentAccessToken(
				new AccessToken(token, "100000000000001", userId, Arrays.asList(permissions), null, null));
	}

	/** The Facebook messages ClientMain has received since the test started. */
	private List<String> facebookMessages() {
		// Appends lines in arrival order, keeping only login-state, ID, friend-list and
		// photo-share messages and dropping other Unity traffic.
		for (String line : UnityPlayer.takeMessages())
			if (line.startsWith("ClientMain.SetFacebook") || line.startsWith("ClientMain.SharePhoto"))
				sent.add(line);
		return sent;
	}

	private boolean received(final String line) {
		// Gives up after ten seconds and returns false, so assertTrue fails instead of hanging.
		return Hosts.waitFor(() -> facebookMessages().contains(line));
	}

	private String picture() throws Exception {
		// Each call writes an 8x8 PNG to the same cache path, overwriting the previous one, and
		// returns that path for ShareGameInfo.
		File file = new File(activity.getCacheDir(), "share.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void withoutSessionStateIsFalseAndLoginLeavesUnityUnanswered() {
		activity.GetFBLoginState();
		activity.FBLogin();
		// After the looper runs, only the state message is expected, so FBLogin without a session
		// sends nothing to Unity.
		Hosts.idle();
		assertEquals(Arrays.asList("ClientMain.SetFacebookLoginState(false)"), facebookMessages());
	}

	@Test
	public void withSessionStateIsTrue() {
		session("tok-ann", "501", "public_profile");
		activity.GetFBLoginState();
		// No looper run comes before this check, so the state answer must be sent during
		// GetFBLoginState itself.
		assertEquals(Arrays.asList("ClientMain.SetFacebookLoginState(true)"), facebookMessages());
	}

	@Test
	public void userIdComesFromGraph() {
		session("tok-bob", "502", "public_profile");
		activity.GetUserFacebookID();
		assertTrue(received("ClientMain.SetFacebookID(502)"));
	}

	@Test
	public void gameFriendsComeFromGraphData() {
		session("tok-ann", "501", "public_profile", "user_friends");
		activity.queryGameFriend();
		// Each friend appears as id~name followed by #, in the order the Graph lists them,
		// including after the last friend.
		assertTrue(received("ClientMain.SetFacebookFriendList(502~Bob#503~Cid#)"));
	}

	@Test
	public void shareGameInfoPostsPhoto() throws Exception {
		session("tok-ann", "501", "publish_actions");
		int before = Hosts.graph.posts().size();
		activity.ShareGameInfo("my score", picture());
		assertTrue(received("ClientMain.SharePhotoSuccessCallBack()"));
		assertEquals(before + 1, Hosts.graph.posts().size());
		// The new post record must name Ann's id 501 twice, target photos and end in a positive
		// number.
		assertTrue(Hosts.graph.posts().get(before).matches("501_\\d+ 501 photos [1-9]\\d*"));
	}

	@Test
	public void shareGameInfoFailsWhenGraphAnswersError() throws Exception {
		// The session claims publish_actions, but the Graph has not granted it to Bob.
		session("tok-bob", "502", "publish_actions");
		activity.ShareGameInfo("my score", picture());
		assertTrue(received("ClientMain.SharePhotoFaildCallBack()"));
		// A failed share must not also report success.
		assertFalse(facebookMessages().contains("ClientMain.SharePhotoSuccessCallBack()"));
	}

	@Test
	public void logoutClearsSession() {
		session("tok-ann", "501", "public_profile");
		activity.FBLogout();
		assertNull(AccessToken.getCurrentAccessToken());
		activity.GetFBLoginState();
		// After logout, the state query answers false, just as it does when no session was ever
		// set.
		assertEquals(Arrays.asList("ClientMain.SetFacebookLoginState(false)"), facebookMessages());
	}

	@Test
	public void requestWithPermissionSessionLacksSendsNothing() {
		session("tok-ann", "501", "public_profile");
		int before = Hosts.graph.requests().size();
		// The session lacks user_friends, so this request is expected to send nothing to the
		// Graph.
		activity.request("/me/friends", "user_friends");
		// A later Graph call that does arrive: the request would have been sent before it.
		activity.GetUserFacebookID();
		assertTrue(received("ClientMain.SetFacebookID(501)"));
		// Only GET /me appears in the Graph's log after before, so /me/friends never went out,
		// even though it was asked for first.
		assertEquals(Arrays.asList("GET /me"), Hosts.graph.requests().subList(before, Hosts.graph.requests().size()));
		assertEquals(Arrays.asList("ClientMain.SetFacebookID(501)"), facebookMessages());
	}

	@Test
	public void shareGameInfoWithoutSessionStartsLogin() throws Exception {
		final List<String> logins = new ArrayList<String>();
		// Records which outcome the login manager reports, so the test can see that ShareGameInfo
		// started a login.
		LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				logins.add("success");
			}

			public void onCancel() {
				logins.add("cancel");
			}

			public void onError(FacebookException error) {
				logins.add("error");
			}
		});
		int before = Hosts.graph.requests().size();
		activity.ShareGameInfo("my score", picture());
		Hosts.idle();
		// In this environment the login ends as a cancel, and the test also expects no Graph
		// request and no Unity message.
		assertEquals(Arrays.asList("cancel"), logins);
		assertEquals(before, Hosts.graph.requests().size());
		assertTrue(facebookMessages().isEmpty());
	}

	@Test
	public void inviteFriendsDoesNothingWhileDialogCantShow() {
		session("tok-ann", "501", "public_profile", "user_friends");
		int before = Hosts.graph.requests().size();
		activity.inviteFriends("http://app.link.example/lqzg", "http://app.link.example/lqzg.png");
		Hosts.idle();
		// No invite dialog activity is started, and neither the Graph nor Unity hears anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(before, Hosts.graph.requests().size());
		assertTrue(facebookMessages().isEmpty());
	}
}
