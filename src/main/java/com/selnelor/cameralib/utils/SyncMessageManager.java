package com.selnelor.cameralib.utils;

import android.os.Message;

import com.selnelor.cameralib.struct.SyncStateMessage;

import java.util.Map;
import java.util.TreeMap;

/**
 * Turns an event pushed by the camera into a Message. The event is a key/value body in
 * StringParser's format with the keys eventid, arg1, arg2, payload and result.
 */
public class SyncMessageManager {
    public static final int MSG_SYNC_STATE = 0;

    /** Returns null when the text carries no eventid. */
    public static Message parseSyncMessage(String data) {
        Map<String, String> map = new TreeMap<>();
        if (StringParser.getKeyValueMap(data, map) <= 0 || map.get("eventid") == null) {
            return null;
        }
        SyncStateMessage state = new SyncStateMessage();
        state.eventid = map.get("eventid");
        state.arg1 = map.get("arg1");
        state.arg2 = map.get("arg2");
        state.payload = map.get("payload");
        state.result = map.get("result");
        Message msg = Message.obtain();
        msg.what = MSG_SYNC_STATE;
        msg.obj = state;
        return msg;
    }
}
