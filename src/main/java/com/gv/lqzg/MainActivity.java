/*
 * Connects a Unity game to Android services and to the GameView, Facebook, statistics and
 * GameMaster SDKs. Unity calls the public methods by name, and most answers go back through
 * UnityPlayer.UnitySendMessage to the "ClientMain" object under a method name of their own. Work
 * that must run on the UI thread is posted to mHandler as a Message code. Its arguments wait in
 * fields such as m_tempText, mStrRequest, mStrAppLinkUrl or mStrPicPath until the handler runs, so
 * a second call made before then replaces the first call's arguments. Facebook photo sharing keeps
 * a deferred post in mPendingAction until a login that grants publish permission completes.
 */
package com.gv.lqzg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.rallara.gameplatform.statistics.FLGAAccount;
import com.rallara.gameplatform.statistics.FLItem;
import com.rallara.gameplatform.statistics.FLMission;
import com.rallara.gameplatform.statistics.FLVirtualCurrency;
import com.rallara.gameplatform.statistics.RallaRaGA;
import com.seltalix.sdk.CannelCallback;
import com.seltalix.sdk.ExitCallBack;
import com.seltalix.sdk.GameviewHandlerUtils;
import com.seltalix.sdk.LoginCallback;
import com.seltalix.sdk.PayResultCallback;
import com.dalvolin.gamemaster.GameMaster;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * 显示工具框
	 */
	private boolean toolBarIsShowing = false;
	private boolean isHadLogin = false;

	/**
	 * 提示消息的Handler的what
	 */
	public final int EXITGAME_TIPS = 0;

	/**
	 * 显示退出对话框的Handler的what
	 */
	public final int EXITGAME_DIALOG = 1;
	/**
	 * These are what codes for mHandler. handleMessage switches on them together with 0, 1 and the
	 * START_* codes 10–13, so every code sent to the handler must stay distinct.
	 */
	public final int SHOWDOWNLOAD = 2;
	public final int COPY_TEXT = 3;

	/**
	 * These values equal EXITGAME_DIALOG and EXITGAME_TIPS. Sending them to mHandler would
	 * therefore open the exit dialog or do nothing.
	 */
	public final int SHOW_TOOLBAR = 1;
	public final int HIDE_TOOLBAR = 0;	
	public final String Tag = "GAMEVIEW";
	
	private int fLToolBarPlace;// 选择显示工具栏显示的位置

	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	/**
	 * Column order matters: PHONES_DISPLAY_NAME_INDEX (0) and PHONES_NUMBER_INDEX (1) read
	 * positions in this array, so reordering it swaps names and numbers.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };	
	
	private String m_tempText;
	
	/**
	 * True makes onCreate pick the *_gp app id, secret key and AppsFlyer id resources instead of
	 * the *_gv ones.
	 */
	public final Boolean useGooglePlayPay = true;
	
	private final String myAction = "action.mokylin.AngelEmpire";
	
	/**
	 * The product is computed in int: 1*1000*60*60*24 = 86,400,000 ms, well under
	 * Integer.MAX_VALUE (2,147,483,647). A factor large enough to reach 25 days or more would
	 * overflow before the value is widened to long.
	 */
	private final long INTERVAL_TIME = 1 * 1000 * 60 * 60 * 24;// 时间间隔：1天

	private String TAG = "Unity";
	private AlarmManager alarmManager;
	/**
	 * Slots A, B and C are filled only by setAlarmA/B/C. Their "ID" extras 1, 2 and 3 match the
	 * notification ids that clearNOtify cancels.
	 */
	private Calendar alarmCalendarA, alarmCalendarB, alarmCalendarC;
	private Intent alarmIntentA, alarmIntentB, alarmIntentC;
	private PendingIntent alarmPendingIntentA, alarmPendingIntentB,
			alarmPendingIntentC;
	private NotificationManager notifyManager;
	/**
	 * Set only by restartActivity and read by reActivity in onStop. Once set, it is never cleared,
	 * so every later onStop relaunches the activity.
	 */
	private boolean restartFlag;
	private String orderId;

	private String mface_AppId = "";
	/**
	 * Holds the numbers already emitted during one getAddressList run, so a number present on both
	 * the device and the SIM is listed once. It is emptied after each run.
	 */
	private ArrayList<String> PhoneNumList = new ArrayList<String>();
	// The process's own crash handler, which Android sets before this class loads; it ends the process.
	private static final Thread.UncaughtExceptionHandler processCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * ctx is assigned first because dialog and system-service code reads ctx. initAlarm must come
	 * before closeAlarm, since closeAlarm uses alarmManager. In a fresh instance the
	 * pending-intent fields are still null, so closeAlarm cancels nothing, while clearNOtify still
	 * removes notifications 1–3.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		RallaRaGA.init(this);

		initAlarm();
		clearNOtify();
		closeAlarm();

		restartFlag = false;

		mface_AppId = getString(useGooglePlayPay ? R.string.mface_app_id_gp
				: R.string.mface_app_id_gv);
		String mface_SecretKey = getString(useGooglePlayPay ? R.string.mface_secret_key_gp
				: R.string.mface_secret_key_gv);
		String appsFlyer_Id = getString(useGooglePlayPay ? R.string.appsflyer_app_id_gp
				: R.string.appsflyer_app_id_gv);
		String faceBook_AppId = getString(R.string.facebook_app_id);

		GameviewHandlerUtils.appsflyInit(appsFlyer_Id);
		GameviewHandlerUtils.facebookInit(faceBook_AppId);

		// sdk_language must hold a plain integer. Otherwise parseInt throws NumberFormatException
		// and onCreate stops before the SDKs and Facebook are set up.
		int languageIdx = Integer.parseInt(getString(R.string.sdk_language));
		Log.d(Tag, "Language Idx " + languageIdx);

		// GameView SDK初始化
		GameviewHandlerUtils.initialSdk(mface_AppId, mface_SecretKey, false,
				languageIdx, 2, this.getApplicationContext());

		// 显示GameView SDK 登录按钮
		GameviewHandlerUtils.initShowFacebookLogin(true);
		GameviewHandlerUtils.setGoogle_show(false);
		
		// This handler shows a toast and logs, then passes the throwable on to the process's own
		// handler, which ends the process. The toast throws on a thread without a looper, so the
		// passing on is in finally.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					Toast.makeText(getApplicationContext(), "Crash: "+ex.getMessage(), Toast.LENGTH_LONG).show();
					Log.e("@", "Crash dump", ex);
				} finally {
					if (processCrashHandler != null)
						processCrashHandler.uncaughtException(thread, ex);
				}
			}
		});
		
		// Must run before CallbackManager, LoginManager and ShareDialog are used below.
		FacebookSdk.sdkInitialize(this);

		// 初始化CallbackManager;此处保证所有的FB事件都会收到
		callbackManager = CallbackManager.Factory.create();
		
		// 注册FacebookCallback,以便回调获取Permission
		LoginManager.getInstance().registerCallback(callbackManager, callback);	

		// Results of shares shown through this dialog reach shareCallback only because
		// onActivityResult forwards to callbackManager.
		mShareDialog = new ShareDialog(this);
		mShareDialog.registerCallback(callbackManager, shareCallback);
		
		// The returned int is only logged. Whether GameMaster actually started is tracked
		// separately, in startSucceed, by setGameServerIP.
		int result = GameMaster.init(this, 0, "YOUR_GAMEMASTER_APP_KEY", getPackageName(), "libmain.so,libmono.so,libunity.so");
		Log.d("unity", "---------------------GameMaster init result = " + result + "    Name = " + getPackageName() + "------------------------------");
	}
	protected void onRestart()
	{
		super.onRestart();
		Log.d("unity", "onRestart  ok-----------------------");
	}

	/***********************************************************************************/
	protected void onDestroy() 
	{
		// FBLogout also logs out of the GameView SDK when it is logged in, so destroying the
		// activity ends both sessions before super.onDestroy.
		FBLogout();
		super.onDestroy();
	}
	protected void onStop()
    {
        super.onStop(); 
        Log.d("unity", "on Stop");
        // Relaunches the activity after it stops, but only when restartActivity has set
        // restartFlag.
        reActivity();
        
    }
	
	/**
	 * Built during field initialisation on the thread creating the activity, so its no-argument
	 * constructor binds it to that thread's looper. handleMessage therefore runs on the UI thread,
	 * which is why calls arriving from Unity post here instead of touching views directly.
	 */
	private Handler mHandler = new Handler() 
	{
		
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			// Code 0 is accepted but does nothing, so showExitGameTips has no visible effect.
			case EXITGAME_TIPS:
				return;

			case EXITGAME_DIALOG:
				// Unity is paused while the dialog is up. Confirm kills the process and cancel
				// resumes the player, so every path either ends the game or undoes the pause.
				MainActivity.this.mUnityPlayer.pause();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setCancelable(false);
				builder.setMessage("确定要退出吗?");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process
										.myPid());
							}
						});

				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MainActivity.this.mUnityPlayer.resume();
							}
						});
				builder.create().show();
				break;
			// The dialog cannot be cancelled and has only one button. Pressing it opens the
			// progress dialog before telling Unity to start the update, so mProgress exists by the
			// time setDownLoadProgress is called.
			case SHOWDOWNLOAD:

				AlertDialog.Builder builders = new AlertDialog.Builder(
						MainActivity.this.ctx);
				builders.setTitle(R.string.soft_update_title);
				builders.setMessage(R.string.soft_update_info);
				builders.setCancelable(false);
				builders.setPositiveButton(R.string.soft_update,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setDownloadDialog();
								UnityPlayer.UnitySendMessage("ClientMain",
										"startUpdate", "");
							}
						});
				AlertDialog noticeDialog = builders.create();
				noticeDialog.show();
				break;
			case COPY_TEXT:
				/* 调用接口开始拷贝 */
				startCopy();
				break;
			case START_REQUEST:
				FBRequest(mStrRequest, mStrPermission);
				break;
			case START_INVITE:
				FBInvite( mStrAppLinkUrl, mStrImagUrl);
				break;
			// When the share dialog can present photos, allowNoToken is true and the post runs at
			// once. Otherwise performPublish first requires the publish permission.
			case START_SHARE:
			{
				boolean canPresentShareDialogWithPhotos = ShareDialog
						.canShow(SharePhotoContent.class);
				performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
			}
				break;
			// There is no break here, so control falls into default, which only breaks.
			case START_QUESRT_USERINFO:
				fetchUserInfo(AccessToken.getCurrentAccessToken());
			default:
				break;
			}

		}
	};

	@SuppressLint("DefaultLocale")
	public void getAPNType() 
	{
		// Result codes are -1 for no active network, 1 for Wi‑Fi, 2 for mobile and 3 for mobile
		// whose extra info is "cmnet". LTE overrides both mobile values with 4, so an LTE link
		// reporting "cmnet" sends "4". Any other network type keeps -1.
		int netType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
					netType = 3;
				} else {
					netType = 2;
				}
				if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
					netType = 4;
				}

			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			}
		}
		UnityPlayer.UnitySendMessage("ClientMain", "ReceiveAndroidNetWork",
				netType + "");

	}

	/**
	 * If the package lookup fails, only a stack trace is printed and Unity receives no message.
	 */
	public void GetVersionName() 
	{
		try {
			UnityPlayer.UnitySendMessage("ClientMain", "SetVersionName", ctx
					.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever WifiInfo reports for the current connection. Nothing is sent to Unity here.
	 */
	public String getLocalMacAddressReturn() 
	{
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();

	}

	/*
	 * 获取玩家nick
	 */

	public void GetPlayerNickName() 
	{
		mGetNickName();
	}

	/**
	 * Appends one "number~name$" entry, e.g. "555~Ann$777~Bob$". Each number appended is kept in
	 * PhoneNumList, so a number already seen is skipped.
	 */
	private StringBuffer AddAddress(StringBuffer resultStr, String phoneNumber,
									String contactName) 
	{
		if (!PhoneNumList.contains(phoneNumber)) {
			PhoneNumList.add(phoneNumber);
			resultStr.append(phoneNumber);
			resultStr.append("~");
			resultStr.append(contactName);
			resultStr.append("$");
		}
		return resultStr;
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	public void getAddressList() 
	{
		ContentResolver resolver = ctx.getContentResolver();
		StringBuffer resultStr = new StringBuffer();
		Cursor phoneCursor = null;
		try {
			// 获取手机联系人
			phoneCursor = resolver.query(Phone.CONTENT_URI,
					PHONES_PROJECTION, null, null, null);

			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = phoneCursor
							.getString(PHONES_NUMBER_INDEX);
					// 当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber)) {
						continue;
					}

					// 得到联系人名称
					String contactName = phoneCursor
							.getString(PHONES_DISPLAY_NAME_INDEX);

					resultStr = AddAddress(resultStr, phoneNumber, contactName);
				}

				// The first cursor is closed here because phoneCursor is about to be reassigned,
				// and the finally block can only close the last cursor it refers to.
				phoneCursor.close();
			}

			// 获取sim卡联系人
			Uri uri = Uri.parse("content://icc/adn");
			phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,
					null);

			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {

					// 得到手机号码
					String phoneNumber = phoneCursor
							.getString(PHONES_NUMBER_INDEX);
					// 当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber)) {
						continue;
					}
					// 得到联系人名称
					String contactName = phoneCursor
							.getString(PHONES_DISPLAY_NAME_INDEX);

					resultStr = AddAddress(resultStr, phoneNumber, contactName);
				}
				phoneCursor.close();
			}
			// Emptied before sending so the next call starts fresh. The finally block empties it
			// again for the exception path.
			PhoneNumList.clear();
			UnityPlayer.UnitySendMessage("ClientMain", "SetAddressList",
					resultStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "获取通讯录失败,请检查应用权限!", Toast.LENGTH_SHORT).show();
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}
			if (PhoneNumList != null)
				PhoneNumList.clear();
		}
	}

	/**
	 * Opens a messaging app with the recipient and body filled in through ACTION_SENDTO on an
	 * "smsto:" URI. This method does not send the message itself.
	 */
	public void sendSms(String num, String smsbody) 
	{
		String uri = "smsto:" + num;
		Uri smsToUri = Uri.parse(uri);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		intent.putExtra("sms_body", smsbody);
		startActivity(intent);
	}

	/**
	 * Runs on the UI thread and pauses Unity before the SDK's exit prompt. The exit callback kills
	 * the process and the cancel callback resumes the player.
	 */
	public void showExitGameDia() 
	{

		Log.d(Tag, "exitGame()");
		runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.this.mUnityPlayer.pause();
				GameviewHandlerUtils.exitGame(MainActivity.this,
						new ExitCallBack() {
							@Override
							public void exit() {
								Log.d(Tag, "exitGame success");
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}, new CannelCallback() {
							@Override
							public void cannel(Activity activity) {
								MainActivity.this.mUnityPlayer.resume();
							}
						});
			}
		});
	}

	public void showExitGameTips() 
	{
		Message msg = new Message();
		msg.what = EXITGAME_TIPS;
		mHandler.sendMessage(msg);

	}

	public void showDownLoadDialog() 
	{
		Log.d("unity", "android :");
		Message msg = new Message();
		msg.what = SHOWDOWNLOAD;
		mHandler.sendMessage(msg);
	}

	/**
	 * Must run before setDownLoadProgress, which ignores values while mProgress is null. The bar's
	 * maximum of 100 makes the progress values percentages.
	 */
	public void setDownloadDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		builder.setTitle(R.string.soft_updating);
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		mProgress.setMax(100);
		mProgress.setMinimumWidth(500);
		builder.setView(view);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

	}

	/**
	 * value must be an integer string, or parseInt throws. At 100 or more the dialog is dismissed;
	 * for example "100" fills the bar and then closes it.
	 */
	public void setDownLoadProgress(String value) 
	{
		int pro;
		pro = Integer.parseInt(value);
		if (mProgress != null) 
		{
			mProgress.setProgress(pro);
			if (pro >= 100) 
			{
				mDownloadDialog.dismiss();
			}

		}
	}

	public void installApk(String path) 
	{
		File file = new File(path);
		if (file.exists()) 
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			ctx.startActivity(i);
			finish();
		}
	}

	/* 外部通知剪切板 拷贝内容 */
	public void CopyText(String copytext)
	{
		m_tempText = copytext;
		Message msg = new Message();
		msg.what = COPY_TEXT;
		mHandler.sendMessage(msg);
	}
	/* 开始拷贝到剪切板中接口 */
	private void startCopy() 
	{
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(m_tempText);
	}
	/*******************************************************************************************************************************/
	
	public void GetTotalMemory() 
	{
		UnityPlayer.UnitySendMessage("ClientMain", "GetTotalMemory",
				getTotalMemory());
	}

	/**
	 * Parses the first line of /proc/meminfo as kB and converts it to MB. For example "MemTotal:
	 * 2048000 kB" becomes "2048000", then 2048000/1024, which is sent as "2000.0".
	 */
	private String getTotalMemory() 
	{
		String line = null;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			line = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return String.valueOf(Float.parseFloat(line.replace("MemTotal:", "")
				.trim().replace("kB", "")) / 1024);
	}
	
	public void GetAvailMemory() 
	{
		// formatFileSize picks its unit from the size, and only the "MB" suffix is removed before
		// sending.
		String availMemory = getAvailMemory().replace("MB", "");
		UnityPlayer.UnitySendMessage("ClientMain", "GetAvailMemory",
												availMemory);
	}
	private String getAvailMemory() 
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return Formatter.formatFileSize(getBaseContext(), mi.availMem);
	}
	
	public void GetCpuName() 
	{
		UnityPlayer.UnitySendMessage("ClientMain", "GetCpuName",
				getCpuName());
	}
	/**
	 * Splits the first line of /proc/cpuinfo at the first colon followed by whitespace, at most
	 * into two parts. For example "Processor\t: ARMv7 rev 1" yields "ARMv7 rev 1". It returns null
	 * if the file cannot be read.
	 */
	private String getCpuName() 
	{
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			br.close();
			String[] array = text.split(":\\s+", 2);
			return array[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void GetNumCores() 
	{
		UnityPlayer.UnitySendMessage("ClientMain", "GetNumCores",
				getNumCores() + "");
	}
	/**
	 * Counts entries named "cpu" plus exactly one digit, so cpu0–cpu9 are counted and a cpu10
	 * entry would not be. If listFiles returns null, the NullPointerException is caught and 1 is
	 * returned.
	 */
	private int getNumCores() 
	{
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit
				// number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
	
	public void GetMaxCpuFreq() 
	{
		UnityPlayer.UnitySendMessage("ClientMain", "GetMaxCpuFreq",
				getMaxCpuFreq());
	}
	/**
	 * The file's number is divided by 1024, e.g. 1512000 gives "1476.5625"; "N/A" when cat can't
	 * be started.
	 */
	private String getMaxCpuFreq() 
	{
		String result = "";
		try {
			String[] args = {
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[24];
			while (in.read(buffer) != -1) {
				result = result + (new String(buffer));
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return "N/A";
		}
		return String.valueOf(Float.parseFloat(result.trim()) / 1024);
	}

	
	/* 得到Android系统信息 */

	private String[] getVersion() 
	{
		String[] version = { "null", "null", "null", "null" };
		try {
			FileReader fr = new FileReader("/proc/version");
			BufferedReader reader = new BufferedReader(fr, 8192);
			version[0] = reader.readLine().split("\\s+")[2];
			reader.close();
		} catch (IOException e) {
		}
		version[1] = android.os.Build.VERSION.RELEASE;
		version[2] = Build.MODEL;
		version[3] = Build.DISPLAY;
		return version;
	}

	/**
	 * Returns model, SDK level and release joined with Chinese labels. GetVersion sends this
	 * string, not the array from getVersion.
	 */
	private String getHandSetInfo() 
	{
		return "手机型号:" + android.os.Build.MODEL + ",SDK版本:"
				+ android.os.Build.VERSION.SDK + ",系统版本:"
				+ android.os.Build.VERSION.RELEASE;
	}

	public void GetVersion() 
	{
		UnityPlayer.UnitySendMessage("ClientMain", "GetVersion", getHandSetInfo());
	}
	

	/**
	 * Returns total and available bytes of the data partition. Both products are computed in long,
	 * so 4096-byte blocks × 1,000,000 blocks = 4,096,000,000 without overflow.
	 */
	private long[] getRomMemroy() 
	{
		long[] romInfo = new long[2];
		// Total rom memory
		romInfo[0] = getTotalInternalMemorySize();

		// Available rom memory
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		romInfo[1] = blockSize * availableBlocks;
		
		getVersion();
		return romInfo;
	}

	/**
	 * Sends "total$available$", with a trailing "$" after the last value.
	 */
	public void GetRomMemroy() 
	{
		long[] tempRomArr = getRomMemroy();
		String romStr = "";
		for (int i = 0; i < tempRomArr.length; i++) {
			romStr += tempRomArr[i] + "$";
		}
		UnityPlayer.UnitySendMessage("ClientMain", "GetRomMemroy", romStr);
	}

	private long getTotalInternalMemorySize() 
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/*******************************************************************************************************************************/
	/***************************************************************************************************************************************************/
	
	
	private String getMac() 
	{
		String line = "";
		String macSerial = null;
		try {
			Process process = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// The loop ends at the first non-null line through break, or when readLine returns
			// null because the output is empty.
			for (; null != line;) {
				line = input.readLine();
				if (line != null) {
					macSerial = line.trim();
					break;
				}
			}
			input.close();
			process.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}

	private String getDeviceId_2() 
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private String getModel() 
	{
		return android.os.Build.MODEL;
	}

	public void requestMacId() 
	{
		sendInfoToUnity();
	}

	/**
	 * Sends "mac,deviceId,model". A null part appears as the text "null", because string
	 * concatenation renders null that way.
	 */
	private void sendInfoToUnity() 
	{
		String macadd = getMac();
		String deviceId = getDeviceId_2();
		String model = getModel(); 
			 
		String info = macadd + "," + deviceId+","+model;
		Log.d("infoid", info);
		UnityPlayer.UnitySendMessage("ClientMain", "getPhoneState", info); 
		
	}
	
	/**
	 * time is an hour of the day. The alarm is set for today at that hour with minutes, seconds
	 * and milliseconds zeroed; for example "20" gives today at 20:00:00.000. It then repeats every
	 * INTERVAL_TIME. If that moment has already passed today, AlarmManager fires it right away.
	 */
	public void setAlarmA(String time, String title, String content) 
	{
		int hour = Integer.parseInt(time);
        alarmCalendarA = Calendar.getInstance();
        alarmCalendarA.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendarA.set(Calendar.MINUTE, 0);
        alarmCalendarA.set(Calendar.SECOND, 0);
        alarmCalendarA.set(Calendar.MILLISECOND, 0);
        long atime = alarmCalendarA.getTimeInMillis();
		alarmIntentA = new Intent(this, MyBroadcastReceiver.class);
		alarmIntentA.putExtra("标题", title);
		alarmIntentA.putExtra("内容", content);
		alarmIntentA.putExtra("ID", "1");
		alarmIntentA.putExtra("mtime", String.valueOf(atime));
		alarmIntentA.setAction(myAction);

		// All three slots share the component and the action, so the request code (1, 2 or 3) is
		// what keeps their PendingIntents apart. FLAG_UPDATE_CURRENT makes a repeated call for the
		// same slot replace that slot's extras.
		alarmPendingIntentA = PendingIntent.getBroadcast(this, 1,
				alarmIntentA, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.d("unity", "======================setAlarmA"); 
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atime,
				INTERVAL_TIME, alarmPendingIntentA);
		Log.d("unity", "======================openAlarm aaaa");
	}

	/**
	 * Same as setAlarmA, but for slot 2: request code 2 and ID "2".
	 */
	public void setAlarmB(String time, String title, String content) 
	{
		int hour = Integer.parseInt(time);
        alarmCalendarB = Calendar.getInstance();
        alarmCalendarB.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendarB.set(Calendar.MINUTE, 0);
        alarmCalendarB.set(Calendar.SECOND, 0);
        alarmCalendarB.set(Calendar.MILLISECOND, 0);
        long atime = alarmCalendarB.getTimeInMillis();
		alarmIntentB = new Intent(this, MyBroadcastReceiver.class);
		alarmIntentB.putExtra("标题", title);
		alarmIntentB.putExtra("内容", content);
		alarmIntentB.putExtra("ID", "2");
		alarmIntentB.putExtra("mtime", String.valueOf(atime));
		alarmIntentB.setAction(myAction);

		alarmPendingIntentB = PendingIntent.getBroadcast(this, 2,
				alarmIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.d("unity", "======================setAlarmB"); 
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atime,
				INTERVAL_TIME, alarmPendingIntentB);
		Log.d("unity", "======================openAlarm bbbb");
		
	}

	/**
	 * Same as setAlarmA, but for slot 3: request code 3 and ID "3".
	 */
	public void setAlarmC(String time, String title, String content) 
	{
		int hour = Integer.parseInt(time);
        alarmCalendarC = Calendar.getInstance();
        alarmCalendarC.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendarC.set(Calendar.MINUTE, 0);
        alarmCalendarC.set(Calendar.SECOND, 0);
        alarmCalendarC.set(Calendar.MILLISECOND, 0);
        long atime = alarmCalendarC.getTimeInMillis();
		alarmIntentC = new Intent(this, MyBroadcastReceiver.class);
		alarmIntentC.putExtra("标题", title);
		alarmIntentC.putExtra("内容", content);
		alarmIntentC.putExtra("ID", "3");
		alarmIntentC.putExtra("mtime", String.valueOf(atime));
		alarmIntentC.setAction(myAction);

		alarmPendingIntentC = PendingIntent.getBroadcast(this, 3,
				alarmIntentC, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.d("unity", "======================setAlarmC"); 
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atime,
				INTERVAL_TIME, alarmPendingIntentC);
		Log.d("unity", "======================openAlarm  ccc"); 
	}

	/**
	 * Must run before any setAlarm*, openAlarm or closeAlarm call, since they all use
	 * alarmManager.
	 */
	private void initAlarm() 
	{
		// 获得alarmManager
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Log.d("unity", "======================initAlarm"); 
		
	}

	/**
	 * Needs all three calendars and pending intents to be set; if any slot was never set, it
	 * throws NullPointerException.
	 */
	private void openAlarm() 
	{
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				alarmCalendarA.getTimeInMillis(), INTERVAL_TIME,
				alarmPendingIntentA);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				alarmCalendarB.getTimeInMillis(), INTERVAL_TIME,
				alarmPendingIntentB);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				alarmCalendarC.getTimeInMillis(), INTERVAL_TIME, alarmPendingIntentC);
	}

	/**
	 * Cancels only the slots whose pending intents this instance has created. Null slots are
	 * skipped, so calling this before any setAlarm* is harmless.
	 */
	private void closeAlarm() 
	{
		if (alarmPendingIntentA != null)
			alarmManager.cancel(alarmPendingIntentA);
		if (alarmPendingIntentB != null)
			alarmManager.cancel(alarmPendingIntentB);
		if (alarmPendingIntentC != null)
			alarmManager.cancel(alarmPendingIntentC);
		Log.d("unity", "======================closeAlarm"); 
	}

	/**
	 * Cancels the notifications with ids 1, 2 and 3, the same numbers as the alarm slots' "ID"
	 * extras.
	 */
	private void clearNOtify() 
	{
		notifyManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(1);
		notifyManager.cancel(2);
		notifyManager.cancel(3);
		Log.d("unity", "======================clearNOtify"); 
	}

	/**
	 * Only raises the flag. The relaunch happens in reActivity at the next onStop.
	 */
	public void restartActivity() {
		restartFlag = true;
		Log.d("unity", "重启应用    killProcess"); 
	}

	/**
	 * Starts the activity again with its original launch intent and no transition animation.
	 */
	private void reActivity() {
		if(restartFlag)
		{
			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}

	/**
	 * 
	 * 设置语言
	 * 
	 * @param idx
	 */

	public void SetLanguage(String idx) 
	{
		int i = 0;
		try {
			i = Integer.parseInt(idx);
		} catch (Exception e) {
		}
		Log.d(Tag, "Unity Change Language string:" + idx + " idx :" + i);
		Configuration config = getResources().getConfiguration();
		switch (i) {
		case 1:// 简体
			config.locale = Locale.SIMPLIFIED_CHINESE;
			GameviewHandlerUtils.updateLang(1);
			break;
		case 2:// 繁体
			config.locale = Locale.TRADITIONAL_CHINESE;
			GameviewHandlerUtils.updateLang(2);
			break;
		case 3:// 英文
			config.locale = Locale.ENGLISH;
			GameviewHandlerUtils.updateLang(3);
			break;
		case 9:// 泰文
			config.locale = new Locale("th");
			GameviewHandlerUtils.updateLang(4);
			break;
		default:
		}
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}	
	
	/**
	 * 
	 * 打开版尾广告
	 * 
	 * @param idx
	 */
	public void ShowBanner(String idx)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				GameviewHandlerUtils.getInstance().startBoard(
						UnityPlayer.currentActivity);
			}
		});
	}


	/**
	 * CLEAR_TOP makes an existing MainActivity instance the top of the task instead of stacking
	 * another one above it.
	 */
	public void RestartGame()
	{
		Intent intent = new Intent();  
		intent.setClass(this, MainActivity.class);  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
	}
	
	/**
	 * On success Unity gets "Token,MemberIDN" from the SDK bundle. No callback method is written
	 * here for failure.
	 */
	public void userLogin() 
	{
		Log.d(Tag, "userLogin()");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameviewHandlerUtils.startLogin(MainActivity.this,
						new LoginCallback() {
							public void onSuccess(Bundle bundle) {
								Log.d(Tag, "Login success");
								UnityPlayer.UnitySendMessage("ClientMain",
										"SDKLoginResult", bundle.getString("Token") + "," 
										+ bundle.getString("MemberIDN"));
							};
						});
			}
		});

	}

	public void userLogout() 
	{
		Log.d(Tag, "userLogout():");
		if (GameviewHandlerUtils.isLogin()) {
			Log.d(Tag, "logout success");
			GameviewHandlerUtils.logout();
		}
	}

	/**
	 * pdID must be numeric, or Integer.valueOf throws on the UI thread. The extra parameter gets
	 * "_" and the app id appended; for example "abc" becomes "abc_" followed by mface_AppId. A
	 * toast appears only for result code 1000, and every result is logged.
	 */
	public void oncharge(final String zoneID, final String roleID,
			final String pdID, final String extraparam1)
	{
		Log.d(Tag, "oncharge() zoneID "+zoneID+" roleID "+roleID+" pdID "+pdID+" extraparam1 " + extraparam1);
		runOnUiThread(new Runnable() {
			public void run() {
				GameviewHandlerUtils.startPay(MainActivity.this, zoneID, roleID,
						Integer.valueOf(pdID), extraparam1 + "_" + mface_AppId, new PayResultCallback()
						{

							@Override
							public void payResultCallback(int code,
									String message, int currency) {
								
								if (message == null) {
									message = "未知错误";
								}
								
								if (code == 1000) {
									Toast.makeText(MainActivity.this, message,
											Toast.LENGTH_LONG).show();
								}
								
								Log.d(Tag, "pay result:" + message);
							}
							
						});
			}
		});
	}

	/*********************************************************************************************/

	Context ctx = null;

	/**
	 * 获得玩家昵称,并调回unity
	 */
	private void mGetNickName() 
	{
		runOnUiThread(new Runnable() {
			public void run() {
		      	UnityPlayer.UnitySendMessage("ClientMain", "SetPlayerNickName", "");
			}
		});
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		RallaRaGA.onPause();
		GameMaster.gameBackground();
	}

	/**
	 * While the game is in the foreground, scheduled reminders are cancelled and their
	 * notifications cleared, so any alarm must be scheduled again through setAlarm*.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		RallaRaGA.onResume();
		clearNOtify();
		closeAlarm();

		GameMaster.gameForeground();
	}

	public void backGame() 
	{
		finish();
	}

	/*************************************************************************************** GA统计服务***************************************************************************/
	
	public void accountLogin(String accountid, String serverid) 
	{
		FLGAAccount.accountLogin(accountid, serverid);
	}

	public void setAccountID(String accountid) 
	{
		FLGAAccount.setAccountID(accountid);
	}

	public void setAccountName(String accountName) 
	{
		FLGAAccount.setAccountName(accountName);
	}

	public void setAccountType(String type) 
	{
		FLGAAccount.setAccountType(type);
	}

	public void setLevel(int level) 
	{
		FLGAAccount.setLevel(level);
	}

	public void setRoleID(String roleId) 
	{
		FLGAAccount.setRoleID(roleId);
	}

	public void setRoleName(String roleName) 
	{
		FLGAAccount.setRoleName(roleName);
	}

	public void setServerID(String serverid) {
		FLGAAccount.setServerID(serverid);
	}

	public void accountLogout() 
	{
		FLGAAccount.accountLogout();
	}

	public void payRequest(String orderId, String iapId, String type,
			String payChannel, String cAmount, String vcAmount, String product) 
	{
		FLVirtualCurrency.payRequest(orderId, iapId, type, payChannel, cAmount,
				vcAmount, product);
	}
	
	public void paySuccess(String orderId) 
	{
		FLVirtualCurrency.paySuccess(orderId);
	}

	public void payFailed(String orderId, String reason) 
	{
		FLVirtualCurrency.payFailed(orderId, reason);
	}
	public void reward(String vcAmount, String reason, String type) 
	{
		FLVirtualCurrency.reward(vcAmount, reason, type);
	}
	public void purchase(String item, String number, String priceInVC, String VCType) 
	{
		FLItem.purchase(item, number, priceInVC, VCType);
	}
	public void useItem(String item, String number) 
	{
		FLItem.useItem(item, number);
	}
	public void startMission(String missionId) 
	{
		FLMission.startMission(missionId);
	}
	public void missionSuccess(String missionId) 
	{
		FLMission.missionSuccess(missionId);
	}

	public void missionFailed(String missionId, String reason) 
	{
		FLMission.missionFailed(missionId, reason);
	}
	
	public void onEvent(String eventName) 
	{
		RallaRaGA.onEvent(eventName);
	}

	/**
	 * keyValueMap alternates keys and values, e.g. "k1,v1,k2,v2" gives {k1=v1, k2=v2}. With an odd
	 * count, reading keysAndValues[i + 1] for the last key throws ArrayIndexOutOfBoundsException, and no
	 * event is sent. A repeated key keeps its last value.
	 */
	public void onEventValue(String eventName, String keyValueMap) 
	{
		// String.split drops trailing empty strings, so "k1,v1,k2," becomes three parts and fails
		// like any other odd count.
		String keysAndValues[] = keyValueMap.split("[,]");
		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < keysAndValues.length; i++, i++) 
		{

			map.put(keysAndValues[i], keysAndValues[i + 1]);

		}
		RallaRaGA.onEventValue(eventName, map);
	}
	
	/***********************************************************************************FaceBook相关***********************************************************************************************/
	private CallbackManager callbackManager;
	private List<String> permissions;
	private ShareDialog mShareDialog;
	private String mStrImagUrl;
	private String mSharePicDesc;
	private String mStrAppLinkUrl;
	private String mStrRequest;
	private String mStrPermission;
	/**
	 * These share mHandler's switch with codes 0–3, so they must not collide with those values.
	 */
	private static final int START_REQUEST = 10;
	private static final int START_INVITE = 11;
	private static final int START_SHARE = 12;
	private static final int START_QUESRT_USERINFO = 13;

	
	private FaceBookCallBackListener callback = new FaceBookCallBackListener();	
	
	/**
	 * Login success first starts the async user-info request, then tells Unity the login state,
	 * then runs the action left pending for this login. The id therefore arrives later, in a
	 * separate message.
	 */
	private class FaceBookCallBackListener implements FacebookCallback<LoginResult>
	{
		@Override
		public void onSuccess(LoginResult result) 
		{
			// 查询用户信息，并回调Unity
			fetchUserInfo(result.getAccessToken());
			UnityPlayer.UnitySendMessage("ClientMain", "SetFacebookLoginState", "true");
			handlePendingAction();
		}

		@Override
		public void onCancel() 
		{
		}

		@Override
		public void onError(FacebookException error) 
		{
		}
	}
	
	/**
	 * Requests read permissions only. The result returns through onActivityResult and
	 * callbackManager to FaceBookCallBackListener.
	 */
	public void FBLogin()
	{
		permissions = Arrays.asList("public_profile","user_friends");
		
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);	
	}
	

	public void FBLogout() 
	{
		userLogout();
		AccessToken.setCurrentAccessToken(null);
		LoginManager.getInstance().logOut();
	}
	

	//这里必须由UI线程中回调
	public void GetUserFacebookID()
	{
		Message msg = new Message();
		msg.what = START_QUESRT_USERINFO;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login and share callbacks registered in onCreate
		// never fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unity gets the id only when the response has no error and an HTTP 200 status. Any exception,
	 * including one from reading the connection, is caught and printed.
	 */
	private void fetchUserInfo(AccessToken accessToken)
	{
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response)
			{
				try
				{	
					if (response.getError() != null) 
					{
						Log.e(TAG, "Error======" + response.getError());
					}
					else 
					{
						if( response.getConnection().getResponseCode() == HttpURLConnection.HTTP_OK )
							UnityPlayer.UnitySendMessage("ClientMain", "SetFacebookID", object.getString("id"));
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		request.executeAsync();
	}
	
	
	public boolean isLogin()
	{
	    return AccessToken.getCurrentAccessToken() != null;
	}
	
	//Unity可以调用查询是否登录的接口
	public void GetFBLoginState()
	{
		UnityPlayer.UnitySendMessage("ClientMain", "SetFacebookLoginState", (isLogin() ? "true" : "false" ));
	}
	
	/**
	 * Returns false when there is no token, so callers need no separate login check.
	 */
	private static boolean hasPermission(String strPermission) 
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains(strPermission);
	}
	
	/**
	 * When not logged in, login is started, but the friend request is not queued to run
	 * afterwards. ShareGameInvite runs in both branches and starts a login of its own when there
	 * is no token.
	 */
	public void queryFriend()
	{
		if(isLogin())
		{
			request("/me/friends", "user_friends" );
		} else
		{
			FBLogin();
		}

		ShareGameInvite("T6HGQ","这是我的招待码，等你一起来玩咧！","http://m.tiebaimg.com/timg?wapp&quality=80&size=b150_150&subsize=20480&cut_x=0&cut_w=0&cut_y=0&cut_h=0&sec=1369815402&srctrace&di=881d0606968f1e2ad18d5a199bacb1ea&wh_rate=null&src=http%3A%2F%2Fimgsrc.baidu.com%2Fforum%2Fpic%2Fitem%2F37d12f2eb9389b5015bef2e08635e5dde7116e3a.jpg", 
				"http://www.baidu.com");
	}
	
	public void queryGameFriend()
	{
		if(isLogin())
		{
			request("/me/friends", "user_friends" );
		} else
		{
			FBLogin();
		}
	}
	
	/**
	 * mSharePicDesc is set only by ShareGameInfo and never cleared. Shares made before any
	 * ShareGameInfo call are not reported to Unity, while every share after one is.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() 
	{
		@Override
		public void onCancel() 
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoCancelCallBack", "");		
			}
		}

		@Override
		public void onError(FacebookException error) 
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{	
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoFaildCallBack", "");	
			}
		}

		@Override
		public void onSuccess(Sharer.Result result)
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoSuccessCallBack", "");
			}
		}

	};
	
	private FacebookCallback<Sharer.Result> OnSharePhotoCallBack = new FacebookCallback<Sharer.Result>() 
	{
		@Override
		public void onSuccess(Sharer.Result result)
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoSuccessCallBack", result.getPostId().toString());
			}
		}

		@Override
		public void onCancel() 
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoCancelCallBack", "");		
			}
		}

		@Override
		public void onError(FacebookException error) 
		{
			if(!TextUtils.isEmpty(mSharePicDesc))
			{	
				UnityPlayer.UnitySendMessage("ClientMain", "SharePhotoFaildCallBack", error.getMessage());	
			}
		}
	};
	
	/**
	 * Holds one deferred share until a login with publish permission succeeds. Only the latest
	 * action is kept.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	
	/**
	 * The action is stored first so that whatever completes later, whether this call or a login
	 * callback, can run it through handlePendingAction.
	 */
	private void performPublish(PendingAction action, boolean allowNoToken) 
	{
		mPendingAction = action;
		if (allowNoToken) 
		{
			handlePendingAction();    
		}
		else
		{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null && hasPermission(PERMISSION)) 
			{
				// 已经登录，发布应用Post操作
				handlePendingAction();      
			}
			else
			{
				LoginManager.getInstance().logInWithPublishPermissions(
						MainActivity.this,
						Arrays.asList(PERMISSION));
			}
		}
	}
	
	private enum PendingAction {
	    NONE,
	    POST_PHOTO,
	    POST_STATUS_UPDATE
	}
	
	/**
	 * The field is reset before the action runs, so FBPostPhoto can set POST_PHOTO again when it
	 * cannot share yet, and that new value survives. POST_STATUS_UPDATE and NONE do nothing here.
	 */
	private void handlePendingAction() 
	{
		PendingAction previouslyPendingAction = mPendingAction;

		mPendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case POST_PHOTO:
				FBPostPhoto();
				break;
			case POST_STATUS_UPDATE:
				break;
		}
	}
	
	private static final String PERMISSION = "publish_actions";
	
	private String mStrPicPath;
	/**
	 * Only strPicturePath is stored. The name, caption, description and link arguments are not
	 * read.
	 */
	public void postStatus(String aName,String aCaption,String aDescription,String aLink,String strPicturePath)
	{
		///Unity 调用该接口分享图片信息，现在忽略其他字符串输入
		mStrPicPath = strPicturePath;
		Message msg = new Message();
		msg.what = START_SHARE;
		mHandler.sendMessage(msg);
	}
	/**
	 * Tries the share dialog first, then a direct share when publish permission is granted.
	 * Otherwise it keeps POST_PHOTO pending for the next successful login.
	 */
	private void FBPostPhoto()
	{
		Bitmap image = BitmapFactory.decodeFile(mStrPicPath);
		SharePhoto photo = new SharePhoto.Builder()
								.setBitmap(image)
								.build();
		SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
										.addPhoto(photo)
										.build();
		
		boolean canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
		if (canPresentShareDialogWithPhotos) 
		{
			mShareDialog.show(sharePhotoContent);
		} else if (hasPermission(PERMISSION))
		{
			ShareApi.share(sharePhotoContent, shareCallback);
		} else 
		{
			mPendingAction = PendingAction.POST_PHOTO;
	    }
	}
	
	public void inviteFriends(String strAppLinkUrl, String strImagUrl)
	{
		mStrAppLinkUrl = strAppLinkUrl;
		mStrImagUrl = strImagUrl;
		//UI线程调用
		Message msg = new Message();
		msg.what = START_INVITE;
		mHandler.sendMessage(msg);		
	}
	
	/**
	 * When the invite dialog cannot be shown, nothing happens and Unity is not told.
	 */
	public void FBInvite(String strAppLinkUrl, String strImagUrl)
	{
		if (AppInviteDialog.canShow()) 
		{
		    AppInviteContent content = new AppInviteContent.Builder()
		            .setApplinkUrl(strAppLinkUrl)
		            .setPreviewImageUrl(strImagUrl)
		            .build();
		    AppInviteDialog.show(this, content);
		    
		}
	}
	
	/**
	 * When logged in, the description is stored, which enables the share callbacks' messages to
	 * Unity. When not, only a login is started, and the share is not queued.
	 */
	public void ShareGameInfo(String desc, String strPicturePath)
	{
		if(isLogin())
		{
			mSharePicDesc = desc;
			mStrPicPath = strPicturePath;
			Message msg = new Message();
			msg.what = START_SHARE;
			mHandler.sendMessage(msg);
		} else 
		{
			FBLogin();
		}
	}
	
	/**
	 * The invitation code is used as the link title. Without a token, only a login is started.
	 */
	public void ShareGameInvite(String strInvitationCode,String strShareDesc,String strImageUrl, String strContentUrl)
	{
		if(isLogin())
		{
			Profile profile = Profile.getCurrentProfile();
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(strInvitationCode)
					.setContentDescription(strShareDesc)
				    .setImageUrl(Uri.parse(strImageUrl))
				    .setContentUrl(Uri.parse(strContentUrl))
				    .build();
			
			boolean canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
			if (canPresentShareDialog) 
			{
				mShareDialog.show(linkContent);
			}
			else if (profile != null && hasPermission(PERMISSION)) 
			{
				ShareApi.share(linkContent, shareCallback);
			} else
			{
				// handlePendingAction has no action for POST_STATUS_UPDATE, so this value only
				// replaces any earlier pending action.
				mPendingAction = PendingAction.POST_STATUS_UPDATE;
		    }	
			
		} else 
		{		
			FBLogin();
		}
	}
	
	//UI线程调用
	
	public void request(String strRequest, String strPermission)
	{
		mStrRequest = strRequest;
		mStrPermission = strPermission;
		
		Message msg = new Message();
		msg.what = START_REQUEST;
		mHandler.sendMessage(msg);
	}

	/**
	 * An empty permission skips the check; otherwise the current token must already hold that
	 * permission. If it does not, nothing is requested and Unity receives no message.
	 */
	public void FBRequest(String strRequest, String strPermission)
	{
		boolean permitted = false;
		if (strPermission.length() == 0 )
		{
			permitted = true;
		}
		if( !permitted )
		{
			permitted = hasPermission(strPermission);
		}
		
		if( permitted )
		{
			FBGraphPathRequest(strRequest);
		}
	}
	
	/**
	 * Asks for the id and name fields and sends "id~name#" for each entry, for example
	 * "12~Ann#34~Bob#". An empty data array sends an empty string. Errors are only logged.
	 */
	public void FBGraphPathRequest(String strGraphPath)
	{
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(), strGraphPath,new GraphRequest.Callback() 
		{
			@Override
			public void onCompleted( GraphResponse response ) 
			{
					FacebookRequestError error =  response.getError();
					if (error != null)
					{
						Log.i(TAG,error.toString());
						return;
					}
					else if(response != null)
					{
						try
						{
							JSONObject json = response.getJSONObject(); 
							Log.i(TAG, "Get Facebook Friend from facebook==========================="+json.toString());
							JSONArray data=json.getJSONArray("data");
							StringBuffer entries=new StringBuffer();
							for(int index=0;index<data.length();index++)
							{
								JSONObject item=data.getJSONObject(index);
								entries.append(item.getString("id")+"~"+item.getString("name")+"#");
								Log.i(TAG,"Name:"+item.getString("name")+"id==="+item.getString("id"));
							}
							UnityPlayer.UnitySendMessage("ClientMain", "SetFacebookFriendList", entries.toString());
			
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
			}
		});

		// 添加需要的请求参数，这里获取id、name
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		request.setParameters(parameters);
		// 发送请求
		request.executeAsync();
	}

	
	//****************************************************
	// GAMEMASTER
	private boolean startSucceed = false;
	// only for GameMaster
	public void setGameServerIP(String ip) 
	    {
	        if (!startSucceed) {
	            startSucceed = GameMaster.start(0);
	        }
	        if (startSucceed) {
	            GameMaster.setGameServerIP(ip);
	            Log.d("unity", "---------setGameServerIP succeed---------");
	        } else {
	            Log.d("unity", "--------GameMaster is not start succeed. isNodeDetectSucceed = " + GameMaster.isNodeDetectSucceed() );
	        }
	    }
}
