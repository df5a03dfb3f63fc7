package com.gv.lqzg;

import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ActionReportServer;
import standin.GraphServer;
import standin.NodeListServer;
import standin.SdkServer;
import standin.StandInServers;
import standin.StatsCollector;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts' part, shared by the start (UnityHostExample) and the tests: the stand-in servers
 * behind the proxy setting, libgamemaster.so where Android's installer would put it, and
 * MainActivity built and resumed as Android starts it.
 */
public final class Hosts {
	public static final Path NODE_LIST = Paths.get("target", "standin", "nodelist.txt");
	public static final Path BOARD = Paths.get("target", "standin", "board.json");

	public static StatsCollector stats;
	public static NodeListServer nodes;
	public static ActionReportServer reports;
	public static SdkServer sdk;
	public static GraphServer graph;
	private static StandInServers servers;
	/** Crashes that reached the process's own handler, which Android sets at process start. */
	public static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	private Hosts() {
	}

	/** Starts the stand-in servers once in this JVM and points the proxy setting at them. */
	public static synchronized StandInServers servers() throws IOException {
		if (servers == null) {
			Files.createDirectories(NODE_LIST.getParent());
			copySample("nodelist.txt", NODE_LIST);
			copySample("board.json", BOARD);
			stats = new StatsCollector();
			nodes = new NodeListServer(NODE_LIST);
			reports = new ActionReportServer();
			sdk = new SdkServer(BOARD);
			graph = new GraphServer();
			servers = StandInServers.start()
					.host("gather.stats.example", stats)
					.host("api.accel.example", nodes)
					.host("report.example", reports)
					.host("sdk.gameview.example", sdk)
					.host("graph.facebook.com", graph);
		}
		return servers.useAsProxy();
	}

	private static void copySample(String name, Path to) throws IOException {
		try (InputStream in = Hosts.class.getResourceAsStream("/standin/" + name)) {
			if (in != null)
				Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Puts target/libgamemaster.so where GameMaster.init loads it from. */
	public static void installEngine() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		File lib = new File(app.getFilesDir().getParent(), "lib");
		lib.mkdirs();
		Files.copy(Paths.get("target", "libgamemaster.so"), new File(lib, "libgamemaster.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Starts MainActivity as Android does: create, start, resume, then runs what it posted. */
	public static ActivityController<MainActivity> startMainActivity() throws IOException {
		servers();
		installEngine();
		// Android's own handler is in place before the app's classes load; this one keeps the crash.
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
				crashes.add(ex);
				ex.printStackTrace();
			});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume();
		idle();
		return controller;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		idle();
		return condition.getAsBoolean();
	}
}
