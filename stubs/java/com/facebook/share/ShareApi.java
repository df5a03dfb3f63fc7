/*
 * Stand-in for the Facebook Android SDK 4.x (ShareApi): shares without a dialog, as the session's
 * user. share makes a real HTTP POST to http://graph.facebook.com (plain HTTP, so the proxy setting
 * of a run decides where it goes) on a background thread and answers the callback on the main
 * thread: onSuccess with the new post's id, or onError with the Graph's error.
 */
package com.facebook.share;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class ShareApi {
	private ShareApi() {
	}

	/** Uploads each photo as a PNG to me/photos. */
	public static void share(final SharePhotoContent content, final FacebookCallback<Sharer.Result> callback) {
		final AccessToken token = AccessToken.getCurrentAccessToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String postId = null;
				try {
					for (SharePhoto photo : content.getPhotos()) {
						if (photo.getBitmap() == null)
							throw new FacebookException("Photo has no bitmap");
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						photo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
						postId = post(token, "me/photos", "image/png", png.toByteArray());
					}
					answer(callback, postId, null);
				} catch (Exception e) {
					answer(callback, null, e);
				}
			}
		}, "ShareApi").start();
	}

	/** Posts the link to me/feed. */
	public static void share(final ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
		final AccessToken token = AccessToken.getCurrentAccessToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String form = new Uri.Builder()
							.appendQueryParameter("link", String.valueOf(content.getContentUrl()))
							.appendQueryParameter("name", content.getContentTitle())
							.appendQueryParameter("description", content.getContentDescription())
							.appendQueryParameter("picture", String.valueOf(content.getImageUrl()))
							.build().getEncodedQuery();
					answer(callback, post(token, "me/feed", "application/x-www-form-urlencoded",
							form.getBytes("UTF-8")), null);
				} catch (Exception e) {
					answer(callback, null, e);
				}
			}
		}, "ShareApi").start();
	}

	/** POSTs the body to the Graph path and returns the id it answers. */
	private static String post(AccessToken token, String path, String contentType, byte[] body)
			throws Exception {
		if (token == null)
			throw new FacebookException("No access token");
		String url = Uri.parse("http://graph.facebook.com/" + path).buildUpon()
				.appendQueryParameter("access_token", token.getToken()).build().toString();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;)
			answer.write(buf, 0, n);
		JSONObject json = new JSONObject(answer.toString("UTF-8"));
		if (json.has("error"))
			throw new FacebookException(json.getJSONObject("error").optString("message"));
		return json.getString("id");
	}

	private static void answer(final FacebookCallback<Sharer.Result> callback, final String postId,
			final Exception error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null)
					callback.onSuccess(new Sharer.Result(postId));
				else
					callback.onError(error instanceof FacebookException ? (FacebookException) error
							: new FacebookException(error.toString()));
			}
		});
	}
}
