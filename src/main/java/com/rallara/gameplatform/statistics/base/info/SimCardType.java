package com.rallara.gameplatform.statistics.base.info;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM's carrier.
 */
public class SimCardType {

	/**
	 * The SIM operator's MCC+MNC as a number (e.g. 46000), or 0 without a readable SIM.
	 */
	public static int getSimCard(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getSimOperator();
			return operator == null || operator.length() == 0 ? 0 : Integer.parseInt(operator);
		} catch (Exception e) {
			return 0;
		}
	}
}
