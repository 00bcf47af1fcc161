/*
 * Holds the SDK's one-time setup state: the app context, app key, preferences store, licence type
 * and face key. init stores these, then decides whether licence state can come from preferences
 * saved by an earlier run or must be fetched through VerifyManager, which writes results back
 * through setVer and setFaceKey. A static flag makes the constructor throw on any second
 * construction, so only the first construction, made by the holder class, succeeds.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tormeria.beautylibrary.network.HttpClient;
import com.tormeria.beautylibrary.utils.DateUtils;

public class MHCore {

    private SharedPreferencesManager sharedPreferencesManager;

    private static boolean flag = false;
    private String key;
    private String ver;
    private Context context;

    private HandlerThread handlerThread;
    private Handler resourceHandler;

    private MHCore() {
        synchronized (MHCore.class) {
            if (!flag) {
                flag = true;
            } else {
                throw new RuntimeException("MHCore instance has created");
            }
        }

    }

    public static MHCore getInstance() {
        return InstanceHolder.mInstance;
    }

    public void init(Context context, String key) {
        this.context = context;
        HttpClient.getInstance().init(context);
        // 这里用于存储基本信息
        sharedPreferencesManager = new SharedPreferencesManager(context.getApplicationContext());
        this.key = key;
        // Must run after the preferences store is created, because verifyLicense reads the saved
        // check time and configs from it.
        verifyLicense(context, key);
    }

    private void verifyLicense(final Context context, final String key) {
        // Resets the verify state to empty, so isVerifyEnd reports false until this check
        // finishes.
        VerifyManager.getInstance().clearVerNote();
        if (sharedPreferencesManager != null) {
            long verTime = sharedPreferencesManager.getLong("sdk_config_time", 0L);
            // Saved results are reused only when the last successful online check is less than one
            // day old by DateUtils.getDayOffset. The stored time defaults to 0 when none is saved.
            // Otherwise the licence and the face key are both fetched again.
            if (DateUtils.getDayOffset(verTime, System.currentTimeMillis()) >= 1) {
                VerifyManager.getInstance().verifyLicence(context, key);
                VerifyManager.getInstance().getFaceLicence();
            } else {
                String sdkConfig = sharedPreferencesManager.getString("sdk_config", "-1");
                String faceConfig = sharedPreferencesManager.getString("face_licence", "-1");
                // Both saved values must be present and not the "-1" default. If either one is
                // missing, the online checks run instead of reusing only part of the saved state.
                if (!TextUtils.isEmpty(sdkConfig) && !"-1".equals(sdkConfig)
                        && !TextUtils.isEmpty(faceConfig) && !"-1".equals(faceConfig)) {
                    setVer(sdkConfig);
                    setFaceKey(faceConfig);
                    // Marks the check as passed ("0") and broadcasts it, just as an online match
                    // would.
                    VerifyManager.getInstance().setVerifyEnd(context);
                } else {
                    VerifyManager.getInstance().verifyLicence(context, key);
                    VerifyManager.getInstance().getFaceLicence();
                }
            }
        } else {
            VerifyManager.getInstance().verifyLicence(context, key);
            VerifyManager.getInstance().getFaceLicence();
        }
    }

    protected void setVer(String ver) {
        this.ver = ver;
    }

    public SharedPreferencesManager getSharedPreferencesManager() {
        return sharedPreferencesManager;
    }

    public Context getAppContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public String getVer() {
        return ver;
    }

    public void clearVerEndNote() {
        VerifyManager.getInstance().clearVerNote();
    }

    private String mFaceKey;

    public void setFaceKey(String key) {
        this.mFaceKey = key;
    }

    public String getFaceKey() {
        return this.mFaceKey;
    }


    private static class InstanceHolder {
        private static final MHCore mInstance = new MHCore();
    }
}
