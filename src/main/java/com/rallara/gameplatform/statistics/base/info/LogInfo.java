package com.rallara.gameplatform.statistics.base.info;

/**
 * One event as sent in logInfo: id, values as JSON text, and UTC time in ms.
 */
public class LogInfo {
	private long mLogTime;
	private String mEventId = "";
	private String mEventValue = "";

	public long getLogTime() {
		return mLogTime;
	}

	public void setLogTime(long logTime) {
		mLogTime = logTime;
	}

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String eventId) {
		mEventId = eventId;
	}

	public String getEventValue() {
		return mEventValue;
	}

	public void setEventValue(String eventValue) {
		mEventValue = eventValue;
	}
}
