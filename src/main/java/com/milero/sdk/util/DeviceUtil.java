/*
 * Device facts the SDK reads: screen orientation, a steady device id that every request sends as
 * its device field, and a guess at whether the app runs on an emulator.
 */
package com.milero.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {

    public static boolean isLandscape(Activity activity) {
        // Reads the current configuration, so the answer follows the screen as it rotates.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * ANDROID_ID, or a random id kept in the SDK's preferences where the device gives none.
     */
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the stored id.
        if (TextUtils.isEmpty(id)) {
            id = SharePrefUtil.getString("key_device_id", "");
            if (TextUtils.isEmpty(id)) {
                // A random UUID without dashes: 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                // Stored under key_device_id, so later calls return this id instead of making a
                // new one.
                SharePrefUtil.putString("key_device_id", id);
            }
        }
        return id;
    }

    /** Judged from the build fingerprint and model that emulator images carry. */
    public static boolean isEmulator(Context context) {
        // Any single match counts, so one emulator-like build string is enough for true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
