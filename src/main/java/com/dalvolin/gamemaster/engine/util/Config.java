/*
 * Keeps a few settings (two window coordinates, a running total time and an auto-start value) in
 * one process-wide object that reads a JSON file once, when the class is first used, and rewrites
 * the whole file whenever a setter changes a value. load() fills the fields from the file named by
 * getFile(), and save() writes all four fields back, so the file holds the full current state
 * after each save. Both setters are synchronized, and each saves only when its value changes, so a
 * call that changes nothing does not write to disk.
 */
package com.dalvolin.gamemaster.engine.util;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 持久化配套参数配置数据
 */
public class Config {

    private static final String FILE_NAME = "config";

    /**
     * Created eagerly during class initialization, and its constructor calls load(), so the first
     * access to Config reads the file on the calling thread.
     */
    private static final Config instance = new Config();

    private static final String NAME_X_FLOAT_WND = "x_float_wnd";
    private static final String NAME_Y_FLOAT_WND = "y_float_wnd";
    private static final String NAME_SHORTEN_TIME_TOTAL = "shorten_time_total";
    private static final String NAME_AUTO_START = "auto_start";

    /**
     * -1 is the value kept when the file is missing or has no entry for the coordinate.
     */
    private int xFloatWnd = -1;
    private int yFloatWnd = -1;
    private long shortenTimeTotal = 0;

    private long autostart = 0;

    public static Config getInstance() {
        return instance;
    }

    /**
     * 读入配置
     */
    private Config() {
        load();
    }

    /**
     * 获取累计有效加速时长
     */
    public long getShortenTimeTotal() {
        return shortenTimeTotal;
    }

    public long getAutostart() {
        return autostart;
    }

    /**
     * 记录累计有效加速时长
     */
    public synchronized void setShortenTime(long shortenTime) {
        // The total only grows: with 500 stored, a call with 300 is ignored, while a call with 800
        // replaces it and triggers a save.
        if (shortenTime > shortenTimeTotal) {
            shortenTimeTotal = shortenTime;
            save();
        }
    }

    public synchronized void setAutostart(long value) {
        // The save is skipped when the value is unchanged, so repeated calls with the same value
        // cost no disk write.
        if (autostart != value) {
            autostart = value;
            save();
        }
    }

    /**
     * 加载配置
     */
    private void load() {
        JsonReader jr = null;
        try {
            jr = new android.util.JsonReader(new FileReader(getFile()));
            // Any exception here, such as a missing file, malformed JSON or a value of the wrong
            // type, jumps to the catch; fields read before it keep their new values and the rest
            // keep their defaults.
            jr.beginObject();
            String name;
            while (jr.hasNext()) {
                name = jr.nextName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (NAME_X_FLOAT_WND.equals(name)) {
                    xFloatWnd = jr.nextInt();
                } else if (NAME_Y_FLOAT_WND.equals(name)) {
                    yFloatWnd = jr.nextInt();
                } else if (NAME_SHORTEN_TIME_TOTAL.equals(name)) {
                    shortenTimeTotal = jr.nextLong();
                } else if (NAME_AUTO_START.equals(name)) {
                    autostart = jr.nextLong();
                }
            }
            jr.endObject();
        } catch (java.lang.Exception e) {
            // 文件不存在或格式错误时保留默认值
        } finally {
            Misc.close(jr);
        }
    }

    /**
     * 保存配置
     */
    private void save() {
        JsonWriter jw = null;
        try {
            // FileWriter truncates the file, so each save replaces the whole JSON object instead
            // of appending to it.
            jw = new JsonWriter(new FileWriter(getFile()));
            jw.beginObject();
            jw.name(NAME_X_FLOAT_WND);
            jw.value(xFloatWnd);
            jw.name(NAME_Y_FLOAT_WND);
            jw.value(yFloatWnd);
            jw.name(NAME_AUTO_START);
            jw.value(autostart);
            jw.name(NAME_SHORTEN_TIME_TOTAL);
            jw.value(shortenTimeTotal);
            jw.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(jw);
        }

    }

    private static File getFile() {
        return FileUtils.getDataFile(FILE_NAME);
    }

}
