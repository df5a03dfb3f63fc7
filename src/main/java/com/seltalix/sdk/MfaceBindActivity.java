/*
 * Settings screen opened from the login screen, with three buttons. The first opens the
 * guest-binding form (MfaceRegActivity in Binding mode). The second opens the Facebook-binding
 * form (MfacefbBindActivity). The third logs out of Facebook and clears the facebook_login
 * preference. Both forms are started for a result with request code 0, and any result intent they
 * return goes straight back to this screen's caller, so a binding that logs in reaches the login
 * screen in one step.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.skyme.util.ResUtils;

/**
 * The login screen's settings: bind the guest account, bind Facebook, log out of Facebook. A login
 * that a binding screen returns is passed on to the login screen.
 */
public class MfaceBindActivity extends Activity implements View.OnClickListener {
	/**
	 * Ids of the three buttons, looked up by name in onCreate and compared with the clicked view's
	 * id in onClick.
	 */
	private int bindGuestId, bindFbId, fbLogoutId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtils.getResId(this, "mface_setting", "layout"));
		bindGuestId = button("btn_bindguest", "guest.bind");
		bindFbId = button("btn_bindfb", "facebook.bind");
		fbLogoutId = button("btn_fblogout", "facebook.logout");
	}

	/**
	 * Looks the button up by resource name, labels it with the current language's text for key,
	 * registers this screen as its click listener and returns the id for onClick to match.
	 */
	private int button(String name, String key) {
		int id = ResUtils.getResId(this, name, "id");
		Button button = (Button) findViewById(id);
		button.setText(LangConfig.getInstance().findMessage(key));
		button.setOnClickListener(this);
		return id;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == bindGuestId) {
			Intent intent = new Intent(this, MfaceRegActivity.class);
			intent.putExtra("Action", "Binding");
			startActivityForResult(intent, 0);
		} else if (v.getId() == bindFbId) {
			startActivityForResult(new Intent(this, MfacefbBindActivity.class), 0);
		} else if (v.getId() == fbLogoutId) {
			// Ends the Facebook SDK session and records false under facebook_login in the default
			// preferences; commit writes synchronously before finish closes the screen.
			LoginManager.getInstance().logOut();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("facebook_login", false).commit();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned intent is passed on; a form left without setting a result sends none, so
		// this screen stays open. resultCode and data go through unchanged, and requestCode is not
		// checked because both forms use 0.
		if (data != null) {
			setResult(resultCode, data);
			finish();
		}
	}
}
