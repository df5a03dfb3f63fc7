/*
 * Tracks connectivity and airplane mode in one process-wide instance and notifies registered
 * observers. init creates the instance once, registers a single receiver for connectivity and
 * airplane-mode broadcasts, and then reads the initial state. Each connectivity broadcast reloads
 * the cached flags, where at most one of WiFi and mobile is true, and passes every observer a
 * connection class: 1 for WiFi, 2 to 4 for the mobile generation, or -1 for none. Airplane-mode
 * observers hear only real changes. getStatusThreadSafed reads the cached flags on the handler's
 * thread, and the static helpers query system services directly.
 */
package com.dalvolin.gamemaster.engine.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.gamemaster.engine.util.EventObservable;
import com.dalvolin.gamemaster.engine.util.SwitchState;
import com.dalvolin.gamemaster.engine.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 网络变化的监听器，使用观察者模式
 *
 */
public class NetManager extends EventObservable<NetManager.Observer> {

    private final static String TAG = "NetManager";

    public static final int NETWORK_CLASS_WIFI = 1;
    public static final int NETWORK_CLASS_2_G = 2;
    public static final int NETWORK_CLASS_3_G = 3;
    public static final int NETWORK_CLASS_4_G = 4;
    public static final int NETWORK_CLASS_UNKNOWN = -1;

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static NetManager instance;

    /**
     * These flags are written only by the set* methods, which keep WiFi and mobile exclusive, and
     * by resetAirplaneModeState.
     */
    private boolean isNetworkConnected;
    private boolean isWiFiConnected;
    private boolean isMobileConnected;
    private boolean isAirplaneModeOn;

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs this
     * object, which is the thread that calls init; getStatusThreadSafed relies on that thread to
     * fill snapshots.
     */
    private final Handler handler = new Handler();

    /**
     * 监听器
     *
     */
    public interface Observer {

        /**
         * 网络状态监听，返回的类型是getCurrentConnectionType一样 实现该接口后要getInstance().addObserver(this)
         * 注销的时候getInstance().removeObserver(this)
         *
         * @param connectionType 1表示WIFI网络<br>
         *                       2表示2G网络<br>
         *                       3表示3G网络<br>
         *                       4表示4G网络<br>
         *                       -1表示网络不可用<br>
         */
        public void onConnectivityChange(int connectionType);

        /**
         * 飞行模式状态监听 实现该接口后要getInstance().addObserver(this)
         * 注销的时候getInstance().removeObserver(this)
         *
         * @param isAirModeOn true表示飞行模式已经打开
         */
        public void onAirplaneModeChange(boolean isAirModeOn);

    }

    public static NetManager getInstance() {
        return instance;
    }

    /**
     * Both checks only log: a call made off the UI thread still proceeds, and a repeated call
     * keeps the first instance without registering again.
     */
    public static void init(Context context) {
        if (!ThreadUtils.isInAndroidUIThread())
            Log.e(TAG, "Call NetManager.createInstance() not in main thread");
        if (instance != null) {
            Log.e(TAG, "NetManager.createInstance(), instance already exists");
        } else {
            instance = new NetManager();
            instance.start(context);
        }
    }

    private NetManager() {
    }

    private void start(Context context) {
        // 连接改变广播
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering before reading the initial state means a change that lands between the two
        // steps still arrives as a broadcast.
        context.registerReceiver(broadcastReceiver, filter);
        // 飞行模式广播
        IntentFilter airplaneModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(broadcastReceiver, airplaneModeFilter);
        // 初始状态
        loadCurrentConnectivityState(context);
        // The initial airplane state is stored without notifying observers.
        isAirplaneModeOn = AirplaneMode.isOn(context);
    }

    /**
     * A plain copy of the cached flags taken at one moment; later changes do not update it.
     */
    public static class Status {
        public boolean isConnected;
        public boolean isWiFi;
        public boolean isMobile;
        public boolean isAirplaneModeOn;
    }

