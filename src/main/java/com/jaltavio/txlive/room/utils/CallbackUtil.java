package com.jaltavio.txlive.room.utils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

/**
 * Answers JS callbacks in the plugin's two forms. A null callback (no JS caller waiting) is skipped.
 */
public class CallbackUtil {

    // 一次性回调：code + data
    public static void onCallback(int code, Object data, JSCallback jsCallback) {
        // No JS caller is waiting, so nothing is sent.
        if (jsCallback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("data", data);
        // One-time form: JS receives {code, data}.
        jsCallback.invoke(result);
    }

    // 持续回调：type + msg + data
    public static void onKeepAliveCallback(String type, String msg, Object data, JSCallback jsCallback) {
        if (jsCallback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("msg", msg);
        result.put("data", data);
        // Keep-alive, so JS keeps the callback for further events.
        jsCallback.invokeAndKeepAlive(result);
    }
}
