/*
 * Follows the system power-save mode through two content observers on Settings.System keys and
 * mirrors it into shared static state. The outer observer reacts to power_save_type: it updates
 * StateBase.PSM and the static psm and monster flags, and tells SceneMonitor2 and the power and
 * eco monitors about each transition. The nested PerformanceModeObserver reacts to
 * power_save_type_performance: it switches to a performance mode while remembering the previous
 * mode, and restores that mode when the flag clears. The remembered mode lives in
 * lastPowerSaveMode and is persisted to shared preferences so initPsmSettings can reload it.
 * register creates the shared instance that DelayedSyncTask later uses.
 */
package com.vivo.pem.scene;

import static com.vivo.pem.core.PemCore.appContext;
import static com.vivo.pem.core.PemCore.isAndroid9;
import static com.vivo.pem.core.PemCore.loaded;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.eco.EcoNotifier;

import java.util.HashMap;

import vivo.util.VLog;

public final class PowerSaveObserver extends ContentObserver {
    /**
     * Set by register and used by DelayedSyncTask; it is null until register has run.
     */
    private static PowerSaveObserver instance;
    // -10 means no saved power save mode
    private static int lastPowerSaveMode = -10;
    /**
     * True while power_save_type is 5, or 6 read as 5, and config.monsterRun allows it.
     */
    private static boolean monsterMode;
    private static PerformanceModeObserver performanceObserver;
    /**
     * The preferences are opened lazily from the pem directory and cached. The editor is created
     * once and reused for every save.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Guards register so the observers are created and registered only once.
     */
    private static boolean registered;
    /**
     * Holds whether power_save_type_performance was above 0 when the performance observer last saw
     * a change.
     */
    private static boolean superMode;
    private SceneMonitor2 sceneCallback = null;

    static class PerformanceModeObserver extends ContentObserver {
        /**
         * Maps a power-save mode to the command code sent with the service intent; only modes 6,
         * 5, 2 and 1 have entries.
         */
        private HashMap<Integer, Integer> commandMap = new HashMap<Integer, Integer>() {
            {
                put(Integer.valueOf(6), Integer.valueOf(1014));
                put(Integer.valueOf(5), Integer.valueOf(1011));
                put(Integer.valueOf(2), Integer.valueOf(1005));
                put(Integer.valueOf(1), Integer.valueOf(1002));
            }
        };
        private final SceneMonitor2 sceneCallback;

        public PerformanceModeObserver(Handler handler, SceneMonitor2 sceneMonitor2) {
            super(handler);
            this.sceneCallback = sceneMonitor2;
        }

        private void sendPowerModeCommand(int i) {
            // setPackage makes the intent explicit, so the command reaches only the service in
            // that one package.
            Intent intent = new Intent("intent.action.POWER_MODE_CHANGE_SERVICE");
            intent.putExtra("command", this.commandMap.get(Integer.valueOf(i)));
            intent.putExtra("source", 21);
            intent.setPackage("com.iqoo.powersaving");
            appContext.startService(intent);
        }

        @Override
        public void onChange(boolean z, Uri uri) {
            // A value above 0 means performance mode is on. A missing key reads as -1 and counts
            // as off.
            boolean z2 = Settings.System.getInt(appContext.getContentResolver(), "power_save_type_performance", -1) > 0;
            int mode;
            if (z2) {
                // The mode in force before entering is kept so it can be restored later. Example:
                // with power_save_type 2, lastPowerSaveMode becomes 2, the setting is rewritten to
                // 5 or 6 depending on configName, and PSM becomes 8.
                lastPowerSaveMode = Settings.System.getInt(appContext.getContentResolver(), "power_save_type", -1);
                mode = PemUtils2.configName.equals("IQOO") ? 5 : 6;
                // Writing this key also notifies the outer observer registered on it, which then
                // sees mode 5 or 6.
                Settings.System.putInt(appContext.getContentResolver(), "power_save_type", mode);
                mode = PemUtils2.configName.equals("IQOO") ? 5 : 6;
                sendPowerModeCommand(mode);
                StateBase.PSM = 8;
            } else if (lastPowerSaveMode != -10) {
                StateBase.PSM = lastPowerSaveMode;
                Settings.System.putInt(appContext.getContentResolver(), "power_save_type", lastPowerSaveMode);
                sendPowerModeCommand(lastPowerSaveMode);
                lastPowerSaveMode = -10;
            }
            // The remaining work runs only on a real transition. Entering saves the prior mode to
            // preferences; leaving saves -10, because lastPowerSaveMode was reset above.
            if (superMode != z2) {
                superMode = z2;
                PowerSaveObserver.saveLastPowerSaveType();
                // SceneMonitor2 receives 1 on entering and 0 on leaving, and the ongoing
                // notification is switched to match.
                this.sceneCallback.sendConfigUpdate(superMode ? 1 : 0);
                if (z2) {
                    EcoNotifier.setOngoingNotification(true, appContext);
                } else {
                    EcoNotifier.setOngoingNotification(false, appContext);
                }
                if (isAndroid9) {
                    VLog.v("SceneMonitor", "PowerSavingMode onChange,enter POWER_SAVE_TYPE_PERFORMANCE isSuperMode = " + superMode);
                }
            }
        }
    }

