/*
 * Holds a process-wide, first-in-first-out buffer of message strings and builds the JSON text that
 * goes into it. add keeps at most 32 entries by dropping the oldest before appending, and get
 * removes and returns the oldest entry, or null when nothing is held. Each of the three create
 * methods writes one JSON object whose only key is the message type, wrapping a nested object with
 * a single field, for example {"msg_netdelay":{"delay":120}}. The queue is static and lock-free,
 * so producers and consumers on different threads share it without further setup.
 */
package com.dalvolin.gamemaster.engine.util;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 消息队列，当前有三类消息：
 * 1.修复状态，msg_repair
 * 2.网络延迟，msg_netdelay
 * 3.网络连接状态更改, msg_network_change
 */
public class MessageQueue {

    /**
     * Static and shared by every caller; ConcurrentLinkedQueue lets add and get run from different
     * threads without locking.
     */
    private static Queue<String> mq = new ConcurrentLinkedQueue<String>();
    private static final int MSG_QUEUE_SIZE = 32;
    private static final String MSG_TYPE_REPAIR = "msg_repair";
    private static final String MSG_TYPE_NETDELAY = "msg_netdelay";
    private static final String MSG_TYPE_NETWORK_CHANGE = "msg_network_change";
    
    /**
     * 添加消息到队列中，队列满时丢弃最早的消息
     */
    public static void add (String msg){
        // With 32 entries already held, the head is removed first, so a 33rd add leaves the newest
        // 32; ConcurrentLinkedQueue.size() walks the whole queue, which stays cheap at this bound.
        if (mq.size() >= MSG_QUEUE_SIZE) {
            mq.poll();
        }
        mq.add(msg);
    }
    
    /**
     * 从队列中获取消息
     */
    public static String get() {
        // poll returns null on an empty queue, so callers must handle null as "no message".
        return mq.poll();
    }

    /**
     * 创建SDK 失败恢复 状态的CMD消息返回值
     * @param state SDK 状态
     * @return 消息
     */
    public static String createRepairMessage(String state) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(stringWriter);
            writer.beginObject();
            writer.name(MSG_TYPE_REPAIR);
            writer.beginObject();
            writer.name("state").value(state);
            writer.endObject();
            writer.endObject();
        } catch (IOException e) {
            // On IOException only the stack trace is printed, and the method still returns
            // whatever text reached the StringWriter, which may be incomplete JSON or empty.
            e.printStackTrace();
        } finally {
            Misc.close(writer);
        }
        // The text is read from the StringWriter after the JsonWriter has been closed in the
        // finally block.
        return stringWriter.toString();
    }

    /**
     * 创建 网络延迟 的CMD消息返回值
     * @param delay 延迟时间
     * @return 消息
     */
    public static String createNetdelayMessage(long delay) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(stringWriter);
            writer.beginObject();
            writer.name(MSG_TYPE_NETDELAY);
            writer.beginObject();
            writer.name("delay").value(delay);
            writer.endObject();
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(writer);
        }
        return stringWriter.toString();
    }

    /**
     * Same shape as the other builders, with netClass written as a JSON number, e.g.
     * {"msg_network_change":{"class":1}}.
     */
    public static String createNetworkChangeMessage(int netClass) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(stringWriter);
            writer.beginObject();
            writer.name(MSG_TYPE_NETWORK_CHANGE);
            writer.beginObject();
            writer.name("class").value(netClass);
            writer.endObject();
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(writer);
        }
        return stringWriter.toString();
    }
    
}
