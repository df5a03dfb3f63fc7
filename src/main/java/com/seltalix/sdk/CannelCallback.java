package com.seltalix.sdk;

import android.app.Activity;

/**
 * Called when the user cancels leaving the game.
 */
public interface CannelCallback {
	public void cannel(Activity activity);
}
