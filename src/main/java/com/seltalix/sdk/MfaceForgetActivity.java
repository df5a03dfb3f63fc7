/*
 * Forgotten-password form that checks the user name and e-mail are filled in, then passes both to
 * GameviewHandlerUtils.forgetPassword and shows the answer. The screen closes only when the
 * answer's code equals GameviewHandlerUtils.SUCCESS; any other answer leaves it open for another
 * try.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.skyme.util.ResUtils;

import org.json.JSONObject;

/**
 * Forgotten password: asks the server to send a new password to the account's e-mail and shows
 * its answer.
 */
public class MfaceForgetActivity extends Activity implements View.OnClickListener {
	private EditText id, email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResUtils.getResId(this, "mface_forget", "layout"));
		LangConfig lang = LangConfig.getInstance();
		id = (EditText) findViewById(ResUtils.getResId(this, "et_id", "id"));
		id.setHint(lang.findMessage("gameview.hit.userName"));
		email = (EditText) findViewById(ResUtils.getResId(this, "et_email", "id"));
		email.setHint(lang.findMessage("gameview.hit.email"));
		Button submit = (Button) findViewById(ResUtils.getResId(this, "btn_forget", "id"));
		submit.setText(lang.findMessage("gameview.submit"));
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both fields are trimmed, so input of only spaces counts as empty. The user name is
		// tested first, so with both fields empty the toast names the user name.
		String userName = id.getText().toString().trim();
		String mail = email.getText().toString().trim();
		if (userName.length() == 0 || mail.length() == 0) {
			Toast.makeText(this, LangConfig.getInstance().findMessage(userName.length() == 0
					? "gameview.username.not.empty" : "gameview.email.not.empty"), Toast.LENGTH_LONG).show();
			return;
		}
		GameviewHandlerUtils.getInstance().forgetPassword(userName, mail, new HandlerCallback<JSONObject>() {
			@Override
			public void run(JSONObject t) {
				// A null answer shows the generic gameview.data.err text; otherwise the answer's
				// message field is shown, and optString gives an empty string when it is missing.
				Toast.makeText(MfaceForgetActivity.this, t == null ? LangConfig.getInstance().findMessage("gameview.data.err")
						: t.optString("message"), Toast.LENGTH_LONG).show();
				if (t != null && t.optInt("code") == GameviewHandlerUtils.SUCCESS)
					finish();
			}
		});
	}
}
