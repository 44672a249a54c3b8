/*
 * Thin static wrappers over one private preferences file named ppa_sdk, reached through
 * YPApp.getInstance(), so that instance must exist before any call. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background; the getters return
 * defValue when the key is absent.
 */
package com.milero.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.milero.sdk.YPApp;

/**
 * The SDK's shared preferences, on the application context.
 */
public class SharePrefUtil {
    private static SharedPreferences prefs() {
        return YPApp.getInstance().getSharedPreferences("ppa_sdk", Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
