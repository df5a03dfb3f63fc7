/*
 * Runs one looper thread that makes the native calls. Public methods wrap each call in a Runnable
 * on a concurrent queue, and run drains that queue before each proxyLoop call or 100 ms sleep.
 * Most send... methods return at once, while startProxy, setMode, networkCheck, checkSocketState,
 * isNodeAlreadyDetected and sendSetJNIValueAndWait block until the looper runs their item. start
 * launches the thread and queues native init, postStop ends the loop, and waitFor joins it.
 * getInstance exposes the one shared instance.
 */
package com.dalvolin.vpn;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VPN管理类，JNI层的事件循环（Event Loop）运行在里面
 */
public class VPNManager extends Thread {

  //LOG LEVEL
  public static final int LOG_DEBUG = 1;
  public static final int LOG_INFO = 2;
  public static final int LOG_WARNING = 3;
  public static final int LOG_ERROR = 4;
  public static final int LOG_FATAL = 5;

  /**
   * Work for the looper, kept in FIFO order, and any thread may add to it while run polls.
   */
  private final ConcurrentLinkedQueue<Runnable> callList = new ConcurrentLinkedQueue<>();
  /**
   * Loop condition for run, true from start until postStop.
   */
  private boolean isrun = false;
  /**
   * Set on the looper thread only after native init succeeds, and it switches run from sleeping to
   * calling proxyLoop.
   */
  private boolean isProxyStart = false;
  private static final VPNManager instance = new VPNManager();
  /** 标记： SetMode 这个方法是否已经被调用 */
  private final AtomicBoolean setModeFunctionAlreadyCalled = new AtomicBoolean();

  private VPNManager() {
    super("vpn looper");
  }

