/*
 * Wraps android.util.Log so every SDK message shares the logcat tag "AISdk". The two-argument
 * forms prepend the caller's tag to the message, so d("Dispatcher", "x") logs "Dispatcher: x".
 */
package com.vivo.aisdk.support;

import android.util.Log;

/**
 * Log helper of the SDK; one-argument forms log under the SDK tag.
 */
public final class LogUtils {

    private static final String TAG = "AISdk";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // Filtering logcat by a component's tag finds nothing; search for it in the message text
        // instead.
        Log.d(TAG, tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
