/*
 * Stand-in for the Facebook Android SDK 4.x (AppInviteDialog). There is no Facebook app here, so the
 * dialog can never show.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	public static boolean canShow() {
		return false;
	}

	/** Shows nothing: the dialog can't show. */
	public static void show(Activity activity, AppInviteContent content) {
	}
}
