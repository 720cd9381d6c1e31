/*
 * Holds shared scene state in static fields, so every instance reads and writes the same values:
 * one CpuAreaConfig of feature switches and thresholds, a set of Policy slots, and mode and fps
 * numbers. parserGlobalConfig turns one key and numeric string into that state. Most keys flip a
 * boolean switch when the parsed number is positive, others store the number directly, and a few
 * also notify enabled policies or write a system setting. When run, FingerPrintTimeout clears the
 * finger print flag in SceneStatus once the instance's deadline has passed, then sends event 20 to
 * the finger print policy and the active policy. IntentRunnable hands an intent to
 * IntentDispatcher along with the instance's main handler. The remaining nested classes are plain
 * mutable value holders.
 */
package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseIntArray;

import com.vivo.pem.core.AlarmListener;
import com.vivo.pem.core.AudioListener;
import com.vivo.pem.core.BatteryListener;
import com.vivo.pem.core.BluetoothListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.CallListener;
import com.vivo.pem.core.CameraListener;
import com.vivo.pem.core.ChargeListener;
import com.vivo.pem.core.ClockListener;
import com.vivo.pem.core.ConfigListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DockListener;
import com.vivo.pem.core.DownloadListener;
import com.vivo.pem.core.FingerprintListener;
import com.vivo.pem.core.ForegroundListener;
import com.vivo.pem.core.FpsListener;
import com.vivo.pem.core.GameListener;
import com.vivo.pem.core.HeadsetListener;
import com.vivo.pem.core.InputListener;
import com.vivo.pem.core.LocationListener;
import com.vivo.pem.core.ModeListener;
import com.vivo.pem.core.ModemListener;
import com.vivo.pem.core.NetworkListener;
import com.vivo.pem.core.NotificationListener;
import com.vivo.pem.core.PanelListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PowerListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.SceneStatus;
import com.vivo.pem.core.ScreenListener;
import com.vivo.pem.core.SensorListener;
import com.vivo.pem.core.SettingsListener;
import com.vivo.pem.core.StorageListener;
import com.vivo.pem.core.TemperatureListener;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.UserListener;
import com.vivo.pem.core.VideoListener;
import com.vivo.pem.core.VoiceListener;
import com.vivo.pem.core.WifiListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.BrightnessUtils;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

/**
 * Extends ConfigParser and overrides its parserGlobalConfig hook below. The listener interfaces it
 * implements are not used by any method shown here.
 */
