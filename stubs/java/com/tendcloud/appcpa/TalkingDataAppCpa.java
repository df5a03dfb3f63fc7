/*
 * Stand-in for the TalkingData AppCPA SDK (TalkingDataAppCpa), an attribution service that can't be
 * reached here. It keeps the account id of the latest login.
 */
package com.tendcloud.appcpa;

public class TalkingDataAppCpa {
	private static String accountId;

	public static synchronized void onLogin(String id) {
		accountId = id;
	}
}
