package com.seltalix.sdk;

/**
 * The logged-in member id as the login screen last gave it.
 */
public class SdkConfig {
	private static String idn;

	public static void initialIdn(String memberIdn) {
		idn = memberIdn;
	}
}
