/*
 * Decodes Base64 text with default flags and reads the bytes as UTF-8 text.
 */
package com.tormeria.beautylibrary.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    public static String decodeToString(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
