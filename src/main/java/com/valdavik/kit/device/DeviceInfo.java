package com.valdavik.kit.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Phone identifiers; each is null when the phone or the permission does not give it.
 */
public class DeviceInfo {

	public static String initIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String initIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}
}
