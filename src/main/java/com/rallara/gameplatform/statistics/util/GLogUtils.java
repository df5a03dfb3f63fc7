package com.rallara.gameplatform.statistics.util;

import android.util.Log;

import com.rallara.gameplatform.statistics.RallaRaGA;

/**
 * The SDK's debug log, written only in debug mode.
 */
public class GLogUtils {

	/** A null message is logged as "null". */
	public static void d(String tag, String msg) {
		if (RallaRaGA.isDebugMode)
			Log.d(tag, String.valueOf(msg));
	}
}
