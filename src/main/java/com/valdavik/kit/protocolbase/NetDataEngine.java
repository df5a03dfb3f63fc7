package com.valdavik.kit.protocolbase;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's body over HTTP off the main thread and reports the outcome on the main
 * thread. The body is encoded on the calling thread, since building it may show Toasts.
 */
public class NetDataEngine {
	private static final int TIMEOUT = 15000;

	private final NetDataCallBack mCallBack;
	private final Handler mMainHandler;
	private RequestData mRequest;
	private ResponseData mResponse;

	public NetDataEngine(NetDataCallBack cb, Context ctx) {
		mCallBack = cb;
		mMainHandler = new Handler(ctx.getMainLooper());
	}

	public void setmRequest(RequestData request) {
		mRequest = request;
	}

	public void setmResponse(ResponseData response) {
		mResponse = response;
	}

	/**
	 * POSTs request.encode() to request.getServerUrl(). A null body or a failed exchange gives
	 * onError; an HTTP 200 answer is parsed into the response, then onResult when its code is
	 * RESULT_OK and onProtocolError otherwise.
	 */
	public void connection() {
		final byte[] body = mRequest.encode();
		final String url = mRequest.getServerUrl();
		if (body == null) {
			postError("no request body");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] answer = post(url, body);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mResponse.parse(mResponse.decode(answer));
							if (mResponse.code == ResponseData.RESULT_OK)
								mCallBack.onResult(mResponse);
							else
								mCallBack.onProtocolError(mResponse);
						}
					});
				} catch (Exception e) {
					postError(e.toString());
				}
			}
		}, "NetDataEngine").start();
	}

	private void postError(final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallBack.onError(new ResponseErrorInfo(message));
			}
		});
	}

	private static byte[] post(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				data.write(buf, 0, n);
			in.close();
			return data.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
