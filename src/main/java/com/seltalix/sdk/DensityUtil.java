/*
 * Turns dp into whole pixels using the display density.
 */
package com.seltalix.sdk;

import android.content.Context;

/**
 * Converts dp to pixels.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 3 dp at density 1.5 gives 5.0, so 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
