/*
 * Shows a drop-down menu popup under the floating button and routes its two rows to activities.
 * showPopupWindow inflates the menu and wires one row to open WefareActivity with the session
 * values and the other to open CloseActivity; either row hides the floating button first. The
 * popup and the single instance live in static fields, so listeners act on the popup most recently
 * shown. getInstence builds its instance from whatever context the last constructor call stored.
 */
package com.lorvelin.floatbutton;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.skyme.util.ResUtils;

/**
 * Popwindow窗口类
 * 
 */
public class FloatWindowWefareView {
	private LinearLayout lin;
	public static Button help;
	private LinearLayout stopService;
	private LayoutInflater inflater;

	static PopupWindow popupWindow, popupWindow2;
	static FloatWindowWefareView myPopu;

	private static Context contexts;
	private ScrollView sc;




	/**
	 * Stores the context in a static field; getInstence depends on this having run at least once,
	 * since it builds each fresh instance from that stored context.
	 */
	public FloatWindowWefareView(Context context) {

		FloatWindowWefareView.contexts = context;
	}

	public static FloatWindowWefareView getInstence() {

		myPopu = new FloatWindowWefareView(contexts);
		return myPopu;
	}


	/**
	 * 在悬浮按钮下方显示菜单弹窗
	 * 
	 * @param contexts
	 * @param anchor
	 * @param yOffset
	 */
	public void showPopupWindow(final Context contexts, View anchor, final int orientation,
								 int xOffset, int yOffset, final int idn, final String language,
								 final String zoneId, final String roleid,
								 final String SDK_SecretKEY, final Boolean isWifi) {
		// Swaps the floating button's background before showing the menu; the dismiss listener
		// below later sets that background's alpha to 180.
		FloatWindowSmallView.smallWindowLayout.setBackgroundResource(ResUtils.getResId(contexts, "gv_logo", "drawable"));
		inflater = LayoutInflater.from(contexts);
		View contentView = inflater.inflate(ResUtils.getResId(contexts, "float_window_big", "layout"), null);
		lin = (LinearLayout) contentView.findViewById(ResUtils.getResId(contexts, "jack", "id"));
		popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		stopService = (LinearLayout) contentView.findViewById(ResUtils.getResId(contexts, "jack2", "id"));
		// The "jack2" row hides the floating button, closes the menu and opens CloseActivity,
		// passing only the orientation under "ori".
		stopService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FloatWindowSmallView.smallWindowLayout.setVisibility(View.GONE);
				popupWindow.dismiss();
				Intent intents = new Intent(contexts, CloseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ori", orientation);
				intents.putExtras(bundle);
				intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contexts.startActivity(intents);

			}
		});

		help = (Button) contentView.findViewById(ResUtils.getResId(contexts, "help", "id"));
		// The "jack" row copies every argument into bundle keys that WefareActivity reads back in
		// onCreate, so the key names here must match there.
		lin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FloatWindowSmallView.smallWindowLayout.setVisibility(View.GONE);
				popupWindow.dismiss();
				Intent intent;
				intent = new Intent(contexts,WefareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ori", orientation);
				bundle.putInt("idn", idn);
				bundle.putString("language",language);
				bundle.putString("zoneId",zoneId);
				bundle.putString("roleid",roleid);
				bundle.putString("SDK_SecretKEY",SDK_SecretKEY);
				bundle.putBoolean("isWifi",isWifi);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contexts.startActivity(intent);

			}
		});

		popupWindow.setTouchable(true);
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				FloatWindowSmallView.smallWindowLayout.getBackground().setAlpha(180);
			}
		});
		// Returning false leaves each touch unconsumed, so the popup goes on to handle it as
		// usual.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// xOffset and yOffset are the offsets from the anchor view.
		popupWindow.showAsDropDown(anchor, xOffset, yOffset);


	}
}
