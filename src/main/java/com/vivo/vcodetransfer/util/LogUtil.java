/*
 * Static pass-throughs to android.util.Log at debug and error level, adding no filtering or
 * formatting; IoUtil and MemoryFileUtil report their failures through e.
 */
package com.vivo.vcodetransfer.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
