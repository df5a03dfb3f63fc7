/*
 * Holds the device, service, game, location and log data that a request body is built from, all
 * tied to one Context. Service and mobile info are created from that context on first use. Game,
 * location and log info exist only once set and stay null otherwise.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;

import com.rallara.gameplatform.statistics.base.info.GameInfo;
import com.rallara.gameplatform.statistics.base.info.LocationInfo;
import com.rallara.gameplatform.statistics.base.info.LogInfo;
import com.rallara.gameplatform.statistics.base.info.MobileInfo;
import com.rallara.gameplatform.statistics.base.info.ServiceInfo;

/**
 * 统计请求所需的各类信息集合
 * 
 */
public class DataCollection {
	private ServiceInfo serviceInfo = null;

	private MobileInfo mobileInfo = null;

	/**
	 * No default is created; request building reads it directly, so it must be set before a
	 * request is built.
	 */
	private GameInfo mGameInfo = null;
	/**
	 * Null is allowed; the location section is then an empty object.
	 */
	private LocationInfo mLocationInfo = null;
	/**
	 * Null is allowed; the request then sends an empty logInfo section.
	 */
	private LogInfo mLogInfo = null;

	private Context mContext;

	@Override
	public String toString() {
		return "DataCollection [serviceInfo=" + serviceInfo + ", mobileInfo="
				+ mobileInfo + ", mGameInfo=" + mGameInfo
				+ ", mAccountInfo="
				+ ", mLocationInfo=" + mLocationInfo
				+ ", mLogInfo=" + mLogInfo + "]";
	}

	public DataCollection(Context context) {
		this.mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 获取服务信息，首次调用时创建
	 * 
	 * @return
	 */
	public ServiceInfo getServiceInfo() {
		// Setting null through setServiceInfo makes the next call create a fresh instance.
		if (serviceInfo == null) {
			serviceInfo = new ServiceInfo(mContext);
		}
		return serviceInfo;
	}
	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * 获取手机信息，首次调用时创建
	 * 
	 * @return
	 */
	public MobileInfo getMobileInfo() {
		// Lazily created from the stored context, the same way as getServiceInfo.
		if (mobileInfo == null) {
			mobileInfo = new MobileInfo(mContext);
		}
		return mobileInfo;
	}

	public void setMobileInfo(MobileInfo mobileInfo) {
		this.mobileInfo = mobileInfo;
	}

	public GameInfo getGameInfo() {
		return mGameInfo;
	}

	public void setGameInfo(GameInfo aGameInfo) {
		this.mGameInfo = aGameInfo;
	}

	
	public LocationInfo getLocationInfo() {
		return mLocationInfo;
	}

	public void setLocationInfo(LocationInfo mLocationInfo) {
		this.mLocationInfo = mLocationInfo;
	}

	public LogInfo getLogInfo() {
		return mLogInfo;
	}

	public void setLogInfo(LogInfo mLogInfo) {
		this.mLogInfo = mLogInfo;
	}

}
