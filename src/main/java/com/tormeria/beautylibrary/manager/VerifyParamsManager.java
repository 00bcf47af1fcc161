/*
 * Builds the request params for the server calls: five device and SDK fields, plus a sign value
 * made by AES-encrypting the text of those fields with a secret derived from the app key.
 * getParams and getLastParams produce the same result.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;

import com.tormeria.beautylibrary.security.MHAESSecret;
import com.tormeria.beautylibrary.security.MHEncryption;
import com.tormeria.beautylibrary.security.MHSecret;
import com.tormeria.beautylibrary.utils.VerifyUtil;
import com.tormeria.kalle.Params;

import java.security.GeneralSecurityException;

final class VerifyParamsManager {

    Params getParams(final Context context, final String appKey) {
        Params params = Params.newBuilder()
                .add("lib_type", VerifyUtil.getLibType())
                .add("package_name", context.getPackageName())
                .add("source", VerifyUtil.getTarget())
                .add("timestamp", VerifyUtil.getTimeStamp())
                .add("version", VerifyUtil.getVersion())
                .build();

        // The sign covers only the five fields above, taken before the sign itself is added.
        // Callers that add more fields afterwards leave those fields unsigned.
        String paramsTxt = params.toString();
        String sign = sign(appKey, paramsTxt);
        return params.builder()
                .add("sign", sign)
                .build();
    }

    public Params getLastParams(final Context context, final String appKey) {
        Params params = Params.newBuilder()
                .add("lib_type", VerifyUtil.getLibType())
                .add("package_name", context.getPackageName())
                .add("source", VerifyUtil.getTarget())
                .add("timestamp", VerifyUtil.getTimeStamp())
                .add("version", VerifyUtil.getVersion())
                .build();

        String paramsTxt = params.toString();
        String sign = sign(appKey, paramsTxt);
        return params.builder()
                .add("sign", sign)
                .build();
    }

    private String sign(final String appKey, final String paramsText) {
        String out = "";
        try {
            // The first call for a key builds the secret, caches it in EncryptManager and makes it
            // that manager's current secret. Later calls reuse the cached one.
            MHSecret mhSecret = EncryptManager.getInstance().getMHSecret(appKey);
            if (mhSecret != null) {
                out = mhSecret.encrypt(paramsText).replaceAll("(\r\n|\r|\n|\n\r)", "");
            } else {
                // The salt is characters 8 to 23 of the key's 32-character MD5 hex string, 16
                // characters in all.
                String salt = MHEncryption.toHexString(MHAESSecret.getHashBytes("MD5", appKey.getBytes())).substring(8, 24);
                out = EncryptManager.getInstance().creatNewAESEncryption(appKey, salt, 128).encrypt(paramsText).replaceAll("(\r\n|\r|\n|\n\r)", "");
            }

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Returns an empty sign when encryption fails.
        return out;

    }
}
