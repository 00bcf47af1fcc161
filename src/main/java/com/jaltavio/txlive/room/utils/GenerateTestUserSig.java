/*
 * Keeps the app keys in static fields shared by all callers; SDKAPPID and SECRETKEY must be set
 * before genTestUserSig, which reads them on every call. The licence URL, licence key and mhkey
 * are only stored here.
 */
package com.jaltavio.txlive.room.utils;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * App keys set by init, and the user sig made from them (TLS sig v2: HMAC-SHA256 keyed by SECRETKEY over the user
 * ID, SDKAPPID, time and expiry, packed as JSON, zlib-deflated and base64 with URL-safe characters).
 */
public class GenerateTestUserSig {
    private static final String TAG = "GenerateTestUserSig";

    // 签名有效期（秒）：7 天
    private static final int EXPIRETIME = 604800;

    /**
     * Stays 0 until init writes it.
     */
    public static int SDKAPPID = 0;
    public static String SECRETKEY = "";
    public static String licenceURL = "";
    public static String licenceKey = "";
    public static String mhkey = "";

    // 生成 UserSig；密钥无效时返回空串
    public static String genTestUserSig(String userID) {
        // Seconds since the epoch. The same value goes into both the signed text and the JSON, so
        // the two agree.
        long time = System.currentTimeMillis() / 1000;
        // Four "key:value" lines, each ending in a newline, in this order. Any change to the order
        // or format changes the HMAC.
        String content = "TLS.identifier:" + userID + "\n" + "TLS.sdkappid:" + SDKAPPID + "\n"
                + "TLS.time:" + time + "\n" + "TLS.expire:" + EXPIRETIME + "\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Any exception from key setup, signing or compression is caught below, and the method
            // returns "".
            mac.init(new SecretKeySpec(SECRETKEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            JSONObject sig = new JSONObject();
            sig.put("TLS.ver", "2.0");
            sig.put("TLS.identifier", userID);
            sig.put("TLS.sdkappid", SDKAPPID);
            sig.put("TLS.expire", EXPIRETIME);
            sig.put("TLS.time", time);
            // NO_WRAP keeps the signature on one line, with no line breaks inside the JSON.
            sig.put("TLS.sig", Base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));

            Deflater deflater = new Deflater();
            deflater.setInput(sig.toJSONString().getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            // Each pass fills at most 2048 bytes and writes only the count deflate returns,
            // looping until finished, so output of any size is collected.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            // Releases the deflater's native memory. It must come after the loop, because the
            // deflater is unusable afterwards.
            deflater.end();
            // Replaces +, / and = with *, - and _, so the result can travel in URLs.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    .replace('+', '*').replace('/', '-').replace('=', '_');
        } catch (Exception e) {
            Log.e(TAG, "genTestUserSig: " + e);
            return "";
        }
    }
}
