package com.lorvelin.floatbutton;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Adds the small floating window to the screen through the WindowManager and removes it. One
 * window at most: a create while one is showing does nothing.
 */
public class FloatMyWindowManager {
	/**
	 * The small window while it is attached, else null. Read from the service's timer thread.
	 */
	private static volatile FloatWindowSmallView smallWindow;

	/**
	 * Builds the small window and adds it as an overlay at the left edge (shifted by xOffset px),
	 * half way down the screen.
	 */
	public static void createSmallWindow(Context context, int idn, int orientation, String language,
			String zoneId, String roleid, String SDK_SecretKEY, Boolean isWifi, int xOffset) {
		if (smallWindow != null) {
			return;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		FloatWindowSmallView view = new FloatWindowSmallView(context, idn, orientation, language,
				zoneId, roleid, SDK_SecretKEY, isWifi);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// From Android 8 on, apps may add overlays only as TYPE_APPLICATION_OVERLAY.
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// Touches outside the button go to the app below, and the button never takes the keyboard.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = FloatWindowSmallView.windowViewWidth;
		params.height = FloatWindowSmallView.windowViewHeight;
		params.x = xOffset;
		params.y = context.getResources().getDisplayMetrics().heightPixels / 2;
		view.setParams(params);
		windowManager.addView(view, params);
		smallWindow = view;
	}

	/**
	 * Takes the small window off the screen if it is showing.
	 */
	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(smallWindow);
			smallWindow = null;
		}
	}

	/**
	 * True while the small window is on the screen.
	 */
	public static boolean isWindowShowing() {
		return smallWindow != null;
	}
}
