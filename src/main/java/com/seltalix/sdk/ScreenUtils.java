package com.seltalix.sdk;

import android.content.Context;

/**
 * The screen size. initialSdk gives it the app context; before that the system's display metrics
 * are used.
 */
public class ScreenUtils {
	private static Context context;

	static void init(Context appContext) {
		context = appContext;
	}

	/** The screen width in pixels. */
	public static int getScreenW() {
		if (context != null)
			return context.getResources().getDisplayMetrics().widthPixels;
		return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
	}
}
