package com.jaltavio.txlive.room.utils;

/**
 * Screen info the page gives in init.
 */
public class DeviceSetting {
    /**
     * Static, so the last init applies process-wide. Both are zero until init sets them.
     */
    public static int screenHeight;
    public static float pixelRatio;
}
