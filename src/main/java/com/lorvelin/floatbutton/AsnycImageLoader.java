package com.lorvelin.floatbutton;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL for the board. Images loaded once are kept for the whole process, so a screen
 * opened again shows them at once.
 */
public class AsnycImageLoader {
	private static final Map<String, Drawable.ConstantState> cache = new HashMap<String, Drawable.ConstantState>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable drawable);
	}

	/**
	 * Returns the image if it was loaded before. Otherwise returns null, downloads it on its own
	 * thread and hands it to the callback on the main thread; a failed download calls nothing.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		synchronized (cache) {
			Drawable.ConstantState state = cache.get(imageUrl);
			if (state != null) {
				// Each caller gets its own drawable, since a drawable belongs to one view.
				return state.newDrawable();
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null) {
					return;
				}
				synchronized (cache) {
					cache.put(imageUrl, drawable.getConstantState());
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return Drawable.createFromStream(in, imageUrl);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
