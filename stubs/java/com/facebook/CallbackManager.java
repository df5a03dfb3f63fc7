/*
 * Stand-in for the Facebook Android SDK 4.x (CallbackManager). There is no Facebook app here, so no
 * Facebook screen ever returns a result for it to route.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
