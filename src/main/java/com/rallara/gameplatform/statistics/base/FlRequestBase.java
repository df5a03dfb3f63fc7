/*
 * Builds the JSON body of a statistics request from the DataCollection, the static AccountInfo and
 * SdkInfo, and an optional commandInfo section supplied by a subclass, then checks the configured
 * IDs before returning bytes. A request either rebuilds its body now or restores bytes stored
 * earlier through SimpleCipher.decompressAfterdecrypt. encode and saveLogByteData pass the body
 * through SimpleCipher.ecryptAfterCompressData. The section builders copy several IDs into fields
 * that chekcNeedFields reads afterwards, so the check sees current values only after
 * buildDataBytes has run those builders.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallara.gameplatform.statistics.RallaRaGA;
import com.rallara.gameplatform.statistics.base.info.AccountInfo;
import com.rallara.gameplatform.statistics.base.info.GameInfo;
import com.rallara.gameplatform.statistics.base.info.LocationInfo;
import com.rallara.gameplatform.statistics.base.info.LogInfo;
import com.rallara.gameplatform.statistics.base.info.MobileInfo;
import com.rallara.gameplatform.statistics.base.info.SdkInfo;
import com.rallara.gameplatform.statistics.base.info.ServiceInfo;
import com.rallara.gameplatform.statistics.base.stroe.DBStore;
import com.valdavik.kit.file.FileUtil;
import com.valdavik.kit.protocolbase.RequestData;
import com.valdavik.kit.secret.SimpleCipher;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses set mAction in their constructor. buildDataBytes produces nothing while it is null,
 * and getCommandInfo may return null to leave out the commandInfo section.
 */
public abstract class FlRequestBase extends RequestData {
	/** 游戏AppKey */
	private String mAppkey = "";
	/** 游戏AppId */
	private String mAppid = "";
	/** 游戏CompanyId */
	private String mCompanyid = "";
	/** 渠道id */
	private String mChannelID = "";
	/** 用户id */
	private String mAccountId = "";
	/** 区服id */
	private String mServerId = "";
	/** 事件id */
	private String mEventId = "";

	/**
	 * Holds the last validation text that chekcNeedFields showed in a toast.
	 */
	private String mMessage = "";

	private Handler handler;

	public DataCollection dataSource = null;

	/**
	 * When true, the body is restored from curStroeData instead of being rebuilt.
	 */
	private boolean isFromStore;

	private Context context;

	private byte[] curStroeData;

	/**
	 * The gameInfo argument is not kept here; game data is always read through
	 * dataSource.getGameInfo().
	 */
	public FlRequestBase(Context context, DataCollection dataSource,
			GameInfo gameInfo, boolean isFromStore, byte[] curStroeData) {
		this.dataSource = dataSource;
		this.isFromStore = isFromStore;
		this.context = context;
		this.curStroeData = curStroeData;
	}

	@Override
	public String getServerUrl() {
		return mUrl;
	}

	@Override
	public byte[] encode() {
		// A null body gives a null result. That happens after a failed build, a failed check or
		// stored bytes that could not be restored.
		byte[] data = getDataBytes();
		if (data != null) {
			return SimpleCipher.ecryptAfterCompressData(data);
		}else {
			return null;
		}
	}

	public void saveLogByteData() {
		// Always rebuilds from current data, whatever isFromStore says, and hands the transformed
		// bytes to DBStore.
		DBStore.getInstance(context).addOneLog(
				SimpleCipher.ecryptAfterCompressData(buildDataBytes()));
	}

	@Override
	public byte[] getDataBytes() {
		byte[] bs = null;
		if (isFromStore) {
			try {
				// A failure to restore the stored bytes is swallowed and leaves bs null.
				bs = SimpleCipher.decompressAfterdecrypt(curStroeData);
			} catch (Exception e) {
			}
		} else {
			bs = buildDataBytes();
		}
		return bs;
	}

