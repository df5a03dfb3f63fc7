/*
 * Calls MainActivity's public methods as Unity does and checks either the ClientMain message, read
 * back through sent, or what Robolectric's shadows record: started activities and services,
 * dialogs, toasts, alarms, notifications, the clipboard and process kills. Some expected values
 * are read from this machine's /proc and /sys files, because the activity reads those same files.
 * start drains the messages and started services left over from activity startup, so each test
 * sees only its own. Contacts is a provider registered under a contacts authority to feed name and
 * number rows, or to refuse reading.
 */
package com.gv.lqzg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;

import com.seltalix.sdk.GameviewHandlerUtils;
import com.seltalix.sdk.LangConfig;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's device, system, update, notification, restart and exit jobs, each driven through
 * the public method that Unity calls, checking what ClientMain receives or what Android shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Application app;

	@Before
	public void start() throws Exception {
		controller = Hosts.startMainActivity();
		activity = controller.get();
		app = RuntimeEnvironment.getApplication();
		UnityPlayer.takeMessages();
		// getNextStartedService removes one intent per call, so this loop empties the queue; the
		// alarm test then reads only the service that its own broadcast started.
		while (shadowOf(app).getNextStartedService() != null)
			;
	}

	/** The argument of the last "ClientMain.method(arg)" sent since the last look; null if none. */
	private static String sent(String method) {
		// Runs the main looper first, so messages the activity posted there are queued before they
		// are read.
		Hosts.idle();
		String arg = null;
		for (String m : UnityPlayer.takeMessages())
			if (m.startsWith("ClientMain." + method + "("))
				arg = m.substring(method.length() + 12, m.length() - 1);
		return arg;
	}

	@Test
	public void crashOnAnotherThreadReachesTheProcessHandler() throws Exception {
		final RuntimeException crash = new IllegalStateException("crash");
		// The thread has no handler of its own, so the exception goes to the default handler that
		// Hosts.startMainActivity installed; join returns only after that handler has run on the
		// worker.
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		worker.join();
		assertTrue(Hosts.crashes.contains(crash));
	}

	@Test
	public void apnTypeNamesTheActiveNetwork() {
		// Robolectric's own network: mobile with no extra info.
		activity.getAPNType();
		// With the default shadow network, mobile with no extra info, the code is 2. The steps
		// below expect 1 for Wi-Fi, 3 and 4 for the mobile variants, and -1 for no active network.
		assertEquals("2", sent("ReceiveAndroidNetWork"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		activity.getAPNType();
		assertEquals("1", sent("ReceiveAndroidNetWork"));
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 2, true, true);
		shadowOf(mobile).setExtraInfo("CMNET");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		activity.getAPNType();
		assertEquals("3", sent("ReceiveAndroidNetWork"));
		// Only the subtype changes from the previous call, and the expected answer moves from 3 to
		// 4.
		shadowOf(mobile).setSubType(13);
		activity.getAPNType();
		assertEquals("4", sent("ReceiveAndroidNetWork"));
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.getAPNType();
		assertEquals("-1", sent("ReceiveAndroidNetWork"));
	}

	@Test
	public void identityAnswers() {
		activity.GetVersionName();
		assertEquals("1.0", sent("SetVersionName"));
		activity.GetPlayerNickName();
		assertEquals("", sent("SetPlayerNickName"));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The MAC address is returned to the caller here, not sent to Unity.
		assertEquals("0a:1b:2c:3d:4e:5f", activity.getLocalMacAddressReturn());

		// The MAC part comes from `cat /sys/class/net/wlan0/address`: "null" where there is no wlan0.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		activity.requestMacId();
		// The answer is MAC, device id and model, joined by commas.
		String[] parts = sent("getPhoneState").split(",");
		// The expected value depends on whether this host actually has the wlan0 address file.
		assertEquals(new File("/sys/class/net/wlan0/address").exists(), !"null".equals(parts[0]));
		assertEquals("860000000000001", parts[1]);
		assertEquals(Build.MODEL, parts[2]);
	}

	@Test
	public void systemAnswers() throws Exception {
		activity.GetVersion();
		// Sends the model, the SDK level and the release, each after a fixed Chinese label, all
		// separated by commas.
		assertEquals("手机型号:" + Build.MODEL + ",SDK版本:" + Build.VERSION.SDK_INT + ",系统版本:"
				+ Build.VERSION.RELEASE, sent("GetVersion"));

		// Registers 1000 total, 600 free and 400 available blocks. The expected total$available$
		// uses 4096 as the block size, giving 4096000$1638400$, so the free count plays no part.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 400);
		activity.GetRomMemroy();
		assertEquals((1000L * 4096) + "$" + (400L * 4096) + "$", sent("GetRomMemroy"));

		// Reads the first /proc/meminfo line with its non-digits removed. For example, 16384000
		// there is expected to come back as 16000.0, the value divided by 1024 as a float.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		activity.GetTotalMemory();
		assertEquals(String.valueOf(Float.parseFloat(memTotal) / 1024), sent("GetTotalMemory"));

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = 512000000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		activity.GetAvailMemory();
		// With availMem set to 512000000, the expected answer is 512 followed by a space.
		assertEquals("512 ", sent("GetAvailMemory"));
	}

	@Test
	public void cpuAnswersReadThisMachine() throws Exception {
		String first = Files.readAllLines(Paths.get("/proc/cpuinfo")).get(0);
		activity.GetCpuName();
		// The expected name is whatever follows the first colon and its whitespace on the first
		// /proc/cpuinfo line.
		assertEquals(first.split(":\\s+", 2)[1], sent("GetCpuName"));

		String[] cpus = new File("/sys/devices/system/cpu").list();
		int n = 0;
		// matches needs the whole name to fit, so only cpu0 to cpu9 count, and names such as
		// cpufreq or cpu10 do not.
		for (String name : cpus)
			if (name.matches("cpu[0-9]"))
				n++;
		// The core count must equal that same single-digit count on this machine.
		activity.GetNumCores();
		assertEquals(String.valueOf(n), sent("GetNumCores"));

		// Reads cpufreq through /system/bin/cat: off Android that command is missing, and Unity gets
		// "N/A".
		if (!new File("/system/bin/cat").exists()) {
			activity.GetMaxCpuFreq();
			assertEquals("N/A", sent("GetMaxCpuFreq"));
		}
	}

	/** Rows of name, number for one contacts provider; null rows means reading fails. */
	public static class Contacts extends ContentProvider {
		/**
		 * Names and numbers alternate, so the length must be even; an odd length would make rows[i
		 * + 1] fail in query.
		 */
		private final String[] rows;

		Contacts(String... rows) {
			this.rows = rows;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null rows value stands for a denied permission and makes every query throw.
			if (rows == null)
				throw new SecurityException("READ_CONTACTS denied");
			// Each row carries four values, name then number first, and MatrixCursor rejects a row
			// whose length differs from the caller's projection, so the activity's query must ask
			// for four columns.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.length; i += 2)
				c.addRow(new Object[] { rows[i], rows[i + 1], null, null });
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returns true, which reports that the provider loaded, so the resolver can use it.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addressListSendsPhoneThenSimContactsEachNumberOnce() {
		ShadowContentResolver.registerProviderInternal("com.android.contacts",
				new Contacts("Ann", "555", "NoNumber", "", "Ann again", "555", "Bob", "666"));
		ShadowContentResolver.registerProviderInternal("icc", new Contacts("Sim", "777", "Sim Bob", "666"));
		activity.getAddressList();
		assertEquals("555~Ann$666~Bob$777~Sim$", sent("SetAddressList"));
		// Each call starts afresh.
		activity.getAddressList();
		assertEquals("555~Ann$666~Bob$777~Sim$", sent("SetAddressList"));
	}

	@Test
	public void addressListToastsWhenContactsCannotBeRead() {
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts((String[]) null));
		activity.getAddressList();
		// When reading fails, no list is sent and the user gets a permission toast instead.
		assertNull(sent("SetAddressList"));
		assertEquals("获取通讯录失败,请检查应用权限!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendSmsOpensMessagingWithNumberAndBody() {
		activity.sendSms("10086", "hello");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		// The number travels in the smsto: URI and the text in the sms_body extra.
		assertEquals("smsto:10086", i.getDataString());
		assertEquals("hello", i.getStringExtra("sms_body"));
	}

	@Test
	public void copyTextPutsTextOnClipboard() {
		activity.CopyText("invite-42");
		// Runs anything CopyText posted to the main looper before the clipboard is read.
		Hosts.idle();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-42", clip.getText().toString());
	}

	@Test
	public void setLanguageMapsGameIndexToLocaleAndSdkLanguage() {
		LangConfig texts = LangConfig.getInstance();
		// Each case holds the game index, the expected locale and the SDK language number; index 9
		// maps to Thai and language 4.
		Object[][] cases = { { "1", Locale.SIMPLIFIED_CHINESE, 1 }, { "2", Locale.TRADITIONAL_CHINESE, 2 },
				{ "3", Locale.ENGLISH, 3 }, { "9", new Locale("th"), 4 } };
		for (Object[] c : cases) {
			int sdk = (Integer) c[2];
			// Puts the SDK on a different language first (1 when the case expects 3, otherwise 3),
			// so the message text must change if SetLanguage switches it.
			GameviewHandlerUtils.updateLang(sdk == 3 ? 1 : 3);
			String before = texts.findMessage("dialog_message");
			activity.SetLanguage((String) c[0]);
			String got = texts.findMessage("dialog_message");
			// Setting the expected number directly must give the same text SetLanguage produced,
			// which shows that SetLanguage chose that number.
			GameviewHandlerUtils.updateLang(sdk);
			assertNotEquals(before, got);
			assertEquals((String) c[0], texts.findMessage("dialog_message"), got);
			assertEquals(c[1], activity.getResources().getConfiguration().locale);
		}
		// Any other index changes nothing.
		String thai = texts.findMessage("dialog_message");
		// Neither an unmapped number nor a non-number may throw or change the language, so Thai
		// stays in place.
		activity.SetLanguage("4");
		activity.SetLanguage("x");
		assertEquals(thai, texts.findMessage("dialog_message"));
		assertEquals(new Locale("th"), activity.getResources().getConfiguration().locale);
	}

	@Test
	public void backGameFinishes() {
		activity.backGame();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateDialogButtonOpensProgressAndStartsUpdate() {
		activity.showDownLoadDialog();
		Hosts.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.soft_update_title), shadowOf(ask).getTitle().toString());
		assertEquals(activity.getString(R.string.soft_update_info), shadowOf(ask).getMessage().toString());
		assertEquals(activity.getString(R.string.soft_update),
				ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Clicking the update button is expected to send startUpdate with an empty argument and to
		// replace the question with a progress dialog holding the bar.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.idle();
		assertEquals("", sent("startUpdate"));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(ask.isShowing());
		assertTrue(progress.isShowing());
		assertNotNull(progress.findViewById(R.id.update_progress));
	}

	@Test
	public void progressMovesTheBarAndClosesAt100() {
		// Progress set before the dialog exists must not fail; the bar is looked up only after
		// setDownloadDialog creates it.
		activity.setDownLoadProgress("30");
		activity.setDownloadDialog();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.update_progress);
		activity.setDownLoadProgress("99");
		assertEquals(99, bar.getProgress());
		assertTrue(progress.isShowing());
		// 99 only moves the bar, while 100 also closes the dialog.
		activity.setDownLoadProgress("100");
		assertEquals(100, bar.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void installApkOpensInstallerForAnExistingFile() throws Exception {
		// A path with no file starts nothing.
		activity.installApk(new File(app.getCacheDir(), "missing.apk").getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		File apk = new File(app.getCacheDir(), "update.apk");
		apk.createNewFile();
		// The VM policy that Android sets at app start for the manifest's target, which Robolectric skips.
		StrictMode.VmPolicy before = StrictMode.getVmPolicy();
		try {
			// initVmDefaults is not public API, so it is called by reflection with the app's
			// ApplicationInfo.
			StrictMode.class.getMethod("initVmDefaults", ApplicationInfo.class).invoke(null, app.getApplicationInfo());
			activity.installApk(apk.getPath());
		} finally {
			StrictMode.setVmPolicy(before);
		}
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("file://" + apk.getPath(), i.getDataString());
		assertEquals("application/vnd.android.package-archive", i.getType());
		// Opening the installer also finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alarmsBroadcastDailyAndPostNotificationsUntilTheGameResumes() throws Exception {
		// An hour ahead, so the broadcast's time is not yet past when it is sent here.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		activity.setAlarmA("" + hour, "TitleA", "TextA");
		activity.setAlarmB("" + hour, "TitleB", "TextB");
		activity.setAlarmC("" + hour, "TitleC", "TextC");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(3, alarms.getScheduledAlarms().size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// The request code selects the letter through "-ABC": code 2 gives 'B', so TitleB and
			// TextB are expected, and codes 1 to 3 match alarms A to C.
			int code = shadowOf(a.operation).getRequestCode();
			assertEquals(AlarmManager.RTC_WAKEUP, a.type);
			assertEquals(at.getTimeInMillis(), a.triggerAtTime);
			// 86400000 ms is one day, so each alarm repeats daily at the same hour.
			assertEquals(86400000L, a.interval);
			// Sending the alarm's broadcast should start MLService; building the service from that
			// intent and running startCommand posts the notification under the same code.
			a.operation.send();
			Hosts.idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(MLService.class.getName(), started.getComponent().getClassName());
			Robolectric.buildService(MLService.class, started).create().startCommand(0, 1);
			Notification n = shadowOf(nm).getNotification(code);
			assertEquals(R.drawable.lqzg, n.icon);
			assertEquals(app.getString(R.string.app_name), n.tickerText.toString());
			assertEquals("Title" + "-ABC".charAt(code), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Text" + "-ABC".charAt(code), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(MainActivity.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(3, shadowOf(nm).size());
		// Resuming the game clears all three notifications and cancels the alarms.
		controller.pause().resume();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationServiceRestartedWithoutIntentPostsNothing() {
		// A null intent, as on a restart of the service, must post nothing.
		Robolectric.buildService(MLService.class).create().get().onStartCommand(null, 0, 1);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void receiverPassesOnlyBroadcastsUnderFiveSecondsOld() {
		long now = System.currentTimeMillis();
		// Ages are in ms: 6000 is past the five-second limit and 1000 is within it, so only the
		// second broadcast starts the service.
		for (long age : new long[] { 6000, 1000 }) {
			// The extras use the keys that the receiver and MLService read, and the times are
			// strings of epoch milliseconds.
			Intent i = new Intent("action.mokylin.AngelEmpire").putExtra("标题", "T").putExtra("内容", "C")
					.putExtra("ID", "2").putExtra("mtime", String.valueOf(now - age));
			new MyBroadcastReceiver().onReceive(app, i);
		}
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("2", started.getStringExtra("ID"));
		assertEquals("C", started.getStringExtra("内容"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void restartActivityRelaunchesOnStopAndRestartGameClearsTop() {
		controller.pause().stop();
		// Until restartActivity is called, stopping starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.restart().resume();
		activity.restartActivity();
		controller.pause().stop();
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		// After restartActivity, stopping relaunches MainActivity without animation.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

		activity.RestartGame();
		Intent top = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
		// RestartGame sets FLAG_ACTIVITY_CLEAR_TOP and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags());
	}

	@Test
	public void exitDialogCancelResumesUnityAndConfirmKillsTheProcess() throws Exception {
		activity.showExitGameTips();
		Hosts.idle();
		// showExitGameTips shows no dialog in this setup.
		assertNull(ShadowDialog.getLatestDialog());
		// mUnityPlayer is private to UnityPlayerActivity, so reflection reads it in order to check
		// its pause state.
		Field f = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
		f.setAccessible(true);
		UnityPlayer player = (UnityPlayer) f.get(activity);

		activity.showExitGameDia();
		// Showing the exit dialog pauses the player; the negative button resumes it without
		// killing the process.
		assertTrue(player.isPaused());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LangConfig.getInstance().findMessage("dialog_message"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Hosts.idle();
		assertFalse(player.isPaused());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.showExitGameDia();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.idle();
		// The positive button kills this process's own pid, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
