/*
 * Stand-in for the Facebook Android SDK 4.x (ShareDialog). There is no Facebook app here, so the
 * dialog can't show; a show anyway answers the registered callback's onCancel, on the main thread.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return false;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(SharePhotoContent content) {
		cancel();
	}

	public void show(ShareLinkContent content) {
		cancel();
	}

	private void cancel() {
		final FacebookCallback<Sharer.Result> answer = callback;
		if (answer != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					answer.onCancel();
				}
			});
	}
}
