/*
 * Holds the current player's account ID, name and type, server, role and level as process-wide
 * static state. Every setter overwrites one shared value and every getter reads it back, so
 * whatever code sets a value last is what all readers see. Strings start as "" and the level as 0
 * until set, and no setter checks for null.
 */
package com.rallara.gameplatform.statistics.base.info;

public class AccountInfo {
	private static String mAccountID = "";
	private static String mAccountName = "";
	private static String mAccountType = "";
	private static String mServerID = "";
	private static String mRoleID = "";
	private static String mRoleName = "";
	private static int mLevel = 0;

	public static String getAccountID() {
		return mAccountID;
	}

	public static void setAccountID(String accid) {
		AccountInfo.mAccountID = accid;
	}

	public static String getAccountName() {
		return mAccountName;
	}

	public static void setAccountName(String mAccountName) {
		AccountInfo.mAccountName = mAccountName;
	}

	public static String getAccountType() {
		return mAccountType;
	}

	public static void setAccountType(String accoutType) {
		AccountInfo.mAccountType = accoutType;
	}

	public static String getServerID() {
		return mServerID;
	}

	public static void setServerID(String serverid) {
		AccountInfo.mServerID = serverid;
	}

	public static String getRoleID() {
		return mRoleID;
	}

	public static void setRoleID(String roleid) {
		AccountInfo.mRoleID = roleid;
	}

	public static String getRoleName() {
		return mRoleName;
	}

	public static void setRoleName(String roleName) {
		AccountInfo.mRoleName = roleName;
	}

	public static int getLevel() {
		return mLevel;
	}

	public static void setLevel(int level) {
		AccountInfo.mLevel = level;
	}

	/**
	 * Although an instance method, it prints only the static fields. The channel account, gender
	 * and age slots are always empty, and the account ID and name appear under the labels
	 * mGameAccID and mGameAccName.
	 */
	@Override
	public String toString() {
		return "AccountInfo [mChannelAccID=" + "" + ", mChannelAccName="
				+ "" + ", mGameAccID=" + mAccountID
				+ ", mGameAccName=" + mAccountName + ", mServerID="
				+ mServerID + ", mRoleID=" + mRoleID + ", mRoleName="
				+ mRoleName + ", mGender=" + "" + ", mLevel=" + mLevel
				+ ", mAge=" + "" + "]";
	}

	
}
