/*
 * Freezes, unfreezes and checks the frozen state of packages by calling hidden ActivityManager
 * methods found through reflection, and asks a hidden DisplayManager method whether a package owns
 * a virtual display before a plain freeze. One lazily built instance holds the system service
 * handles and keeps each Method after its first successful lookup, so later calls skip the lookup.
 * The PackageState entry points use the per-user variant when supportsFreezeMultiUser finds it and
 * the single-user one otherwise, and after a successful freeze they raise the freeze reason stored
 * on the package's app state. Reflection failures are caught and logged or printed and become
 * false, or a fallback call, instead of being thrown.
 */
package com.vivo.pem.core.alarm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import java.lang.reflect.Method;

import vivo.util.VLog;

/**
 * Freezes and unfreezes packages through hidden framework methods looked up by reflection.
 */
public class FrozenManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FrozenManager instance;
    /**
     * Each cached handle stays null until its lookup succeeds. A failed lookup throws before the
     * assignment, so the field stays null and the next call tries the lookup again.
     */
    private Method forceFreezeMethod;
    private Method forceFreezeWithFlagMethod;
    private Method forceFreezeAsUserMethod;
    private Method forceUnfreezeMethod;
    private Method forceUnfreezeAsUserMethod;
    private Method isFrozenEnableMethod;
    private Method hasVirtualDisplayMethod;
    private Method isFrozenPackageMethod;
    private Method isFrozenPackageAsUserMethod;
    private ActivityManager activityManager;
    private DisplayManager displayManager;
    private PackageManager packageManager;
    /**
     * Starts at 1.0 and becomes 2.0 only when detectFrozenSupport finds isFrozenEnable on
     * ActivityManager.
     */
    private double frozenLevel = 1.0;

    /**
     * Gets the three services from PemCore.appContext. If that fails, the error is logged only
     * when PemCore.isAndroid9 is set, and the fields stay null.
     */
    private FrozenManager() {
        try {
            if (activityManager == null) {
                activityManager = (ActivityManager) PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            }
            if (displayManager == null) {
                displayManager = (DisplayManager) PemCore.appContext.getSystemService(Context.DISPLAY_SERVICE);
            }
            if (packageManager == null) {
                packageManager = PemCore.appContext.getPackageManager();
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v("FrozenBaseImpl", "FrozenBaeImpl init fail! err = ", e);
            }
        }

        // Support detection needs only the ActivityManager class, so it still runs when getting
        // the services failed.
        detectFrozenSupport();
    }

    /**
     * Builds the instance on the first call, which runs the constructor's service lookup and
     * support detection once.
     */
    public static FrozenManager getInstance() {
        if (instance == null) {
            instance = new FrozenManager();
        }
        return instance;
    }

    /**
     * Only the presence of isFrozenEnable matters and it is never invoked. getMethod throws when
     * the method is absent, which sends control to the catch block and resets the level to 1.0.
     */
    private void detectFrozenSupport() {
        try {
            if (isFrozenEnableMethod == null) {
                isFrozenEnableMethod = Class.forName("android.app.ActivityManager").getMethod("isFrozenEnable");
                frozenLevel = 2.0;
                VLog.d("FrozenBaseImpl", "isFrozenEnable found, should be frozen: " + frozenLevel);
            }
        } catch (Exception e) {
            frozenLevel = 1.0;
            VLog.e("FrozenBaseImpl", "isFrozenEnable not found, should be frozen: " + frozenLevel);
        }
    }

    /**
     * Returns false for a null package and for any reflection failure, so a device without
     * hasVirtualDisplay never blocks freezePackage.
     */
    private boolean isVirtualDisplay(String pkg) {
        if (pkg == null) {
            return false;
        }
        boolean result = false;
        try {
            if (hasVirtualDisplayMethod == null) {
                hasVirtualDisplayMethod = DisplayManager.class.getDeclaredMethod("hasVirtualDisplay", String.class);
            }
            if (hasVirtualDisplayMethod != null) {
                result = (boolean) hasVirtualDisplayMethod.invoke(displayManager, pkg);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Shares forceFreezeAsUserMethod with freezePackageWithFlagAsUser, so a positive check also
     * readies that call. getDeclaredMethod throws instead of returning null, so the result is true
     * exactly when the (String, int, int) overload exists.
     */
    public boolean supportsFreezeMultiUser() {
        try {
            if (forceFreezeAsUserMethod == null) {
                forceFreezeAsUserMethod = ActivityManager.class.getDeclaredMethod("forceFreezePackageAsUser", String.class, int.class, int.class);
            }
            return forceFreezeAsUserMethod != null;
        } catch (Exception e) {
            VLog.e("FrozenBaseImpl", "supportFreezeMultiUser", e.getCause());
            return false;
        }
    }

    /**
     * Freezes through the one-argument forceFreezePackage unless the package owns a virtual
     * display. A return code of 0 or 1 counts as success, so 1 gives true, while -1 or any
     * exception gives false.
     */
    public boolean freezePackage(String pkg) {
        try {
            if (forceFreezeMethod == null) {
                forceFreezeMethod = ActivityManager.class.getDeclaredMethod("forceFreezePackage", String.class);
            }
            if (forceFreezeMethod != null && !isVirtualDisplay(pkg)) {
                int result = (int) forceFreezeMethod.invoke(activityManager, pkg);
                if (PemCore.isAndroid9) {
                    VLog.v("FrozenBaseImpl", "forceFreezePackage [" + pkg + "],result = " + result);
                }
                return result == 1 || result == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same success rule as freezePackage, 0 or 1 means true, and skips the virtual
     * display check.
     */
    public boolean unfreezePackage(String pkg) {
        try {
            if (forceUnfreezeMethod == null) {
                forceUnfreezeMethod = ActivityManager.class.getDeclaredMethod("forceUnfreezePackage", String.class);
            }
            if (forceUnfreezeMethod != null) {
                int result = (int) forceUnfreezeMethod.invoke(activityManager, pkg);
                if (PemCore.isAndroid9) {
                    VLog.v("FrozenBaseImpl", "forceUnfreezePackage [" + pkg + "],result = " + result);
                }
                return result == 1 || result == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false both when the package is not frozen and when the lookup or the call fails, so
     * false does not prove the package is unfrozen.
     */
    public boolean isFrozenPackage(String pkg) {
        try {
            if (isFrozenPackageMethod == null) {
                isFrozenPackageMethod = ActivityManager.class.getDeclaredMethod("isFrozenPackage", String.class);
            }
            if (isFrozenPackageMethod != null) {
                boolean result = (boolean) isFrozenPackageMethod.invoke(activityManager, pkg);
                if (PemCore.isAndroid9) {
                    VLog.i("FrozenBaseImpl", "isFrozenPackage, pkg[" + pkg + "], result[" + result + "]");
                }
                return result;
            }
        } catch (Exception e) {
            VLog.e("FrozenBaseImpl", "mIsFrozenPackage", e);
        }
        return false;
    }

    /**
     * Looks up the (String, int) overload of forceFreezePackage, which is cached apart from the
     * one-argument overload. If the lookup or the call throws, it falls back to freezePackage
     * without the flags, and that fallback is the only path here that consults isVirtualDisplay.
     */
    public boolean freezePackageWithFlag(String pkg, int flags) {
        try {
            if (forceFreezeWithFlagMethod == null) {
                forceFreezeWithFlagMethod = ActivityManager.class.getDeclaredMethod("forceFreezePackage", String.class, int.class);
            }

            // No null check is needed because getDeclaredMethod either returned a Method above or
            // threw into the catch block.
            int result = (int) forceFreezeWithFlagMethod.invoke(activityManager, pkg, flags);
            if (PemCore.isAndroid9) {
                VLog.v("FrozenBaseImpl", "forceFreezePackageWithFlag [" + pkg + "],result = " + result);
            }
            return result == 1 || result == 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the variant without flags
            return freezePackage(pkg);
        }
    }

    /**
     * Passes pkg and then uid to forceUnfreezePackageAsUser, and counts result 0 or 1 as success.
     */
    public boolean unfreezePackageAsUser(String pkg, int uid) {
        try {
            if (forceUnfreezeAsUserMethod == null) {
                forceUnfreezeAsUserMethod = ActivityManager.class.getDeclaredMethod("forceUnfreezePackageAsUser", String.class, int.class);
            }
            if (forceUnfreezeAsUserMethod != null) {
                int result = (int) forceUnfreezeAsUserMethod.invoke(activityManager, pkg, uid);
                if (PemCore.isAndroid9) {
                    VLog.v("FrozenBaseImpl", "forceUnfreezePackageAsUser: pkg[" + pkg + "], uid[" + uid + "], result = " + result);
                }
                return result == 1 || result == 0;
            }
        } catch (Exception e) {
            VLog.e("FrozenBaseImpl", "forceUnfrozenPackageAsUser", e.getCause());
        }

        return false;
    }

    /**
     * Uses the (String, int) overload of isFrozenPackage, which is cached apart from the
     * one-argument form, and returns false on any failure.
     */
    public boolean isFrozenPackageAsUser(String pkg, int uid) {
        try {
            if (isFrozenPackageAsUserMethod == null) {
                isFrozenPackageAsUserMethod = ActivityManager.class.getDeclaredMethod("isFrozenPackage", String.class, int.class);
            }
            if (isFrozenPackageAsUserMethod != null) {
                boolean result = (boolean) isFrozenPackageAsUserMethod.invoke(activityManager, pkg, uid);
                if (PemCore.isAndroid9) {
                    VLog.i("FrozenBaseImpl", "isFrozenPackage, pkg[" + pkg + "], uid[" + uid + "], result[" + result + "]");
                }
                return result;
            }
        } catch (Exception e) {
            VLog.e("FrozenBaseImpl", "mIsFrozenPackage", e);
        }
        return false;
    }

    /**
     * The argument order is pkg, flags, uid. Unlike freezePackage, this path does not ask about
     * virtual displays.
     */
    public boolean freezePackageWithFlagAsUser(String pkg, int flags, int uid) {
        try {
            if (forceFreezeAsUserMethod == null) {
                forceFreezeAsUserMethod = ActivityManager.class.getDeclaredMethod("forceFreezePackageAsUser", String.class, int.class, int.class);
            }
            if (forceFreezeAsUserMethod != null) {
                int result = (int) forceFreezeAsUserMethod.invoke(activityManager, pkg, flags, uid);
                if (PemCore.isAndroid9) {
                    VLog.i("FrozenBaseImpl", "forceFreezePackageWithFlagAsUser: pkg[" + pkg + "], flag[" + flags + "], uid[" + uid + "]");
                }
                return result == 1 || result == 0;
            }
        } catch (Exception e) {
            VLog.e("FrozenBaseImpl", "forceFrozenPackageWithFlagAsUser", e.getCause());
        }
        return false;
    }

    /**
     * Ignores a null state and passes flags -1 on the per-user path. The stored reason only ever
     * rises: with a stored reason of 2, reason 1 leaves it at 2 and reason 4 raises it to 4. The
     * log line runs whether or not the freeze succeeded.
     */
    public void freezeWithReason(State.PackageState state, int reason) {
        if (state == null) {
            return;
        }
        boolean success;
        // This check runs on every call, but after the first success the cached Method makes it a
        // null test.
        if (supportsFreezeMultiUser()) {
            success = freezePackageWithFlagAsUser(state.packageName, -1, state.appState.userId);
        } else {
            success = freezePackage(state.packageName);
        }

        if (success && state.appState.freezeReason < reason) {
            state.appState.freezeReason = reason;
        }

        if (PemCore.isAndroid9) {
            VLog.v("FrozenBaseImpl", " will force frozen  " + state.packageName + " reason " + reasonToString(reason));
        }
    }

    /**
     * Works like freezeWithReason but passes the caller's flags. Without per-user support it goes
     * through freezePackageWithFlag and its flagless fallback.
     */
    public void freezeWithFlags(State.PackageState state, int reason, int flags) {
        if (state == null) {
            return;
        }

        boolean success;
        if (supportsFreezeMultiUser()) {
            success = freezePackageWithFlagAsUser(state.packageName, flags, state.appState.userId);
        } else {
            success = freezePackageWithFlag(state.packageName, flags);
        }

        if (success && state.appState.freezeReason < reason) {
            state.appState.freezeReason = reason;
        }

        if (PemCore.isAndroid9) {
            VLog.v("FrozenBaseImpl", " will force frozen  " + state.packageName + ", flags =  " + flags + ", reason " + reasonToString(reason));
        }
    }

    /**
     * The unfreeze result is discarded, and state.appState.freezeReason is left as it was.
     */
    public void unfreezeApp(State.PackageState state) {
        if (state == null) {
            return;
        }

        if (supportsFreezeMultiUser()) {
            unfreezePackageAsUser(state.packageName, state.appState.userId);
        } else {
            unfreezePackage(state.packageName);
        }

        if (PemCore.isAndroid9) {
            VLog.v("FrozenBaseImpl", " will force unfrozen  " + state.packageName + " reason pattern");
        }
    }

    /**
     * Maps only 1, 2 and 4 to names; every other value, for example 3, gives "unknown".
     */
    public String reasonToString(int reason) {
        if (4 == reason) {
            return "other reason";
        } else if (2 == reason) {
            return "power reason";
        } else {
            return 1 == reason ? "pattern reason" : "unknown";
        }
    }

}
