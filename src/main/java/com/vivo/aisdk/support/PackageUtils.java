package com.vivo.aisdk.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package queries of the SDK.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * The version code of an installed package, or -1 when it is absent or cannot be read.
     */
    public static int getVersionCode(Context context, String pkgName) {
        if (context == null) {
            return -1;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
