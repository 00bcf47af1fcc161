/*
 * Builds AES-based MHSecret objects from a key, salt and padding length, caches each one by its
 * key, and keeps the most recently built one as the current secret that encrypt and decrypt use.
 * The sign code in VerifyParamsManager and VerifyManager first looks up a secret by app key and
 * builds one only when none is cached.
 */
package com.tormeria.beautylibrary.manager;

import com.tormeria.beautylibrary.security.MHEncryption;
import com.tormeria.beautylibrary.security.MHSecret;

import java.security.GeneralSecurityException;
import java.util.HashMap;

/**
 * desc:  对应key生成对应的加密算法
 */
public class EncryptManager {

    private MHSecret secret;
    private static EncryptManager instance;

    private EncryptManager() {
    }

    public static EncryptManager getInstance() {
        if (instance == null) {
            instance = new EncryptManager();
        }
        return instance;
    }

    private HashMap<String, MHSecret> secretHashMap = new HashMap<>();

    /**
     * 创建加密算法
     *
     * @param key
     */
    public EncryptManager creatNewAESEncryption(String key, String salt, int paddingLength) {
        try {
            MHSecret encryption = MHEncryption.createSecret(key, salt, paddingLength);
            this.secret = encryption;
            secretHashMap.put(key, encryption);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // On failure the current secret is cleared, so encrypt and decrypt return their input
            // unchanged. Any secret cached earlier under this key stays in the map.
            this.secret = null;
        }
        return this;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        if (secret != null) {
            return secret.encrypt(text);
        } else {
            return text;
        }
    }

    public String decrypt(String text) throws GeneralSecurityException {
        if (secret != null) {
            return secret.decrypt(text);
        } else {
            return text;
        }
    }

    /**
     * 得到algorithm
     *
     * @param key
     * @return
     */
    public MHSecret getMHSecret(String key) {
        return secretHashMap.get(key);
    }

}
