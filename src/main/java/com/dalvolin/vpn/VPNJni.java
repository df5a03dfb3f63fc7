/*
 * Static bridge between Java and a native library. loadLibrary loads the library by path, and the
 * native methods push settings and commands into it. Typed setters wrap setIntValue or setStrValue
 * with a fixed key, and setValue turns a string into bytes first. Public methods such as
 * updateState and onGameLog hand their arguments to the single callback stored by SetCallback, and
 * six event methods have empty bodies.
 */
package com.dalvolin.vpn;

import android.text.TextUtils;

/**
 * 与so内部的JNI接口
 */
public class VPNJni {

  public static final int SOCKET_STATE_OK = 0;
  public static final int SOCKET_STATE_ENFILE = 0x1;
  public static final int SOCKET_STATE_ENOMEM = 0x2;
  public static final int SOCKET_STATE_FIREWALL = 0x3;
  public static final int SOCKET_STATE_OTHER = 0x4;
  public static final int SOCKET_STATE_PROTECT_ERROR = 0x5;
  public static final int SOCKET_STATE_INVALID = -1;

  /**
   * Arguments for native setMode; VPNManager.setSDKMode passes PROXY_MODE_SDK.
   */
  public static final int PROXY_MODE_VPN = 0;
  public static final int PROXY_MODE_ROOT = 1;
  public static final int PROXY_MODE_SDK = 2;

  public static final int STATE_NET_RIGHTS_DISABLED = -1001;

  /**
   * Each key is paired with one setter: KEY_LOG_LEVEL with setIntValue, KEY_SUPPORT_UDP with
   * setBoolValue, and KEY_CHANNEL with setValue.
   */
  public static final int KEY_NETWORK_STATE = 1;
  public static final int KEY_LOG_LEVEL = 2;
  public static final int KEY_GAME_DELAY_DETECT = 3;
  public static final int KEY_FRONT_GAME_UID = 4;   //int
  public static final int KEY_DATA_FILE_DIRECTORY = 6;
  public static final int KEY_VERSION_APP = 7;
  public static final int KEY_CHANNEL = 8;
  public static final int KEY_ANDROID_VERSION = 11; //int
  public static final int KEY_DEBUG_SERVER = 13;
  public static final int KEY_SUPPORT_UDP = 14;
  public static final int KEY_GAME_SERVER_IP = 16;

  public static final int KEY_CONNECT_TIMEOUT = 17;  //TCP连接超时

  /**
   * Sent in place of null or empty strings, so setStrValue never receives a null array.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  private VPNJni() {
  }

  /**
   * System.load needs an absolute path, and it must run before any native method here is called.
   */
  public static void loadLibrary(String path) {
    System.load(path);
  }

  /**
   * VPNManager calls this on its looper thread, passing strings as String.getBytes output and a
   * null hook module as an empty array.
   */
  public static native boolean init(int proxypt, int httppt, byte[] imsi, byte[] nodelist, int loglevel, int netstate, byte[] hookid);

  public static native boolean setNodelist(byte[] nodelist);

  public static native boolean setSupportUid(byte[] uidlist);

  public static native boolean addSupportUid(byte[] uidlist);

  public static native boolean setMode(int mode);

  public static native boolean startProxy(int vpnfd);

  public static native void setIntValue(int key, int v);

  public static native void setBoolValue(int key, boolean v);

  private static native void setStrValue(int key, byte[] v);

  public static native void stopProxy();

  public static native int checkSocketState();

  public static native int networkCheck();

  public static native boolean isNodeAlreadyDetected(int uid);

  public static native void clearUDPCache();

  /**
   * Single receiver for the forwarding methods below, and each SetCallback call replaces it. It
   * must be set first, or a forwarding call throws NullPointerException.
   */
  private static VPNJniCallback cb = null;

  public static void SetCallback(VPNJniCallback callback) {
    cb = callback;
  }

  public static void setNetworkState(int state) {
    setIntValue(KEY_NETWORK_STATE, state);
  }

  public static void setLogLevel(int level) {
    setIntValue(KEY_LOG_LEVEL, level);
  }

  public static void setFrontGameUid(int uid) {
    setIntValue(KEY_FRONT_GAME_UID, uid);
  }

  /**
   * For example, setValue(KEY_CHANNEL, null) and setValue(KEY_CHANNEL, "") both send a zero-length
   * array, while other strings use the platform default charset.
   */
  public static void setValue(int key, String value) {
    byte[] bs = TextUtils.isEmpty(value) ? EMPTY_BYTE_ARRAY : value.getBytes();
    setStrValue(key, bs);
  }

  public static void setDebugServer(String value) {
    setValue(KEY_DEBUG_SERVER, value);
  }

  /**
   * Returns -1 for every fd and does nothing else.
   */
  @Deprecated
  public static int protectFd(int fd) {
    return -1;
  }

  public static void onRepairConnection(int uid, int taskId, boolean succ, int reconnCount) {
    cb.onRepairConnection(uid, taskId, succ, reconnCount);
  }

  public static void updateState(int state) {
    cb.updateState(state);
  }

  public static void onGameDelayDetectResult(int delay) {
    cb.onGameDelayDetectResult(delay);
  }

  public static void saveToFile(String name, String data) {
    cb.saveToFile(name, data);
  }

  public static void onGameConnected(int uid, int connTime) {
    cb.onGameConnected(uid, connTime);
  }

  public static void onFlowIntercept(int uid) {
  }

  public static void onGameLog(String data) {
    cb.onGameLog(data);
  }

  public static void onNodeDetect(int code, int uid, boolean succ) {
    cb.onNodeDetect(code, uid, succ);
  }

  public static void onSecondDetect(boolean usenew) {
  }

  public static void onCloseConnect(int errcode) {
  }

  public static void onCreateConnect(int errcode, boolean transparent) {
  }

  public static void onTestConnectDelay(boolean success, int delay) {
  }

  public static void onNode2GameServerDelay(int uid, int delay) {
    cb.onNode2GameServerDelay(uid, delay);
  }

  public static void onAccelState(int errcode) {
  }

  /**
   * VPNManager.run calls this repeatedly once isProxyStart is true and drains its queue between
   * calls, so queued work runs only after it returns.
   */
  public static native int proxyLoop(); //SO线程

}
