/*
 * Keeps a static map from node IP strings to group names, loaded from a file in app data storage
 * or, failing that, from the built-in arrays. postRequestDownloadFromRemote starts a background
 * task that fetches a version number and downloads the list only if that number differs. On the
 * main thread the task then swaps in the new list, saves it and sends it to VPNManager as a
 * group:ip string. The static worker field blocks concurrent downloads, and
 * lastTimeOfDownloadSucceed limits version checks to one per three hours after a success.
 */
package com.dalvolin.gamemaster.engine.accel;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.dalvolin.gamemaster.engine.net.NetManager;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.HttpUtils;
import com.dalvolin.gamemaster.engine.util.Misc;
import com.dalvolin.gamemaster.engine.util.ThreadPool;
import com.dalvolin.vpn.VPNManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation silences the lint warning for String.format calls made without a Locale, used
 * here for IP formatting and log messages.
 */
@SuppressLint("DefaultLocale")
public class AccelNodeList {

    private static final String TAG = "AccelNodeList";

    private static final boolean LOG = true;

    /**
     * Three hours in milliseconds (3*60*60*1000 = 10,800,000), compared against differences of
     * elapsedRealtime values in needCheckNewVersion.
     */
    private static final int TIME_FOR_NEED_VERSION_CHECK = 3 * 60 * 60 * 1000;

    /** 线路清单最少要有多少个，若低于这个门限，则视为清单无效 */
    private static final int MIN_NODE_COUNT = 50;

    /**
     * 最小IP字符串的长度, IP这样的: x.x.x.x
     */
    private static final int MIN_CHARS_OF_IP = 7;

    /** 内置默认线路清单的版本号 */
    private static final long DEFULAT_NODE_LIST_VERSION = 1423292957L;

    /** 内置默认线路清单的IP（整数形式），与 {@link #DEFAULT_NODE_NAME_LIST} 一一对应 */
    private static final int[] DEFAULT_NODE_IP_LIST = {999758704, -572207682, 236113757, 1744404587, 1880691913,
            1899617193, -1268690785, 2101603848, -587632144, 2047692344, 2056192788, -610965746, 2047717038, 1964740572,
            1877202087, 976947290, 1944861484, 2090898981, 2090898983, 989311117, 993154593, 2002891470, 1917903004,
            2047691206, -901798266, 1032564501, 1964355396, 1884301666, 1007471325, -884634716, 1035132000, 2088039097,
            -565617652, 1971823662, -1265005490, -586777730, 1883369818, 2001841250, -1220772024, 2095620296,
            -559156550, 1944866251, -586460020, 714933047, -766914330, -878916390, 974548109, -573217613, 1729178252,
            -1215790899, -592072086, -1932541490, -1220759378, 2089152556, -573520265, 2090352158, 1884954978,
            2047689901, 1960009592, 992301901, 1018086183, 1962507925, -1728016872, 1962929481, 1944545095, -971546230,
            1699159367, -1423727292, -565614780, 2047706217, 974398229, -1220981290, 1026955563, 1007851051, -564633697,
            -1932536930, 708733613, 607166228, -1220740088, 2090969179};

    /** 内置默认线路清单的组名 */
    private static final String[] DEFAULT_NODE_NAME_LIST = {"16", "21", "42", "5", "133", "11", "24", "33", "4", "12",
            "25", "9", "28", "35", "7", "26", "38", "38", "10", "37", "41", "4", "18", "30", "7", "29", "31", "24",
            "46", "53", "19", "14", "20", "17", "37", "21", "20", "56", "36", "32", "15", "10", "14", "23", "2", "17",
            "35", "45", "40", "46", "3", "18", "12", "26", "15", "19", "36", "42", "11", "28", "23", "45", "41", "48",
            "22", "55", "22", "31", "27", "34", "32", "30", "8", "9", "8", "27", "47", "25", "34", "33"};

    //////////////////////////////////////////////////////////////////

    private static long lastTimeOfDownloadSucceed = -6 * 60 * 60 * 1000;

    /**
     * True only when no task is running and at least three hours have passed since the last
     * successful download or equal-version check. Because lastTimeOfDownloadSucceed starts at
     * minus six hours, the first call passes the time test: now()=0 gives 0-(-21,600,000) ≥
     * 10,800,000. Failed attempts never update the timestamp, so they do not delay the next check.
     */
    public static boolean needCheckNewVersion() {
        return (worker == null) && (now() - lastTimeOfDownloadSucceed >= TIME_FOR_NEED_VERSION_CHECK);
    }

