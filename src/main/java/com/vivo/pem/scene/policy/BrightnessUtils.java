/*
 * Converts a brightness cap, given as a 0-255 brightness level, into a percentage reduction and
 * writes it to the system setting brightness_for_pem. When the class loads, the static block
 * registers an observer for the brightness-forbidden setting and fills briToNit and nitToBri
 * through a reflective call to SensorConfig.br255ToNit. If that method can't be found, enabled is
 * cleared and the tables stay zero. setMaxBrightness and adjustTargetPercent compute the
 * percentage from the nit tables, with a level-based fallback, and setLimitBrightnessPercent
 * writes it; the percentage and cap updates are made under lock.
 */
package com.vivo.pem.scene.policy;

import android.provider.Settings;

import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.lang.reflect.Method;
import java.util.Locale;

import vivo.util.VLog;

public class BrightnessUtils {
    /**
     * Cached reflective handle. It stays null when the lookup failed, and br255ToNit then returns
     * 0.
     */
    private static Method br255ToNitMethod;
    /**
     * Nit value for each brightness level. initNitTable fills indexes 0 to 255, storing negative
     * results as 0.
     */
    public static int[] briToNit = new int[300];
    private static float currentBriPercent = 0.0f;
    // updated by BrightnessObserver; brightness changes are blocked while > 0
    static int forbidCount;
    private static boolean brightnessForced = false;
    /**
     * Brightness level for each nit value. Nits of 560 or more are left out, and entries never
     * filled read as 0.
     */
    public static int[] nitToBri = new int[560];
    /**
     * Last cap applied by setMaxBrightness; -1 means no cap.
     */
    public static int maxBri = -1;
    public static boolean enabled = true;
    /**
     * Last percentage given to adjustTargetPercent, used when no cap applies.
     */
    private static float targetBriPercent = 0.0f;
    static final Object lock = new Object();
    static Runnable refreshTask = new BrightnessRecoverTask();

    public static float getCurrentBriPercent() {
        float f;
        synchronized (lock) {
            f = currentBriPercent;
        }
        return f;
    }

    public static boolean isBrightnessForced() {
        return brightnessForced;
    }

    /**
     * Passes false as the last argument, so the cap is applied again even though it equals maxBri.
     */
    public static void refreshMaxBrightness() {
        setMaxBrightness(maxBri, "BrightnessRefresh", false);
    }

    private static void initBr255ToNitMethod() {
        try {
            if (br255ToNitMethod == null) {
                br255ToNitMethod = Class.forName("com.vivo.sensor.implement.SensorConfig").getDeclaredMethod("br255ToNit", Integer.TYPE);
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e("BrightnessUtils", "getMethodForBr255ToNit, " + e.getMessage());
            }
        }
    }

    /**
     * Levels are processed in rising order because initToBriArray reads briToNit[i - 1], which
     * must already be filled.
     */
    private static void initNitTable() {
        initBr255ToNitMethod();
        if (br255ToNitMethod != null) {
            for (int i = 0; i <= 255; i++) {
                int max = Math.max(br255ToNit(i), 0);
                briToNit[i] = max;
                initToBriArray(i, max);
            }
            return;
        }
        enabled = false;
    }

    /**
     * Writes only when the newBrightness config is off; with it on, the percentage is dropped.
     */
    public static void applyBriPercent(float f) {
        if ((!SceneMonitor2.config.newBrightness)) {
            setLimitBrightnessPercent(f, false);
        } else if (PemCore.isAndroid9) {
            VLog.d("BrightnessUtils", "use new Ply, return ");
        }
    }

