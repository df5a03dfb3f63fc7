/*
 * Forwards callbacks from the native VPN layer to AccelManager. Connection-repair results, the
 * game connection time and game delay results are each wrapped in a Runnable and posted through
 * MainHandler, so AccelManager handles them later on the handler's thread and not on the caller's.
 * The remaining node, state and log callbacks are empty. saveToFile writes a log string to the
 * file that FileUtils.getLogFile picks for the given name.
 */
package com.dalvolin.gamemaster.engine.jni;

import android.text.TextUtils;

import com.dalvolin.gamemaster.engine.accel.AccelManager;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.MainHandler;
import com.dalvolin.gamemaster.engine.util.Misc;
import com.dalvolin.vpn.VPNJniCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * JNI回调类
 *
 */
public class JNICallback implements VPNJniCallback {

	private final AccelManager accelManager;

	/**
	 * Carries one repair result until MainHandler runs it, then passes it unchanged to
	 * AccelManager.onConnectionRepaire.
	 */
	private static class ConnectionRepaireNotifyAccelManager implements Runnable {

		private final AccelManager accelManager;
        private final AccelManager.ConnectionRepairParams params;

		public ConnectionRepaireNotifyAccelManager(AccelManager accelManager, AccelManager.ConnectionRepairParams params) {
			this.accelManager = accelManager;
			this.params = params;
		}

		@Override
		public void run() {
			this.accelManager.onConnectionRepaire(this.params);
		}
	}

	public JNICallback(AccelManager accelManager) {
		this.accelManager = accelManager;
	}

	@Override
	public void onRepairConnection(int uid, int taskId, boolean succ, int retryCount) {
        // The params constructor takes retryCount before succ, the reverse of this callback's
        // argument order.
        AccelManager.ConnectionRepairParams params = new AccelManager.ConnectionRepairParams(uid, taskId, retryCount, succ);
		MainHandler.getInstance().post(new ConnectionRepaireNotifyAccelManager(accelManager, params));
	}

	@Override
	public void onNode2GameServerDelay(int uid, int delayMilliseconds) {
	}

	@Override
	public void onNodeDetect(int result, int uid, boolean currentBestAccelNode) {
	}

	@Override
    public void onGameConnected(int uid, final int connTime) {
        // connTime is final so the anonymous Runnable can capture it; uid is not passed on.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JNICallback.this.accelManager.onGameConnected(connTime);
            }
		});
	}

	@Override
	public void onGameDelayDetectResult(int delayMilliseconds) {
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				JNICallback.this.accelManager.onNetDelayChange(delayMilliseconds);
			}
		});
	}

	@Override
	public void updateState(int uid) {
	}

	@Override
	public void onGameLog(String msg) {
    }

	@Override
	public void saveToFile(String filename, String logInfo) {

		// A null or empty logInfo returns before the file is opened, so the existing file is left
		// as it was.
		if (TextUtils.isEmpty(logInfo)) {
            return;
        }

        File file = FileUtils.getLogFile(filename);
        // With append false the stream truncates the file, so each call replaces the earlier
        // contents instead of adding to them.
        boolean append = false;

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append));
            writer.write(logInfo);
        } catch (Exception e) {
            // A failure to open or write is dropped without a report; the finally block still runs
            // first.
            return;
        } finally {
            Misc.close(writer);
        }
	}
}
