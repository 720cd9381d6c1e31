/*
 * Asks DisplayManager through reflection whether a virtual display exists for a name. The service
 * and the Method are cached in static fields after the first lookup.
 */
package com.vivo.pem.core.alarm;

import android.hardware.display.DisplayManager;

import com.vivo.pem.core.PemCore;

import java.lang.reflect.Method;

public class VirtualDisplayUtils {
    private static Method hasVirtualDisplayMethod = null;
    private static DisplayManager displayManager = null;

    /**
     * Returns false for a null name, for a missing method, or when any exception is thrown and
     * swallowed.
     */
    public static boolean hasVirtualDisplay(String applicationName) {
        boolean hasOne = false;
        if (applicationName == null) {
            return false;
        }
        try {
            if (displayManager == null) {
                displayManager = PemCore.appContext.getSystemService(DisplayManager.class);
            }
            if (hasVirtualDisplayMethod == null) {
                hasVirtualDisplayMethod = DisplayManager.class.getDeclaredMethod("hasVirtualDisplay", String.class);
            }
            if (hasVirtualDisplayMethod != null) {
                hasOne = (Boolean) hasVirtualDisplayMethod.invoke(displayManager, applicationName);
            }
        } catch (Exception e) {
        }
        return hasOne;
    }
}
