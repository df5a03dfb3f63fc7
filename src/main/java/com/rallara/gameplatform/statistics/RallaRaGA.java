/*
 * Holds the SDK's shared state and entry points. init stores the application context and sends the
 * init event, onResume and onPause time a session in whole seconds, and onEvent and onEventValue
 * send custom events. Other classes read the stored context through getContext. mOrderId links a
 * pay request to its later success or failure report.
 */
package com.rallara.gameplatform.statistics;

import android.content.Context;

import com.rallara.gameplatform.statistics.base.stroe.DBStore;
import com.rallara.gameplatform.statistics.event.entity.InitEventEntity;
import com.rallara.gameplatform.statistics.event.entity.OnPauseEventEntity;
import com.rallara.gameplatform.statistics.event.entity.UserDefineEventEntity;

import java.util.HashMap;

/**
 * 统计SDK 入口函数
 *
 */
public class RallaRaGA {
    /** android 程序的context */
    private static Context mContext;
    /**
     * Set by FLVirtualCurrency.payRequest; paySuccess and payFailed refuse to send while it is
     * empty.
     */
    public static String mOrderId = "";
    /** 打印发到服务器的报文 */
    public static boolean isPrintHttpData = false;
    /** 版本号 */
    public static String VERSIONCODE = "2.0.4.150119";

    /**
     * 获取程序的context
     *
     * @return
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Seconds at the last onResume, or -1 when none is pending.
     */
    private static long startTime = -1;
    public static boolean isDebugMode = true;

    /**
     * 设置是否debug模式
     * @param isDebug true 开启debug 模式  false 关闭debug模式
     */
    public static void setDebugMode(boolean isDebug) {
        isDebugMode = isDebug;
    }

    /**
     * 初始化数据 请在游戏启动时调用
     *
     * @param context  android 应用的context
     */
    public static void init(Context context) {
        // Stored before sending, so the request checks that read getContext already see it.
        mContext = context;
        InitEventEntity entity = new InitEventEntity();
        entity.send();
    }

    /**
     *
     * onResume onPause 统计时长，请在游戏的acticity 的对应方法里调用
     */
    public static void onResume() {
        // Example: resume at 1000 s and pause at 1060 s gives an activetime of 60.
        startTime = System.currentTimeMillis() / 1000;
        DBStore.getInstance(mContext).deleteNearDateLog(7);
        DBStore.getInstance(mContext).deleteSomeRecords(100);
    }

    public static void onPause() {
        // Without a prior onResume, startTime is -1, so the result is the current time plus one.
        long activetime = System.currentTimeMillis() / 1000 - startTime;
        OnPauseEventEntity onPauseEventEntity = new OnPauseEventEntity(activetime);
        onPauseEventEntity.send();
        startTime = -1;
    }

    /**
     * 用户自定义事件统计
     *
     * @param eventId 自定义事件id ，此值在飞流产品中注册
     */
    public static void onEvent(String eventId) {
        onEventValue(eventId, null);
    }

    /**
     * 用户自定义事件统计，带值的事件。
     *
     *
     * @param eventId 自定义事件id ，此值在飞流产品中注册
     * @param valueMap 此事件携带的数据
     */
    public static void onEventValue(String eventId,
                                    HashMap<String, String> valueMap) {
        UserDefineEventEntity userDefineEventEntity = new UserDefineEventEntity(
                eventId, valueMap);
        userDefineEventEntity.send();
    }
}
