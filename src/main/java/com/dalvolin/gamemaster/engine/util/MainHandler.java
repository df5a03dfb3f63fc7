/*
 * Provides one process-wide Handler that posts work, here a long toast, to the thread that created
 * it, using a Context that init() must supply beforehand.
 */
package com.dalvolin.gamemaster.engine.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class MainHandler extends Handler {

	private static final String TAG = "MainHandler";

	private static Context mContext;

	/**
	 * Must be called before any posted toast runs, because the Runnable reads mContext when it
	 * executes.
	 */
	public static void init(Context context){
		mContext = context;
	}
	
	/**
	 * 单例
	 */
	private static final MainHandler instance = new MainHandler();
	
	/**
	 * 获取单例
	 *
	 * @return MainHandler
	 */
	public static MainHandler getInstance() {
		return instance;
	}
	
	/**
	 * 构造方法
	 */
	private MainHandler() {
		// The no-argument Handler constructor binds to the Looper of the current thread, so the
		// class should first be loaded on the main thread. If it is not, this only logs an error
		// and construction goes on.
		if (!ThreadUtils.isInAndroidUIThread()) {
			Log.e(TAG, "MainHandler must be called in main thread");
		}
	}

	/**
	 * 显示Toast信息
	 *
	 * @param message 提示消息
	 */
	public void showToast(final CharSequence message) {
		// Posting moves the toast onto the handler's thread, so showToast can be called from any
		// thread.
		this.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