    public PowerSaveObserver(Handler handler, SceneMonitor2 sceneMonitor2) {
        super(handler);
        this.sceneCallback = sceneMonitor2;
    }

    public static boolean isSuperModeEnabled() {
        // The system property defaults to "1" when unset, so only an explicit other value turns
        // super mode off.
        return superMode && SystemProperties.get("persist.sys.supermode.enable", "1").equals("1");
    }

    private static void readLastPowerSaveType() {
        // If the preferences cannot be opened, lastPowerSaveMode keeps its current value; a
        // missing key gives -10. Exceptions are logged only when isAndroid9 is set and are
        // otherwise ignored.
        try {
            if (prefs == null) {
                prefs = PemUtils2.getSharedPrefs("data/system/pem/", "power_save_type");
                if (isAndroid9) {
                    VLog.d("SceneMonitor", "try to get shared preferences for readLastPowerSaveType");
                }
            }
            if (prefs != null) {
                lastPowerSaveMode = prefs.getInt("lastPowerSaveMode", -10);
            }
        } catch (Exception e) {
            if (isAndroid9) {
                VLog.v("SceneMonitor", "readLastPowerSaveType error:", e);
            }
        }
    }

    private static void saveLastPowerSaveType() {
        // Persists the current lastPowerSaveMode so initPsmSettings can recover it later. apply
        // writes asynchronously, and any exception is swallowed.
        try {
            if (prefs == null) {
                prefs = PemUtils2.getSharedPrefs("data/system/pem/", "power_save_type");
                if (isAndroid9) {
                    VLog.d("SceneMonitor", "try to get shared preferences for lastPowerSaveMode");
                }
            }
            if (prefs != null) {
                if (prefsEditor == null) {
                    prefsEditor = prefs.edit();
                }
                if (prefsEditor != null) {
                    prefsEditor.putInt("lastPowerSaveMode", lastPowerSaveMode);
                    prefsEditor.apply();
                }
            }
            if (isAndroid9) {
                VLog.v("SceneMonitor", "saveLastPowerSaveType: lastPowerSaveMode = " + lastPowerSaveMode);
            }
        } catch (Exception e) {
            if (isAndroid9) {
                VLog.e("SceneMonitor", "saveLastPowerSaveType error:", e);
            }
        }
    }

    /**
     * Publishes the psmRun and monsterRun config flags as 1/0 settings. If the performance flag is
     * still above 0, the remembered mode is reloaded from preferences first. The flag is then
     * reset to -1, which notifies PerformanceModeObserver so it can restore that mode.
     */
    private void initPsmSettings() {
        try {
            boolean putInt = Settings.System.putInt(appContext.getContentResolver(), "pempsmstate",
                    SceneMonitor2.config.psmRun ? 1 : 0);
            boolean putInt2 = Settings.System.putInt(appContext.getContentResolver(), "pemMonsterState",
                    SceneMonitor2.config.monsterRun ? 1 : 0);
            if (Settings.System.getInt(appContext.getContentResolver(), "power_save_type_performance", -1) > 0) {
                readLastPowerSaveType();
                Settings.System.putInt(appContext.getContentResolver(), "power_save_type_performance", -1);
            }
            if (isAndroid9) {
                VLog.v("SceneMonitor", "setPsmSetting init, setPsmOK = " + putInt + ", setMonsterOK = " + putInt2);
            }
        } catch (Exception e) {
            VLog.e("SceneMonitor", "setPsmSetting init, setOK error:", e);
        }
    }

