/*
 * Carries the game's app ID, app key, company ID, version and channel ID as a serializable value
 * object, which MetaData.createGameInfo fills from the manifest and package data.
 */
package com.rallara.gameplatform.statistics.base.info;

import java.io.Serializable;

public class GameInfo implements Serializable {

	/**
	 * An explicit value means Java serialization checks against 1 rather than a value computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	public final static String GAME_INFO = "fl_sdk_gameInfo";

	private String mAppId;
	private String mAppKey;
	private String mCompanyId;
	private String mGameVersion;
	/**
	 * "-1" means no channel. MetaData keeps this value when neither the raw channel file nor the
	 * coop ID meta-data supplies one.
	 */
	private String mChannelId = "-1";// 渠道 （默认为 －1）

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public void setAppKey(String mAppKey) {
		this.mAppKey = mAppKey;
	}

	public String getCompanyId() {
		return mCompanyId;
	}

	public void setCompanyId(String mCompanyId) {
		this.mCompanyId = mCompanyId;
	}

	public String getGameVersion() {
		return mGameVersion;
	}

	public void setGameVersion(String mGameVersion) {
		this.mGameVersion = mGameVersion;
	}

	public String getChannelId() {
		return mChannelId;
	}

	public void setChannelId(String channelId) {
		this.mChannelId = channelId;
	}
	

	@Override
	public String toString() {
		return "GameInfo [mAppId=" + mAppId + ", mAppKey=" + mAppKey
				+ ", mCompanyId=" + mCompanyId + ", mGameVersion="
				+ mGameVersion + ", mChannelId=" + mChannelId + "]";
	}
	
}
