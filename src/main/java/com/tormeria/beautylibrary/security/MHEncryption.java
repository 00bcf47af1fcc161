package com.tormeria.beautylibrary.security;

import java.security.GeneralSecurityException;

public final class MHEncryption {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MHEncryption() {
    }

    /**
     * AES secret whose key and IV come from the key and the salt; paddingLength is the key length in bits.
     */
    public static MHSecret createSecret(String key, String salt, int paddingLength) throws GeneralSecurityException {
        return new MHAESSecret(key, salt, paddingLength);
    }

    /**
     * Lower-case hex, two characters per byte: {0x0f, (byte) 0xa0} gives "0fa0". The mask after
     * the shift drops the sign bits of negative bytes.
     */
    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