public final class SceneMonitor2 extends ConfigParser
        implements
        ScreenListener, BatteryListener, PowerListener, AudioListener, VideoListener,
        GameListener, CameraListener, NetworkListener, ThermalListener, BrightnessListener,
        DisplayListener, PackageListener, ProcessListener, ForegroundListener, FingerprintListener,
        ChargeListener, WifiListener, ModemListener, CallListener, SensorListener,
        LocationListener, AlarmListener, DownloadListener, InputListener, FpsListener,
        PanelListener, VoiceListener, BluetoothListener, ConfigListener, ModeListener,
        TemperatureListener, SettingsListener, UserListener, DockListener, ClockListener,
        HeadsetListener, NotificationListener, StorageListener {

    /**
     * Static like every field down to appPolicy, so one value is shared by all instances of this
     * class.
     */
    public static boolean enabled;
    /**
     * Final reference to a single store. parserGlobalConfig only assigns this object's fields and
     * never replaces it, so any reader holding the reference sees every update.
     */
    public static final CpuAreaConfig config = new CpuAreaConfig();
    /**
     * Starts at 41. Wrapping the number in a holder lets it be changed in place through the shared
     * reference.
     */
    public static IntHolder lock = new IntHolder(41);
    public static SparseIntArray fpsMap = null;
    public static int defaultMode = 1;

    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Copies defaultMode once, at class load. A later change to defaultMode does not reach this
     * field unless it is reassigned, as parserGlobalConfig does when psm is switched off.
     */
    public static int currentMode2 = SceneMonitor2.defaultMode;
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Handler handler = null;
    private static Policy currentPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    /**
     * Every policy slot from here down to appPolicy is filled at class load from getEmptyPolicy().
     * parserGlobalConfig and FingerPrintTimeout check a slot's enabled flag before sending it an
     * event.
     */
    private static Policy defaultPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy videoPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy fingerPrintPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy cameraPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy batteryPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy gamePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy carPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy browsePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy liveLinkPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy backgroundPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy audioPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy audioPolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy downloadPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy alarmPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy lowLatencyPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy cameraLikePolicy = SceneMonitor2.getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy gpuPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy idlePolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy appPolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy appPolicy = SceneMonitor2.getEmptyPolicy();
    /**
     * Final and initialized to null, so each of these instance strings stays null for the object's
     * whole life.
     */
    private final String className = null;
    private final String sceneKey = null;
    private final String recordKey = null;
    private final String eventTag = null;
    private final String stateTag = null;
    private final String fpsKey = null;
    private final String cfgKey = null;
    private final String fpsTag = null;
    private final String actKey = null;
    private final String watchKey = null;
    private final String audioKey = null;
    private final String modeKey = null;
    private final String appName = null;
    private final String groupKey = null;
    private final String reportTag = null;
    private final String fileName = null;

    // Clears the finger print state once its deadline has passed and notifies the affected policies.
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Both conditions must hold. A run before the deadline, or when the flag is already 0,
            // changes nothing and dispatches nothing.
            if (SceneStatus.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // The flag is cleared before any dispatch, so policies handling event 20 already
                // see FINGER_PRINT as 0.
                SceneStatus.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.dispatchEvent(20, 0, null);
                }
                // Skips idlePolicy, and skips fingerPrintPolicy because it was already notified
                // just above, so that policy never gets event 20 twice from one run. The enabled
                // check matches the one used for fingerPrintPolicy.
                if (SceneMonitor2.this.activePolicy != SceneMonitor2.idlePolicy
                        && SceneMonitor2.this.activePolicy != SceneMonitor2.fingerPrintPolicy
                        && SceneMonitor2.this.activePolicy.enabled) {
                    // Every VLog.v call in this file is guarded by PemCore.isAndroid9, so when
                    // that flag is false nothing is logged.
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + SceneMonitor2.this.activePolicy.name);
                    }
                    SceneMonitor2.this.activePolicy.dispatchEvent(20, 0, null);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + SceneStatus.FINGER_PRINT);
                }
            }
        }
    }

    /**
     * Captures one intent at construction and defers it. mainHandler is read when run() executes,
     * not when the runnable is built.
     */
    private final class IntentRunnable implements Runnable {
        private Intent intent = null;

        public IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            IntentDispatcher.dispatch(SceneMonitor2.this.mainHandler, intent);
        }
    }

    public static class IndexArgs {
        public int index = -1;
    }

    public static class RequestArgs {
        public boolean requested = false;
        public boolean handled = false;
        public int count = 0;
        public int target = -1;
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            // With default fields this yields "VideoFpsArgs{reqFps=-1, dfps=false,
            // considerConfig=-1, reqSize=0}".
            return "VideoFpsArgs{reqFps=" + reqFps + ", dfps=" + dfps + ", considerConfig=" + considerConfig
                    + ", reqSize=" + reqSize + "}";
        }
    }

    /**
     * The five links start as null, and each instance gets its own empty children map, so two
     * objects never share a map by default.
     */
    public static class PanelFpsArgs {
        public PanelFpsArgs parent;
        public PanelFpsArgs previous;
        public PanelFpsArgs next;
        public PanelFpsArgs fallback;
        public PanelFpsArgs pending;
        public int fps = -1;
        public int minFps = -1;
        public int maxFps = -1;
        public int mode = -1;
        public int source = -1;
        public Map<Integer, PanelFpsArgs> children = new HashMap<>();

        /**
         * Copies only fps, minFps, maxFps and mode. The links, source and children of this object
         * are left as they were.
         */
        public void copyFrom(PanelFpsArgs other) {
            fps = other.fps;
            minFps = other.minFps;
            maxFps = other.maxFps;
            mode = other.mode;
        }

        @Override
        public String toString() {
            // Values fps=60, minFps=30, maxFps=120, mode=1 give "PanelFpsArgs(60, 30,120, 1)",
            // with no space after the second comma. source and the links are not printed. The
            // builder grows past 32 characters if needed.
            return new StringBuilder(32).append("PanelFpsArgs(").append(fps).append(", ").append(minFps).append(",")
                    .append(maxFps).append(", ").append(mode).append(")").toString();
        }
    }

    public static class LevelArgs {
        public int type = -1;
        public int level = -1;
        public int min = 0;
        public int max = 0;
        public int current = 0;
    }

    /**
     * Mutable int box. Code holding the same reference sees changes to value.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    // Applies one global config entry to the scene switches.
    @Override
    public int parserGlobalConfig(final String key, final String value, final boolean apply) throws
            IllegalArgumentException {
        // Starts true and is only changed by branches that assign it. Branches that AND it, such
        // as newAudio or tshell, therefore get just the parsed test: "2" gives true and "0" gives
        // false.
        boolean newValue = true;
        // Pattern shared by the boolean switches: a positive number turns the switch on, zero or
        // negative turns it off. An unchanged switch returns 0 at once. A change is stored and
        // falls through to the final return. Example: cabcRun false, value "1", apply true: the
        // switch is stored as true and the call returns 1, while the same entry again returns 0.
        if ("cabc".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            // Integer.valueOf throws NumberFormatException for null or non-decimal text. That
            // exception is an IllegalArgumentException, as the method declares, and in every
            // switch branch it is thrown before any field is written.
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.cabcRun == newValue) {
                return 0;
            }
            cfg.cabcRun = newValue;
        } else if ("audio".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.audioRun == newValue) {
                return 0;
            }
            cfg.audioRun = newValue;
        } else if ("dfps".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.dfpsRun == newValue) {
                return 0;
            }
            cfg.dfpsRun = newValue;
        } else if ("git".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.gitRun == newValue) {
                return 0;
            }
            cfg.gitRun = newValue;
        } else if ("app".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.appRun == newValue) {
                return 0;
            }
            cfg.appRun = newValue;
        } else if ("psm".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.psmRun == newValue) {
                return 0;
            }
            cfg.psmRun = newValue;
            // Only switching psm off resets currentMode2, to defaultMode (1 unless reassigned).
            // Switching it on leaves the current mode as it is.
            if (!SceneMonitor2.config.psmRun) {
                SceneMonitor2.currentMode2 = SceneMonitor2.defaultMode;
            }
        } else if ("monster".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.monsterRun == newValue) {
                return 0;
            }
            cfg.monsterRun = newValue;
        } else if ("fps_input_limit".equals(key)) {
            // Numeric limits are stored without comparing to the old value and always return 0,
            // even when apply is true.
            SceneMonitor2.config.fpsInputLimit = Integer.valueOf(value);
            return 0;
        } else if ("fps_noinput_limit".equals(key)) {
            SceneMonitor2.config.fpsNoInputLimit = Integer.valueOf(value);
            return 0;
        } else if ("modem_temp".equals(key)) {
            // The temperature is stored first, so the policies below read the new value. When
            // apply is set, each enabled policy among download, alarm and idlePolicy2 gets
            // handleEvent(3, null), in that order. The result is 0 either way.
            SceneMonitor2.config.modemTemp = Integer.valueOf(value);
            if (apply && SceneMonitor2.downloadPolicy.enabled) {
                SceneMonitor2.downloadPolicy.handleEvent(3, null);
            }
            if (apply && SceneMonitor2.alarmPolicy.enabled) {
                SceneMonitor2.alarmPolicy.handleEvent(3, null);
            }
            if (apply && SceneMonitor2.idlePolicy2.enabled) {
                SceneMonitor2.idlePolicy2.handleEvent(3, null);
            }
            return 0;
        } else if ("download_mpl".equals(key)) {
            SceneMonitor2.config.downloadMpl = Integer.valueOf(value);
            return 0;
        } else if ("audio_map".equals(key)) {
            // Writes into the existing holder's value instead of replacing the holder. audiotype
            // below works the same way.
            SceneMonitor2.config.audioMap.value = Integer.valueOf(value);
            return 0;
        } else if ("audiotype".equals(key)) {
            SceneMonitor2.config.audioType.value = Integer.valueOf(value);
            return 0;
        } else if ("brightness".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                // Even with a positive value, PemCore.factoryMode keeps brightness off. Under forced a
                // repeated entry therefore compares false with false and returns 0.
                if (!PemCore.factoryMode) {
                    newValue = true;
                } else {
                    newValue = false;
                }
            } else {
                newValue = false;
            }
            if (cfg.brightnessRun == newValue) {
                return 0;
            }
            cfg.brightnessRun = newValue;
        } else if ("brightnessPer".equals(key)) {
            // Same rule as brightness: the switch is on only for a positive value while
            // PemCore.factoryMode is false.
            final boolean percentOn = Integer.valueOf(value) > 0 && !PemCore.factoryMode;
            // Reads the stored switch before this entry is applied. The limit is reset to 0.0f
            // whenever the stored switch is off, even if this entry is about to turn it on and
            // even if nothing changes. Example: stored false, value "1", factoryMode false: reset,
            // store true, return 1 under apply.
            if (!SceneMonitor2.config.brightnessPercentRun) {
                BrightnessUtils.setLimitBrightnessPercent(0.0f, true);
            }
            if (SceneMonitor2.config.brightnessPercentRun == percentOn) {
                return 0;
            }
            SceneMonitor2.config.brightnessPercentRun = percentOn;
        } else if ("bgcpu".equals(key)) {
            // No comparison here, so the same value repeated still reaches the final return and
            // yields 1 under apply. The live and default thresholds always end up equal after this
            // entry. exithighbgcpu follows the same rule.
            final long longValue = Long.valueOf(value);
            SceneMonitor2.config.bgCpuThreshold = longValue;
            SceneMonitor2.config.defaultBgCpuThreshold = longValue;
        } else if ("exithighbgcpu".equals(key)) {
            final long longValue2 = Long.valueOf(value);
            SceneMonitor2.config.exitHighBgCpuThreshold = longValue2;
            SceneMonitor2.config.defaultExitHighBgCpuThreshold = longValue2;
        } else if ("lux".equals(key)) {
            // Inverted mapping: a positive value sets defaultTrue to false, and zero or negative
            // leaves it true. The branch always falls through to the final return.
            if (Integer.valueOf(value) > 0) {
                newValue = false;
            }
            PemUtils2.defaultTrue = newValue;
        } else if ("acl".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                // Same factoryMode rule as brightness. A positive value under factory mode stores
                // false.
                if (!PemCore.factoryMode) {
                    newValue = true;
                } else {
                    newValue = false;
                }
            } else {
                newValue = false;
            }
            if (cfg.aclRun == newValue) {
                return 0;
            }
            cfg.aclRun = newValue;
        } else if ("hbm".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.hbmRun == newValue) {
                return 0;
            }
            cfg.hbmRun = newValue;
        } else if ("camera".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.cameraRun == newValue) {
                return 0;
            }
            cfg.cameraRun = newValue;
        } else if ("thermal".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.thermalRun == newValue) {
                return 0;
            }
            cfg.thermalRun = newValue;
            // Logs the parsed value only after a change was stored. An unchanged entry returned 0
            // above and is not logged.
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "start thermal mThermalRun: " + newValue);
            }
        } else if ("voice".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.voiceSetRun == newValue) {
                return 0;
            }
            cfg.voiceSetRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "start mVoiceSetRun: " + newValue);
            }
        } else if ("ess".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.essRun == newValue) {
                return 0;
            }
            cfg.essRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set ess : " + newValue);
            }
        } else if ("auto_thermal".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.autoThermalRun == newValue) {
                return 0;
            }
            cfg.autoThermalRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set mAutoThermalRun: " + newValue);
            }
        } else if ("network".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.networkRun == newValue) {
                return 0;
            }
            // The compare above uses the stored field, but doze mode then forces it false. Example
            // under dozeMode with value "1": stored false differs from true, so the value is
            // written, forced back to false, and 1 is returned under apply, and the same happens
            // for every repeat. network_dualsim behaves identically.
            SceneMonitor2.config.networkRun = newValue;
            if (PemCore.dozeMode) {
                SceneMonitor2.config.networkRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "network not start for mOpEntry");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set change network  : " + newValue);
            }
        } else if ("network_dualsim".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.networkDualSimRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.networkDualSimRun = newValue;
            if (PemCore.dozeMode) {
                SceneMonitor2.config.networkDualSimRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "network dualsim not start for mOpEntry");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set change network dualsim  : " + newValue);
            }
        } else if ("newAudio".equals(key)) {
            // newValue is still true here, so this is just the positive test. The branch returns 0
            // whether or not the value changed.
            SceneMonitor2.config.newAudio = Integer.valueOf(value) > 0 && newValue;
            return 0;
        } else if ("panel_fps".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.panelFpsRun == newValue) {
                return 0;
            }
            // PemCore.factoryMode overrides the stored value to false after the store. The result still
            // reports 1 under apply. video_fps behaves the same way.
            SceneMonitor2.config.panelFpsRun = newValue;
            if (PemCore.factoryMode) {
                SceneMonitor2.config.panelFpsRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "panle fps not start for factory mode");
                }
            }
            // Logs newValue, not the stored field. Under factory mode the log says true while
            // panelFpsRun holds false.
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set panel fps function : " + newValue);
            }
        } else if ("video_fps".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.videoFpsRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.videoFpsRun = newValue;
            if (PemCore.factoryMode) {
                SceneMonitor2.config.videoFpsRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "video fps not start for factory mode");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set video fps function : " + newValue);
            }
        } else if ("gamecabc".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.gameCabcRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.gameCabcRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set game auto cabc : " + newValue);
            }
        } else if ("tempcheck".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.tempCheckRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.tempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set temp check : " + newValue);
            }
        } else if ("scenetempcheck".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.sceneTempCheckRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.sceneTempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set Scene temp check : " + newValue);
            }
        } else if ("hightemp".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.highTempCheckRun == newValue) {
                return 0;
            }
            // Unlike most switches, a real change here still returns 0, so apply never yields 1
            // for hightemp. pack below does the same.
            SceneMonitor2.config.highTempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set HighTemp check : " + newValue);
            }
            return 0;
        } else if ("rsrp".equals(key)) {
            SceneMonitor2.config.rsrp = Integer.valueOf(value);
            return 0;
        } else if ("rsrq".equals(key)) {
            SceneMonitor2.config.rsrq = Integer.valueOf(value);
            return 0;
        } else if ("network_eu".equals(key)) {
            // Returns 0 when applyEuNetwork reports true. Otherwise it falls through to the final
            // return, giving 1 under apply.
            if (this.applyEuNetwork(value)) {
                return 0;
            }
        } else if ("wifi_auto_open".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.wifiAutoOpen == newValue) {
                return 0;
            }
            SceneMonitor2.config.wifiAutoOpen = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set wifi auto open: " + newValue);
            }
        } else if ("tshell".equals(key)) {
            // tshell, dfps_temp, car_mode and car_mode_fps_policy have no compare and no early
            // return. They store the positive test and reach the final return, so a repeated
            // identical entry still yields 1 under apply.
            SceneMonitor2.config.tshell = Integer.valueOf(value) > 0 && newValue;
        } else if ("dfps_temp".equals(key)) {
            SceneMonitor2.config.dfpsTemp = Integer.valueOf(value) > 0 && newValue;
        } else if ("car_mode".equals(key)) {
            PemUtils2.carMode = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set carmode : " + PemUtils2.carMode);
            }
        } else if ("car_mode_fps_policy".equals(key)) {
            PemUtils2.carModeFpsPolicy = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set carmode fps ply : " + PemUtils2.carModeFpsPolicy);
            }
        } else if ("battery_level_show".equals(key)) {
            // Acts only for five fixed device type strings. For any other device nothing is
            // written, yet the branch still falls through and returns 1 under apply.
            if (PemCore.deviceType.equals("PD2145") || PemCore.deviceType.equals("PD2132") ||
                    PemCore.deviceType.equals("PD2134") ||
                    PemCore.deviceType.equals("PD2133") || PemCore.deviceType.equals("PD2135")) {
                final int level = Integer.parseInt(value);
                final boolean hasHidden = PemCore.prefs.getBoolean("hasHide_batterylevel", false);
                final boolean hasShown = PemCore.prefs.getBoolean("hasShown_batterylevel", false);
                // Each direction is written to Settings.System at most once, tracked by its own
                // prefs flag. Example: "0" writes 0 and marks hidden, a later "1" writes 1 and
                // marks shown, and after that any further entry writes nothing. A negative level
                // matches neither branch.
                if (level == 0 && !hasHidden) {
                    Settings.System.putInt(PemCore.appContext.getContentResolver(), "show_battery_percentage", level);
                    PemCore.prefs.edit().putBoolean("hasHide_batterylevel", true).apply();
                } else if (level > 0 && !hasShown) {
                    Settings.System.putInt(PemCore.appContext.getContentResolver(), "show_battery_percentage", level);
                    PemCore.prefs.edit().putBoolean("hasShown_batterylevel", true).apply();
                }
            }
        } else if ("pack".equals(key)) {
            final CpuAreaConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.pack == newValue) {
                return 0;
            }
            SceneMonitor2.config.pack = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set pack : " + newValue);
            }
            return 0;
        } else if ("newBri".equals(key)) {
            SceneMonitor2.config.newBrightness = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set newBri : " + SceneMonitor2.config.newBrightness);
            }
            return 0;
        } else if ("keep_norply".equals(key)) {
            // Integer.parseInt has the same parsing rules and exceptions as valueOf above. The
            // branch always returns 0.
            SceneMonitor2.config.keepNoPolicy = Integer.parseInt(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set keep_norply : " + SceneMonitor2.config.keepNoPolicy);
            }
            return 0;
        } else {
            // Unknown keys change nothing and return 0, so a new key needs its own branch to have
            // any effect.
            return 0;
        }
        // Reached only by branches that did not return early: a changed switch, an unconditional
        // store, lux, battery_level_show, or a false applyEuNetwork. It reports 1 only when apply
        // is true.
        return apply ? 1 : 0;
    }
}
