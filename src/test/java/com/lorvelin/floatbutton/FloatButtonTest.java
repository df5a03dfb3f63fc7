/*
 * Drives the floating button end to end under Robolectric. Each test starts MainActivity, applies
 * one member's idn, and calls ShowBanner. It then starts the FloatWindowService that call
 * requested and works the button, its popup menu, the board activity, the web popup and the close
 * activity through touches and clicks. Background timers are awaited with Hosts.waitFor and
 * Hosts.idle. tearDown destroys any service left in the field and removes the small window, so the
 * next test starts without one. serverFlagStopsTheServiceAndRemovesTheButton rewrites the
 * Hosts.BOARD file and puts its bytes back in a finally block.
 */
package com.lorvelin.floatbutton;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gv.lqzg.Hosts;
import com.gv.lqzg.MainActivity;
import com.seltalix.sdk.GameviewHandlerUtils;
import com.seltalix.sdk.HandlerCallback;
import com.skyme.util.ResUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's ShowBanner shows the SDK's floating button, its menu, the welfare board, the web
 * window and the close dialog, as a logged-in member sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonTest {
	/**
	 * Used as user name, password prefix and mail local part; openBoard compares the board's
	 * user_name text with it.
	 */
	private static final String MEMBER = "floatfan";
	/**
	 * Zero means no member is registered yet; setUp registers only then and otherwise reuses the
	 * stored idn.
	 */
	private static int memberIdn;

	private Application app;
	private MainActivity game;
	private Intent serviceIntent;
	/**
	 * Null until startService; a test that destroys the service itself sets it back to null so
	 * tearDown does not destroy it a second time.
	 */
	private ServiceController<FloatWindowService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The package is put on top before anything starts, because
		// windowIsRemovedWhenAppIsNotOnTop shows the window is taken away while another package is
		// the top task.
		onTop(app.getPackageName());
		game = Hosts.startMainActivity().get();
		if (memberIdn == 0) {
			// The member is made as the SDK makes one: registered on the SDK server, then logged in.
			final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
			// The callback can run on another thread; the AtomicReference carries the answer to
			// the waitFor poll below.
			GameviewHandlerUtils.getInstance().register(MEMBER, "secret1", MEMBER + "@mail.example",
					new HandlerCallback<JSONObject>() {
						@Override
						public void run(JSONObject t) {
							answer.set(t);
						}
					});
			assertTrue(Hosts.waitFor(() -> answer.get() != null));
			// A missing data object or MemberIDN makes getJSONObject or getInt throw, so setup
			// fails here instead of in a test.
			memberIdn = answer.get().getJSONObject("data").getInt("MemberIDN");
		}
		// Applied before every test; showBannerShowsTheSmallWindow expects this idn as the service
		// intent's idn extra.
		GameviewHandlerUtils.updateIdn(memberIdn);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (service != null)
			service.destroy();
		// Timer.cancel lets a running task finish: give it time before the next test's app.
		Thread.sleep(200);
		Hosts.idle();
		// Runs after the 200 ms wait so that a timer task still finishing cannot add the window
		// back after it is removed.
		FloatMyWindowManager.removeSmallWindow(app);
	}

	/** What ActivityManager reports as the top task: an activity of package pkg. */
	private void onTop(String pkg) {
		// A one-element list replaces whatever tasks were set before, so each call fully decides
		// what is on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Unity's ShowBanner; then Android runs the service it started. Returns the small window. */
	private FloatWindowSmallView showBanner() {
		// ShowBanner only asks for the service; Robolectric records the start intent without
		// running the service, so the test starts it itself below.
		game.ShowBanner("1");
		Hosts.idle();
		// Takes the oldest start intent not yet read and checks that it names FloatWindowService.
		serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(FloatWindowService.class.getName(), serviceIntent.getComponent().getClassName());
		startService();
		// The window is added by the service's own work, so the test polls until the manager
		// reports it showing.
		assertTrue(Hosts.waitFor(FloatMyWindowManager::isWindowShowing));
		return smallWindow();
	}

	private void startService() {
		// create then startCommand with flags 0 and startId 1 reproduces Android's onCreate
		// followed by onStartCommand.
		service = Robolectric.buildService(FloatWindowService.class, serviceIntent).create().startCommand(0, 1);
	}

	/** The small window as the WindowManager holds it, or null. */
	private FloatWindowSmallView smallWindow() {
		// The shadow lists every view added through the WindowManager; the first
		// FloatWindowSmallView found is returned, null after it has been removed.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v instanceof FloatWindowSmallView)
				return (FloatWindowSmallView) v;
		return null;
	}

	private View find(View root, String id) {
		// Views are resolved by resource name of type id through ResUtils, so the same lookup
		// works for the menu, board, dialog and web popup.
		return root.findViewById(ResUtils.getResId(app, id, "id"));
	}

	private static void touch(View v, int action) {
		// DOWN and UP both carry the current time and the point 10,10, so the pair makes a touch
		// with no movement between press and release.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	/** Taps the button and returns the menu it opens. */
	private View openMenu(FloatWindowSmallView button) {
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		Hosts.idle();
		// The menu is the latest popup the app opened; it must be showing or the tap did not open
		// it.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	/** Opens the board from the menu and waits until the server's answer has filled it. */
	private WefareActivity openBoard() {
		find(openMenu(showBanner()), "jack").performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WefareActivity.class.getName(), started.getComponent().getClassName());
		// setup runs create, start and resume on the started intent, as Android would for the
		// activity.
		WefareActivity board = Robolectric.buildActivity(WefareActivity.class, started).setup().get();
		final TextView name = (TextView) find(board.getWindow().getDecorView(), "user_name");
		// user_name is filled only when the server's answer arrives, so this wait proves the board
		// has its data.
		assertTrue(Hosts.waitFor(() -> MEMBER.equals(name.getText().toString())));
		return board;
	}

	/** Clicks item i of the grid as a finger would, once the grid has laid it out. */
	private static void clickItem(final GridView grid, int i) {
		// Each poll advances the main looper 20 ms so the grid can lay out; item i exists once the
		// child count exceeds i.
		assertTrue(Hosts.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return grid.getChildCount() > i;
		}));
		// Position and id are both i, which is what the grid's item listener receives.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	/** The URL loaded in the latest web window. */
	private String webWindowUrl() {
		PopupWindow web = shadowOf(app).getLatestPopupWindow();
		assertTrue(web.isShowing());
		return shadowOf((WebView) find(web.getContentView(), "myWeb")).getLastLoadedUrl();
	}

	/** The colour at the middle of the button's logo. */
	private static int logo() {
		// Reads the pixel at 24,24 of the button's background bitmap so the logo can be compared
		// with colourOf results.
		return ((BitmapDrawable) FloatWindowSmallView.smallWindowLayout.getBackground()).getBitmap().getPixel(24, 24);
	}

	private int colourOf(String drawable) {
		return ((BitmapDrawable) app.getDrawable(ResUtils.getResId(app, drawable, "drawable"))).getBitmap()
				.getPixel(24, 24);
	}

	@Test
	public void showBannerShowsTheSmallWindow() {
		FloatWindowSmallView button = showBanner();
		assertNotNull(button);
		// The extra defaults to 0 when absent, which never matches a registered idn.
		assertEquals(memberIdn, serviceIntent.getIntExtra("idn", 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(FloatWindowSmallView.windowViewWidth, params.width);
		assertEquals(-30, params.x);
	}

	@Test
	public void tapOpensTheMenu() {
		View menu = openMenu(showBanner());
		assertNotNull(find(menu, "jack"));
		assertNotNull(find(menu, "jack2"));
	}

	@Test
	public void boardFillsFromServerAndOpensLinksInWebWindow() {
		WefareActivity board = openBoard();
		View root = board.getWindow().getDecorView();
		GridView buttons = (GridView) find(root, "wefare_avd_item");
		GridView news = (GridView) find(root, "wefare_board_item");
		// Three buttons and two news items are what the board served by Hosts holds.
		assertEquals(3, buttons.getAdapter().getCount());
		assertEquals(2, news.getAdapter().getCount());
		clickItem(buttons, 0);
		assertEquals("http://sdk.gameview.example/gift", webWindowUrl());
		clickItem(news, 1);
		assertEquals("http://sdk.gameview.example/news/2", webWindowUrl());
	}

	@Test
	public void buttonOfMissingPackageOpensItsMarketPage() {
		WefareActivity board = openBoard();
		clickItem((GridView) find(board.getWindow().getDecorView(), "wefare_avd_item"), 1);
		// The second button's package is not installed, so a market view intent for it is started
		// instead of the web popup.
		Intent market = shadowOf(board).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.gv.sequel", market.getDataString());
	}

	/** Opens the close dialog from the menu; the button hides meanwhile. */
	private CloseActivity openClose() {
		find(openMenu(showBanner()), "jack2").performClick();
		// The button is hidden at the click itself, before CloseActivity is even built.
		assertEquals(View.GONE, FloatWindowSmallView.smallWindowLayout.getVisibility());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CloseActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CloseActivity.class, started).setup().get();
	}

	@Test
	public void closeExitStopsServiceAndRemovesWindow() throws Exception {
		CloseActivity close = openClose();
		find(close.getWindow().getDecorView(), "close_back").performClick();
		// Robolectric records stopService without destroying the service, so the test destroys it
		// and clears the field for tearDown.
		service.destroy(); // as Android does on stopService
		service = null;
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(FloatWindowService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(FloatMyWindowManager.isWindowShowing());
		// After 300 ms more of timer work the window must still be gone, so no late task has
		// brought it back.
		Thread.sleep(300);
		Hosts.idle();
		assertFalse(FloatMyWindowManager.isWindowShowing());
		assertEquals(null, smallWindow());
		assertTrue(close.isFinishing());
	}

	@Test
	public void closeCancelShowsTheButtonAgain() {
		CloseActivity close = openClose();
		find(close.getWindow().getDecorView(), "back").performClick();
		assertEquals(View.VISIBLE, FloatWindowSmallView.smallWindowLayout.getVisibility());
		assertTrue(close.isFinishing());
		assertTrue(FloatMyWindowManager.isWindowShowing());
	}

	@Test
	public void logoIsNewOnlyWhileLastUpdateChanged() throws Exception {
		// The test only means something if the two logos differ at the sampled pixel.
		final int fresh = colourOf("gv_logo_new"), seen = colourOf("gv_logo");
		assertTrue(fresh != seen);
		showBanner();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The first refresh keeps the board's LastUpdate (its answer may come before the window).
		assertTrue(Hosts.waitFor(() -> prefs.getString("time", null) != null));
		final String first = prefs.getString("time", null);
		// The board changes on the server; the next refresh (a new service's first) sees it.
		Files.setLastModifiedTime(Hosts.BOARD, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		// Destroying and starting a new service gives a fresh first refresh, which must store a
		// different time and show the new logo.
		service.destroy();
		startService();
		assertTrue(Hosts.waitFor(() -> !first.equals(prefs.getString("time", null))));
		assertEquals(fresh, logo());
		// The refresh after that finds the same LastUpdate.
		service.destroy();
		startService();
		// A third service finds the stored time unchanged, so the logo returns to the seen colour.
		assertTrue(Hosts.waitFor(() -> logo() == seen));
	}

	@Test
	public void windowIsRemovedWhenAppIsNotOnTop() {
		showBanner();
		onTop("com.android.launcher");
		// The window goes away only through the service's own check of the top task, hence the
		// poll.
		assertTrue(Hosts.waitFor(() -> !FloatMyWindowManager.isWindowShowing()));
		assertEquals(null, smallWindow());
		onTop(app.getPackageName());
		assertTrue(Hosts.waitFor(FloatMyWindowManager::isWindowShowing));
	}

	@Test
	public void serverFlagStopsTheServiceAndRemovesTheButton() throws Exception {
		byte[] sample = Files.readAllBytes(Hosts.BOARD);
		// Turns a false ShowButton in the board text into true; text without that exact pair is
		// written back unchanged.
		Files.write(Hosts.BOARD, new String(sample, "UTF-8").replace("\"ShowButton\":false", "\"ShowButton\":true").getBytes("UTF-8"));
		try {
			game.ShowBanner("1");
			Hosts.idle();
			serviceIntent = shadowOf(app).getNextStartedService();
			startService();
			// The service ends itself with stopSelf once it has read the flag.
			assertTrue(Hosts.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
			Thread.sleep(300);
			Hosts.idle();
			assertFalse(FloatMyWindowManager.isWindowShowing());
		} finally {
			// The original bytes go back even when an assertion above fails, so later tests read
			// the same board.
			Files.write(Hosts.BOARD, sample);
		}
	}

	@Test
	public void stickyRestartWithoutIntentStops() {
		// The service is only created, then onStartCommand is called with a null intent and
		// START_FLAG_RETRY, as in a sticky restart; it must answer START_NOT_STICKY and stop
		// itself.
		service = Robolectric.buildService(FloatWindowService.class).create();
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
