/*
 * Checks the SDK licence with the server, records the result in verifyIdentity and MHCore, and
 * announces it with a local broadcast. verifyIdentity is empty while a check is pending, "0" when
 * the licence passed, and "1" when it failed or the request errored; isVerifyEnd and isAccess read
 * this value. The licence request is signed through VerifyParamsManager. The reply is checked by
 * encrypting its fields with the same key-derived secret and comparing the result with the
 * server's sign. getFaceLicence separately fetches and saves the face key that
 * MHCore.verifyLicense later reuses from preferences.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tormeria.beautylibrary.security.MHAESSecret;
import com.tormeria.beautylibrary.security.MHEncryption;
import com.tormeria.beautylibrary.security.MHSecret;
import com.tormeria.beautylibrary.utils.Base64Utils;
import com.tormeria.kalle.Kalle;
import com.tormeria.kalle.secure.Encryption;
import com.tormeria.kalle.simple.SimpleCallback;
import com.tormeria.kalle.simple.SimpleResponse;
import com.tormeria.kalle.simple.cache.CacheMode;

import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyManager {

    private static boolean flag = false;
    /**
     * Empty means no result yet. MHCore clears it before each check.
     */
    private String verifyIdentity = "";

    private VerifyManager() {
        synchronized (VerifyManager.class) {
            // A static flag makes any second construction throw, so only the holder's instance
            // exists.
            if (!flag) {
                flag = true;
            } else {
                throw new RuntimeException("VerifyManager instance has created");
            }
        }
    }

    public void setVerifyEnd(Context context) {
        // Used when MHCore finds a saved licence that is still valid, so listeners get the same
        // "0" result as after an online pass.
        verifyIdentity = "0";
        sendBroadcastMsg(context, verifyIdentity);
    }

    public static VerifyManager getInstance() {
        return InstanceHolder.instance;
    }

    public void verifyLicence(final Context context, final String app_key) {
        String type_url = new String(Base64.decode(Encryption.hexToByteArray(
                "6148523063484d364c79396b595852684c6d5a685932566e6243356a6232307659584277595842704c324631644767766157356b5a58673d0a"), 0));
        Kalle.post(type_url)
                .setParams(new VerifyParamsManager().getParams(context, app_key))
                .cacheMode(CacheMode.NETWORK)
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        // Starts from the error type "-1". It changes only when the reply has code
                        // 0 and a type field.
                        MHCore.getInstance().setVer("-1");
                        if (response.isSucceed()) {
                            SharedPreferencesManager sharedPreferencesManager = MHCore.getInstance().getSharedPreferencesManager();
                            try {
                                JSONObject jsonObject = new JSONObject(response.succeed());
                                if (jsonObject.has("code")) {
                                    int code = jsonObject.getInt("code");
                                    if (code == 0) {
                                        // Rebuilds the signed text from the reply fields in a
                                        // fixed order. For code 0, msg "ok", timestamp "123" and
                                        // type "1" the text is
                                        // "code=0&msg=ok&timestamp=123&type=1". Absent fields are
                                        // left out.
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("code=").append(code);
                                        if (jsonObject.has("msg")) {
                                            String msg = jsonObject.getString("msg");
                                            System.out.println(msg);
                                            builder.append("&msg=").append(msg);
                                        }
                                        if (jsonObject.has("timestamp")) {
                                            String timestamp = jsonObject.getString("timestamp");
                                            builder.append("&timestamp=").append(timestamp);
                                        }
                                        if (jsonObject.has("type")) {
                                            String type = jsonObject.getString("type");
                                            MHCore.getInstance().setVer(type);
                                            builder.append("&type=").append(type);
                                        }
                                        String outKey = "";
                                        try {
                                            // Uses the secret cached for this app key, or else
                                            // builds one with padding length 128 and a salt of
                                            // characters 8 to 23 of the key's MD5 hex string, the
                                            // same derivation VerifyParamsManager.sign uses. Line
                                            // breaks are removed so the text can be compared with
                                            // the sign field.
                                            MHSecret mhSecret = EncryptManager.getInstance().getMHSecret(app_key);
                                            if (mhSecret != null) {
                                                outKey = mhSecret.encrypt(builder.toString()).replaceAll("(\r\n|\r|\n|\n\r)", "");
                                            } else {
                                                String salt = MHEncryption.toHexString(MHAESSecret.getHashBytes("MD5", app_key.getBytes())).substring(8, 24);
                                                outKey = EncryptManager.getInstance().creatNewAESEncryption(app_key, salt, 128).encrypt(builder.toString()).replaceAll("(\r\n|\r|\n|\n\r)", "");
                                            }
                                        } catch (GeneralSecurityException e) {
                                            e.printStackTrace();
                                        }

                                        if (jsonObject.has("sign")) {
                                            String sign = jsonObject.getString("sign");
                                            // A match is the only path that sets "0" and saves the
                                            // check time and licence type for MHCore's one-day
                                            // reuse. It returns early to skip the failure marking
                                            // below.
                                            if (sign.equals(outKey)) {
                                                verifyIdentity = "0";
                                                if (sharedPreferencesManager != null) {
                                                    sharedPreferencesManager.commitLong("sdk_config_time", System.currentTimeMillis());
                                                    sharedPreferencesManager.commitString("sdk_config", MHCore.getInstance().getVer());
                                                }
                                                Log.e("  tormeria_sdk   ", "sdk授权状态：" + "true");
                                                return;
                                            } else {
                                                MHCore.getInstance().setVer("-1");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A failed response is passed to onException, so it is recorded the
                            // same way as a network error.
                            onException(new Exception("request failed"));
                            return;
                        }
                        // Reached for a non-zero or missing code, a missing or mismatched sign, or
                        // JSON that cannot be parsed.
                        verifyIdentity = "1";
                        Log.e("  tormeria_sdk   ", "sdk授权状态：" + "false");
                    }

                    @Override
                    public void onException(Exception e) {
                        super.onException(e);
                        e.printStackTrace();
                        Log.e("tormeria_library", "verifyLicence response == onException");
                        // Marks both the licence type and the verify state as failed.
                        MHCore.getInstance().setVer("-1");
                        verifyIdentity = "1";
                        Log.e("  tormeria_sdk   ", "sdk授权状态：" + "网络错误");
                    }

                    @Override
                    public void onEnd() {
                        super.onEnd();
                        Log.e("tormeria_library", "verifyLicence response == " + verifyIdentity);
                        String out = "";
                        // Version "1" is logged as the advanced licence, "0" as the basic one, and
                        // any other value as an error.
                        if ("1".equals(MHCore.getInstance().getVer())) {
                            out = "MHSDK授权状态：正版授权-高级版";
                        } else if ("0".equals(MHCore.getInstance().getVer())) {
                            out = "MHSDK授权状态：正版授权-基础版";
                        } else {
                            out = "MHSDK授权状态：错误";
                        }
                        Log.e("tormeria_library", out);
                        // Listeners receive verifyIdentity as the sdkauth_result extra, so the
                        // broadcast carries the recorded "0" or "1" result.
                        sendBroadcastMsg(context, verifyIdentity);
                        System.out.println(out);
                        LogManager.getInstance().writeData(out);
                    }
                });
    }

    public void getFaceLicence() {
        String login = "https://data.sdkvendor.example/appapi/face/index";
        // Unlike verifyLicence, this request sends no signed params.
        Kalle.get(login).cacheMode(CacheMode.NETWORK)
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (response.isSucceed()) {
                            SharedPreferencesManager sharedPreferencesManager = MHCore.getInstance().getSharedPreferencesManager();
                            try {
                                JSONObject jsonObject = new JSONObject(response.succeed());
                                if (jsonObject.has("face_key")) {
                                    String faceLicence = jsonObject.getString("face_key");
                                    // The face_key value is Base64-decoded before it is saved as
                                    // face_licence and handed to MHCore, so both hold the decoded
                                    // text.
                                    String face = Base64Utils.decodeToString(faceLicence);
                                    sharedPreferencesManager.commitString("face_licence", face);
                                    MHCore.getInstance().setFaceKey(face);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            onException(new Exception("request failed"));
                            return;
                        }
                    }
                });
    }

    public boolean isVerifyEnd() {
        // True once any result, pass or fail, has been recorded.
        return !TextUtils.isEmpty(verifyIdentity);
    }

    public boolean isAccess() {
        return verifyIsAccess();
    }

    private boolean verifyIsAccess() {
        // Only "0" grants access; the pending and failed states both deny it.
        return "0".equals(verifyIdentity);
    }

    public void setVerifyIdentity(String verifyIdentity) {
        this.verifyIdentity = verifyIdentity;
    }

    /**
     * Package-private so that MHCore can reset the state before a new check.
     */
    void clearVerNote() {
        verifyIdentity = "";
    }

    private void sendBroadcastMsg(Context context, String msgTxt) {
        // The broadcast stays inside the app process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent localIntent = new Intent("com.tormeria.phonebeauty.verify");
        localIntent.putExtra("sdkauth_result", msgTxt);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private static class InstanceHolder {
        private static final VerifyManager instance = new VerifyManager();
    }
}
