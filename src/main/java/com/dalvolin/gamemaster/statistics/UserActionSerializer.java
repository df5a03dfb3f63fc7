/*
 * Encodes user actions as JSON in two forms and decodes the file form. With a non-empty deviceId
 * the upload form is written, with guid, device, version and channel at the top and a "list" array
 * of actions holding only id, optional param and time. Otherwise only the "list" array is written,
 * and each action also carries its own version and channel, for example
 * {"list":[{"id":3,"time":1000,"version":"v","channel":"c"}]}. Decoding reads only the "list" key,
 * so extra top-level fields are skipped.
 */
package com.dalvolin.gamemaster.statistics;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.dalvolin.gamemaster.engine.util.Misc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class UserActionSerializer implements UserActionManager.Serializer {

    private static final String KEY_LIST = "list";
    private static final String KEY_ID = "id";
    private static final String KEY_PARAM = "param";
    private static final String KEY_TIME = "time";
    private static final String KEY_VERSION = "version";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_GUID = "guid";
    private static final String KEY_DEVICE = "device";

    /**
     * A null or empty param is left out, so an action with param "" reads back with a null param.
     */
    private static JsonWriter writeUserAction(JsonWriter writer, UserActionManager.UserAction ua, boolean useByServer) throws IOException {
        writer.beginObject();
        writer.name(KEY_ID).value(ua.id);
        if (!TextUtils.isEmpty(ua.strParam)) {
            writer.name(KEY_PARAM).value(ua.strParam);
        }
        writer.name(KEY_TIME).value(ua.time);
        if (!useByServer) {
            writer.name(KEY_VERSION).value(ua.version);
            writer.name(KEY_CHANNEL).value(ua.channel);
        }
        writer.endObject();
        return writer;
    }

    /**
     * Missing keys keep their defaults of 0 or null, and unknown keys are skipped, so older or
     * newer records still parse.
     */
    private static UserActionManager.UserAction createUserAction(JsonReader reader) throws IOException {
        int id = 0;
        String strParam = null;
        long time = 0L;
        String version = null;
        String channel = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Consuming the null first keeps nextInt or nextString from being called on a JSON
            // null, which JsonReader rejects.
            if (reader.peek() == JsonToken.NULL) {
                // A null version or channel is written as JSON null and keeps its default here.
                reader.nextNull();
            } else if (KEY_ID.equals(name)) {
                id = reader.nextInt();
            } else if (KEY_PARAM.equals(name)) {
                strParam = reader.nextString();
            } else if (KEY_TIME.equals(name)) {
                time = reader.nextLong();
            } else if (KEY_VERSION.equals(name)) {
                version = reader.nextString();
            } else if (KEY_CHANNEL.equals(name)) {
                channel = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new UserActionManager.UserAction(id, strParam, time, version, channel);
    }

    @Override
    public byte[] serializeUserActionList(Iterable<UserActionManager.UserAction> list, String deviceId, String guid, String version, String channel) {
        JsonWriter writer = null;
        try {
            // Any non-empty deviceId selects the upload form; null, as the manager passes for the
            // file, or "" selects the file form.
            boolean useByServer = !TextUtils.isEmpty(deviceId);
            // Initial capacity only; the StringWriter grows as needed for longer lists.
            StringWriter sw = new StringWriter(16384);
            writer = new JsonWriter(sw);
            writer.beginObject();
            if (useByServer) {
                writer.name(KEY_GUID).value(guid);
                writer.name(KEY_DEVICE).value(deviceId);
                writer.name(KEY_VERSION).value(version);
                writer.name(KEY_CHANNEL).value(channel);
            }
            writer.name(KEY_LIST);
            writer.beginArray();
            for (UserActionManager.UserAction ua : list) {
                writeUserAction(writer, ua, useByServer);
            }
            writer.endArray();
            writer.endObject();
            writer.flush();
            // Encoded with the platform default charset, which unserializeUserActionList matches
            // by decoding with new String(bytes).
            return sw.toString().getBytes();
        } catch (IOException ex) {
            // Returning null makes doPost count the batch as a failed post.
            return null;
        } finally {
            Misc.close(writer);
        }
    }

    @Override
    public List<UserActionManager.UserAction> unserializeUserActionList(byte[] bytes) {
        List<UserActionManager.UserAction> list = new ArrayList<>(128);
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(new String(bytes)));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (KEY_LIST.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        list.add(createUserAction(reader));
                    }
                    reader.endArray();
                } else {
                    // Skips top-level values such as guid and device, so upload-form data also
                    // decodes.
                    reader.skipValue();
                }
            }
            return list;
        } catch (IOException ex) {
            return null;
        } finally {
            Misc.close(reader);
        }
    }
}
