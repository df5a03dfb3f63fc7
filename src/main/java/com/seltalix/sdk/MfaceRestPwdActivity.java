/*
 * Password-change form that checks the user name, the old password and the new password typed
 * twice, then calls GameviewHandlerUtils.changePassword. The server's message is shown whatever
 * the answer's code. On GameviewHandlerUtils.SUCCESS the screen returns Login_RestPwd "1", the
 * user name and the new password to its caller as RESULT_OK.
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

import com.skyme.util.ResUtils;

import org.json.JSONObject;

/**
 * Changes an account's password (account, old password, new password twice). Returns
 * Login_RestPwd, Login_Id and Login_Pw to the login screen.
 */
public class MfaceRestPwdActivity extends Activity implements View.OnClickListener {
	private EditText id, opw, pw, pw2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtils.getResId(this, "mface_resetpwd", "layout"));
		LangConfig lang = LangConfig.getInstance();
		id = (EditText) findViewById(ResUtils.getResId(this, "et_id", "id"));
		id.setHint(lang.findMessage("gameview.hit.userName"));
		opw = (EditText) findViewById(ResUtils.getResId(this, "et_opw", "id"));
		opw.setHint(lang.findMessage("gameview.hit.oldpwd"));
		pw = (EditText) findViewById(ResUtils.getResId(this, "et_pw", "id"));
		pw.setHint(lang.findMessage("gameview.hit.newpwd"));
		pw2 = (EditText) findViewById(ResUtils.getResId(this, "et_pw2", "id"));
		pw2.setHint(lang.findMessage("gameview.hit.pwd2"));
		Button submit = (Button) findViewById(ResUtils.getResId(this, "btn_rpwd", "id"));
		submit.setText(lang.findMessage("gameview.hit.resetpwd"));
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String userName = id.getText().toString().trim();
		// The new password is kept exactly as typed; only the blank checks below trim it.
		final String passWord = pw.getText().toString();
		String refused = null;
		// Checks run in order and only the first failure is shown: empty name; then a blank old or
		// new password, both reported with the same text; then a new password that differs from
		// its repeat.
		if (userName.length() == 0)
			refused = "gameview.username.not.empty";
		else if (opw.getText().toString().trim().length() == 0 || passWord.trim().length() == 0)
			refused = "gameview.password.not.empty";
		else if (!passWord.equals(pw2.getText().toString()))
			refused = "gameview.pwd.not.same";
		if (refused != null) {
			Toast.makeText(this, LangConfig.getInstance().findMessage(refused), Toast.LENGTH_LONG).show();
			return;
		}
		// The old password is read again from its field at send time, untrimmed.
		GameviewHandlerUtils.getInstance().changePassword(userName, opw.getText().toString(), passWord,
				new HandlerCallback<JSONObject>() {
					@Override
					public void run(JSONObject t) {
						// A null answer shows the generic error and returns nothing. The message
						// toast below appears for success and failure alike.
						if (t == null) {
							Toast.makeText(MfaceRestPwdActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(MfaceRestPwdActivity.this, t.optString("message"), Toast.LENGTH_LONG).show();
						if (t.optInt("code") == GameviewHandlerUtils.SUCCESS) {
							Intent data = new Intent();
							// This result carries the flag string "1" rather than the Login_Json
							// answer that registration returns.
							data.putExtra("Login_RestPwd", "1");
							data.putExtra("Login_Id", userName);
							data.putExtra("Login_Pw", passWord);
							setResult(RESULT_OK, data);
							finish();
						}
					}
				});
	}
}
