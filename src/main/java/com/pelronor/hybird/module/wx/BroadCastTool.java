/*
 * Sends data to receivers in the same app through LocalBroadcastManager. It turns a map or a
 * JSONObject into a JSON string, stores it under the "devicedata" extra of an Intent and uses the
 * caller's action.
 */
package com.pelronor.hybird.module.wx;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 状态广播
 */

public class BroadCastTool {
    public static void sendBoradcast(HashMap<String, Object> hashMap, Context context, String action) {
        Intent intent = new Intent(action);
        // Both overloads write to the same key, so receivers read one string whatever the input
        // type was.
        intent.putExtra("devicedata", MDGsonUtil.mapToJson(hashMap).toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBoradcast(JSONObject jsonObject, Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("devicedata", jsonObject.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
