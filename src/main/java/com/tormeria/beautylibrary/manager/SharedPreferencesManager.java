/*
 * Wraps one private SharedPreferences file named tormeria_sdk with typed reads and writes that
 * store each value on its own.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings (licence result and its time, face licence).
 */
public class SharedPreferencesManager {

    private final SharedPreferences preferences;

    public SharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences("tormeria_sdk", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * commit blocks until the value is written and returns false if the write fails; each call
     * commits a single key.
     */
    public boolean commitLong(String key, long value) {
        return preferences.edit().putLong(key, value).commit();
    }

    public boolean commitString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
