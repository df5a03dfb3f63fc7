/*
 * Stand-in for the AppsFlyer SDK 4.x (AppsFlyerLib), an attribution service that can't be reached
 * here. It keeps the user id it is given.
 */
package com.appsflyer;

public class AppsFlyerLib {
	private static String appUserId;

	public static synchronized void setAppUserId(String id) {
		appUserId = id;
	}
}
