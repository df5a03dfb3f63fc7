/*
 * Checks the statistics events MainActivity sends by reading what the collector Hosts.stats has
 * recorded. The collector's list grows across tests. start() stores its size as mark, and
 * requests() looks only past that mark, keeping entries whose command matches. Each test waits for
 * this start's fl_init and sets account acc1 and server s1, which assertValues expects. Further
 * tests cover the GMT conversion, events refused by the collector being kept in DBStore and sent
 * after a later success, and the toast warnings shown when required values are missing.
 */
package com.rallara.gameplatform.statistics;

import com.gv.lqzg.Hosts;
import com.gv.lqzg.MainActivity;
import com.rallara.gameplatform.statistics.base.SendEventLog;
import com.rallara.gameplatform.statistics.base.info.ServiceInfo;
import com.rallara.gameplatform.statistics.base.stroe.DBStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The statistics events that MainActivity reports, as Unity calls it, reach the stand-in collector
 * (Hosts.stats) through the kit's NetDataEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * Kept so pauseSendsTheActiveTime can drive the lifecycle itself.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/** Collector requests before this test's start. */
	private int mark;

	@Before
	public void start() throws Exception {
		Hosts.servers();
		// Taken before the activity starts, so this start's active and fl_init requests count as
		// this test's.
		mark = Hosts.stats.requests().size();
		// Cleared so whether a pay result has a preceding payRequest depends only on calls made in
		// this test.
		RallaRaGA.mOrderId = "";
		controller = Hosts.startMainActivity();
		activity = controller.get();
		// Waiting here puts every later event of the test after fl_init.
		sent("fl_init");
		// eventWithoutAccountOrServerIsRefused shows events with empty account and server ids are
		// not sent, so both are set before any test event.
		activity.setAccountID("acc1");
		activity.setServerID("s1");
	}

	/** This test's requests with the given command, oldest first. */
	private List<JSONObject> requests(String command) {
		List<JSONObject> all = Hosts.stats.requests();
		List<JSONObject> found = all.subList(mark, all.size());
		// Walks backwards so removing an entry does not shift the entries still to be checked.
		for (int i = found.size() - 1; i >= 0; i--)
			if (!command.equals(found.get(i).optString("command")))
				found.remove(i);
		return found;
	}

	/** This test's first log of the event, or null. */
	private JSONObject find(String eventId) {
		for (JSONObject log : requests("statistics/log"))
			if (eventId.equals(log.optJSONObject("logInfo").optString("eventId")))
				return log;
		return null;
	}

	/** Waits for the event's log and returns it. */
	private JSONObject sent(final String eventId) {
		assertTrue(eventId + " reaches the collector", Hosts.waitFor(() -> find(eventId) != null));
		return find(eventId);
	}

	/** Waits for the event's log and checks its values, given as key, value, key, value... */
	private void assertValues(String eventId, String... keyValues) throws Exception {
		JSONObject log = sent(eventId);
		JSONObject values = new JSONObject(log.getJSONObject("logInfo").getString("eventValue"));
		// Equal counts forbid extra keys; seven pairs, fourteen strings, mean exactly seven
		// values.
		assertEquals(keyValues.length / 2, values.length());
		for (int i = 0; i < keyValues.length; i += 2)
			assertEquals(keyValues[i + 1], values.getString(keyValues[i]));
		// acc1 is the account set in start(), so every checked event carries it.
		assertEquals("acc1", log.getJSONObject("accountInfo").getString("accountId"));
	}

	@Test
	public void startActivatesOnceThenSendsInitWithTheKeptUid() throws Exception {
		activity.onEvent("second");
		JSONObject second = sent("second");
		List<JSONObject> actives = requests("statistics/active");
		// A single active request shows activation ran once; it carried an empty uid, and later
		// events carry the uid kept afterwards.
		assertEquals(1, actives.size());
		assertEquals("", actives.get(0).getJSONObject("serviceInfo").getString("uid"));
		String uid = ServiceInfo.getUid(activity);
		assertFalse(uid.isEmpty());
		assertEquals(uid, find("fl_init").getJSONObject("serviceInfo").getString("uid"));
		assertEquals(uid, second.getJSONObject("serviceInfo").getString("uid"));
		JSONObject game = second.getJSONObject("gameInfo");
		assertEquals("1001", game.getString("appid"));
		assertEquals("25", game.getString("channelId"));
	}

	@Test
	public void accountLoginSendsLoginWithTheAccountSet() throws Exception {
		activity.setAccountName("Ann");
		activity.setAccountType("guest");
		activity.setLevel(12);
		activity.setRoleID("r7");
		activity.setRoleName("Knight");
		activity.accountLogin("acc9", "s3");
		JSONObject account = sent("fl_login").getJSONObject("accountInfo");
		assertEquals("acc9", account.getString("accountId"));
		assertEquals("s3", account.getString("serverId"));
		assertEquals("Ann", account.getString("accountName"));
		assertEquals("guest", account.getString("accounType"));
		assertEquals("12", account.getString("level"));
		assertEquals("r7", account.getString("roleId"));
		assertEquals("Knight", account.getString("roleName"));
	}

	@Test
	public void accountLogoutSendsLogoutForTheAccountLoggedIn() throws Exception {
		activity.accountLogin("acc9", "s3");
		// The logout takes no arguments, so its account and server must come from this login.
		sent("fl_login");
		activity.accountLogout();
		JSONObject account = sent("fl_logout").getJSONObject("accountInfo");
		assertEquals("acc9", account.getString("accountId"));
		assertEquals("s3", account.getString("serverId"));
	}

	@Test
	public void payRequestSendsTheOrder() throws Exception {
		activity.payRequest("o1", "gem60", "out", "3", "6", "60", "gem");
		assertValues("fl_payRequest", "orderId", "o1", "iapId", "gem60", "type", "out", "payChannel", "3",
				"cAmount", "6", "vcAmount", "60", "vcType", "gem");
	}

	@Test
	public void paySuccessSendsTheOrder() throws Exception {
		// A payRequest comes first because payResultsWithoutPayRequestSendNothing shows a result
		// without one is not sent.
		activity.payRequest("o2", "gem60", "out", "3", "6", "60", "gem");
		activity.paySuccess("o2");
		assertValues("fl_paySucc", "orderId", "o2");
	}

	@Test
	public void payFailedSendsTheOrderAndReason() throws Exception {
		activity.payRequest("o3", "gem60", "out", "3", "6", "60", "gem");
		activity.payFailed("o3", "cancelled");
		assertValues("fl_payFailed", "orderId", "o3", "reason", "cancelled");
	}

	@Test
	public void rewardSendsTheAmount() throws Exception {
		activity.reward("50", "daily", "1");
		assertValues("fl_reward", "vcAmount", "50", "reason", "daily", "type", "1");
	}

	@Test
	public void purchaseSendsTheItem() throws Exception {
		activity.purchase("sword", "2", "30", "gold");
		assertValues("fl_purchase", "item", "sword", "number", "2", "priceInVC", "30", "VCType", "gold");
	}

	@Test
	public void useItemSendsTheItem() throws Exception {
		activity.useItem("potion", "1");
		assertValues("fl_use", "item", "potion", "number", "1");
	}

	@Test
	public void startMissionSendsTheMission() throws Exception {
		activity.startMission("m1");
		assertValues("fl_mission", "missionId", "m1");
	}

	@Test
	public void missionSuccessSendsTheMission() throws Exception {
		activity.missionSuccess("m2");
		assertValues("fl_missionSucc", "missionId", "m2");
	}

	@Test
	public void missionFailedSendsTheMissionAndReason() throws Exception {
		activity.missionFailed("m3", "timeout");
		assertValues("fl_missionFailed", "missionId", "m3", "reason", "timeout");
	}

	@Test
	public void onEventSendsTheIdWithoutValues() throws Exception {
		activity.onEvent("open_shop");
		assertEquals("", sent("open_shop").getJSONObject("logInfo").getString("eventValue"));
	}

	@Test
	public void onEventValuePairsKeysAndValues() throws Exception {
		// The string alternates keys and values: k1,v1,k2,v2 becomes k1 to v1 and k2 to v2.
		activity.onEventValue("win", "k1,v1,k2,v2");
		assertValues("win", "k1", "v1", "k2", "v2");
	}

	@Test
	public void logTimeIsTheTimeSentInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// GMT+8 applies only to the call and is restored in finally; logTime must still be epoch
		// milliseconds between before and now.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		long before = System.currentTimeMillis();
		try {
			activity.onEvent("timed");
		} finally {
			TimeZone.setDefault(zone);
		}
		long time = sent("timed").getJSONObject("logInfo").getLong("logTime");
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	@Test
	public void gmtTimeIsTheSameOnEachCall() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			// In GMT+8, 08:00 is 00:00 GMT; the second identical call must give the same result as
			// the first.
			assertEquals("2020-01-01 00:00", SendEventLog.getGMTTime("2020-01-01 08:00"));
			assertEquals("2020-01-01 00:00", SendEventLog.getGMTTime("2020-01-01 08:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pauseSendsTheActiveTime() throws Exception {
		controller.pause();
		JSONObject values = new JSONObject(sent("fl_active").getJSONObject("logInfo").getString("eventValue"));
		long seconds = values.getLong("activetime");
		// The activity has just started, so the reported activetime in seconds must be between 0
		// and 59.
		assertTrue(seconds >= 0 && seconds < 60);
	}

	@Test
	public void failedSendIsStoredAndSentAfterTheNextSuccess() throws Exception {
		final DBStore store = DBStore.getInstance(activity);
		final long stored = store.getRecordCound();
		// The collector refuses one request, so refused is stored and the store grows by exactly
		// one.
		Hosts.stats.refuseNext(1);
		activity.onEvent("refused");
		assertTrue(Hosts.waitFor(() -> store.getRecordCound() == stored + 1));
		assertNull(find("refused"));
		activity.onEvent("next");
		sent("next");
		sent("refused");
		List<JSONObject> logs = requests("statistics/log");
		// The next success sends the live event first and the stored one after it, leaving the
		// store empty.
		assertTrue(logs.indexOf(find("next")) < logs.indexOf(find("refused")));
		assertEquals(0, store.getRecordCound());
	}

	@Test
	public void liveEventAfterAFlushIsSent() throws Exception {
		// A flush on a fresh SendEventLog must not stop a live event sent right after it.
		SendEventLog log = new SendEventLog(activity);
		log.sendStoreToServer();
		log.sendToServer("after_flush", "");
		sent("after_flush");
	}

	@Test
	public void eventsRefusedTogetherAreEachStored() throws Exception {
		final DBStore store = DBStore.getInstance(activity);
		final long stored = store.getRecordCound();
		Hosts.stats.refuseNext(2);
		SendEventLog log = new SendEventLog(activity);
		log.sendToServer("first", "");
		log.sendToServer("second", "");
		// Both are stored, unless a flush that the start's fl_init began already sends them.
		assertTrue(Hosts.waitFor(() -> store.getRecordCound() == stored + 2 || find("first") != null));
		activity.onEvent("next");
		sent("first");
		sent("second");
	}

	@Test
	public void eventWithoutAccountOrServerIsRefused() throws Exception {
		activity.setAccountID("");
		activity.setServerID("");
		activity.onEvent("no_account");
		Hosts.idle();
		String toast = ShadowToast.getTextOfLatestToast();
		// The warning must contain both messages, one for the account id and one for the server.
		assertTrue(toast, toast.contains("请设置用户帐号ID") && toast.contains("请设置用户登录的区服"));
		activity.accountLogin("acc1", "s1");
		sent("fl_login");
		assertNull(find("no_account"));
	}

	@Test
	public void payResultsWithoutPayRequestSendNothing() throws Exception {
		activity.paySuccess("o4");
		activity.payFailed("o4", "cancelled");
		activity.onEvent("after_pay");
		// Waiting for after_pay gives the pay calls made before it time to reach the collector
		// before their absence is checked.
		sent("after_pay");
		assertNull(find("fl_paySucc"));
		assertNull(find("fl_payFailed"));
		assertEquals("调用逻辑错误,请先调用payRequest事件！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payResultWithoutOrderOffTheMainThreadShowsTheWarning() throws Exception {
		final Throwable[] thrown = new Throwable[1];
		// paySuccess with an empty order id runs on a plain thread; it must not throw, and its
		// warning toast appears once the main looper is idled.
		Thread thread = new Thread(() -> {
			try {
				activity.paySuccess("");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		thread.join();
		assertNull(thrown[0]);
		Hosts.idle();
		assertEquals("订单号不能为空！", ShadowToast.getTextOfLatestToast());
	}
}
