/*
 * Force-stops a package for the user that owns a uid by calling hidden framework methods through
 * reflection on the shared activity manager.
 */
package com.vivo.pem.core.alarm;

import com.vivo.pem.core.PemCore;

import java.lang.reflect.Method;

import vivo.util.VLog;

public class ForceStopUtils {
    private static final String TAG = "ForceStopUtils";

    public static void forceStopPackage(String packageName, int uid) {
        VLog.d(TAG, "forceStopPackageByUid  uid:" + uid + ", packageName:" + packageName);
        try {
            Class activityManagerNative = Class.forName("android.app.ActivityManager");
            Method forceStopPackageAsUser = activityManagerNative.getMethod("forceStopPackageAsUser",
                    String.class, int.class);
            // Any failure in the lookup or the call is printed and swallowed, so the caller gets
            // no signal.
            forceStopPackageAsUser.invoke(PemCore.activityManager, packageName, getUserId(uid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the static UserHandle.getUserId through reflection and returns 0 when that fails.
     * Example: uid 1010123 maps to user 10, since each user spans 100000 uids.
     */
    public static int getUserId(int uid) {
        int userId = 0;
        try {
            Class userHandle = Class.forName("android.os.UserHandle");
            Method getUserId = userHandle.getDeclaredMethod("getUserId", int.class);
            String res = getUserId.invoke(userHandle, uid).toString();
            res = res.replaceAll(" ", "");
            if (res != null) {
                userId = Integer.parseInt(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }
}
