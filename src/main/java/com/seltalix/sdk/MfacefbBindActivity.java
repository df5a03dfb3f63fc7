/*
 * Links the Facebook user of the current access token to an account given by user name and
 * password. onClick checks both fields and that an unexpired Facebook token exists, then calls
 * bindPlatform with platform "facebook" and the token's user id. A successful answer is returned
 * as Login_Json with fblogin true. A null answer or any other code shows a toast and leaves the
 * screen open.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.skyme.util.ResUtils;

import org.json.JSONObject;

/**
 * Binds the current Facebook session to an existing account (id and password), so that a Facebook
 * login reaches that account. Returns its login (Login_Json, fblogin) to the login screen.
 */
public class MfacefbBindActivity extends Activity implements View.OnClickListener {
	private EditText id, pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtils.getResId(this, "mface_facebookbind", "layout"));
		LangConfig lang = LangConfig.getInstance();
		id = (EditText) findViewById(ResUtils.getResId(this, "et_id", "id"));
		id.setHint(lang.findMessage("gameview.hit.userName"));
		pw = (EditText) findViewById(ResUtils.getResId(this, "et_pw", "id"));
		pw.setHint(lang.findMessage("gameview.hit.pwd"));
		Button bind = (Button) findViewById(ResUtils.getResId(this, "btn_fbbind", "id"));
		bind.setText(lang.findMessage("facebook.bind"));
		bind.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String userName = id.getText().toString().trim();
		String passWord = pw.getText().toString();
		// Read on each click, so a Facebook login made after this screen opened is still seen.
		AccessToken session = AccessToken.getCurrentAccessToken();
		String refused = null;
		// The session is checked last, so a missing name or password is reported before a missing
		// Facebook login. Past this chain the session is non-null when getUserId is called below.
		if (userName.length() == 0)
			refused = "gameview.username.not.empty";
		else if (passWord.trim().length() == 0)
			refused = "gameview.password.not.empty";
		else if (session == null || session.isExpired())
			refused = "facebook.not.login";
		if (refused != null) {
			Toast.makeText(this, LangConfig.getInstance().findMessage(refused), Toast.LENGTH_LONG).show();
			return;
		}
		GameviewHandlerUtils.getInstance().bindPlatform(userName, passWord, "facebook", session.getUserId(),
				new HandlerCallback<JSONObject>() {
					@Override
					public void run(JSONObject t) {
						if (t == null) {
							Toast.makeText(MfacefbBindActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
						} else if (t.optInt("code") == GameviewHandlerUtils.SUCCESS) {
							Intent data = new Intent();
							data.putExtra("Login_Json", t.toString());
							// Unlike the other forms, no user name or password is returned, only
							// the answer JSON and the boolean fblogin extra.
							data.putExtra("fblogin", true);
							setResult(RESULT_OK, data);
							finish();
						} else {
							Toast.makeText(MfacefbBindActivity.this, t.optString("message"), Toast.LENGTH_LONG).show();
						}
					}
				});
	}
}
