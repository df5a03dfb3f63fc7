/*
 * Keeps three strings (resource update time, active time and uid) in the private preferences file
 * "statistics_serviceInfo". An instance loads them when constructed, ReloadServiceInfo refreshes
 * them and writeServiseInfo saves them back.
 */
package com.rallara.gameplatform.statistics.base.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ServiceInfo {

	public String resourceUpdateTime = "";

	public String activeTime = "";

	public String uid = "";

	public ServiceInfo(Context context) {

		readServiseInfo(context, this);
	}

	public void ReloadServiceInfo(Context context) {

		readServiseInfo(context, this);
	}

	/**
	 * Only non-empty fields are written, so setting a field to "" never clears the stored value.
	 * commit writes synchronously before returning.
	 */
	public void writeServiseInfo(Context context) {

		SharedPreferences pref = getShareUserPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		if (!TextUtils.isEmpty(activeTime)) {
			editor.putString("activeTime", activeTime);
		}

		if (!TextUtils.isEmpty(resourceUpdateTime)) {
			editor.putString("resourceUpdateTime", resourceUpdateTime);
		}

		if (!TextUtils.isEmpty(uid)) {
			editor.putString("uid", uid);
		}

		editor.commit();

	}

	/**
	 * Fills the instance passed in rather than this one, and each missing key becomes "".
	 */
	public void readServiseInfo(Context context, ServiceInfo serviceInfo) {

		SharedPreferences pref = getShareUserPreferences(context);
		serviceInfo.activeTime = pref.getString("activeTime", "");
		serviceInfo.resourceUpdateTime = pref.getString("resourceUpdateTime",
				"");

		serviceInfo.uid = pref.getString("uid", "");
	}

	public static SharedPreferences getShareUserPreferences(Context context) {

		return context.getSharedPreferences("statistics_serviceInfo",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads straight from preferences, so it returns the last committed uid rather than an unsaved
	 * instance field.
	 */
	public static String getUid(Context context) {
		return getShareUserPreferences(context).getString("uid", "");
	}
	
	public String getActiveTime(Context context){
		SharedPreferences p = getShareUserPreferences(context);
		return p.getString("activeTime","");
	}

}
