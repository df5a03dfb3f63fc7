/*
 * Holds static SDK details: a test flag, a log version that defaults to "00", and the SDK version
 * read from RallaRaGA.VERSIONCODE when the class loads.
 */
package com.rallara.gameplatform.statistics.base.info;

import com.rallara.gameplatform.statistics.RallaRaGA;

/**
 * SDK信息
 */
public class SdkInfo {

	private static int mTest = 0;
	private static String mLogVersion = "00";
	private static String mSDKVersion = RallaRaGA.VERSIONCODE;


	/**
	 * The flag is recomputed from RallaRaGA.isDebugMode on every call, so it returns 1 in debug
	 * mode and 0 otherwise, whatever was stored before.
	 */
	public static int getTest() {
		if(RallaRaGA.isDebugMode){
			mTest = 1;
		}else{
			mTest = 0;
		}
		return mTest;
	}

	public static String getLogVersion() {
		return mLogVersion;
	}

	public static void setLogVersion(String mLogVersion) {
		SdkInfo.mLogVersion = mLogVersion;
	}

	public static String getSDKVersion() {
		return mSDKVersion;
	}


	@Override
	public String toString() {
		return "MobileInfo [mTest=" + mTest + ", mLogVersion=" + mLogVersion
				+ ", mSDKVersion=" + mSDKVersion + "]";
	}

}
