package com.tormeria.beautylibrary.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with Base64 text. The key is the first paddingLength bits of SHA-256(key + salt), the IV is
 * MD5(salt + key), so one key and salt always give the same cipher text (the server compares signs).
 */
public class MHAESSecret implements MHSecret {

    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    MHAESSecret(String key, String salt, int paddingLength) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes. A paddingLength of 128 keeps the first 16 and 256 keeps all 32.
        // Past 32, copyOf pads with zeros.
        keySpec = new SecretKeySpec(Arrays.copyOf(
                getHashBytes("SHA-256", (key + salt).getBytes(StandardCharsets.UTF_8)), paddingLength / 8), "AES");
        // MD5 gives 16 bytes, the AES block and IV size. Salt comes first here, the reverse of the
        // key hash above.
        ivSpec = new IvParameterSpec(getHashBytes("MD5", (salt + key).getBytes(StandardCharsets.UTF_8)));
        cipher(Cipher.ENCRYPT_MODE); // a key length AES does not take fails here
    }

    public static byte[] getHashBytes(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(bytes);
    }

    /**
     * A fresh Cipher per call, so encrypt and decrypt share no state between calls.
     */
    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }

    @Override
    public String encrypt(String text) throws GeneralSecurityException {
        // Base64.DEFAULT wraps lines and ends with a newline, and decrypt takes the same form.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    @Override
    public String decrypt(String text) throws GeneralSecurityException {
        // Cipher text that is not a multiple of 16 bytes, or has wrong padding, throws here.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
