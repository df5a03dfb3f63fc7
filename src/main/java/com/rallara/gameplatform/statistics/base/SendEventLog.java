/*
 * Sends a statistics event to the server, activating the device first when needed, then drains
 * stored logs. sendToServer builds a LogRequest from the event. mSendToServer checks the stored
 * uid, and when it is empty sends an ActiveRequest first and sends the log only after that
 * succeeds. Each successful send starts or continues a drain that sends stored records one by one,
 * up to 20 per drain. Failed fresh events are saved through saveLogByteData, while failed stored
 * records are not saved again. mEvnetId, logRequest and isFromStore are shared across calls and
 * callbacks, so a new call overwrites what pending callbacks read.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;
import android.util.Log;

import com.rallara.gameplatform.statistics.RallaRaGA;
import com.rallara.gameplatform.statistics.base.info.GameInfo;
import com.rallara.gameplatform.statistics.base.info.LocationInfo;
import com.rallara.gameplatform.statistics.base.info.LogInfo;
import com.rallara.gameplatform.statistics.base.info.MetaData;
import com.rallara.gameplatform.statistics.base.info.ServiceInfo;
import com.rallara.gameplatform.statistics.base.stroe.DBStore;
import com.rallara.gameplatform.statistics.util.GFunction;
import com.valdavik.kit.protocolbase.NetDataCallBack;
import com.valdavik.kit.protocolbase.NetDataEngine;
import com.valdavik.kit.protocolbase.ResponseData;
import com.valdavik.kit.protocolbase.ResponseErrorInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SendEventLog {

	private String mEvnetId;
	private String mEventValue;
	private Context context;
	private static final int ACTIVITYOK = 1;
	private static final int ACTIVITYERROR = 2;
	private static final int SENDLOGOK = 3;
	private static final int SENDLOGERROR = 4;
	/**
	 * Limit on stored records sent in one drain; sendStoreToServer resets the counter that is
	 * checked against it.
	 */
	private static final long mMaxSendRecords = 20;
	private static final String sdkUrl = "http://gather.stats.example/statisdk/portal01";
	private byte[] curStroeData;
	private GameInfo mGameInfo;
	private LogRequest logRequest;
	private boolean isFromStore = false;
	private int mSendStoreRecordCount = 0;

	public SendEventLog(Context context) {
		this.context = context;
	}

	/**
	 * mGameInfo must be set before createDataCollection, because that method reads it and assigns
	 * the logRequest that mSendToServer sends.
	 */
	public void sendToServer(String evnetId, String eventValue) {
		isFromStore = false;
		mEvnetId = evnetId;

		mEventValue = eventValue;

		mGameInfo = new MetaData(context).createGameInfo();
		createDataCollection();
		mSendToServer(context, evnetId, eventValue, null);

	}

	public void sendStoreToServer() {
		isFromStore = true;
		mSendStoreRecordCount = 0;
		sendStoreLogs();
	}

	/**
	 * A stored record is sent only while records remain and the network is connected. An empty
	 * record is skipped by calling again without counting it. After 20 counted sends, further
	 * calls do nothing until sendStoreToServer resets the count.
	 */
	private void sendStoreLogs() {
		if ((DBStore.getInstance(context).getRecordCound() > 0)
				&& GFunction.isNetworkConnected(context)) {
			if (mSendStoreRecordCount < mMaxSendRecords) {
				curStroeData = DBStore.getInstance(context).getNextLog();
				if (curStroeData.length > 0) {
					mSendStoreRecordCount += 1;
					mEvnetId = "saved data";
					mEventValue = "";
					mGameInfo = new MetaData(context).createGameInfo();
					// A stored record is rebuilt with no data source and its saved bytes instead
					// of a fresh DataCollection.
					logRequest = new LogRequest(context, null, mGameInfo,
							isFromStore, curStroeData);
					mSendToServer(context, "", "", curStroeData);
				} else
					sendStoreLogs();

			}
		}
	}

	private void mSendToServer(final Context context, String evnetId,
			String eventValue, byte[] curStroeData) {
		// The request is copied to a final local so the callbacks keep this one even if a later
		// call replaces the field.
		final LogRequest logRequest = this.logRequest;

		ServiceInfo serviceInfo = new ServiceInfo(context);
		// An empty uid means not yet activated: the activation request goes first, and only its
		// success sends the log.
		if (serviceInfo.uid.equals("")) {
			NetDataEngine mDataEngine = new NetDataEngine(new NetDataCallBack() {

				@Override
				public void onResult(ResponseData aData) {
					mSendLog(logRequest);
				}

				@Override
				public void onError(ResponseErrorInfo aErrorInfo) {
					if (RallaRaGA.isDebugMode)
						Log.d(context.getPackageName(), "ACTIVITY ERROR");
					// Only a fresh event is saved on failure; a stored record is left to the
					// store.
					if (!isFromStore) {
						logRequest.saveLogByteData();
						if (RallaRaGA.isDebugMode)
							Log.d(context.getPackageName(), mEvnetId
									+ " event send failed,data have saved!");
					}
				}

				@Override
				public void onProtocolError(ResponseData aData) {
					if (RallaRaGA.isDebugMode)
						Log.d(context.getPackageName(), "ACTIVITY ERROR");
					if (!isFromStore) {
						logRequest.saveLogByteData();
						if (RallaRaGA.isDebugMode)
							Log.d(context.getPackageName(), mEvnetId
									+ " event send failed,data have saved!");
					}
				}
			}, context);
			DataCollection dataCollection = new DataCollection(context);
			dataCollection.setGameInfo(mGameInfo);
			ActiveRequest request = new ActiveRequest(context, dataCollection,
					mGameInfo, curStroeData);
			request.setmUrl(sdkUrl);
			mDataEngine.setmRequest(request);
			ActiveResponse activeResponse = new ActiveResponse(context);
			mDataEngine.setmResponse(activeResponse);
			mDataEngine.connection();
		} else {
			mSendLog(logRequest);
		}
	}

	private void mSendLog(final LogRequest logRequest) {
		NetDataEngine mDataEngine = new NetDataEngine(new NetDataCallBack() {

			@Override
			public void onResult(ResponseData aData) {
				if (RallaRaGA.isDebugMode)
					Log.d(context.getPackageName(), mEvnetId + " event send ok!");

				// After a fresh event succeeds, a new drain of stored logs starts; after a stored
				// record succeeds, the next one is sent.
				if (!isFromStore)
					sendStoreToServer();
				else {
					sendStoreLogs();
				}
			}

			@Override
			public void onError(ResponseErrorInfo aErrorInfo) {
				if (RallaRaGA.isDebugMode)
					Log.d(context.getPackageName(), mEvnetId
							+ " event send failed,data have saved!");

				if (!isFromStore)
					logRequest.saveLogByteData();
			}

			@Override
			public void onProtocolError(ResponseData aData) {
				if (RallaRaGA.isDebugMode)
					Log.d(context.getPackageName(), mEvnetId
							+ " event send failed,data have saved!");

				if (!isFromStore)
					logRequest.saveLogByteData();
			}
		}, context);
		logRequest.setmUrl(sdkUrl);
		mDataEngine.setmRequest(logRequest);
		LogResponse response = new LogResponse(context);
		mDataEngine.setmResponse(response);
		mDataEngine.connection();
	}

	/**
	 * Builds the request from the current event id, event value and game info, with a UTC
	 * timestamp and an empty LocationInfo.
	 */
	private void createDataCollection() {
		LogInfo logInfo = new LogInfo();
		logInfo.setLogTime(getUTCTimeMillis());
		logInfo.setEventId(mEvnetId);
		logInfo.setEventValue(mEventValue);

		LocationInfo mLocationInfo = new LocationInfo();

		DataCollection dataCollection = new DataCollection(context);
		dataCollection.setGameInfo(mGameInfo);
		dataCollection.setLogInfo(logInfo);
		dataCollection.setLocationInfo(mLocationInfo);
		logRequest = new LogRequest(context, dataCollection, mGameInfo,
				isFromStore, null);
	}

	// 获取UTC时间
	public static long getUTCTimeMillis() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// In a UTC calendar both offsets are 0, so nothing is subtracted and the result equals the
		// current epoch milliseconds.
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

		return cal.getTimeInMillis();
	}

	private static final DateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Synchronized because one shared static formatter has its time zone switched between parse
	 * and format. For example, an input at 08:30 in a UTC+8 default zone formats as 00:30. A parse
	 * failure returns null.
	 */
	public static synchronized String getGMTTime(String localTime) {
		Date date;
		String gmtTime = null;
		try {
			format.setTimeZone(TimeZone.getDefault());
			date = format.parse(localTime);
			format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			gmtTime = format.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return gmtTime;
	}
}
