package com.vivo.pem.core;

import android.content.pm.PackageManager;

/**
 * The alarm white list must name the clock app. A device without the clock app installed skips
 * that check, so the list counts as holding it.
 */
public final class ClockPolicy {
    private static final String CLOCK_PACKAGE = "com.android.BBKClock";

    public static boolean skipClockCheck() {
        try {
            PemCore.appContext.getPackageManager().getPackageInfo(CLOCK_PACKAGE, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
