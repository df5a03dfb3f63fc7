package com.seltalix.sdk;

import android.os.Bundle;

/**
 * Told of a finished login: the bundle holds the login answer's data fields as Strings (Token,
 * MemberIDN, LoginID, ...) and "fblogin".
 */
public interface LoginCallback {
	public void onSuccess(Bundle bundle);
}
