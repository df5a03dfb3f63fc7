package com.lorvelin.floatbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the board's web window (layout float_web, id myWeb).
 */
public class WebViews extends WebView {

	public WebViews(Context context) {
		super(context);
	}

	public WebViews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViews(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