    /**
     * elapsedRealtime counts from boot and ignores wall-clock changes, so the three-hour interval
     * is not affected by the user changing the time.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Shared by all instances and by the download task; getNodeByIp and toStringForJNI read it
     * directly, so an instance must have been constructed before they are called.
     */
    private static NodeList nodeList;

    /**
     * After construction nodeList is non-null: a missing file, a missing separator, a bad version
     * line or fewer than MIN_NODE_COUNT entries all fall back to the built-in arrays.
     */
    public AccelNodeList() {
        loadFromFile();
        if (nodeList == null) {
            if (LOG)
                Log.w(TAG, "Load from file failed, maybe first load");
            nodeList = createDefaultNodeList();
        } else {
            if (LOG)
                Log.d(TAG, String.format("Load from file succeeded, version=%d, count=%d", nodeList.version, nodeList.getCount()));
        }
    }

    private static boolean isNodesEqual(Map<String, String> lhs, Map<String, String> rhs) {
        if (lhs.size() != rhs.size())
            return false;
        for (Map.Entry<String, String> entry : lhs.entrySet()) {
            String compare = rhs.get(entry.getKey());
            if (compare == null) {
                return false;
            }
            if (!compare.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static String getNodeByIp(String serverIp) {
        return nodeList.nodes.get(serverIp);
    }

    /**
     * 发起向远端请求下载的请求，请求会在后台异步执行
     * @return 如果请求时，已经有另外的"请求下载"在执行，或网络未连接，则忽略当前请求，返回false
     */
    public boolean postRequestDownloadFromRemote() {
        // The static worker field makes this check process-wide: it is set before the task
        // executes and cleared only by the task's completion or cancellation callbacks.
        if (worker != null)
            return false;
        if (!NetManager.getInstance().isConnected())
            return false;
        worker = new DownloadWroker();
        worker.executeOnExecutor(ThreadPool.getExecutor());
        return true;
    }

    private void saveToFile() {
        if (LOG)
            Log.i(TAG, "Try to save to file ...");
        FileWriter writer = null;
        try {
            try {
                // Overwrites the file each time; the separator goes first so loadFromFile can skip
                // any header lines before it, then read the version line and the group,ip lines
                // written by writeTo.
                writer = new FileWriter(FileUtils.getDataFile(FILE_NAME));
                writer.write(SEPARATOR_FOR_HEADER);
                writer.write('\n');
                nodeList.writeTo(writer);
                if (LOG)
                    Log.i(TAG, "Write to file succeeded");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            Misc.close(writer);
        }
    }

    /**
     * 从文件加载，设置到 {@link #nodeList}
     */
    private void loadFromFile() {
        if (LOG)
            Log.i(TAG, "Try to load from file ...");
        // Cleared first so that an early return or an exception leaves nodeList null, which the
        // constructor treats as a failed load.
        nodeList = null;
        BufferedReader reader = null;
        try {
            File file = FileUtils.getDataFile(FILE_NAME);
            if (!file.exists() || !file.isFile()) {
                return;
            }
            reader = new BufferedReader(new FileReader(file));
            String line;
            // Skips lines up to and including the separator; if there is no separator the reader
            // ends at EOF, readLong throws and NodeList.readFrom returns null.
            do {
                line = reader.readLine();
            } while (line != null && !line.equals(SEPARATOR_FOR_HEADER));
            nodeList = NodeList.readFrom(reader);
            if (LOG)
                Log.i(TAG, "Load from file: " + (nodeList == null ? "null list" : String.format("node count=%d", nodeList.getCount())));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Misc.close(reader);
        }
    }

    private static Map<String, String> loadNodesFrom(byte[] data, int offset, int length) {
        BufferedReader reader = null;
        try {
            // Decodes the downloaded bytes with the platform default charset and applies the same
            // group,ip line rules as the file reader; any exception gives null.
            reader = new BufferedReader(new StringReader(new String(data, offset, length)));
            return loadNodesFrom(reader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Misc.close(reader);
        }
        return null;
    }

    /**
     * 加载线路名称（从文件或者网络）
     * @return 返回 IP 和其对应的线路名称，数量不足时返回null
     */
    private static Map<String, String> loadNodesFrom(BufferedReader reader) {
        try {
            Map<String, String> result = new HashMap<String, String>(128);
            for (;;) {
                String line = reader.readLine();
                if (line == null)
                    break;
                String[] parts = line.split(",");
                if (parts.length >= 2) {
                    String group = parts[0].trim();
                    String ip = parts[1].trim();
                    if (group.length() == 0 || ip.length() < MIN_CHARS_OF_IP)
                        continue;
                    // Keyed by IP, so a repeated IP keeps the group from its last line and counts
                    // only once toward MIN_NODE_COUNT.
                    result.put(ip, group);
                }
            }
            // Fewer than 50 distinct IPs marks the whole list invalid, so a truncated or error
            // response cannot replace the current list.
            if (result.size() < MIN_NODE_COUNT) {
                result = null;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从某IO读取版本号
     */
    private static long readLong(BufferedReader reader) throws Exception {
        String line;
        // Reads exactly one line; end of input throws IOException and a non-numeric line throws
        // NumberFormatException, and NodeList.readFrom catches both.
        line = reader.readLine();
        if (line == null)
            throw new IOException();
        return Long.parseLong(line);
    }

    private static NodeList createDefaultNodeList() {
        // Pairs the two arrays by index up to the shorter length, storing dotted IP strings so
        // lookups match the downloaded format; a repeated IP would keep the later name.
        int count = Math.min(DEFAULT_NODE_IP_LIST.length, DEFAULT_NODE_NAME_LIST.length);
        Map<String, String> nodes = new HashMap<String, String>(count);
        for (int i = 0; i < count; ++i) {
            String ip = transIntToIpStr(DEFAULT_NODE_IP_LIST[i]);
            String name = DEFAULT_NODE_NAME_LIST[i];
            nodes.put(ip, name);
        }
        // This built-in version is what the first remote check compares against, so any different
        // server version triggers a download.
        return new NodeList(DEFULAT_NODE_LIST_VERSION, nodes);
    }

    /**
     * 将 nodeList 转换为源码形式，用于替换到本文件的 {@link #DEFAULT_NODE_IP_LIST} 和 {@link #DEFAULT_NODE_NAME_LIST}
     * @return 源码
     */
    private static String toDefaultNodeListSrc(NodeList nodeList) {
        if (nodeList == null || nodeList.nodes == null)
            return null;
        StringBuilder block1 = new StringBuilder(4096);
        StringBuilder block2 = new StringBuilder(2048);
        block1.append("private static final long DEFULAT_NODE_LIST_VERSION = ").append(nodeList.version).append("L;");
        block1.append("private static final int[] DEFAULT_NODE_IP_LIST = new int[] {");
        block2.append("private static final String[] DEFAULT_NODE_NAME_LIST = new String[] {");
        for (Map.Entry<String, String> entry: nodeList.nodes.entrySet()) {
            block1.append(transIpStrToInt(entry.getKey())).append(',');
            block2.append('"').append(entry.getValue()).append("\",");
        }
        block1.append("};");
        block2.append("};");
        block1.append(block2);
        return block1.toString();
    }

    private static int transIpStrToInt(String ipStr) {
        String[] subStr = ipStr.split("\\.");
        if (subStr.length != 4)
            return 0;
        int[] numbers = new int[subStr.length];
        for (int i = 0; i < numbers.length; ++i) {
            try {
                int n = Integer.parseInt(subStr[i]);
                if (n < 0 || n > 255)
                    return 0;
                numbers[i] = n;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return (numbers[0] << 24) | (numbers[1] << 16) | (numbers[2] << 8) | numbers[3];
    }

    private static String transIntToIpStr(int ip) {
        int b0 = (ip >> 24) & 0xFF;
        int b1 = (ip >> 16) & 0xFF;
        int b2 = (ip >> 8) & 0xFF;
        int b3 = ip & 0xFF;
        return String.format("%d.%d.%d.%d", b0, b1, b2, b3);
    }

    public String toStringForJNI() {
        StringBuilder result = new StringBuilder(1024);
        for (Map.Entry<String, String> entry: nodeList.nodes.entrySet()) {
            String group = entry.getValue();
            String ip = entry.getKey();
            result.append(group);
            result.append(':');
            result.append(ip);
            result.append(',');
        }
        return result.toString();
    }

    /**
     * Pairs a version number with its IP→group map; the map reference is stored as passed in.
     */
    private static class NodeList {

        public final long version;

        /**
         * node 的Map, key, value 分别是 IP 和 组名
         */
        private final Map<String, String> nodes;

        public NodeList(long version, Map<String, String> nodes) {
            this.version = version;
            this.nodes = nodes;
        }

        /**
         * 从 IO 加载所有线路名称
         */
        public static NodeList readFrom(BufferedReader reader) {
            NodeList result = null;
            try {
                // The version line comes first, matching writeTo's order; any failure, including a
                // list under MIN_NODE_COUNT, returns null rather than a partial list.
                long version = readLong(reader);
                Map<String, String> nodes = loadNodesFrom(reader);
                if (nodes != null) {
                    result = new NodeList(version, nodes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * 将版本号和 所有线路名称写到 writer
         */
        public void writeTo(Writer writer) {
            try {
                writer.write(Long.toString(version));
                writer.write('\n');
                for (Map.Entry<String, String> entry: nodes.entrySet()) {
                    // Writes the group before the IP on each line, the same group,ip order that
                    // loadNodesFrom parses.
                    writer.write(entry.getValue());
                    writer.write(',');
                    writer.write(entry.getKey());
                    writer.write('\n');
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getCount() {
            return nodes.size();
        }
    }

    /**
     * Holds the running task, or null when idle; needCheckNewVersion and
     * postRequestDownloadFromRemote read it.
     */
    private static DownloadWroker worker;

    /**
     * 请求从网络下载最新线路清单任务
     */
    private class DownloadWroker extends AsyncTask<Void, Void, NodeList> {

        private static final String DOMAIN = "http://api.accel.example:8084";

        @Override
        protected NodeList doInBackground(Void... params) {
            if (LOG) {
                Log.i(TAG, "Try to download from remote server ...");
            }
            // Request version
            HttpUtils.Response response = HttpUtils.executeHttpGet(HttpUtils.createURL(null, null, DOMAIN + "/get/version", null));
            // A missing response, a non-200 code or an empty body aborts without touching
            // lastTimeOfDownloadSucceed, so needCheckNewVersion allows a retry at once.
            if (response == null || response.code != 200 || response.data == null) {
                if (LOG)
                    Log.w(TAG, "Check version from server failed");
                return null;
            }
            // Decode version
            String result = new String(response.data);
            long verRemote;
            try {
                // The body must be a JSON object whose NodeList field holds the list version as a
                // long; anything else ends the task with null.
                verRemote = new JSONObject(result).getLong("NodeList");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            // Request list
            if (nodeList.version != verRemote) {
                return downloadNodeList(verRemote);
            } else {
                lastTimeOfDownloadSucceed = now();
                if (LOG)
                    Log.i(TAG, "Version equals, do not need update");
            }
            return null;
        }

        @Override
        protected void onPostExecute(NodeList result) {
            // Runs on the main thread: it replaces the shared list, saves it, then pushes the
            // group:ip string to the VPN side; a null result leaves everything unchanged.
            if (result != null) {
                nodeList = result;
                saveToFile();
                VPNManager.getInstance().sendUpdateNodeList(toStringForJNI());
            }
            // The worker is cleared last, so a new request can start only after the list has been
            // swapped and saved.
            setParentWorkerNull();
        }

        private void setParentWorkerNull() {
            // Compares by identity, so a task clears the field only while it is still the
            // registered worker.
            if (worker == this)
                worker = null;
        }

        @Override
        protected void onCancelled(NodeList result) {
            // Without this, a cancelled task would leave worker set and block every later download
            // and version check.
            setParentWorkerNull();
        }

        /**
         * 下载新线路清单
         * @param verRemote 远端版本号
         */
        private NodeList downloadNodeList(long verRemote) {
            // The list is fetched separately; the version stored with the result comes from the
            // earlier version request, not from this body.
            HttpUtils.Response response = HttpUtils.executeHttpGet(HttpUtils.createURL(null, null, DOMAIN + "/nodelist", null));
            if (response == null || response.code != 200 || response.data == null) {
                if (LOG)
                    Log.w(TAG, "Download nodelist failed, Server response null");
                return null;
            }
            Map<String, String> nodes = loadNodesFrom(response.data, 0, response.data.length);
            if (nodes == null) {
                if (LOG)
                    Log.w(TAG, "Download from server failed");
                return null;
            }
            if (LOG)
                Log.i(TAG, String.format("Download from server succeeded, version=%d, count=%d", verRemote, nodes.size()));
            // The timestamp is updated only after the downloaded list has passed the
            // MIN_NODE_COUNT check.
            lastTimeOfDownloadSucceed = now();
            return new NodeList(verRemote, nodes);
        }
    }

    //////////////////////////////////////////////////

    private static final String FILE_NAME = "accel_nodes";

    /**
     * Marks the end of any header in the saved file; loadFromFile reads the version from the line
     * after it.
     */
    private static final String SEPARATOR_FOR_HEADER = "|*|";

}