    @Override
    public void onChange(boolean z) {
        // A missing key reads as -1, which matches none of the modes handled below.
        int i = Settings.System.getInt(appContext.getContentResolver(), "power_save_type", -1);
        // From here on mode 6 is treated as 5, so both count as monster mode.
        if (i == 6) {
            if (isAndroid9) {
                VLog.v("SceneMonitor", "PowerSavingMode onChange,enter PerformanceMode ,will translate to MonsterMode  ");
            }
            i = 5;
        }
        // z2 marks psm mode 2 and z3 marks monster mode 5. PSM first takes the raw mode and may be
        // replaced by 8 just below.
        boolean z2 = i == 2;
        boolean z3 = i == 5;
        StateBase.PSM = i;
        // In mode 5 with super mode enabled, PSM becomes 8. Any other mode while super mode is
        // enabled drops the remembered mode and clears the performance flag to -1, which notifies
        // PerformanceModeObserver. With super mode disabled, this step does nothing more.
        if (i == 5 || i == 6 || !isSuperModeEnabled()) {
            if (isSuperModeEnabled()) {
                StateBase.PSM = 8;
            }
        } else {
            lastPowerSaveMode = -10;
            Settings.System.putInt(appContext.getContentResolver(), "power_save_type_performance", -1);
        }
        // Going from monster mode straight to mode 2 first sends level 0. If monsterRun is off,
        // the flag is cleared and the call returns, so the psm update below is skipped this time.
        if (monsterMode && z2) {
            if (SceneMonitor2.config.monsterRun) {
                monsterMode = z3;
                this.sceneCallback.sendLevelUpdate(0);
                if (isAndroid9) {
                    VLog.v("SceneMonitor", "PowerSavingMode onChange mode from MonsterRun to PsmMode");
                }
            } else {
                monsterMode = false;
                return;
            }
        }
        // On a psm transition with psmRun set, the new state goes to SceneMonitor2. It is also
        // sent as command 104 with 1 or 0 to the power and eco monitors, if they are registered.
        // With psmRun off, the flag is forced false and the call ends before the monster check.
        if (loaded != z2) {
            if (SceneMonitor2.config.psmRun) {
                loaded = z2;
                this.sceneCallback.sendStatusUpdate(z2 ? 1 : 0);
                BaseMonitor baseMonitor = MonitorRegistry.monitors.get("power");
                if (baseMonitor != null) {
                    baseMonitor.doWhich(104, 0, z2 ? 1 : 0);
                }
                baseMonitor = MonitorRegistry.monitors.get("eco");
                if (baseMonitor != null) {
                    baseMonitor.doWhich(104, 0, z2 ? 1 : 0);
                }
                if (isAndroid9) {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("PowerSavingMode onChange MODE = ");
                    stringBuilder2.append(i);
                    stringBuilder2.append(", Global.PSM_MODE = ");
                    stringBuilder2.append(loaded);
                    VLog.v("SceneMonitor", stringBuilder2.toString());
                }
            } else {
                loaded = false;
                return;
            }
        }
        // A monster transition sends level 1 or 0 when monsterRun allows it; otherwise the flag is
        // only cleared. Example: mode 6, read as 5, sets monsterMode true and sends level 1.
        if (monsterMode != z3) {
            if (SceneMonitor2.config.monsterRun) {
                monsterMode = z3;
                this.sceneCallback.sendLevelUpdate(z3 ? 1 : 0);
                if (isAndroid9) {
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append("onChange MODE = ");
                    stringBuilder3.append(i);
                    stringBuilder3.append(", mMonsterMode = ");
                    stringBuilder3.append(monsterMode);
                    VLog.v("SceneMonitor", stringBuilder3.toString());
                }
            } else {
                monsterMode = false;
            }
        }
    }

    /**
     * The observers are created and registered only once, but every call still posts a sync after
     * 5000 ms and reruns initPsmSettings. The handler used is the one from the SceneMonitor2
     * passed on the first call.
     */
    public static void register(SceneMonitor2 sceneMonitor2) {
        if (!registered) {
            registered = true;
            instance = new PowerSaveObserver(sceneMonitor2.handler, sceneMonitor2);
            performanceObserver = new PerformanceModeObserver(sceneMonitor2.handler, sceneMonitor2);
            appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("power_save_type"), false, instance);
            appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("power_save_type_performance"), false, performanceObserver);
        }
        instance.sceneCallback.handler.postDelayed(new DelayedSyncTask(), 5000);
        instance.initPsmSettings();
    }

    /**
     * Runs onChange once against the current setting, so the static flags and SceneMonitor2 catch
     * up with the mode even if no change was observed.
     */
    private static final class DelayedSyncTask implements Runnable {
        @Override
        public void run() {
            instance.onChange(false);
        }
    }
}
