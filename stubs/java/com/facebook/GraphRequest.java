/*
 * Stand-in for the Facebook Android SDK 4.x (GraphRequest). executeAsync makes a real HTTP GET to
 * http://graph.facebook.com (plain HTTP, so the proxy setting of a run decides where it goes) on a
 * background thread and calls back on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns nothing here, whereas the SDK's executeAsync returns a GraphRequestAsyncTask.
	 */
	public void executeAsync() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = execute();
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(response);
					}
				});
			}
		}, "GraphRequest").start();
	}

	private GraphResponse execute() {
		Uri.Builder uri = Uri.parse("http://graph.facebook.com/").buildUpon()
				.appendEncodedPath(graphPath.startsWith("/") ? graphPath.substring(1) : graphPath);
		if (accessToken != null)
			uri.appendQueryParameter("access_token", accessToken.getToken());
		for (String key : parameters.keySet())
			uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			JSONObject error = json.optJSONObject("error");
			if (error != null)
				return new GraphResponse(null, connection, new FacebookRequestError(status, error.optInt("code"),
						error.optString("type"), error.optString("message")));
			return new GraphResponse(json, connection, null);
		} catch (Exception e) {
			return new GraphResponse(null, connection, new FacebookRequestError(-1, -1, null, e.toString()));
		}
	}
}
