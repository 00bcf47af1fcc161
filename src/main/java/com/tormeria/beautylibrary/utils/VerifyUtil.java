package com.tormeria.beautylibrary.utils;

/**
 * The values the licence request sends besides the package name.
 */
public class VerifyUtil {

    /** The library kind: the beauty SDK. */
    public static String getLibType() {
        return "beauty";
    }

    /** The platform the SDK runs on. */
    public static String getTarget() {
        return "android";
    }

    /** Seconds since the epoch. */
    public static String getTimeStamp() {
        // Truncated to whole seconds, so calls within one second return the same string.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** The SDK version. */
    public static String getVersion() {
        return "1.0.0";
    }
}
