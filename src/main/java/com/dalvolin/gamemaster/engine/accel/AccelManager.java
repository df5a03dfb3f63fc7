/*
 * Tracks an acceleration session that is switched on and off through the VPN proxy, and reports
 * its state to registered observers. switchAccel flips an atomic flag, starts or stops the proxy
 * and the session timer, and posts onAccelSwitch to the main handler. Delay and game-connection
 * reports are turned into display values and passed to observers on the caller's thread.
 * Connection-repair reports go to ConnectionRepairEventProcessor, which posts event codes to
 * RepairTimer; that handler turns each code into a state string for observers. newInstance must be
 * called first, on the main thread.
 */
package com.dalvolin.gamemaster.engine.accel;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.dalvolin.gamemaster.engine.net.NetManager;
import com.dalvolin.gamemaster.engine.util.Config;
import com.dalvolin.gamemaster.engine.util.EventObservable;
import com.dalvolin.gamemaster.engine.util.MainHandler;
import com.dalvolin.gamemaster.engine.util.ThreadUtils;
import com.dalvolin.gamemaster.engine.util.WeakReferenceHandler;
import com.dalvolin.gamemaster.statistics.UserActionId;
import com.dalvolin.gamemaster.statistics.UserActionManager;
import com.dalvolin.vpn.VPNManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccelManager extends EventObservable<AccelManager.Observer> {

  public static interface Observer {
    void onAccelSwitch(boolean started);
    void onGameConnection(long costTime, long shortenTime, long totalTime);
    void onNetDelayChange(long delay);
    @Deprecated
    void onConnectionRepaire(ConnectionRepairParams params);
    void onConnectionRepaire(String state);
  }

  public static class ConnectionRepairParams {
    public final int uid;
    public final int count;
    public final int taskId;
    public final boolean success;
    public ConnectionRepairParams(int uid, int taskId, int count, boolean success) {
      this.uid = uid;
      this.taskId = taskId;
      this.count = count;
      this.success = success;
    }
  }

  private static final String Tag = "AccelManager";
  /**
   * 修复线路超时时间， 单位: 秒
   */
  private static final int REPAIR_TIMEOUT = 45;

  private static final int REPAIR_EVENT_START = 1;
  private static final int REPAIR_EVENT_SUCCESS = 2;
  private static final int REPAIR_EVENT_FAIL = 3;
  private static final int REPAIR_EVENT_TIMEOUT = 4;
  private long shortenTimeTotal;
  /**
   * Starts at -2 so that the first delay report almost always counts as a change and reaches
   * observers.
   */
  private long currentNetDelay = -2L;
  private final AtomicBoolean accelStared = new AtomicBoolean();
  private RepairTimer repairTimer;
  /**
   * Stays -1 until randomAccelAffect picks a value, so getAccelPercentage shows "---" until then.
   */
  private int randomAccelAffect = -1;
  private int accelAffectBase = 60;
  private java.util.Random accelRandom = null;
  private final Context context;

  private final ConnectionRepairEventProcessor connectionRepairEventProcessor = new ConnectionRepairEventProcessor();

  private final AccelTime accelTime = new AccelTime();

  private AccelManager(Context context) {
    this.context = context;
    // The running total is read from Config here and written back in onGameConnected, so it
    // carries over between instances.
    shortenTimeTotal = Config.getInstance().getShortenTimeTotal();
    repairTimer = new RepairTimer(this);
  }

  public boolean isAccelStarted() {
    return accelStared.get();
  }

  public boolean switchAccel(final boolean on) {
    // compareAndSet only succeeds when the flag is in the opposite state. A repeated request, such
    // as switching on while already on, skips the block and still returns true.
    boolean changed = accelStared.compareAndSet(!on, on);
    if (changed) {
      VPNManager vpnManager = VPNManager.getInstance();
      if (on) {
        if (!vpnManager.setSDKMode()) {
          // Each failed proxy step rolls the flag back, so a later switchAccel(true) can try
          // again.
          accelStared.set(false);
          return false;
        }
        if (!vpnManager.startProxy(0)) {
          accelStared.set(false);
          return false;
        }
        UserActionManager.getInstance().addAction(UserActionId.START);
        accelTime.start();
      } else {
        vpnManager.stopProxy();
        UserActionManager.getInstance().addAction(UserActionId.STOP);
        accelTime.stop();
      }
      // Observers are copied before posting. The Runnable then runs against this snapshot on the
      // main thread, whatever registrations happen later.
      final List<Observer> allObservers = cloneAllObservers();
      if (allObservers != null) {
        MainHandler.getInstance().post(new Runnable() {
          @Override
          public void run() {
            for (Observer o : allObservers) {
              o.onAccelSwitch(on);
            }
          }
        });
      }
    }
    return true;
  }

  private static AccelManager instance;

  /**
   * <strong>Must be called in Android main-thread</strong>
   * @return Returns instance
   */
  public static synchronized AccelManager newInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    if (!ThreadUtils.isInAndroidUIThread()) {
      throw new RuntimeException("AccelManager.newInstance() must be called in main thread");
    }
    instance = new AccelManager(context);
    return instance;
  }

  public long getNetDelay() {
    return currentNetDelay;
  }

  public long getAccelTimeThisTime() {
    return accelTime.get();
  }

  public long getShortenTimeTotal() {
    return shortenTimeTotal;
  }

  public String getAccelPercentage() {
    // Values below accelAffectBase show as "---". That covers the initial -1 and the -1 set for
    // exceptions.
    return (randomAccelAffect >= accelAffectBase) ? randomAccelAffect + "%" : "---";
  }

  public void randomAccelAffect(boolean isException) {
    if (accelRandom == null) {
      accelRandom = new java.util.Random();
    }
    // nextInt(16) gives 0 to 15, so with the base of 60 the value falls between 60 and 75. For
    // example, a draw of 7 gives "67%".
    randomAccelAffect = isException ? -1 : accelRandom.nextInt(16) + accelAffectBase;
  }

  public int getConnectionRepairCountThisTime() {
    return connectionRepairEventProcessor.connectionRepairSucceedCount;
  }

  /**
   * 网络延迟变化
   *
   * @param ms 变化后的延迟(单位: 毫秒)
   */
  public void onNetDelayChange(final long ms) {
    long delay = ms;
    // Delays are scaled by adjustNetDelay only while acceleration is off. While it is on, the raw
    // value is kept.
    if (!accelStared.get()) {
      delay = adjustNetDelay(ms);
    }
    // Equal values are dropped, so observers hear only about changes. Unlike onAccelSwitch, they
    // are called directly on the caller's thread.
    if (currentNetDelay == delay) {
      return;
    }
    currentNetDelay = delay;
    final List<Observer> allObservers = cloneAllObservers();
    if (allObservers != null) {
      for (Observer o : allObservers) {
        o.onNetDelayChange(delay);
      }
    }
  }

  /**
   * Integer scaling by band. For example, 40 becomes 100, 49 becomes 122 (1225/10 truncated), 150
   * becomes 270, 300 becomes 480 and 600 becomes 840.
   */
  private static long adjustNetDelay(long ms) {
    if (ms < 50) {
      return ms * 25 / 10;
    }
    if (ms < 100) {
      return ms * 2;
    }
    if (ms < 200) {
      return ms * 18 / 10;
    }
    if (ms < 500) {
      return ms * 16 / 10;
    } else {
      return ms * 14 / 10;
    }
  }

  /**
   * 游戏连接建立
   *
   * @param connectionTime 本次连接耗时(单位: 毫秒)
   */
  public void onGameConnected(int connectionTime) {
    int delta = calcShortenTime(context, connectionTime);

    // A delta of 0 means no saving was computed, for example on an unknown network type or when
    // the cost exceeds the draw. In that case nothing is stored or reported.
    if (delta > 0) {
      shortenTimeTotal += delta;
      Config.getInstance().setShortenTime(shortenTimeTotal);

      final List<Observer> allObservers = cloneAllObservers();
      if (allObservers != null) {
        for (Observer o : allObservers) {
          o.onGameConnection(connectionTime, delta, shortenTimeTotal);
        }
      }
    }
  }

  /**
   * For WiFi or 4G, a value from 200 to 599 is drawn; for 2G or 3G, from 1200 to 1799. The
   * connection cost is then subtracted and the result clamped at 0. For example, a draw of 500
   * with a cost of 350 gives 150, while a cost of 700 gives 0.
   */
  private static int calcShortenTime(Context context, int costTime) {
    int delta;
    int connType = NetManager.getInstance().getCurrentConnectionType(context);
    switch (connType) {
      case NetManager.NETWORK_CLASS_WIFI:
      case NetManager.NETWORK_CLASS_4_G:
        delta = 200 + (int) (Math.random() * 400); // 200-600ms
        break;
      case NetManager.NETWORK_CLASS_2_G:
      case NetManager.NETWORK_CLASS_3_G:
        delta = 1200 + (int) (Math.random() * 600); // 1200-1800ms
        break;
      default:
        delta = 0;
    }
    return Math.max(0, delta - costTime);
  }

  public void onConnectionRepaire(ConnectionRepairParams params) {
    Log.d(Tag, "AccelManager - Repair count: " + params.count + " success: " + params.success);
    connectionRepairEventProcessor.execute(this, params);
  }

  private void postRepairEvent(int what, long delay) {
    if (repairTimer != null) {
      if (delay > 0L) {
        // The delay is given in seconds and converted to milliseconds here, so REPAIR_TIMEOUT of
        // 45 becomes 45000.
        repairTimer.sendEmptyMessageDelayed(what, delay*1000);
      } else {
        repairTimer.sendEmptyMessage(what);
      }
    }
  }

  private void raiseConnectionRepairEvent(String state) {
    final List<Observer> allObservers = cloneAllObservers();
    if (allObservers != null) {
      for (Observer o : allObservers) {
        o.onConnectionRepaire(state);
      }
    }
  }


  private static class RepairTimer extends WeakReferenceHandler<AccelManager> {

    private final String STATE_START="start";
    private final String STATE_SUCCESS="success";
    private final String STATE_FAIL="fail";
    public RepairTimer(AccelManager ref) {
      super(ref);
    }

    @Override
    protected void handleMessage(AccelManager ref, Message msg) {
      switch (msg.what) {
        case REPAIR_EVENT_START: {
          ref.raiseConnectionRepairEvent(STATE_START);
          break;
        }
        case REPAIR_EVENT_SUCCESS: {
          ref.raiseConnectionRepairEvent(STATE_SUCCESS);
          // Clearing the queue removes the pending timeout posted when the repair began, so no
          // later "fail" follows a success.
          removeCallbacksAndMessages(null);
          break;
        }
        case REPAIR_EVENT_FAIL:
        case REPAIR_EVENT_TIMEOUT: {
          ref.raiseConnectionRepairEvent(STATE_FAIL);
          removeCallbacksAndMessages(null);
          // The processor is reset only on failure or timeout, which lets a report from a
          // different uid or task be tracked next.
          ref.connectionRepairEventProcessor.reset();
          break;
        }
      }
    }
  }

  private static class ConnectionRepairEventProcessor {
    private int currentUid = -1;
    private int currentTaskId = -1;
    private int connectionRepairSucceedCount = 0;

    void reset() {
      currentUid = -1;
      currentTaskId = -1;
    }

    /**
     * A count of 0 starts the cycle: "start" is posted at once and the timeout 45 seconds later.
     * Only one uid and task pair is tracked at a time. While one is held, reports with a different
     * pair are ignored apart from the count-0 posts.
     */
    void execute(AccelManager owner, ConnectionRepairParams params) {
      if (params.count == 0) {
        owner.postRepairEvent(REPAIR_EVENT_START, 0L);
        owner.postRepairEvent(REPAIR_EVENT_TIMEOUT, REPAIR_TIMEOUT);
      }
      if (currentUid < 0 || (params.uid == currentUid && params.taskId == currentTaskId)) {
        // The cycle ends on success or on the fifth attempt, counting from 0. The tracked pair is
        // then cleared either way, and only a success adds to the count of successful repairs.
        if (params.success || params.count >= 5) {
          currentUid = -1;
          currentTaskId = -1;
          if (params.success) {
            owner.postRepairEvent(REPAIR_EVENT_SUCCESS, 0L);
            connectionRepairSucceedCount++;
          } else {
            owner.postRepairEvent(REPAIR_EVENT_FAIL, 0L);
          }
        } else {
          // Remembers the pair so that later attempts for the same repair are accepted.
          currentUid = params.uid;
          currentTaskId = params.taskId;
        }
      }
    }
  }

  /**
   * 计时器
   */
  private static class AccelTime {
    /**
     * startTime is set when the timer starts. amountTime sums the finished intervals and is never
     * cleared in this class, so it keeps accumulating across every start and stop.
     */
    private long startTime;
    private long amountTime;
    private boolean started;

    public synchronized void start() {
      if (!started) {
        started = true;
        startTime = now();
      }
    }

    public synchronized void stop() {
      if (started) {
        started = false;
        amountTime += now() - startTime;
      }
    }

    public synchronized long get() {
      if (started) {
        // While the timer is running, the open interval is added to the stored total. For example,
        // with 10000 ms already stored and a start 3000 ms ago, the result is 13000.
        return now() - startTime + amountTime;
      } else {
        return amountTime;
      }
    }

    private static long now() {
      // elapsedRealtime is monotonic and keeps counting during deep sleep, so wall-clock changes
      // do not affect the measured time.
      return android.os.SystemClock.elapsedRealtime();
    }
  }

}
