package com.skyme.util;

import android.content.Context;

/**
 * Finds the app's resources by name, so that the SDK's screens need no compiled R class.
 */
public class ResUtils {

	/** The id of resource name of the given type ("layout", "id", "drawable", ...), 0 if absent. */
	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
