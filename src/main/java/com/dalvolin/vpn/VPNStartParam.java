/*
 * Mutable settings that VPNManager.start passes to native init and the setValue calls after it.
 * Only hookModule is fixed at construction. Other fields keep Java defaults (0, false, null)
 * unless set, but nodelist and imsi must be non-null, and nodelist must be at least 8 characters.
 */
package com.dalvolin.vpn;

/**
 * VPNManager 开启代理的参数
 */
public class VPNStartParam {

  private int proxyPort;
  private int httpPort;
  private String nodelist;
  private String imsi;
  private String dataPath;
  private String version;
  private String channel;
  /**
   * Two accessor pairs share this field, isSupportUdp/setSupportUdp and
   * getUDPSupported/setUDPSupported, and VPNManager reads it through isSupportUdp.
   */
  private boolean udpSupported; //是否支持UDP代理
  private int androidVersion;
  private int netState;
  private int logLevel;
  /**
   * May be null, and startProxy then sends an empty byte array.
   */
  public final String hookModule;

  public VPNStartParam(String hookModule) {
    this.hookModule = hookModule;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public void setHttpPort(int httpPort) {
    this.httpPort = httpPort;
  }

  public String getNodelist() {
    return nodelist;
  }

  public void setNodelist(String nodelist) {
    this.nodelist = nodelist;
  }

  public String getImsi() {
    return imsi;
  }

  public void setImsi(String imsi) {
    this.imsi = imsi;
  }

  public String getDataPath() {
    return dataPath;
  }

  public void setDataPath(String dataPath) {
    this.dataPath = dataPath;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public boolean isSupportUdp() {
    return udpSupported;
  }

  public void setSupportUdp(boolean isSupportUdp) {
    this.udpSupported = isSupportUdp;
  }

  public int getNetState() {
    return netState;
  }

  public void setNetState(int netState) {
    this.netState = netState;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  public int getAndroidVersion() {
    return this.androidVersion;
  }

  public void setAndroidVersion(int value) {
    this.androidVersion = value;
  }

  public boolean getUDPSupported() { return this.udpSupported; }

  public void setUDPSupported(boolean allow) { this.udpSupported = allow; }

}
