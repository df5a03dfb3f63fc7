/*
 * Builds a GameInfo from the app's own package data. Manifest meta-data supplies the app ID, app
 * key, company ID and coop ID, a raw resource named parent may supply the channel, and the package
 * version name fills the game version. Any exception while reading the manifest is swallowed, so
 * fields set before it keep their values and the rest stay at GameInfo defaults.
 */
package com.rallara.gameplatform.statistics.base.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.rallara.gameplatform.statistics.util.GLogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class MetaData {

	private Context aContext;

	public MetaData(Context context) {
		aContext = context;
	}

	public GameInfo createGameInfo() {
		GameInfo mgameInfo = new GameInfo();
		PackageManager pm = aContext.getPackageManager();

		try {

			PackageInfo info = pm.getPackageInfo(aContext.getPackageName(),
					PackageManager.GET_UNINSTALLED_PACKAGES);
			// AndroidManifest.xml 中application的节点
			ApplicationInfo appInfo = pm.getApplicationInfo(
					aContext.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 for a missing or non-int key, so 0 is stored as "" meaning
			// no ID. The same rule applies to the company ID below.
			int aid = appInfo.metaData.getInt("FLGAMESDK_APP_ID");
			if (aid == 0)
				mgameInfo.setAppId("");
			else
				mgameInfo.setAppId(Integer.toString(aid));
			String appKey = appInfo.metaData
					.getString("FLGAMESDK_APP_KEY");
			// Falls back to the FL_PARTNER_KEY entry, and if both keys are absent the app key
			// stays null.
			if (appKey == null)
				appKey = appInfo.metaData
						.getString("FL_PARTNER_KEY");
			mgameInfo.setAppKey(appKey);

			int icpid = appInfo.metaData.getInt("FLGAMESDK_COMPANY_ID");
			if (icpid == 0) {
				mgameInfo.setCompanyId("");
			} else
				mgameInfo.setCompanyId(Integer.toString(icpid));
			mgameInfo.setGameVersion(info.versionName);

			// The raw-resource channel wins, and the coop ID is consulted only when that lookup
			// yields "-1". For example, with no parent file and FLGAMESDK_COOP_ID=25 the channel
			// is "25", while a coop ID of 0 leaves "-1".
			String mChannelId = getChannelNum(aContext);
			if (mChannelId.equals("-1")) {
				String coopId = ""
						+ ((appInfo.metaData.get("FLGAMESDK_COOP_ID") == null || appInfo.metaData
								.get("FLGAMESDK_COOP_ID").equals("")) ? "-1"
								: appInfo.metaData.getInt("FLGAMESDK_COOP_ID"));
				if (!coopId.equals("0"))
					mChannelId = coopId;
			}
			mgameInfo.setChannelId(mChannelId);

		} catch (Exception e) {

		}

		// This runs after the try block, so it always replaces the version set above.
		// getAppVersionName yields "" rather than null when the name is empty or unreadable.
		mgameInfo.setGameVersion(getAppVersionName());

		return mgameInfo;

	}

	private String getAppVersionName() {
		String versionName = "";

		try {

			PackageManager packageManager = aContext.getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(
					aContext.getPackageName(), 0);

			versionName = packageInfo.versionName;

			if (TextUtils.isEmpty(versionName)) {

				versionName = "";

			}

		} catch (Exception e) {
			GLogUtils.d("flr", e.getMessage());

		}

		return versionName;

	}

	public static String getChannelNum(Context context) {
		String s = "-1";
		try {
			Resources resources = context.getResources();
			// Finds the host package's generated R.raw class by reflection to get the resource ID
			// of a raw file called parent. A missing class, field or file ends in the catch, which
			// returns "-1".
			Class<?> rs = Class.forName(context.getPackageName() + ".R$raw");
			Field file = rs.getField("parent");
			Integer fileid = (Integer) file.get(rs);
			InputStream in = resources.openRawResource(fileid.intValue());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, "UTF-8"));
			s = reader.readLine();
			reader.close();
			s = s.trim();
			GLogUtils.d("lyxparent", s + " " + s.length());
			// A leading minus sign is kept; otherwise one leading non-digit is stripped, so "x42"
			// becomes "42" while "42" and "-1" stay as they are. An empty or missing first line
			// makes trim or substring throw, which also yields "-1".
			if (!s.substring(0, 1).equals("-")) {
				char headchar = s.charAt(0);
				if (headchar > '9' || headchar < '0') {
					s = s.substring(1, s.length());
				}
			}
			GLogUtils.d("lyxparent", s + " " + s.length());
		} catch (Exception e) {
			s = "-1";
		}
		return s;
	}
}
