/*
 * Stand-in for the Facebook Android SDK 4.x (LoginManager). There is no Facebook app and no sign-in
 * on this machine: every login answers the registered callback's onCancel, on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	/** The latest registered callback receives the logins' answers. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		cancel();
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		cancel();
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void cancel() {
		final FacebookCallback<LoginResult> answer = callback;
		if (answer != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					answer.onCancel();
				}
			});
	}
}
