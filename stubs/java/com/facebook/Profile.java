/*
 * Stand-in for the Facebook Android SDK 4.x (Profile). The profile is that of the current session's
 * user; without a session there is none.
 */
package com.facebook;

public final class Profile {
	private final String id;

	private Profile(String id) {
		this.id = id;
	}

	public static Profile getCurrentProfile() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : new Profile(token.getUserId());
	}
}
