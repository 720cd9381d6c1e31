/*
 * Static logging helper that adds TAG_PREFIX to every tag and forwards the message to VLog. The
 * info method always logs, while warn and error log only when their mutable flags are set. It also
 * reads Android system properties through reflection; at class load this fills three flags from
 * one property.
 */
package com.vivo.security.log;

import vivo.util.VLog;

public class SecurityLog {
    static String TAG_PREFIX = "LIB-Security-";
    static boolean warnEnabled = true;
    static boolean errorEnabled = true;

    /**
     * All three flags read the same key and compare it with "yes", so they always start with the
     * same value.
     */
    static boolean logCtrlInfo = "yes".equals(getSystemProperty("persist.sys.log.ctrl", "no"));
    static boolean logCtrlWarn = "yes".equals(getSystemProperty("persist.sys.log.ctrl", "no"));
    static boolean logCtrlError = "yes".equals(getSystemProperty("persist.sys.log.ctrl", "no"));

    /**
     * Calls SystemProperties.get(String) through reflection; any exception, null result or empty
     * result returns defValue.
     */
    public static String getSystemProperty(String key, String defValue) {
        String local_msg;
        try {
            local_msg = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            local_msg = defValue;
        }
        if (local_msg == null || local_msg.length() == 0) {
            return defValue;
        }
        return local_msg;
    }

    public static void info(String tag, String msg) {
        VLog.i(TAG_PREFIX + tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (warnEnabled) {
            VLog.w(TAG_PREFIX + tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (errorEnabled) {
            VLog.e(TAG_PREFIX + tag, msg, e);
        }
    }
}
