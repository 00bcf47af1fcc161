/*
 * Copies a Bundle's entries into a fastjson JSONObject under the same keys.
 */
package com.jaltavio.txlive.room.utils;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

public class ConvertUtil {

    // Bundle 转 JSON，键值原样保留
    public static JSONObject convertBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        // A null bundle throws here. Values are stored as they are, so a nested Bundle stays a
        // Bundle object and is not converted.
        for (String key : bundle.keySet()) {
            json.put(key, bundle.get(key));
        }
        return json;
    }
}