    /**
     * Percentage by which the current level's nits exceed the nits of cap level i; 255 and -1 mean
     * no cap and give 0. Example: 400 current nits and a 300-nit cap give (100 * 100) / 400 =
     * 25.0. A cap at or above the current nits also gives 0.
     */
    public static float calDiscount(int i) {
        if (i == 255 || i == -1) {
            return 0.0f;
        }
        int i2 = briToNit[StateBase.BRIGHTNESS];
        int i3 = briToNit[i];
        if (i3 == 0) {
            if (PemCore.isAndroid9) {
                VLog.v("BrightnessUtils", "calDiscount error for maxNit = 0 ");
            }
            return 0.0f;
        }
        if (PemCore.isAndroid9) {
            VLog.d("BrightnessUtils", String.format(Locale.getDefault(), "curNit %d, maxNit %d", Integer.valueOf(i2), Integer.valueOf(i3)));
        }
        if (i3 <= 0 || i2 <= i3) {
            return 0.0f;
        }
        return ((float) ((i2 - i3) * 100)) / i2;
    }

    public static void setForced(boolean z) {
        brightnessForced = z;
    }

    /**
     * With z true, a cap equal to maxBri is skipped. While forbidCount is positive nothing
     * changes, maxBri included. A cap at or below the current level gives the nit-based reduction.
     * When the cap's nits are 0 or not below the current nits, it gives a level-based reduction
     * truncated to a whole number: a current level of 200 and a cap of 150 give (50 / 200) * 100 =
     * 25. The result goes to applyBriPercent, and the cap is stored afterwards.
     */
    public static void setMaxBrightness(int i, String str, boolean z) {
        float f;
        synchronized (lock) {
            if (i != maxBri || !z) {
                if (forbidCount > 0) {
                    if (PemCore.isAndroid9) {
                        VLog.d("BrightnessUtils", "setMaxBrightness forbidden");
                    }
                    return;
                }
                if (i <= StateBase.BRIGHTNESS && i != -1) {
                    int i3 = briToNit[StateBase.BRIGHTNESS];
                    int i4 = briToNit[i];
                    if (PemCore.isAndroid9) {
                        VLog.d("BrightnessUtils", String.format(Locale.getDefault(), "curNit %d, maxNit %d", Integer.valueOf(i3), Integer.valueOf(i4)));
                    }
                    if (i4 > 0 && i3 > i4) {
                        f = ((float) ((i3 - i4) * 100)) / i3;
                    } else {
                        f = (int) ((((float) (StateBase.BRIGHTNESS - i)) / StateBase.BRIGHTNESS) * 100.0f);
                    }
                } else {
                    // no limit applies: fall back to the last requested percent
                    f = targetBriPercent;
                }
                if (PemCore.isAndroid9) {
                    VLog.d("BrightnessUtils", String.format(Locale.getDefault(), "set maxBrightness(%d) for %s, currentBri = %d, targetPercent = %f, mRestoreBriPercent = %f", Integer.valueOf(i), str, Integer.valueOf(StateBase.BRIGHTNESS), Float.valueOf(f), Float.valueOf(targetBriPercent)));
                }
                applyBriPercent(f);
                maxBri = i;
            }
        }
    }

    /**
     * Rebuilds the tables when nitToBri is null or empty. Nits outside 0 to 559 give -1, and a nit
     * within range that was never filled gives 0.
     */
    public static int getBriByNit(int i) {
        int[] iArr = nitToBri;
        if (iArr == null || iArr.length == 0) {
            if (iArr == null) {
                nitToBri = new int[560];
            }
            initNitTable();
        }
        int[] iArr2 = nitToBri;
        if (i >= 0 && iArr2.length > 0 && i < iArr2.length) {
            int i2 = iArr2[i];
            if (PemCore.isAndroid9) {
                VLog.v("BrightnessUtils", "getBriByNit,ok ; bri= " + i2);
            }
            return i2;
        } else if (!PemCore.isAndroid9) {
            return -1;
        } else {
            VLog.e("BrightnessUtils", "getBriByNit, error ! nit= " + i + "; PANEL_MAX_NIT=" + PemUtils2.configValue);
            return -1;
        }
    }