	public byte[] buildDataBytes() {
		byte[] bs = null;
		if (mAction != null) {
			try {
				JSONObject holder = new JSONObject();
				// Section order matters: the game, account and log builders fill the fields that
				// chekcNeedFields reads further down.
				holder = getHead(holder);
				holder.put("serviceInfo", getServiceJson());
				holder.put("mobileInfo", getMobileJson());

				holder.put("gameInfo", getGameInfoJson());
				holder.put("sdkInfo", getSdkInfoJson());
				holder.put("accountInfo", getAccountInfoJson());
				holder.put("locationInfo", getLocationInfoJson());
				holder.put("logInfo", getLogInfoJson());

				JSONObject tCommandInfo = getCommandInfo();
				if (tCommandInfo != null) {
					holder.put("commandInfo", tCommandInfo);
				}

				// 报文过长时不打印，改为写入缓存文件
				if (holder.toString().length() < 4000) {
					if (RallaRaGA.isPrintHttpData) {
						Log.d("FlRequest", holder.toString());
					}
				} else {
					// A body of 4000 characters or more is not logged. It is written as UTF-8 to
					// the cache file under the save path instead, and is still returned if the
					// check passes.
					FileUtil.createNewFile(FileUtil.getSavePath() + "cache",
							holder.toString().getBytes("UTF-8"));
				}

				// A failed check yields null, so getDataBytes and encode also return null.
				if (chekcNeedFields()) {
					bs = holder.toString().getBytes("UTF-8");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Any failure is printed and makes the method return null. This includes a
				// GameInfo that was never set, which makes getGameInfoJson throw.
				e.printStackTrace();
			}
		}
		return bs;
	}

	protected abstract JSONObject getCommandInfo();

	/**
	 * 写入请求头
	 * 
	 * @param holder
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getHead(JSONObject holder) throws JSONException {

		holder.put("command", mAction);
		return holder;
	}

	/**
	 * 构建MobileInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getMobileJson() throws JSONException {
		MobileInfo mobileInfo = dataSource.getMobileInfo();

		JSONObject holder = new JSONObject();
		holder.put("countryCode", mobileInfo.getCountryCode());
		holder.put("lang", mobileInfo.getLanguage());
		// The provider and jailbreak values are concatenated with an empty string so that they go
		// in as text.
		holder.put("serviceProvider", mobileInfo.getServiceProvider() + "");
		holder.put("macAddr", mobileInfo.getMacAddr());
		holder.put("imei", mobileInfo.getIMEI());
		holder.put("imsi", mobileInfo.getIMSI());
		holder.put("dtn", mobileInfo.getDtn());
		holder.put("brandName", mobileInfo.getBrandName());
		holder.put("serial", mobileInfo.getSerial());
		holder.put("dvid", mobileInfo.getDvid());
		holder.put("idfa", mobileInfo.getIdfa());
		holder.put("idfv", mobileInfo.getIdfv());
		holder.put("screenResolution", mobileInfo.getScreenResolution());
		holder.put("machine", mobileInfo.getMachine());
		holder.put("osName", mobileInfo.getOS());
		holder.put("osVerison", mobileInfo.getOSVersion());
		holder.put("osCode", mobileInfo.getOsCode());
		holder.put("jailbreak", mobileInfo.getJailbreak() + "");

		return holder;
	}

	/**
	 * 构建SdkInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getSdkInfoJson() throws JSONException {

		JSONObject holder = new JSONObject();
		holder.put("test", SdkInfo.getTest() + "");
		holder.put("logVersion", SdkInfo.getLogVersion());
		holder.put("sdkVersion", SdkInfo.getSDKVersion());
		return holder;
	}

	/**
	 * 构建ServiceInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getServiceJson() throws JSONException {

		JSONObject holder = new JSONObject();
		ServiceInfo serviceInfo = dataSource.getServiceInfo();
		// The service info is refreshed through ReloadServiceInfo on every build, before
		// activeTime and uid are read.
		serviceInfo.ReloadServiceInfo(dataSource.getContext());
		holder.put("activeTime", serviceInfo.activeTime);
		holder.put("uid", serviceInfo.uid);
		return holder;
	}

	/**
	 * 构建GameInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getGameInfoJson() throws JSONException {

		JSONObject holder = new JSONObject();
		GameInfo _gameInfo = dataSource.getGameInfo();

		// The app key, app ID, company ID and channel ID are kept in fields for chekcNeedFields.
		mAppkey = _gameInfo.getAppKey();
		holder.put("appkey", mAppkey);

		mAppid = _gameInfo.getAppId();
		holder.put("appid", mAppid);
		mCompanyid = _gameInfo.getCompanyId();
		holder.put("companyid", mCompanyid);

		holder.put("gameversion", _gameInfo.getGameVersion());
		mChannelID = _gameInfo.getChannelId();
		holder.put("channelId", mChannelID);

		return holder;
	}

	/**
	 * 构建AccountInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getAccountInfoJson() throws JSONException {
		JSONObject holder = new JSONObject();

		// Account and server IDs come from the static AccountInfo, which all requests share, and
		// are kept in fields for chekcNeedFields.
		mAccountId = AccountInfo.getAccountID();
		holder.put("accountId", mAccountId);
		holder.put("accountName", AccountInfo.getAccountName());
		holder.put("accounType", AccountInfo.getAccountType());
		mServerId = AccountInfo.getServerID();
		holder.put("serverId", mServerId);
		holder.put("roleId", AccountInfo.getRoleID());
		holder.put("roleName", AccountInfo.getRoleName());
		holder.put("level", AccountInfo.getLevel() + "");
		return holder;
	}

	/**
	 * 构建LocationInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getLocationInfoJson() throws JSONException {
		JSONObject holder = new JSONObject();
		LocationInfo locationInfo = dataSource.getLocationInfo();
		// Without a LocationInfo this section is an empty object.
		if (locationInfo != null) {

			holder.put("net", locationInfo.getNet());
			holder.put("gps", locationInfo.getGPS());
		}

		return holder;
	}

	/**
	 * 构建LogInfo
	 * 
	 * @return
	 * @throws JSONException
	 */
	protected final JSONObject getLogInfoJson() throws JSONException {
		JSONObject holder = new JSONObject();
		LogInfo logInfo = dataSource.getLogInfo();
		// Without a LogInfo, mEventId keeps its previous value, which starts empty.
		// chekcNeedFields lets an empty event ID through.
		if (logInfo != null) {
			mEventId = logInfo.getEventId();
			holder.put("eventId", mEventId);
			holder.put("eventValue", logInfo.getEventValue());
			holder.put("logTime", logInfo.getLogTime());
		}
		return holder;
	}

	private boolean chekcNeedFields() {
		boolean retValue = true;
		Context tContext = RallaRaGA.getContext();
		// When RallaRaGA holds no context, no check runs and the body is accepted.
		if (tContext == null) {
			retValue = true;
		}else {
			String problems = "";
			int i = 1;
			if (mAppkey.equals("")) {
				problems = problems + "\n" + i + "、请配置飞流的AppKey";
				i++;
			}
			if (mAppid.equals("")) {
				problems = problems + "\n" + i + "、请配置飞流的AppId";
				i++;
			}
			if (mCompanyid.equals("")) {
				problems = problems + "\n" + i + "、请配置飞流的CompanyId";
				i++;
			}
			// A channel of -1 counts as unset too.
			if (mChannelID.equals("") || mChannelID.equals("-1")) {
				problems = problems + "\n" + i + "、请配置飞流的渠道号";
				i++;
			}

			// Init, active and logout events need only the app configuration; every other event
			// also needs account and server IDs.
			if (mEventId.equals("fl_init") || mEventId.equals("fl_active")
					|| mEventId.equals("fl_logout")) {
				if (problems.equals("")) {

				} else {
					problems = "参数配置错误" + problems;
					mMessage = problems;
					Toast.makeText(context, mMessage, Toast.LENGTH_SHORT).show();
					retValue = false;
				}
			} else {
				if (mAccountId.equals("")) {
					problems = problems + "\n" + i + "、请设置用户帐号ID";
					i++;
				}
				if (mServerId.equals("")) {
					problems = problems + "\n" + i + "、请设置用户登录的区服";
				}
				// An empty event ID passes even when problems were found. Example: a named event
				// with an empty app key and an empty server ID gives the prefix plus a numbered
				// two-item list, shown as a toast, and the method returns false.
				if (problems.equals("") || mEventId.equals("")) {

				} else {
					problems = "参数配置错误" + problems;
					mMessage = problems;
					Toast.makeText(context, mMessage, Toast.LENGTH_SHORT).show();
					retValue = false;
				}
			}
		}
		return retValue;
	}

}
