/*
 * Stand-in for the Facebook Android SDK 4.x (FacebookSdk). There is no Facebook app and no sign-in
 * on this machine; sdkInitialize only reads the app id that the manifest gives the SDK.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
	private static String applicationId;

	private FacebookSdk() {
	}

	/** Reads the com.facebook.sdk.ApplicationId meta-data, as the SDK does. */
	public static synchronized void sdkInitialize(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null)
				applicationId = String.valueOf(info.metaData.get("com.facebook.sdk.ApplicationId"));
		} catch (PackageManager.NameNotFoundException e) {
			throw new FacebookException(e.getMessage());
		}
	}
}
