/*
 * Account form with two jobs, chosen by the Action extra: registering a new account, or turning
 * the device's stored guest into a named account. onClick validates the fields in a fixed order,
 * then sends either register or bindGuest through GameviewHandlerUtils, both with the same answer
 * handler. On success it returns the raw answer JSON with the user name and password as RESULT_OK,
 * which MfaceBindActivity passes on. On failure it shows the server's message and stays open.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.skyme.util.ResUtils;

import org.json.JSONObject;

/**
 * Registers a new account, or with extra Action=Binding turns this device's guest (prefs
 * data.guestId/guestPwd) into an account with the id and password given. Returns Login_Json,
 * Login_Id and Login_Pw to the login screen.
 */
public class MfaceRegActivity extends Activity implements View.OnClickListener {
	private EditText id, pw, pw2, email;
	/**
	 * True only when Action is exactly "Binding"; a missing extra gives false because equals is
	 * called on the literal.
	 */
	private boolean binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtils.getResId(this, "mface_register", "layout"));
		binding = "Binding".equals(getIntent().getStringExtra("Action"));
		LangConfig lang = LangConfig.getInstance();
		id = (EditText) findViewById(ResUtils.getResId(this, "et_id", "id"));
		id.setHint(lang.findMessage("gameview.hit.userName"));
		pw = (EditText) findViewById(ResUtils.getResId(this, "et_pw", "id"));
		pw.setHint(lang.findMessage("gameview.hit.pwd"));
		pw2 = (EditText) findViewById(ResUtils.getResId(this, "et_pw2", "id"));
		pw2.setHint(lang.findMessage("gameview.hit.pwd2"));
		email = (EditText) findViewById(ResUtils.getResId(this, "et_email", "id"));
		email.setHint(lang.findMessage("gameview.hit.email"));
		Button signup = (Button) findViewById(ResUtils.getResId(this, "btn_signup", "id"));
		signup.setText(lang.findMessage(binding ? "guest.bind" : "gameview.reg"));
		signup.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String userName = id.getText().toString().trim();
		// Unlike the name and e-mail, the password is not trimmed, so leading and trailing spaces
		// are kept and sent. Trimming is used only to reject an all-space password.
		final String passWord = pw.getText().toString();
		String mail = email.getText().toString().trim();
		// The first failing check wins: empty name, then blank password, then a mismatch with the
		// repeat field, then empty e-mail. For example, name "a" with passwords "x" and "y" shows
		// gameview.pwd.not.same even if the e-mail is also empty.
		String refused = null;
		if (userName.length() == 0)
			refused = "gameview.username.not.empty";
		else if (passWord.trim().length() == 0)
			refused = "gameview.password.not.empty";
		else if (!passWord.equals(pw2.getText().toString()))
			refused = "gameview.pwd.not.same";
		else if (mail.length() == 0)
			refused = "gameview.email.not.empty";
		if (refused != null) {
			Toast.makeText(this, LangConfig.getInstance().findMessage(refused), Toast.LENGTH_LONG).show();
			return;
		}
		// The private "data" preferences hold the guest's guestId and guestPwd, which are read for
		// bindGuest.
		final SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
		HandlerCallback<JSONObject> answer = new HandlerCallback<JSONObject>() {
			@Override
			public void run(JSONObject t) {
				if (t == null) {
					Toast.makeText(MfaceRegActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
				} else if (t.optInt("code") == GameviewHandlerUtils.SUCCESS) {
					// The guest credentials are removed only after the server accepts the binding,
					// so a refused binding leaves them in place for another try.
					if (binding)
						prefs.edit().remove("guestId").remove("guestPwd").commit();
					Intent data = new Intent();
					data.putExtra("Login_Json", t.toString());
					data.putExtra("Login_Id", userName);
					data.putExtra("Login_Pw", passWord);
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(MfaceRegActivity.this, t.optString("message"), Toast.LENGTH_LONG).show();
				}
			}
		};
		// Missing guest credentials are sent as empty strings, not null.
		if (binding)
			GameviewHandlerUtils.getInstance().bindGuest(prefs.getString("guestId", ""), prefs.getString("guestPwd", ""),
					userName, passWord, mail, answer);
		else
			GameviewHandlerUtils.getInstance().register(userName, passWord, mail, answer);
	}
}
