/*
 * Shows a full-screen PopupWindow holding a WebViews widget that loads a given URL, with an image
 * button that dismisses it. Links followed inside the page load in the same view. getInstence
 * builds a new instance on every call, and showWebWindow takes its Context as an argument.
 */
package com.lorvelin.floatbutton;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.skyme.util.ResUtils;

public class FloatWindowWebViews {
	private LayoutInflater inflater;
	private PopupWindow webpopu;
	private static Context contexts;
	private ImageView closas;
	private WebViews myWeb;
	private static FloatWindowWebViews webViews;

	private FloatWindowWebViews(Context context) {
		contexts = context;
	}

	public static FloatWindowWebViews getInstence() {
		webViews = new FloatWindowWebViews(contexts);
		return webViews;
	}
	public void showWebWindow(Context mContext,View view,
			final String url) {
		inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(
				ResUtils.getResId(mContext, "float_web", "layout"), null);
		closas=(ImageView) v.findViewById(ResUtils.getResId(mContext, "closas", "id"));
		myWeb=(WebViews) v.findViewById(ResUtils.getResId(mContext, "myWeb", "id"));
		webpopu = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webpopu.setTouchable(true);
		webpopu.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});
		// A background drawable is set because on older platform versions a PopupWindow needs one
		// to handle the back key and touches outside it.
		webpopu.setBackgroundDrawable(new BitmapDrawable());
		// The anchor view only supplies the window token; the popup is centred with zero offsets.
		webpopu.showAtLocation(view, Gravity.CENTER, 0, 0);
		closas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webpopu.dismiss();
			}
		});
		myWeb.setWebViewClient(new MyWebViewClient());
		myWeb.loadUrl(url);
	}

	private class MyWebViewClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			myWeb.loadUrl(url);
			return true;
		}
	}

}
