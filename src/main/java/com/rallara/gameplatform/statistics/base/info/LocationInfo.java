package com.rallara.gameplatform.statistics.base.info;

/**
 * Network and GPS location of a log; nothing fills them yet, so both are sent empty.
 */
public class LocationInfo {
	private String mNet = "";
	private String mGPS = "";

	public String getNet() {
		return mNet;
	}

	public String getGPS() {
		return mGPS;
	}
}
