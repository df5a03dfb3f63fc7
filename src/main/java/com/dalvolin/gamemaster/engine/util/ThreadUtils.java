package com.dalvolin.gamemaster.engine.util;

import android.os.Looper;

/**
 * 线程相关工具
 */
public class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * True when the calling thread runs the main (UI) looper.
	 */
	public static boolean isInAndroidUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
