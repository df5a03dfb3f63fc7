/*
 * Collects user-action records in memory, saves them to a data file and uploads them in batches
 * over HTTP, with the file and network work done on one background HandlerThread. createInstance
 * must be called once before getInstance, and the constructor queues a load of the saved file,
 * which then starts a repeating upload attempt every 60 seconds. Uploads run only when connected,
 * on WiFi at any time and on mobile at most once every 30 minutes, and each batch holds actions
 * sharing one version and channel. A need_save flag, set on any queue change, decides whether the
 * periodic, requested, post-upload or stop-time save actually writes the file.
 */
package com.dalvolin.gamemaster.statistics;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dalvolin.gamemaster.engine.net.NetManager;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.HttpUtils;
import com.dalvolin.gamemaster.engine.util.StringUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UserActionManager {

    /**
     * Immutable record of one action; equals compares all five fields, with null strings equal
     * only to null.
     */
    public static class UserAction {
        public final int id;
        public final String strParam;
        public final long time;
        public final String version;
        public final String channel;

        public UserAction(int id, String strParam, long time, String version, String channel) {
            this.id = id;
            this.strParam = strParam;
            this.time = time;
            this.version = version;
            this.channel = channel;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || (!(o instanceof UserAction))) {
                return false;
            }
            UserAction other = (UserAction)o;
            return id == other.id && time == other.time &&
                    StringUtils.isStringEqual(strParam, other.strParam) &&
                    StringUtils.isStringEqual(version, other.version) &&
                    StringUtils.isStringEqual(channel, other.channel);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("[UserAction(id=").append(id).append(',');
            sb.append("param=").append(strParam).append(',');
            sb.append("time=").append(time).append(',');
            sb.append("version=").append(version).append(',');
            sb.append("channel").append(channel).append(")]");
            return sb.toString();
        }
    }

    /**
     * A batch taken from the queue, carrying the version and channel that every action in it
     * shares; the list reference is stored as given, not copied.
     */
    static class UserActionList implements Iterable<UserAction> {

        private final List<UserAction> list;
        public final String version;
        public final String channel;

        public UserActionList(List<UserAction> list, String version, String channel) {
            this.list = list;
            this.version = version;
            this.channel = channel;
        }

        public boolean isEmpty() {
            return list == null || list.isEmpty();
        }

        public int getCount() {
            return list ==  null ? 0 : list.size();
        }

        @Override
        public Iterator<UserAction> iterator() {
            return list.iterator();
        }

        public Collection<UserAction> getList() {
            return list;
        }
    }

    /**
     * The same pair of methods serves both the data file and the upload: the manager passes a null
     * deviceId and version for the file form and its real deviceId plus the batch's version and
     * channel for the upload form.
     */
    public interface Serializer {

        byte[] serializeUserActionList(Iterable<UserAction> list, String deviceId, String guid, String version, String channel);

        List<UserAction> unserializeUserActionList(byte[] data);
    }

    private static final boolean LOG = false;

    private static final String FILE_NAME = ".ua.data";

    private static final String TAG = "UserActionManager";

    /**
     * Set once by createInstance; getInstance throws until then.
     */
    private static UserActionManager instance;

    private final UserActionQueue queue = new UserActionQueue();

    private final String guid;

    private final String deviceId;

    private final String version;
    private final String channel;

    private final String postURL;

    private final Serializer serializer;

    private final Handler handler;

    /**
     * Used both as the retry interval for uploads and as the interval between periodic saves.
     */
    private static final long TIME_PERIOD_TRY_POST = 60000L;

    /**
     * stopAndWait does nothing when this is false.
     */
    private boolean running;

    /**
     * Guards loadFromFile so the saved file is merged into the queue at most once.
     */
    private boolean already_loaded;

    /**
     * Set whenever the queue changes and cleared only when a save begins, so an unchanged queue is
     * not rewritten.
     */
    private boolean need_save;

    /**
     * Starts at 0, so the first mobile upload passes the 30-minute check immediately because now -
     * 0 exceeds 1800000.
     */
    private long last_post_time;

    // MOBILE网最小Post间隔
    private static final long TIME_PERIOD_POST_IN_3G = 1800000L;

    // 每次发送不超过指定个数的UserAction
    private static final int MAX_ACTION_COUNT_PER_POST = 200;

    private UserActionManager(String guid, String deviceId, String version, String channel,
                              String postURL, Serializer serializer) {
        this.guid = guid;
        this.serializer = serializer;
        this.postURL = postURL;
        this.deviceId = deviceId;
        this.version = version;
        this.channel = channel;
        this.handler = new MyHandler();
        // Queues the file load on the background thread; MyHandler's constructor has already
        // scheduled the first periodic save 60 seconds ahead.
        this.handler.sendEmptyMessage(MSG_LOAD_FROM_FILE);
        this.running = true;
    }

    public static UserActionManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("Must invoke createInstance() before.");
        }
        return instance;
    }

    public static void createInstance(String guid, String deviceId, String version, String channel,
                                      String postURL, Serializer serializer) {
        if (instance != null) {
            throw new RuntimeException("Instance of UserActionManager already created");
        }
        instance = new UserActionManager(guid, deviceId, version, channel, postURL, serializer);
    }

    /**
     * Removing the pending MSG_TRY_POST first keeps a single repeating upload chain, since every
     * MSG_TRY_POST reschedules itself and an extra send would start a second 60-second chain.
     */
    public void onWiFiActivated() {
        this.handler.removeMessages(MSG_TRY_POST);
        this.handler.sendEmptyMessage(MSG_TRY_POST);
    }

    /**
     * The save runs on the background thread and writes only when need_save is set.
     */
    public void postSaveRequest() {
        this.handler.sendEmptyMessage(MSG_SAVE_TO_FILE_IF_NEED);
    }

    /**
     * Clears every pending message, including both periodic chains, then queues MSG_STOP, which
     * saves unconditionally and quits the looper; the caller then waits up to timeoutMs for the
     * thread to end, and Thread.join(0) waits without limit. An interrupt ends the wait silently.
     */
    public static void stopAndWait(int timeoutMs) {
        UserActionManager inst = instance;
        if (inst == null || (!inst.running)) {
            return;
        }
        inst.handler.removeCallbacksAndMessages(null);
        inst.handler.sendEmptyMessage(MSG_STOP);
        try {
            Thread t =inst.handler.getLooper().getThread();
            if (t != null) {
                t.join(timeoutMs);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Each manager gets its own started HandlerThread named after TAG, whose looper drives
     * MyHandler.
     */
    private static HandlerThread createThreadAndStart() {
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        return ht;
    }

    /**
     * Runs on the background thread; saved actions are appended to the current queue, and whether
     * the file is missing, unreadable or parsed, it ends by sending MSG_TRY_POST, which starts the
     * repeating upload chain.
     */
    private void loadFromFile() {

        if (already_loaded) {
            return;
        }
        // Set before reading, so a failed or corrupt read is not retried later.
        already_loaded = true;
        byte[] data = FileUtils.read(FileUtils.getDataFile(FILE_NAME));
        if (data != null) {
            try {
                List<UserAction> list = this.serializer.unserializeUserActionList(data);
                if (list != null && (!list.isEmpty())) {
                    queue.addAll(list);
                    Thread.sleep(100L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.handler.sendEmptyMessage(MSG_TRY_POST);
    }

    /**
     * Writes the whole queue in file form; if the saved file has not been merged yet, it is loaded
     * first so its earlier actions are not lost when the file is overwritten.
     */
    private void saveToFileIfNeed() {
        if (!this.need_save) {
            return;
        }

        if (!this.already_loaded) {
            loadFromFile();
        }

        if (!this.already_loaded) {
            return;
        }

        try {
            // A null deviceId selects the file form, where each action keeps its own version and
            // channel. The flag is cleared first, so an action added meanwhile is saved next time.
            this.need_save = false;
            byte[] data = this.serializer.serializeUserActionList(this.queue, null, null, null, null);
            File file = FileUtils.getDataFile(FILE_NAME);
            // A failed write sets the flag back, so the next periodic or requested save tries
            // again.
            if (!FileUtils.write(file, data)) {
                this.need_save = true;
            }

        } catch (Exception ex) {
            this.need_save = true;
            ex.printStackTrace();
        }

    }

    public void addAction(UserActionId actionId) {
        addAction(actionId, null);
    }

    /**
     * Runs on the caller's thread and only queues the action, stamped with the current time and
     * this manager's version and channel; a later save writes it to the file.
     */
    public void addAction(UserActionId actionId, String strParam) {
        UserAction ua = new UserAction(actionId.id, strParam, System.currentTimeMillis(), this.version, this.channel);
        this.queue.offer(ua);
        this.need_save = true;
    }

    /**
     * Appends at the tail, so a re-queued batch ends up behind actions that were still waiting.
     */
    private void addActionList(Collection<UserAction> c) {
        this.queue.addAll(c);
        this.need_save = true;
    }

    /**
     * Runs on the background thread. For example, on mobile with the last upload 10 minutes ago it
     * returns without posting, on WiFi it posts regardless of the interval, and on any other
     * connected network it returns.
     */
    private void postToServer() {
        if (queue.isEmpty()) {
            return;
        }
        NetManager.Status netStatus = NetManager.getStatusThreadSafed();
        if (!netStatus.isConnected) {
            return;
        }
        long now = System.currentTimeMillis();
        if (netStatus.isMobile) {
            if (now - this.last_post_time < TIME_PERIOD_POST_IN_3G) {
                return;
            }
        } else if (!netStatus.isWiFi) {
            return;
        }

        // Drains the queue in batches of up to 200 actions sharing one version and channel; 450
        // actions of one version go out as 200, 200 and 50.
        while (!queue.isEmpty()) {
            UserActionList list = queue.takeSome(MAX_ACTION_COUNT_PER_POST);
            if (list == null || list.isEmpty()) {
                break;
            }
            // The batch has already left the queue, so the file must be rewritten whether or not
            // the post succeeds.
            need_save = true;
            if (!doPost(list)) {
                // A failed batch goes back into the queue and this round stops; the next
                // MSG_TRY_POST, 60 seconds later, retries.
                addActionList(list.getList());
                break;
            }
            // Records the time taken before the loop, and only after a successful post, so
            // failures do not delay the next mobile attempt.
            this.last_post_time = now;
        }
        // Saves so the file no longer holds the uploaded actions.
        saveToFileIfNeed();
    }

    /**
     * Serializes the batch in upload form and posts it to the URL built from guid and postURL;
     * only HTTP 200 counts as success, and empty or null serialized data counts as failure. The
     * do/while(false) acts as a block that break can leave early.
     */
    private boolean doPost(UserActionList list) {
        boolean rc = false;
        do {
            byte[] data = this.serializer.serializeUserActionList(list, this.deviceId, this.guid, list.version, list.channel);
            if (data == null || data.length == 0) {
                break;
            }
            HttpUtils.Response response = HttpUtils.executeHttpPost(HttpUtils.createURL(this.guid, null, this.postURL, null), data);
            rc = response != null && response.code == 200;
            if (!rc) {
                Log.w(TAG, "Post user-action failed");
            }
        } while (false);
        return rc;
    }

    /**
     * Message codes handled by MyHandler; MSG_TRY_POST and MSG_TRY_SAVE reschedule themselves.
     */
    private static final int MSG_TRY_POST = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_SAVE_TO_FILE_IF_NEED = 3;
    private static final int MSG_LOAD_FROM_FILE = 4;
    private static final int MSG_TRY_SAVE = 5;

    /**
     * Its constructor starts a new HandlerThread and schedules the first periodic save 60 seconds
     * later. Every message is handled on that thread, which is the only place already_loaded and
     * last_post_time are read or written.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {

        public MyHandler() {
            super(createThreadAndStart().getLooper());
            sendEmptyMessageDelayed(MSG_TRY_SAVE, TIME_PERIOD_TRY_POST);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP:
                    // Forces a save even with no pending change, then quits the looper; messages
                    // queued after MSG_STOP are not handled.
                    UserActionManager.this.need_save = true;
                    saveToFileIfNeed();
                    getLooper().quit();
                    break;

                case MSG_LOAD_FROM_FILE:
                    loadFromFile();
                    break;

                case MSG_SAVE_TO_FILE_IF_NEED:
                    saveToFileIfNeed();
                    break;

                case MSG_TRY_SAVE:
                    saveToFileIfNeed();
                    // Reschedules itself, giving a save check every 60 seconds until MSG_STOP
                    // clears it.
                    sendEmptyMessageDelayed(MSG_TRY_SAVE, TIME_PERIOD_TRY_POST);
                    break;

                case MSG_TRY_POST:
                    postToServer();
                    // Reschedules itself, giving an upload attempt every 60 seconds until
                    // onWiFiActivated or stopAndWait removes it.
                    sendEmptyMessageDelayed(MSG_TRY_POST, TIME_PERIOD_TRY_POST);
                    break;

            }
        }

    }
}
