/*
 * Takes a snapshot of device facts when constructed and exposes them through getters. It covers
 * locale and language, a root check, SIM provider, Wi-Fi MAC, IMEI and IMSI, model and brand,
 * phone type, OS version, a platform code and screen size. Strings start as "", so a failed lookup
 * leaves an empty value rather than null. getWifiMac and getLocalIpAddressV4 are static and need
 * no instance.
 */
package com.rallara.gameplatform.statistics.base.info;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valdavik.kit.device.DeviceInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class MobileInfo {

	private Context mContext;

	public MobileInfo(Context context) {

		// The country code must be set before language(), which reads it to choose the Chinese
		// script variant.
		mCountryCode = Locale.getDefault().getCountry().toLowerCase();
		mLang = this.language();
		mDvid = "";
		mBrandName = "";
		mDtn = "";
		mIMEI = "";
		mIMSI = "";

		mSerial = "";

		mIdfa = "";
		mIdfv = "";

		mServiceProvider = 0;
		mScreenResolution = "";
		mIMEI = "";
		mDtn = "";
		mIMSI = "";
		mMacAddr = "";
		mScreenResolution = "";
		mMachine = "";
		mOSName = "Android";
		mOSVersion = "";
		mOsCode = "";
		// isRoot and language run before mContext is assigned because they use only the file
		// system and the default locale. initData needs the context, so it comes last.
		mJailbreak = isRoot() ? 1 : 0;

		mContext = context;

		this.initData();

	}

	/**
	 * Returns the default locale's language code, except that "zh" becomes "zh-hans" for country
	 * "cn" and "zh-hant" for any other country; for example, zh_TW gives "zh-hant".
	 */
	private String language() {

		@SuppressWarnings("static-access")
		String retValue = Locale.getDefault().getLanguage();
		if (retValue.equals("zh")) {
			if (mCountryCode.equals("cn")) {
				retValue = "zh-hans";
			} else {
				retValue = "zh-hant";
			}
		}
		return retValue;
	}

	private String mCountryCode;
	private String mLang;
	private int mServiceProvider;
	private String mMacAddr;
	private String mIMEI;
	private String mIMSI;
	private String mDtn;
	private String mBrandName;
	private String mSerial;
	private String mDvid;
	private String mIdfa;
	private String mIdfv;
	private String mScreenResolution;
	private String mMachine;
	private String mOSName;
	private String mOSVersion;
	private String mOsCode;
	private int mJailbreak;

	private void initData() {

		this.mServiceProvider = SimCardType.getSimCard(mContext);
		this.mMacAddr = getWifiMac(mContext);

		// One try covers every lookup, so an exception partway through leaves each later field at
		// its "" default. The provider and MAC are also fetched once before the try.
		try {
			this.mServiceProvider = SimCardType.getSimCard(mContext);
			this.mMacAddr = getWifiMac(mContext);
			this.mIMEI = DeviceInfo.initIMEI(mContext);
			this.mIMEI = this.mIMEI == null ? "" : this.mIMEI;
			this.mIMSI = DeviceInfo.initIMSI(mContext);
			this.mIMSI = this.mIMSI == null ? "" : this.mIMSI;
			this.mDtn = android.os.Build.MODEL == null ? ""
					: android.os.Build.MODEL;
			this.mBrandName = android.os.Build.BRAND == null ? ""
					: android.os.Build.BRAND;
			this.mOsCode = getPlatformID();

			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Concatenating with "" turns a null device ID or SIM serial into the text "null"
			// rather than "".
			this.mDvid = tm.getDeviceId() + "";

			this.mSerial = tm.getSimSerialNumber() + "";

			// A phone type not listed here leaves mMachine at its "" default, the same result as
			// PHONE_TYPE_NONE.
			switch (tm.getPhoneType()) {
			case (TelephonyManager.PHONE_TYPE_GSM):
				this.mMachine = "GSM";
				break;
			case (TelephonyManager.PHONE_TYPE_CDMA):
				this.mMachine = "CDMA";
				break;
			case (TelephonyManager.PHONE_TYPE_SIP):
				this.mMachine = "SIP";
				break;
			case (TelephonyManager.PHONE_TYPE_NONE):
				this.mMachine = "";
				break;
			default:
				break;
			}

			this.mOSVersion = android.os.Build.VERSION.RELEASE;
			this.mOSVersion = this.mOSVersion == null ? "" : this.mOSVersion;

			DisplayMetrics dm = mContext.getApplicationContext().getResources()
					.getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			// Stored as "width,height" in pixels, for example "1080,1920".
			this.mScreenResolution = new StringBuilder(String.valueOf(width))
					.append(",").append(height).toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefixes "1000" to the digits of the SDK level, so SDK "19" gives "100019".
	 */
	private String getPlatformID() {
		return "1000" + getSdkStr(Build.VERSION.SDK);
	}

	/**
	 * Keeps only the characters '0' to '9' in order, so "19" stays "19" and an empty string gives
	 * "".
	 */
	private static String getSdkStr(String str) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				b.append(c);
			}
		}
		return b.toString();
	}

	// =========================getter==================================

	public String getOsCode() {
		return mOsCode;
	}

	public String getScreenResolution() {
		return mScreenResolution;
	}

	public String getLanguage() {
		return mLang;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public int getServiceProvider() {
		return mServiceProvider;
	}

	public String getMacAddr() {
		return mMacAddr;
	}

	public String getIMEI() {

		return mIMEI;

	}

	public String getIMSI() {
		return mIMSI;
	}

	public String getDtn() {
		return mDtn;
	}

	public String getBrandName() {
		return mBrandName;
	}

	public String getSerial() {
		return mSerial;
	}

	public String getIdfv() {
		return mIdfv;
	}

	public String getIdfa() {
		return mIdfa;
	}

	public String getMachine() {
		return mMachine;
	}

	public String getOS() {
		return mOSName;
	}

	public String getOSVersion() {
		return mOSVersion;
	}

	public String getDvid() {
		return mDvid;
	}

	public int getJailbreak() {
		return mJailbreak;
	}

	/**
	 * Returns "" when there is no connection info, no MAC address or any exception, so callers
	 * never get null.
	 */
	public static String getWifiMac(Context iContext) {
		try {
			String s = "";
			WifiManager wifiManager = (WifiManager) iContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				s = "";
			} else if (wifiInfo.getMacAddress() == null) {
				s = "";
			} else {
				s = wifiInfo.getMacAddress();
			}
			return s;
		} catch (Exception e) {

			return "";
		}

	}

	/**
	 * Reports root when an su binary exists in /system/bin or /system/xbin. Any exception counts
	 * as not rooted.
	 */
	public boolean isRoot() {
		boolean r = false;
		try {
			if ((new File("/system/bin/su")).exists() == true) {
				r = true;
			} else if ((new File("/system/xbin/su")).exists() == true) {
				r = true;
			} else {
				r = false;
			}
		} catch (Exception e) {
			r = false;
		}
		return r;
	}

	/**
	 * 获取本机的内网地址
	 */
	public static String getLocalIpAddressV4() {
		// Scans interfaces in the order the system lists them and returns the first non-loopback
		// IPv4 address. An empty result means none was found, and a SocketException gives the text
		// "ip is error".
		String ip = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						ip = inetAddress.getHostAddress().toString();
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			ip = "ip is error";
		}
		return ip;
	}

	@Override
	public String toString() {
		return "MobileInfo [mCountryCode=" + mCountryCode + ", mLang=" + mLang
				+ ", mServiceProvider=" + mServiceProvider + ", mMacAddr="
				+ mMacAddr + ", mIMEI=" + mIMEI + ", mIMSI=" + mIMSI
				+ ", mDtn=" + mDtn + ", mBrandName=" + mBrandName + ", mSerial="
				+ mSerial + ", mDvid=" + mDvid + ", mIdfa=" + mIdfa + ", mIdfv="
				+ mIdfv + ", mScreenResolution=" + mScreenResolution
				+ ", mMachine=" + mMachine + ", mOSName=" + mOSName
				+ ", mOSVersion=" + mOSVersion + ", mOsCode=" + mOsCode
				+ ", mJailbreak=" + mJailbreak + "]";
	}

	
}
