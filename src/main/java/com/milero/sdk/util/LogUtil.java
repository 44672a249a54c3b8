/*
 * Thin wrappers over android.util.Log that put every SDK message under the TAG constant.
 */
package com.milero.sdk.util;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class LogUtil {
    public static final String TAG = "YPSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t) {
        // getMessage may be null; String.valueOf turns it into "null" so a message is always
        // passed.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /** Logs with the calling class and line. */
    public static void dwithLine(String msg) {
        // Index 0 is dwithLine itself and 1 is its caller, so this must be called directly.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + msg);
    }
}