  public void sendUpdateNodeList(final String nodelist) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setNodelist(nodelist.getBytes());
      }
    });
  }

  public void sendSetSupportUidList(final String uidlist) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setSupportUid(uidlist.getBytes());
      }
    });
  }

  public void sendAddSupportUid(final String uidline) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.addSupportUid(uidline.getBytes());
      }
    });
  }

  public void sendSetJNIValue(final int key, final String value) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setValue(key, value);
      }
    });
  }

  public void sendSetJNIValue(final int key, final int value) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setIntValue(key, value);
      }
    });
  }

  /**
   * The runnable notifies on its own monitor, because this inside it is r. An interrupt ends the
   * wait early, and the value may not be set yet.
   */
  public void sendSetJNIValueAndWait(final int key, final String value) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        VPNJni.setValue(key, value);
        synchronized (this) {
          notify();
        }
      }
    };
    synchronized (r) {
      // Queued while holding r's lock, so the looper's notify cannot come before this wait.
      this.callList.add(r);
      try {
        r.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void sendClearUDPCache() {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.clearUDPCache();
      }
    });
  }

  /**
   * 切（进程）代理模块到SDK模式。
   *
   * @return true 表示成功，否则失败。
   */
  public boolean setSDKMode() {
    return this.setMode(VPNJni.PROXY_MODE_SDK);
  }

  /**
   * 切（进程）代理模块到指定模式。
   *
   * @param mode 模式
   */
  private boolean setMode(final int mode) {
    // Calls reach native code until one succeeds; a failure clears the flag. While one is pending or
    // after one has succeeded, every other call returns true at once.
    if (!this.setModeFunctionAlreadyCalled.compareAndSet(false, true)) {
      return true;
    }
    // waitResult blocks until the looper runs r, so a call from the looper thread itself would
    // never return.
    RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {
      @Override
      public void run() {
        setResult(VPNJni.setMode(mode));
      }
    };
    this.callList.add(r);
    if (r.waitResult()) {
      setModeFunctionAlreadyCalled.set(true);
      return true;
    }
    setModeFunctionAlreadyCalled.set(false);
    return false;
  }

  /**
   * Takes an already open fd, while the private startProxy(VPNStartParam) does the native init.
   */
  public boolean startProxy(final int vpnfd) {
    RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {
      @Override
      public void run() {
        setResult(VPNJni.startProxy(vpnfd));
      }
    };
    this.callList.add(r);
    return r.waitResult();
  }

  public void stopProxy() {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.stopProxy();
      }
    });
  }

  public void sendSetFrontGameUid(final int uid) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setFrontGameUid(uid);
      }
    });
  }

  public void sendSetLogLevel(final int loglevel) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setLogLevel(loglevel);
      }
    });
  }

  public void sendSetNetworkState(final int state) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setNetworkState(state);
      }
    });
  }

  public void sendSetDebugServer(final String server) {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setDebugServer(server);
      }
    });
  }

  public boolean isNodeAlreadyDetected(final int uid) {
    RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {
      @Override
      public void run() {
        setResult(VPNJni.isNodeAlreadyDetected(uid));
      }
    };
    this.callList.add(r);
    return r.waitResult();
  }

  public boolean networkCheck() {
    RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {
      @Override
      public void run() {
        // A native 0 gives true, and any other value, such as -1001, gives false.
        setResult(VPNJni.networkCheck() == 0);
      }
    };
    this.callList.add(r);
    return r.waitResult();
  }

  public int checkSocketState() {
    RunnableHasResult<Integer> r = new RunnableHasResult<Integer>() {
      @Override
      public void run() {
        setResult(VPNJni.checkSocketState());
      }
    };
    this.callList.add(r);
    return r.waitResult();
  }

  public void sendStartGameDelayDetect() {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setBoolValue(VPNJni.KEY_GAME_DELAY_DETECT, true);
      }
    });
  }

  public void sendStopGameDelayDetect() {
    this.callList.add(new Runnable() {
      @Override
      public void run() {
        VPNJni.setBoolValue(VPNJni.KEY_GAME_DELAY_DETECT, false);
      }
    });
  }

  /**
   * Only a call made while isrun is false starts the thread, and otherwise it returns false
   * without queuing anything. A Thread can start only once, so calling start again after postStop
   * throws IllegalThreadStateException. Init goes through the queue so it runs on the looper
   * thread.
   */
  public boolean start(final VPNStartParam vsp) {
    if (!this.isrun) {
      this.isrun = true;
      this.isProxyStart = false;
      this.start();

      RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {
        @Override
        public void run() {
          setResult(VPNManager.this.startProxy(vsp));
        }
      };
      this.callList.add(r);
      return r.waitResult();
    } else {
      return false;
    }
  }

  /**
   * The loop exits after its current pass, and interrupt cuts the 100 ms sleep short. Queued items
   * not yet polled never run, so callers blocked on them stay blocked.
   */
  public static void postStop() {
    instance.isrun = false;
    instance.interrupt();
  }

  /**
   * Waits at most timeout ms, and 0 means no limit. An interrupt of the caller ends the wait
   * silently.
   */
  public static void waitFor(long timeout) {
    try {
      instance.join(timeout);
    } catch (InterruptedException ignored) {
    }
  }

  public static VPNManager getInstance() {
    return instance;
  }

  /**
   * Runs on the looper thread and needs a non-null nodelist and imsi. A list shorter than 8
   * characters, such as "abc", returns false without calling native code, and the later settings
   * are sent only after init succeeds.
   */
  private boolean startProxy(VPNStartParam vsp) {
    boolean success;
    if (vsp.getNodelist().length() < 8) {
      success = false;
    } else {
      String imsi = vsp.getImsi();
      String nodelist = vsp.getNodelist();
      String hookPkg = vsp.hookModule;
      int loglevel = vsp.getLogLevel();
      int startNetState = vsp.getNetState();
      int proxyPt = vsp.getProxyPort();
      int httpPt = vsp.getHttpPort();
      success = VPNJni.init(proxyPt, httpPt, imsi.getBytes(), nodelist.getBytes(), loglevel, startNetState, hookPkg == null ? "".getBytes() : hookPkg.getBytes());
      if (success) {
        VPNJni.setValue(VPNJni.KEY_DATA_FILE_DIRECTORY, vsp.getDataPath());
        VPNJni.setValue(VPNJni.KEY_VERSION_APP, vsp.getVersion());
        VPNJni.setValue(VPNJni.KEY_CHANNEL, vsp.getChannel());
        VPNJni.setIntValue(VPNJni.KEY_ANDROID_VERSION, vsp.getAndroidVersion());
        // When false, nothing is sent, so native code keeps whatever value it already holds.
        if (vsp.isSupportUdp()) {
          VPNJni.setBoolValue(VPNJni.KEY_SUPPORT_UDP, true);
        }
        this.isProxyStart = true;
      }
    }
    return success;
  }

  @Override
  public void run() {
    // Each pass drains the queue first, so the init queued by start runs before the first
    // proxyLoop.
    while (this.isrun) {
      this.checkCallList();
      if (this.isProxyStart) {
        VPNJni.proxyLoop();
      } else {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
      }
    }
  }

  /**
   * Runs items until poll returns null, including items added while draining. An exception from an
   * item leaves run and ends the thread.
   */
  private void checkCallList() {
    while (true) {
      Runnable r = this.callList.poll();
      if (r == null) {
        break;
      }
      r.run();
    }
  }
}
