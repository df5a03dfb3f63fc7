/*
 * Log upload request that targets the statistics/log action and sends no command info.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;

import com.rallara.gameplatform.statistics.base.info.GameInfo;

import org.json.JSONObject;

/**
 * 日志请求 文件名: LogRequest.java
 * 
 */
public class LogRequest extends FlRequestBase {

    public LogRequest(Context context, DataCollection dataSource,
            GameInfo aGameInfo, boolean isFromStore, byte[] curStroeData) {
        super(context, dataSource, aGameInfo, isFromStore, curStroeData);
        mAction = "statistics/log";
    }

    @Override
    protected JSONObject getCommandInfo() {
        return null;
    }
}
