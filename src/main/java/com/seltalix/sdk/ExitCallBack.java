package com.seltalix.sdk;

/**
 * Called when the user confirms leaving the game.
 */
public interface ExitCallBack {
	public void exit();
}
