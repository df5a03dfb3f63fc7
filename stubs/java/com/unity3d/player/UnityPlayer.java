/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here). UnitySendMessage prints
 * each message as one line "GameObject.Method(arg)" and keeps it, so that a host or a test can read
 * what the game's scripts would receive. pause/resume only record the player's state.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	private static final List<String> messages = new ArrayList<String>();

	private boolean paused;

	public UnityPlayer(Context context) {
	}

	public static void UnitySendMessage(String gameObject, String method, String arg) {
		String line = gameObject + "." + method + "(" + arg + ")";
		synchronized (messages) {
			messages.add(line);
		}
		System.out.println(line);
	}

	/** Every message sent so far, and clears them. */
	public static List<String> takeMessages() {
		synchronized (messages) {
			List<String> copy = new ArrayList<String>(messages);
			messages.clear();
			return copy;
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}
}