    private void fillStatus(Status s) {
        s.isConnected = isConnected();
        s.isWiFi = isWiFiConnected();
        s.isMobile = isMobileConnected();
        s.isAirplaneModeOn = isAirplaneModeOn;
    }

    /**
     * Throws if init has not run. On the UI thread the snapshot is filled directly; any other
     * thread posts fillStatus to the handler and blocks until it has run, so the caller waits for
     * as long as that looper is busy.
     */
    public static Status getStatusThreadSafed() {
        if (instance == null)
            throw new RuntimeException("NewManager has not been initialized");
        final Status s = new Status();
        if (ThreadUtils.isInAndroidUIThread()) {
            instance.fillStatus(s);
        } else {
            // Post while holding the lock so the notify cannot happen before wait()
            synchronized (s) {
                // The posted Runnable cannot enter synchronized(s) to call notify until wait()
                // below releases the monitor, so the notify cannot be lost.
                instance.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        instance.fillStatus(s);
                        synchronized (s) {
                            s.notify();
                        }
                    }
                });
                try {
                    // An interrupt is swallowed and the snapshot is returned as it stands,
                    // possibly with every field still at its false default.
                    s.wait();
                } catch (InterruptedException unused) { }
            }
        }
        return s;
    }

    /**
     * 当前是否有网络连接
     *
     * @return true表示可联网
     */
    public boolean isConnected() {
        return isNetworkConnected;
    }

    public boolean isDisconnected() {
        return !this.isNetworkConnected;
    }

    /**
     * 当前联网状态-WiFi
     *
     * @return true表示联网， 且联网方式为WiFi
     */
    public boolean isWiFiConnected() {
        return isWiFiConnected;
    }

    /**
     * 当前联网状态-移动
     *
     * @return true表示联网， 且联网方式为移动网络
     */
    public boolean isMobileConnected() {
        return isMobileConnected;
    }

    /**
     * 是否飞行模式
     *
     * @return true表示当前是飞行模式
     */
    public boolean isAirplaneModeOn() {
        return isAirplaneModeOn;
    }

    // 监听广播
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Observers are notified on every connectivity broadcast, even one that leaves the
            // state unchanged. For airplane mode the new state comes from the "state" extra, and a
            // missing extra counts as off.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                resetConnectionState(context);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                boolean airplaneOn = intent.getBooleanExtra("state", false);
                resetAirplaneModeState(airplaneOn);
            }
        }
    };

    private void resetConnectionState(Context context) {
        this.loadCurrentConnectivityState(context);
        // The connection type is computed once and the same value is given to each observer; a
        // null list skips notification.
        List<Observer> all = cloneAllObservers();
        if (all != null) {
            int connectionType = getCurrentConnectionType(context);
            for (Observer o : all) {
                o.onConnectivityChange(connectionType);
            }
        }
    }

    /**
     * WiFi is checked first, so when WiFi and mobile are both connected only WiFi is recorded.
     * Network types other than WiFi and mobile are not checked, so they leave the state
     * disconnected.
     */
    private void loadCurrentConnectivityState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 检查wifi状态
        if (wifiNetInfo != null && NetworkInfo.State.CONNECTED == wifiNetInfo.getState())
            setWifiState();
        else {
            // 检查移动网络
            NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetInfo != null && NetworkInfo.State.CONNECTED == mobileNetInfo.getState())
                setMobileState();
            else
                setDisconnected();
        }
    }

    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private static final String[] WAP_NAME_LIST = {"cmwap", "3gwap", "uniwap", "cnwap", "ctwap"};

    /**
     * Returns true only on an available mobile network. The APN check first looks for a
     * preferred-APN row whose "user" column starts with "ctwap". If the query fails, or a missing
     * row or column makes getString throw, the name check runs instead. For example, an extra info
     * of "CMWAP" lowercases to "cmwap", matches the list and returns true.
     */
    public static boolean isWapCurrent(Context context) {
        boolean isWap = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isAvailable())) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { // 判断是移动网络情况下
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String user = cursor.getString(cursor.getColumnIndex("user"));
                        if (user != null && user.startsWith("ctwap"))
                            return true;
                    }
                } catch (Exception unused) {
                    // 不能用context.getContentResolver().query
                    // 采用朴素的判断方法
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                String extraInfo = networkInfo.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo)) {
                    extraInfo = extraInfo.toLowerCase();
                    // The match is exact after lowercasing, so an extra info such as "cmwap:x"
                    // does not count as WAP.
                    for (int i = WAP_NAME_LIST.length - 1; i >= 0; --i) {
                        if (extraInfo.equals(WAP_NAME_LIST[i])) {
                            isWap = true;
                            break;
                        }
                    }
                }
            }
        }
        return isWap;
    }

    /**
     * 处理飞行模式改变事件
     *
     * @param newState 新状态
     */
    private void resetAirplaneModeState(boolean newState) {
        // A broadcast that repeats the current state does not notify anyone.
        if (isAirplaneModeOn == newState)
            return;
        isAirplaneModeOn = newState;
        List<Observer> all = cloneAllObservers();
        if (all != null) {
            for (Observer o : all) {
                o.onAirplaneModeChange(newState);
            }
        }
    }

    /**
     * The three setters keep the invariant that WiFi and mobile are never both true and that both
     * are false while disconnected.
     */
    private void setMobileState() {
        isNetworkConnected = isMobileConnected = true;
        isWiFiConnected = false;
    }

    private void setWifiState() {
        isNetworkConnected = isWiFiConnected = true;
        isMobileConnected = false;
    }

    private void setDisconnected() {
        isNetworkConnected = isWiFiConnected = isMobileConnected = false;
    }

    /**
     * A connecting network counts as well as a connected one. An active network of any type other
     * than mobile or WiFi, or no active network, gives -1.
     */
    private static int getActiveNetworkClass(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        return getMobileNetworkType(activeNetworkInfo.getSubtype());
                    case ConnectivityManager.TYPE_WIFI:
                        return NETWORK_CLASS_WIFI;
                }
            }
        }
        return NETWORK_CLASS_UNKNOWN;
    }

    /**
     * Maps a TelephonyManager subtype to a generation class, for example NETWORK_TYPE_HSPA to 3
     * and NETWORK_TYPE_LTE to 4. Any subtype not listed is logged and gives -1.
     */
    private static int getMobileNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_CLASS_3_G;

            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NETWORK_CLASS_2_G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_CLASS_4_G;
        }

        Log.w(TAG, "getMobileNetworkType, subType = " + networkType);
        return NETWORK_CLASS_UNKNOWN;
    }

    /**
     * Mixes the cached flags with a live query. When the cache says WiFi the result is 1 without a
     * query; when it says mobile the class comes from the active network, so a cached mobile
     * connection with an active LTE network gives 4, while a missing active network gives -1.
     */
    public int getCurrentConnectionType(Context context) {
        return isConnected() ? (isWiFiConnected() ? NETWORK_CLASS_WIFI : getActiveNetworkClass(context)) : NETWORK_CLASS_UNKNOWN;
    }

    /**
     * Only the three mobile classes return true; WiFi (1) and unknown (-1) return false.
     */
    public static boolean isNetworkClassMobile(int networkClass) {
        return (networkClass == NETWORK_CLASS_2_G) || (networkClass == NETWORK_CLASS_3_G) || (networkClass == NETWORK_CLASS_4_G);
    }

    /**
     * 判断WiFi开关是否打开
     */
    public static boolean getWiFiDataSwitch(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the WiFi radio is enabled, not whether it is connected.
        return wifiManager.isWifiEnabled();
    }

    /**
     * 判断移动数据开关是否打开
     */
    public static SwitchState getMobileDataSwitch(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getMobileDataEnabled is a non-public ConnectivityManager method reached by
            // reflection. A missing method, refused access, a failed invoke or a null result all
            // give SwitchState.Unknown instead of an exception.
            Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            Boolean result = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
            if (result == null)
                return SwitchState.Unknown;
            return result ? SwitchState.On : SwitchState.Off;
        } catch (Exception e) {
            return SwitchState.Unknown;
        }
    }

}
