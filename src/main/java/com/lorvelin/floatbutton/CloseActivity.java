/*
 * Shows a dialog-style activity that asks whether to close the floating button, sized from the
 * "ori" extra and with texts taken from LangConfig messages. Cancel finishes the activity and
 * shows the small window layout again. Exit stops FloatWindowService and removes the small window
 * before finishing. onDestroy also makes the small window layout visible, so that layout is
 * restored whichever way the activity ends. It reads FloatWindowSmallView.smallWindowLayout
 * directly, so a small view must have been built first.
 */
package com.lorvelin.floatbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltalix.sdk.LangConfig;
import com.skyme.util.ResUtils;

public class CloseActivity extends Activity {
	private TextView message,cancel,exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Touches outside the window do not close it, so the user has to choose one of the two
		// buttons.
		setFinishOnTouchOutside(false);
		setContentView(ResUtils.getResId(getApplicationContext(), "dialog_close", "layout"));
		Intent intent=getIntent();
		// getExtras() is null when the starting intent has no extras, and this call would then
		// throw. A missing "ori" key reads as 0.
		int ori=intent.getExtras().getInt("ori");
		WindowManager m = this.getWindowManager();
		// With ori 1 the window is 40% of the display in both directions: on a 1080x1920 display
		// that is 432 wide and 768 high. With ori 2 it is 55% wide and 20% high: on 1920x1080 that
		// is 1056 by 216. Any other value keeps the size the layout gives.
		if (ori==1) {
			Display d = m.getDefaultDisplay(); 
			android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); 
			p.height = (int) (d.getHeight() * 0.4); 
			p.width = (int) (d.getWidth() * 0.4);
			getWindow().setAttributes(p);
			getWindow().setGravity(Gravity.CENTER);
		}else if (ori==2) {
			Display d = m.getDefaultDisplay(); 
			android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); 
			p.height = (int) (d.getHeight() * 0.2); 
			p.width = (int) (d.getWidth() * 0.55);
			getWindow().setAttributes(p);
			getWindow().setGravity(Gravity.CENTER);
		}
		initView();
	}
	private void initView(){
		message=(TextView) findViewById(ResUtils.getResId(getApplicationContext(), "message_close", "id"));
		cancel=(TextView) findViewById(ResUtils.getResId(getApplicationContext(), "back", "id"));
		exit=(TextView) findViewById(ResUtils.getResId(getApplicationContext(), "close_back", "id"));
		message.setText(LangConfig.getInstance().findMessage("dialog_message"));
		message.setTextSize(20);
		cancel.setTextSize(20);
		cancel.setText(LangConfig.getInstance().findMessage("gameview.cannel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				FloatWindowSmallView.smallWindowLayout.setVisibility(View.VISIBLE);
			}
		});
		exit.setTextSize(20);
		exit.setText(LangConfig.getInstance().findMessage("gameview.exit"));
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(CloseActivity.this, FloatWindowService.class);
				stopService(i);
				// Stopping the service cancels its timer in onDestroy, so the refresh task does
				// not recreate the window after it is removed here.
				FloatMyWindowManager.removeSmallWindow(getApplicationContext());
				finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FloatWindowSmallView.smallWindowLayout.setVisibility(View.VISIBLE);
	}

}
