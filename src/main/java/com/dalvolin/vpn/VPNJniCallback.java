/*
 * Declares the native-side events sent to the Java side: connection repair results, node and
 * game-server delays, node detection, game connection, state changes, and log text to show or
 * save.
 */
package com.dalvolin.vpn;

/**
 * so层事件的回调，由 {@link VPNJni} 的静态方法转发（在so的线程中调用）
 */
public interface VPNJniCallback {

	void onRepairConnection(int uid, int taskId, boolean succ, int retryCount);

	void onNode2GameServerDelay(int uid, int delayMilliseconds);

	void onNodeDetect(int result, int uid, boolean currentBestAccelNode);

	void onGameConnected(int uid, int connTime);

	void onGameDelayDetectResult(int delayMilliseconds);

	void updateState(int state);

	void onGameLog(String msg);

	void saveToFile(String filename, String logInfo);
}