    /**
     * Calls the cached static method with the level, takes a Double back and truncates it. A
     * missing method or any failure of the call gives 0.
     */
    public static int br255ToNit(int i) {
        int i2 = 0;
        try {
            if (br255ToNitMethod == null) {
                return 0;
            }
            return (int) ((Double) br255ToNitMethod.invoke(null, Integer.valueOf(i))).doubleValue();
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e("BrightnessUtils", "br255ToNit, " + e.getMessage());
                return i2;
            }
            return i2;
        }
    }

    /**
     * Stores f as the target, then returns f unchanged when there is no cap or the cap is above
     * the current level. Otherwise it returns the cap's reduction instead, using the same nit or
     * level formula as setMaxBrightness.
     */
    public static float adjustTargetPercent(float f) {
        if (PemCore.isAndroid9) {
            VLog.d("BrightnessUtils", "maxBri=" + maxBri + ", curBri=" + StateBase.BRIGHTNESS + ", targetBriPer=" + f + ", curBriPer=" + currentBriPercent);
        }
        synchronized (lock) {
            targetBriPercent = f;
            if (maxBri == -1) {
                return f;
            }
            if (maxBri > StateBase.BRIGHTNESS) {
                return f;
            }
            int i = briToNit[StateBase.BRIGHTNESS];
            int i2 = briToNit[maxBri];
            if (i2 <= 0 || i <= i2) {
                return (float) ((int) ((((float) (StateBase.BRIGHTNESS - maxBri)) / ((float) StateBase.BRIGHTNESS)) * 100.0f));
            }
            return ((float) ((i - i2) * 100)) / i;
        }
    }

    /**
     * Writes when z is true or the value has moved by at least 0.01 from the last written one, and
     * never while forbidCount is positive. The setting stores f times 100 as an int, so 25.5
     * becomes 2550. currentBriPercent changes only after a successful write, so a failed write is
     * tried again on the next call.
     */
    public static void setLimitBrightnessPercent(float f, boolean z) {
        synchronized (lock) {
            if (PemCore.isAndroid9) {
                VLog.v("BrightnessUtils", "mCurrentBriPercent: " + currentBriPercent + ", newBriPercent: " + f);
            }
            if ((z || Math.abs(currentBriPercent - f) >= 0.01d)) {
                if ((forbidCount > 0)) {
                    if (PemCore.isAndroid9) {
                        VLog.d("BrightnessUtils", "setLimitBrightnessPercent forbidden");
                    }
                    return;
                }
                try {
                    Settings.System.putInt(PemCore.appContext.getContentResolver(), "brightness_for_pem", (int) (f * 100.0f));
                    currentBriPercent = f;
                    if (PemCore.isAndroid9) {
                        VLog.v("BrightnessUtils", "setLimitBrightnessPercent to " + f);
                    }
                } catch (Exception e) {
                    if (PemCore.isAndroid9) {
                        VLog.e("BrightnessUtils", "falied to setLimitBrightnessPercent cause " + e);
                    }
                }
            }
        }
    }

    /**
     * Maps nit i2 to level i and gives every nit between the previous level's nits and i2 the
     * level i - 1. Example: level 9 at 20 nits and level 10 at 24 nits leave nits 21 to 23 at 9
     * and nit 24 at 10. No fill happens when the nits don't rise.
     */
    private static void initToBriArray(int i, int i2) {
        int[] iArr = nitToBri;
        if (iArr == null || iArr.length <= i2) {
            if (PemCore.isAndroid9) {
                VLog.e("BrightnessUtils", "initToBriArray, err ! nit2BriArray_len=" + nitToBri.length + ",curNit=" + i2);
                return;
            }
            return;
        }
        iArr[i2] = i;
        int i3 = i > 0 ? briToNit[i - 1] : 0;
        // fill the nit gap between the previous brightness level and this one
        if (i > 0 && i3 < i2) {
            for (int i4 = i3 + 1; i4 < i2; i4++) {
                nitToBri[i4] = i - 1;
            }
        }
    }

    static {
        // Runs when the class is first used, so PemCore.appContext must already be set. The
        // observer is registered before the tables are built.
        PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("pem_brightness_change_forbidden"), false, new BrightnessObserver(PemCore.getHandler()));
        initNitTable();
    }
}
