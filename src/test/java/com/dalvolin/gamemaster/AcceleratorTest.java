package com.dalvolin.gamemaster;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalvolin.gamemaster.engine.accel.AccelNodeList;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.MessageQueue;
import com.dalvolin.gamemaster.statistics.UserActionManager;
import com.dalvolin.gamemaster.statistics.UserActionSerializer;
import com.dalvolin.vpn.VPNJni;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gv.lqzg.Hosts;
import com.gv.lqzg.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accelerator as MainActivity drives it. GameMaster starts once per JVM, on the Application of
 * the test that first starts MainActivity; Robolectric gives each test a new Application and, at
 * the end of each test, drops the work queued on every looper and the receivers registered. Hence
 * the fixed order: the init refusals run before any start, and the report test starts the engine,
 * since the reporter's 60 s cycle lives only in that test. Broadcasts go to the receivers the
 * engine registered at its start, as Android would deliver them. What the stand-in engine holds
 * is read from the state it saves through VPNJni.saveToFile ("engine.log").
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AcceleratorTest {
	private static final String CONNECTIVITY = ConnectivityManager.CONNECTIVITY_ACTION;

	/**
	 * Receivers registered when the engine started. It is null until the first startActivity, and
	 * once it is non-null, later calls know the engine is already running in this JVM.
	 */
	private static List<ShadowApplication.Wrapper> receivers;
	/**
	 * MIN_VALUE means no init result has been read from the log yet.
	 */
	private static int initResult = Integer.MIN_VALUE;

	@Test
	public void a1_initRefusesOffTheUiThreadAndWithoutThePermission() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final int[] offThread = new int[1];
		// Run on a worker thread, init must return GM_INIT_NOT_IN_MAIN_THREAD; the one-element
		// array carries the result out of the lambda.
		Thread t = new Thread(() -> offThread[0] = GameMaster.init(app, 0, "k", "c", "libmain.so"));
		t.start();
		t.join();
		assertEquals(GameMaster.GM_INIT_NOT_IN_MAIN_THREAD, offThread[0]);

		// A context reporting an installed package whose requested permissions are only the two
		// listed must be refused with GM_INIT_NO_PERMISSION.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.requestedPermissions = new String[] {"android.permission.INTERNET", "com.dalvolin.permission"};
		shadowOf(app.getPackageManager()).installPackage(other);
		Context otherApp = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.other";
			}
		};
		assertEquals(GameMaster.GM_INIT_NO_PERMISSION, GameMaster.init(otherApp, 0, "k", "c", "libmain.so"));
		// getLong(110) must still be 0 after both refusals; the init test below expects 1 once the
		// engine has started.
		assertEquals(0, GameMaster.getLong(110));
	}

	@Test
	public void a2_initAndStartReachTheReportServer() throws Exception {
		MainActivity activity = startActivity().get();
		// Setting the game server IP starts acceleration. The 61 simulated seconds then carry the
		// clock past one 60 s reporter cycle, and the test waits until actions with ids 1 and 2
		// have been posted, in any batches.
		activity.setGameServerIP("203.0.113.7");
		// On Wi-Fi the reporter posts on its 60 s cycle.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertTrue(Hosts.waitFor(() -> reportedIds().containsAll(Arrays.asList(1, 2))));
		// The guid and channel fields are read from the first batch received.
		JsonObject batch = Hosts.reports.batches().get(0);
		assertEquals("YOUR_GAMEMASTER_APP_KEY", batch.get("guid").getAsString());
		assertEquals("com.gv.lqzg", batch.get("channel").getAsString());
	}

	@Test
	public void savedActionWithoutAVersionLoadsBack() {
		// An action built with null as its second and fourth arguments must survive a serialize
		// and unserialize round trip and still compare equal.
		UserActionManager.UserAction action = new UserActionManager.UserAction(1, null, 5L, null, "c");
		UserActionSerializer serializer = new UserActionSerializer();
		byte[] saved = serializer.serializeUserActionList(Arrays.asList(action), null, null, null, null);
		assertEquals(Arrays.asList(action), serializer.unserializeUserActionList(saved));
	}

	@Test
	public void initReturnsZeroWithThePermissionAndTheEngineRunning() throws Exception {
		startActivity();
		// The value parsed from the log when a2 first started the engine; name order guarantees a2
		// ran earlier.
		assertEquals(GameMaster.GM_INIT_SUCCESS, initResult);
		assertEquals(1, GameMaster.getLong(110));
		// The uids entry lists this app's uid with its package followed by ":1:0,"; for example,
		// uid 10010 gives "10010:com.gv.lqzg:1:0,".
		assertTrue(engineShows("uids", GameMaster.getUIDSelf() + ":com.gv.lqzg:1:0,"));
		Map<String, String> engine = engine();
		assertEquals("1", engine.get("initialised"));
		assertEquals("libmain.so,libmono.so,libunity.so", engine.get("hook"));
		assertEquals(FileUtils.getDataDirectoryAbsolutePath(), engine.get("value.6"));
	}

	@Test
	public void setGameServerIpStartsAccelerationOnceAndSetsTheIp() throws Exception {
		MainActivity activity = startActivity().get();
		// Stopping first makes the following setGameServerIP start acceleration instead of finding
		// it already running.
		GameMaster.stop();
		Hosts.idle();
		assertEquals(0, GameMaster.getLong(102));
		assertEquals("---", GameMaster.getString(107));

		activity.setGameServerIP("203.0.113.9");
		Hosts.idle();
		assertEquals(1, GameMaster.getLong(102));
		// Once started, getString(107) holds a two-digit percentage such as "42%"; while stopped
		// it reads "---".
		assertTrue(GameMaster.getString(107).matches("\\d\\d%"));
		assertTrue(engineShows("value.16", "203.0.113.9"));
		assertTrue(engineShows("started", "1"));
		assertTrue(GameMaster.isNodeDetectSucceed());

		// Once started, MainActivity only passes each new IP on.
		GameMaster.stop();
		// After the second stop, a new IP still reaches value.16, while getLong(102) staying 0
		// shows start was not called again.
		activity.setGameServerIP("203.0.113.8");
		assertEquals(0, GameMaster.getLong(102));
		assertTrue(engineShows("value.16", "203.0.113.8"));
	}

	@Test
	public void backgroundAndForegroundReachTheEngine() throws Exception {
		ActivityController<MainActivity> controller = startActivity();
		String uid = String.valueOf(GameMaster.getUIDSelf());
		// Pausing must reach the engine as value.3 "0" and value.4 "-1"; resuming gives value.3
		// "1" and value.4 this app's uid.
		controller.pause();
		assertTrue(engineShows("value.3", "0"));
		assertTrue(engineShows("value.4", "-1"));
		controller.resume();
		assertTrue(engineShows("value.3", "1"));
		assertTrue(engineShows("value.4", uid));
	}

	@Test
	public void connectivityBroadcastQueuesANetworkChangeMessage() throws Exception {
		startActivity();
		// Earlier messages are drained, so the next getMessage returns the one this broadcast
		// queues.
		drainMessages();
		ConnectivityManager cm = connectivity();
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		// With Wi-Fi cleared and LTE active the message must carry class 4; after useWiFi the same
		// broadcast gives class 1.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		shadowOf(cm).setActiveNetworkInfo(lte);
		broadcast(CONNECTIVITY);
		assertEquals("{\"msg_network_change\":{\"class\":4}}", GameMaster.getMessage());
		assertTrue(engineShows("value.1", "4"));

		useWiFi();
		broadcast(CONNECTIVITY);
		assertEquals("{\"msg_network_change\":{\"class\":1}}", GameMaster.getMessage());
	}

	@Test
	public void newerNodeListIsDownloadedSavedAndSentToTheEngine() throws Exception {
		startActivity();
		// 55 lines, above the 50-line limit the next test checks, with a version newer than the
		// file's.
		long version = publishNodeList(55, "198.51.100.");
		ageNodeList();
		// The broadcast after aging sets off the version check that downloads the new list.
		broadcast(CONNECTIVITY);
		assertTrue(engineShows("nodes", "55"));
		String saved = new String(FileUtils.read(FileUtils.getDataFile("accel_nodes")), StandardCharsets.UTF_8);
		assertTrue(saved.startsWith("|*|\n" + version + "\n"));
		assertTrue(saved.contains("\n15,198.51.100.154\n"));
	}

	@Test
	public void nodeListUnderFiftyLinesIsRefused() throws Exception {
		startActivity();
		// Node count and saved file from the first start; both must be unchanged after the refused
		// download.
		String nodes = engine().get("nodes");
		byte[] saved = FileUtils.read(FileUtils.getDataFile("accel_nodes"));
		publishNodeList(49, "203.0.113.");
		ageNodeList();
		broadcast(CONNECTIVITY);
		assertFalse(AccelNodeList.needCheckNewVersion()); // downloading
		// Only a refused download leaves the list due for a check again.
		assertTrue(Hosts.waitFor(AccelNodeList::needCheckNewVersion));
		assertEquals(nodes, engine().get("nodes"));
		assertArrayEquals(saved, FileUtils.read(FileUtils.getDataFile("accel_nodes")));
	}

	@Test
	public void repairSequenceStartsSucceedsFailsAndTimesOut() throws Exception {
		startActivity();
		drainMessages();
		int uid = GameMaster.getUIDSelf();
		// Counter read before the three sequences; only the successful third one should raise it
		// by one.
		long repaired = GameMaster.getLong(106);

		// Sequence 1 starts and never reports an end, so after 45 simulated seconds on the main
		// looper a fail message must appear by itself.
		VPNJni.onRepairConnection(uid, 1, false, 0);
		Hosts.idle();
		assertRepair("start");
		assertEquals("---", GameMaster.getString(107));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertRepair("fail");

		// Sequence 2 ends with false and a non-zero last argument, which must give an immediate
		// fail.
		VPNJni.onRepairConnection(uid, 2, false, 0);
		VPNJni.onRepairConnection(uid, 2, false, 5);
		Hosts.idle();
		assertRepair("start");
		assertRepair("fail");

		VPNJni.onRepairConnection(uid, 3, false, 0);
		// Sequence 3 ends with true, giving success.
		VPNJni.onRepairConnection(uid, 3, true, 1);
		Hosts.idle();
		assertRepair("start");
		assertRepair("success");
		// 46 seconds, longer than the 45 that failed sequence 1, bring no late message for the
		// finished sequence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
		assertNull(GameMaster.getMessage());
		assertEquals(repaired + 1, GameMaster.getLong(106));
		assertTrue(GameMaster.getString(107).matches("\\d\\d%"));
	}

	@Test
	public void delayIsAdjustedOutsideAcceleration() throws Exception {
		startActivity();
		GameMaster.stop();
		// While stopped, a delay of 40 reads back as 100 and 150 as 270; after start(0) the same
		// 40 reads back unchanged.
		VPNJni.onGameDelayDetectResult(40);
		Hosts.idle();
		assertEquals(100, GameMaster.getLong(100));
		VPNJni.onGameDelayDetectResult(150);
		Hosts.idle();
		assertEquals(270, GameMaster.getLong(100));

		assertTrue(GameMaster.start(0));
		VPNJni.onGameDelayDetectResult(40);
		Hosts.idle();
		assertEquals(40, GameMaster.getLong(100));
	}

	@Test
	public void logLevelIsClampedToOneToFive() throws Exception {
		startActivity();
		// 9 is stored as 5 and 0 as 1, the ends of the 1 to 5 range.
		GameMaster.setLong(302, 9);
		assertTrue(engineShows("value.2", "5"));
		GameMaster.setLong(302, 0);
		assertTrue(engineShows("value.2", "1"));
	}

	@Test
	public void messageQueueKeepsTheNewest32() throws Exception {
		startActivity();
		drainMessages();
		// 40 messages go into a queue of 32, so m0 to m7 are dropped: m8 comes out first, m39
		// last, then null.
		for (int i = 0; i < 40; i++)
			MessageQueue.add("m" + i);
		for (int i = 8; i < 40; i++)
			assertEquals("m" + i, GameMaster.getMessage());
		assertNull(GameMaster.getMessage());
	}

	/**
	 * Starts MainActivity on Wi-Fi (Robolectric resets the network to mobile for each test). The
	 * first start in this JVM starts the engine: its init result and receivers are kept, and the
	 * node-list download that the start begins is let land before the test ends.
	 */
	private static ActivityController<MainActivity> startActivity() throws IOException {
		useWiFi();
		// Later calls only start the activity again, since the engine and its receivers already
		// exist.
		if (receivers != null)
			return Hosts.startMainActivity();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = Hosts.startMainActivity();
		// Finds "GameMaster init result = " (25 characters) in the unity log and parses the
		// integer after it, up to the next space; for example "... = 0 ok" gives 0.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("unity")) {
			int at = item.msg.indexOf("GameMaster init result = ");
			if (at >= 0)
				initResult = Integer.parseInt(item.msg.substring(at + 25).split(" ")[0]);
		}
		// Copied into a new list, so the captured receivers stay available to the later tests.
		receivers = new ArrayList<ShadowApplication.Wrapper>(shadowOf(app).getRegisteredReceivers());
		// Waits until the start's node-list download has given the engine 60 nodes; the result of
		// the wait is not checked.
		Hosts.waitFor(() -> "60".equals(engine().get("nodes")));
		return controller;
	}

	/** Puts the engine's Application (or, before the start, this test's) on Wi-Fi. */
	private static void useWiFi() {
		ConnectivityManager cm = connectivity();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	private static ConnectivityManager connectivity() {
		// Uses GameMaster's context once it has one; before the first start, this test's
		// Application is used.
		Context context = GameMaster.getContext() != null ? GameMaster.getContext() : RuntimeEnvironment.getApplication();
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void broadcast(String action) {
		// Calls onReceive directly on each captured receiver whose filter has the action, then
		// idles so the work it queued runs.
		for (ShadowApplication.Wrapper w : receivers) {
			if (w.getIntentFilter().hasAction(action))
				w.getBroadcastReceiver().onReceive(w.getContext(), new Intent(action));
		}
		Hosts.idle();
	}

	/** Rewrites the server's node list with count lines and a newer version; returns it. */
	private static long publishNodeList(int count, String net) throws IOException {
		// One second past the file's current modification time, so each published list is newer
		// than the last.
		long version = Files.getLastModifiedTime(Hosts.NODE_LIST).toMillis() + 1000;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(i % 20 + 1).append(',').append(net).append(100 + i).append('\n');
		Files.write(Hosts.NODE_LIST, sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(Hosts.NODE_LIST, FileTime.fromMillis(version));
		return version;
	}

	/** Lets time pass until the node list is due for a version check. */
	private static void ageNodeList() {
		// Advances the clock one hour at a time for up to 48 hours, stopping as soon as the check
		// is due; the assert fails if 48 hours were not enough.
		for (int i = 0; i < 48 && !AccelNodeList.needCheckNewVersion(); i++)
			ShadowSystemClock.advanceBy(Duration.ofHours(1));
		assertTrue(AccelNodeList.needCheckNewVersion());
	}

	/** The stand-in engine's last saved state, by name. */
	private static Map<String, String> engine() {
		Map<String, String> state = new HashMap<String, String>();
		// A missing log gives an empty map.
		byte[] data = FileUtils.read(FileUtils.getLogFile("engine.log"));
		if (data != null) {
			for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
				int eq = line.indexOf('=');
				// eq > 0 skips lines without '=' and lines with an empty name; a later line with
				// the same name overwrites an earlier one.
				if (eq > 0)
					state.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return state;
	}

	private static boolean engineShows(String name, String value) {
		// Rereads engine.log on each poll, so a value written after the call starts is still seen.
		return Hosts.waitFor(() -> value.equals(engine().get(name)));
	}

	private static void drainMessages() {
		// Loops until getMessage returns null, which happens once the queue is empty.
		while (GameMaster.getMessage() != null) {
		}
	}

	private static void assertRepair(String state) {
		// Takes the next queued message, so calls must follow the order in which the messages were
		// queued.
		assertEquals("{\"msg_repair\":{\"state\":\"" + state + "\"}}", GameMaster.getMessage());
	}

	private static List<Integer> reportedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Collects the id of every action in every batch received so far, in order.
		for (JsonObject batch : Hosts.reports.batches()) {
			for (JsonElement action : batch.getAsJsonArray("list"))
				ids.add(action.getAsJsonObject().get("id").getAsInt());
		}
		return ids;
	}
}
