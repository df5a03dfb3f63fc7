/*
 * Reads the app's version name from the package manager and builds a device identifier as a small
 * JSON string. DeviceId builds that string once and keeps it in a static field for all later
 * calls.
 */
package com.dalvolin.gamemaster.engine.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 各种信息的获取工具类
 *
 */
public class InfoUtils {
	
	/**
	 * 获取应用版本
	 *
	 * @param context Context
	 * @return 应用版本，如"1.0"；获取失败返回null
	 */
	public static String getVersionName(Context context) {

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package manager reports no such package.
			return null;
		}
		return packInfo.versionName;
	}
		

	/**
	 * 设备的唯一标识
	 *
	 */
	public static class DeviceId {

        private static String deviceId;

        /**
         * 获取设备ID.<br/>
         * <p>
         * 返回的JSON格式：
         * 
         * <pre>
         * <code>
         * {
         *  device_id : deviceId,
         *  mac : macAddress
         * }
         * </code>
         * </pre>
         *
         * <p>
         * 其中macAddress可能缺失。
         *
         * @param context Context
         * @return 返回JSON字符串，作为设备标识
         */
        public static String get(Context context) {
            // The first result is cached with no lock, and a "{}" result from a failed build is
            // cached the same way.
            if (deviceId == null) {
                deviceId = build(context);
            }
            return deviceId;
        }

		/**
		 * 构造设备ID.<br/>
		 * <p>
		 * 返回的JSON格式：
		 * 
		 * <pre>
		 * <code>
		 * {
		 *  device_id : deviceId,
		 *  mac : macAddress
		 * }
		 * </code>
		 * </pre>
		 *
		 * <p>
		 * 其中macAddress可能缺失。
		 *
		 * @param context Context
		 * @return 返回JSON字符串，作为设备标识；出错时返回"{}"
		 */
		private static String build(Context context) {
			String result = "{}";
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String device_id = telephonyManager.getDeviceId();
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String mac = wm.getConnectionInfo().getMacAddress();
				// Fallback order: telephony device ID, then the Wi-Fi MAC, then ANDROID_ID. If
				// only the MAC is available, both fields hold it, for example
				// {"device_id":"m","mac":"m"}.
				if (TextUtils.isEmpty(device_id)) {
					device_id = mac;
				}
				if (TextUtils.isEmpty(device_id)) {
					device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				StringBuilder sb = new StringBuilder(512);
				sb.append('{');
				appendNameValueToStringBuilder(sb, "device_id", device_id);
				if (mac != null) {
					// appendNameValueToStringBuilder writes nothing for a null value, so the comma
					// is added only when a device_id entry was written.
					if (device_id != null) {
						sb.append(',');
					}
					appendNameValueToStringBuilder(sb, "mac", mac);
				}
				sb.append('}');
				result = sb.toString();
			} catch (Exception e) {
				result = "{}";
			}
			return result;
		}
		
		private static void appendNameValueToStringBuilder(StringBuilder sb, String name, String value) {
			if (value != null) {
				sb.append('\"');
				sb.append(name);
				sb.append("\":\"");
				// The value is inserted as is, with no JSON escaping.
				sb.append(value);
				sb.append('\"');
			}
		}
	}


}
