/*
 * Keeps the floating button in step with the app that is in front and refreshes its badge from the
 * server. onStartCommand stores the SDK parameters from the extras. When no timer exists yet, it
 * creates one Timer that runs RefershTime every 1,200,000 ms (20 minutes) and RefreshTask every
 * 100 ms. RefreshTask creates the small window when this app is on top and none is showing, and
 * removes it when another app is on top; this window work is posted to a main-thread Handler.
 * RefershTime fetches float info, switches the background drawable, and stops everything once the
 * server sets ShowButton.
 */
package com.lorvelin.floatbutton;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.seltalix.sdk.GameviewHandlerUtils;
import com.seltalix.sdk.HandlerCallback;
import com.skyme.util.ResUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FloatWindowService extends Service {
	/**
	 * Created together with the service on the main thread, so runnables posted to it can touch
	 * views, which the timer thread must not do.
	 */
	private Handler handler = new Handler();
	private Timer timer;
	int idn, oriention;
	private String language, zoneId, roleid, SDK_SecretKEY;
	/**
	 * Written by the float-info callback and read in onStartCommand. Once a callback sets it to
	 * true, the timer is cancelled and the service stops.
	 */
	private Boolean isWifi;
	private Boolean showButton=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Under START_STICKY the system may restart the service with a null intent. It carries none
		// of the extras read below, so the restarted service stops.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		Bundle bundle = intent.getExtras();
		// Missing keys read as 0, null or false. A start intent with no extras at all would make
		// bundle null.
		idn = bundle.getInt("idn");
		oriention = bundle.getInt("ori");
		language = bundle.getString("language");
		zoneId = bundle.getString("zoneId");
		roleid = bundle.getString("roleid");
		SDK_SecretKEY = bundle.getString("SDK_SecretKEY");
		isWifi = bundle.getBoolean("isWifi");
		// Later starts only overwrite the stored fields and add no tasks, because the timer
		// already exists; the running tasks use the new values on their next run.
		if (timer == null) {
			timer = new Timer();
			// An initial delay of 0 makes the first fetch happen at once, and the 100 ms task that
			// follows it shows the button within about a tenth of a second.
			timer.scheduleAtFixedRate(new RefershTime(), 0, 1200000);
			if (!showButton) {
				timer.scheduleAtFixedRate(new RefreshTask(), 0, 100);
			}else if (showButton) {
				stopSelf();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			// 当前是本应用界面，且没有悬浮窗显示，则创建悬浮窗。
			if (!FloatMyWindowManager.isWindowShowing() && isHome()) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The window is created with -30 as the last argument. The next line then
						// moves the layout's left edge 30 px right while right, top and bottom
						// stay put, so the layout becomes 30 px narrower.
						FloatMyWindowManager.createSmallWindow(
								getApplicationContext(), idn, oriention,
								language, zoneId, roleid, SDK_SecretKEY,
								isWifi,-30);
						FloatWindowSmallView.smallWindowLayout.layout(FloatWindowSmallView.smallWindowLayout.getLeft()+30,FloatWindowSmallView.smallWindowLayout.getTop(),FloatWindowSmallView.smallWindowLayout.getRight(),FloatWindowSmallView.smallWindowLayout.getBottom());
					}
				});
			}
			// 当前不是本应用界面，且有悬浮窗显示，则移除悬浮窗。
			else if (!isHome() && FloatMyWindowManager.isWindowShowing()) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						FloatMyWindowManager
								.removeSmallWindow(getApplication());
						// Restores full opacity to the layout's background; the small view's
						// constructor starts it at 180.
						FloatWindowSmallView.smallWindowLayout.getBackground()
								.setAlpha(255);
					}
				});
			}
		}
	}

	// 判断本应用是否在后台
	public static boolean isBackground(Context context) {
		// Returns true only when this app's process is listed with IMPORTANCE_BACKGROUND. A
		// process that is not listed, or any other importance, gives false. The loop stops at the
		// first process whose name equals the package name.
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i("后台", appProcess.processName);
					result = true;
				} else {
					Log.i("前台", appProcess.processName);
				}
				break;
			}
		}
		return result;
	}

	// 判断顶层Activity是否属于本应用
	private boolean isHome() {
		// Checks whether the top activity of the most recent task belongs to this app by looking
		// for its package name inside getAppInfo's string.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return getAppInfo().contains(tasks.get(0).topActivity.getPackageName());
	}

	/**
	 * Builds the package name, version name and version code into one string, separated by three
	 * spaces and then two. Any exception yields null.
	 */
	private String getAppInfo() {
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
			int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
			return pkName + "   " + versionName + "  " + versionCode;
		} catch (Exception e) {
		}
		return null;
	}

	class RefershTime extends TimerTask {
		@Override
		public void run() {
				// The callback stores LastUpdate under "time" and updates showButton; when the server
				// reports it set, the service stops and removes the small window.
				GameviewHandlerUtils.getInstance().floatInfo(idn,language,zoneId,roleid,SDK_SecretKEY,isWifi, new HandlerCallback<JSONObject>() {

					@Override
					public void run(JSONObject board) {
						try {
							// The previous LastUpdate is read before the new one is stored, so the
							// comparison below still sees the old value.
							String oldTime=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("time", null);
							String time=board.getString("LastUpdate");
							SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							editor.putString("time", time).commit();
							showButton=board.getBoolean("ShowButton");
							if (showButton) {
								// Cancelling the shared timer ends both tasks, so RefreshTask no
								// longer recreates the window that is removed below.
								timer.cancel();
								stopSelf();
								// Posted, so that windows the refresh task has already posted come first.
								handler.post(new Runnable() {

									@Override
									public void run() {
										FloatMyWindowManager.removeSmallWindow(getApplicationContext());
									}
								});
							}
							// An unchanged LastUpdate gives the plain gv_logo; a changed or first
							// value (oldTime null) gives gv_logo_new. For example, with "A" stored
							// and the server sending "B", this run shows gv_logo_new, and the next
							// run shows gv_logo if the server still sends "B".
							if (time.equals(oldTime)) {
								FloatWindowSmallView.smallWindowLayout
								.setBackgroundResource(ResUtils
										.getResId(
												getApplicationContext(),
												"gv_logo", "drawable"));
							}else if (!time.equals(oldTime)) {
								editor.putString("time", time).commit();
								FloatWindowSmallView.smallWindowLayout
								.setBackgroundResource(ResUtils
										.getResId(
												getApplicationContext(),
												"gv_logo_new", "drawable"));
							}

						} catch (Exception e) {
							// A missing LastUpdate leaves everything unchanged. A missing
							// ShowButton lands here after the new time is already stored, so the
							// background is not updated on that run.
							e.printStackTrace();
						}
					}
				});
		}
	}
}
