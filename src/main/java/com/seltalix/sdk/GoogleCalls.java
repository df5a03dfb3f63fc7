/*
 * Stand-in for the SDK's wrapper of Google sign-in. Google sign-in is not rebuilt here and this
 * machine has no Google account, so startConnect never reports an account. GameviewHandlerUtils
 * hands out no instance while Google login is hidden.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.content.Intent;

public class GoogleCalls {

	/** A Google account's profile. */
	public static class GoogleAccount {
		private final String id, displayName, email;

		public GoogleAccount(String id, String displayName, String email) {
			this.id = id;
			this.displayName = displayName;
			this.email = email;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmail() {
			return email;
		}
	}

	/** Told of the signed-in account. */
	public interface GoogleAccountCallback {
		void postGoogleAccount(GoogleCalls.GoogleAccount account);
	}

	/** Starts sign-in; with no Google account here, nothing is reported. */
	public void startConnect(Activity activity, GoogleAccountCallback callback, Object options) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onStop() {
	}
}
