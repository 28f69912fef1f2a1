/*
 * Thin wrappers over android.util.Log at info, error and debug levels; the one-argument forms log
 * under the fixed tag "APP", the two-argument forms under the caller's own tag.
 */
package com.valmetix.life.tool;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "APP";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
