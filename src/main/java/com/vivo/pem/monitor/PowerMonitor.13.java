/*
 * Turns per-process configuration keys into kill-policy settings and estimates each UID's power
 * use from BatteryStats. computeUidPower fills an AppStats with CPU, wakelock, sensor, mobile and
 * wifi terms. It also records processes whose CPU share since a previous snapshot crosses a limit.
 * checkAndWarn then filters that AppStats through UID, whitelist, input-method, keep-alive, frozen
 * and multi-window checks before comparing its power with a threshold and adding it to
 * activeRequests. copyStats and subtractStats snapshot and diff these records. Debug text goes
 * into a caller-supplied StringBuilder only when PemCore.isAndroid9 is set.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemProcessListener;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, PemProcessListener, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {

    /**
     * Fixed once at class load: any positive value of the system property selects the first
     * package name, otherwise the second.
     */
    public static final String servicePackage =
            SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static Method reflectMethod;
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    /**
     * Caps the wifi term that computeUidPower adds to an app's power; while it stays 0.0 the wifi
     * term contributes nothing.
     */
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    private BatteryStats batteryStats;
    private PowerManager.WakeLock wakeLock;
    private long bootTimeMs;
    /**
     * Reference time passed to every BatteryStats getTotalTimeLocked call in computeUidPower, so
     * all wakelock and sensor totals are measured at the same instant.
     */
    private long elapsedMicros;
    /**
     * Default power limit in checkAndWarn for apps without a per-app threshold; a value of zero or
     * less turns checkAndWarn into a no-op.
     */
    private double cpuPowerFactor;
    public Defaults config = new Defaults();
    private double drainRate;
    private long downloadRate;
    /**
     * Scales per-app threshold factors in checkAndWarn, so the limit is factor times this value.
     */
    private long lastCheckTime2;
    /**
     * Divisor for the per-process CPU percentage in computeUidPower; it is a long divisor, so it
     * must be nonzero whenever a previous snapshot is supplied.
     */
    private long lastAudioTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    /**
     * Running sum of wakelock time across every UID passed to computeUidPower; that method adds to
     * it and never resets it.
     */
    private long lastBlackTime;
    private SettingsObserver settingsObserver;
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    /**
     * Receives an AppCpuRecord for each process over the CPU percent limit; it must be assigned
     * before computeUidPower runs with a previous snapshot.
     */
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private ProcessTrace cpuTracker = null;

    private final List<AppStats> pendingEvents = new ArrayList<>();
    /**
     * Apps selected by checkAndWarn for a power warning.
     */
    private final List<AppStats> activeRequests = new ArrayList<>();

    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord process, boolean isEnabled) throws IllegalArgumentException {
        if (key == null) {
            return 0;
        }
        switch (key) {
            case "quick":
                process.gatherStats.killCount = Integer.valueOf(value);
                // The process is handed to the tracker only when a tracker exists, the caller
                // passed isEnabled, and the parsed count is positive; a count of 0 or less is
                // stored but not tracked.
                if (cpuTracker != null && isEnabled && process.gatherStats.killCount > 0) {
                    cpuTracker.trackProcess(process);
                }
                break;
            case "mainproc":
                process.gatherStats.killEnabled = Integer.valueOf(value) > 0;
                VLog.v("PowerMonitor", "is mainproc " + process.name);
                break;
            case "quicktime":
                process.gatherStats.intervalMs = Long.valueOf(value);
                break;
            case "trdproc":
                // killLevel starts as the shared Defaults.defaultLevel object, so it is replaced
                // by a private copy before any field is written; writing straight into it would
                // change the default for every process. The same guard repeats in each key below.
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.uid = Integer.valueOf(value);
                break;
            case "check":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.alarmCount = Integer.valueOf(value);
                break;
            case "others":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.flags = Integer.valueOf(value);
                break;
            case "restart":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.batteryFlag = Byte.valueOf(value);
                break;
            case "kill":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.flagB = Byte.valueOf(value);
                break;
            case "signal":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.chargeFlag = Byte.valueOf(value);
                break;
            case "broadcast":
                if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                    process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                }
                process.gatherStats.killLevel.broadcastLevel = Byte.valueOf(value);
                break;
            case "flagproc":
                // Only values 2 and 4 have an effect, and both set flagB to 1. Value 4 also ORs 9
                // into alarmCount, e.g. 2 becomes 11. Any other value leaves killLevel untouched
                // and does not create a copy.
                int flag = Integer.valueOf(value);
                if (flag == 2 || flag == 4) {
                    if (process.gatherStats.killLevel == Defaults.defaultLevel) {
                        process.gatherStats.killLevel = new UidStats(Defaults.defaultLevel);
                    }
                    process.gatherStats.killLevel.flagB = 1;
                    if (flag == 4) {
                        process.gatherStats.killLevel.alarmCount = 9 | process.gatherStats.killLevel.alarmCount;
                    }
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * flag indexes appState.thresholds. The early returns run in a fixed order, and the first
     * matching exemption decides which debug line is written.
     */
    private void checkAndWarn(AppStats stats, int flag, StringBuilder sb) {
        if (!StateBase.BATTERY || cpuPowerFactor <= 0.0d) {
            return;
        }
        if (!shouldCheck(stats.state)) return;

        int uid = stats.state.uid;
        // UIDs below 10000 and the wallpaper, lock and phone-related special UIDs are never
        // considered.
        if (uid == StateBase.WALL_UID || uid < 10000 ||
                (uid == StateBase.LOCK_UID || uid == StateBase.UNDER_PHONE_UID))
        {
            return;
        }
        AppPowerState appState = stats.state.base.appState;
        // An app counts as whitelisted only when both the exempt and whitelisted entries at index
        // 1 are true.
        boolean isWhite = appState.exempt[1] &&
                appState.whitelisted[1];
        if (isWhite) {
            return;
        }
        boolean isInputMethod = stats.state.uid == State.INPUT_METHOD_APP.uid;
        if (isInputMethod) {
            if (PemCore.isAndroid9) {
                sb.append("Default_Input_Method\uff0c");
                sb.append(" UID:").append(stats.state.uid).append('\n');
            }
            return;
        }
        // An app whose keep-alive deadline is still ahead of the current elapsedRealtime is
        // skipped.
        boolean keepAlive = stats.state.base.appState.keepAliveUntil > SystemClock.elapsedRealtime();
        if (keepAlive) {
            if (PemCore.isAndroid9) {
                sb.append("No warn when keep alive, UID:").append(stats.state.uid).append('\n');
            }
            return;
        }

        FrozenMonitor fm = FrozenMonitor.getInstance();
        if (fm.isFrozenBlocked(stats.state.packageName, stats.state.uid)) {
            if (PemCore.isAndroid9) {
                sb.append("Frozen package:").append(stats.state.packageName)
                        .append(", UID:").append(stats.state.uid).append('\n');
            }
            return;
        }
        boolean multiWindow = isMultiWindow(stats.state);
        if (multiWindow) {
            if (PemCore.isAndroid9) {
                sb.append("MultiWindow:").append(stats.state.packageName)
                        .append(", UID:").append(stats.state.uid).append('\n');
            }
            return;
        }
        appState = stats.state.base.appState;
        DoubleValue[] thresholds = appState.thresholds;
        // This is an identity comparison: the app still holds the shared default threshold object,
        // so it has no threshold of its own for this flag. If its power config has positive flags,
        // the limit is thresholds[7].factor times lastCheckTime2. Otherwise the global
        // cpuPowerFactor applies. gpsKillFlag adds the app whatever its power.
        if (thresholds[flag] == Defaults.defaultThresholds[flag]) {
            PowerConfig cfg = appState.powerConfig;
            if (cfg != null && cfg.flags > 0) {
                if (stats.gpsKillFlag || stats.cpuPower > thresholds[7].factor * lastCheckTime2) {
                    activeRequests.add(stats);
                }
                if (PemCore.isAndroid9) {
                    sb.append("UID:").append(stats.state.uid).append(", addWarn = ")
                            .append(stats.gpsKillFlag).append(", white = ")
                            .append(stats.state.base.appState.powerConfig.flags)
                            .append(" white highpower = ")
                            .append(formatPower(false, stats.state.base.appState.thresholds[7].factor * lastCheckTime2)).append('\n');
                }
                return;
            }
            if (stats.gpsKillFlag || stats.cpuPower > cpuPowerFactor) {
                activeRequests.add(stats);
            }
            return;
        }
        // Per-app limit: with factor 0.5 and lastCheckTime2 120 the limit is 60, so cpuPower 61
        // adds the app and cpuPower 60 does not.
        if (stats.gpsKillFlag || stats.cpuPower > thresholds[flag].factor * lastCheckTime2) {
            activeRequests.add(stats);
        }
        if (PemCore.isAndroid9) {
            sb.append("UID:").append(stats.state.uid).append(", addWarn = ")
                    .append(stats.gpsKillFlag).append(" special highpower = ")
                    .append(formatPower(false, stats.state.base.appState.thresholds[flag].factor * lastCheckTime2)).append('\n');
        }
    }

    /**
     * uid is the current snapshot and uid2 an optional earlier one; without uid2 no per-process
     * CPU records are made. The result accumulates in stats.cpuPower: time terms are summed,
     * divided by 3600000, then mobile and capped wifi terms are added.
     */
    private void computeUidPower(BatteryStats.Uid uid, AppStats stats, BatteryStats.Uid uid2, StringBuilder sb) {
        stats.cpuPower = 0.0;
        String string = "UID " + uid.getUid();
        stats.cpuTime = 0L;
        boolean hasPrevious = uid2 != null;
        // Below SDK 23, CPU time is the sum over processes of (user+system)*10. From SDK 23 it
        // comes from per-UID user and system times divided by 1000.
        if (PemCore.sdkVersion < 23) {
            final Map<String, ? extends BatteryStats.Uid.Proc> processStats = uid.getProcessStats();
            Map<String, ? extends BatteryStats.Uid.Proc> prevProcessStats = null;
            if (hasPrevious) {
                prevProcessStats = uid2.getProcessStats();
            }
            final int size = processStats.size();
            if (size > 0) {
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> entry : processStats.entrySet()) {
                    BatteryStats.Uid.Proc proc = entry.getValue();
                    String key = entry.getKey();
                    final long userTime = proc.getUserTime(0);
                    final long systemTime = proc.getSystemTime(0);
                    long procTime = (userTime + systemTime) * 10L;
                    stats.cpuTime += procTime;
                    if (hasPrevious) {
                        long prevTime = 0L;
                        if (prevProcessStats != null) {
                            BatteryStats.Uid.Proc prevProc = prevProcessStats.get(key);
                            if (prevProc != null) {
                                // A process absent from the previous snapshot keeps prevTime 0, so
                                // its whole CPU time counts as the delta.
                                prevTime = (prevProc.getUserTime(0) + prevProc.getSystemTime(0)) * 10L;
                            }
                        }
                        long delta = procTime - prevTime;
                        delta /= 1000;
                        // delta is scaled down by 1000 and then taken as a percentage of
                        // lastAudioTime. For example, a raw delta of 3000 becomes 3; with
                        // lastAudioTime 10 that is 30%. With a limit of 30 it is recorded here,
                        // where the test is >=, but not in the SDK 23 branch, which uses >.
                        if (delta * 100 / lastAudioTime >= config.cpuPercentLimit) {
                            PemCore.AppCpuRecord appCpuRecord = new PemCore.AppCpuRecord(key, uid.getUid(), delta, true, "", key + ",0," + delta + ",0,0,0,0,0,0,0", "", 0L, 0L, 0L);
                            configList.add(appCpuRecord);
                        }
                    }
                    if (PemCore.isAndroid9 && procTime != 0L) {
                        sb.append("process ").append(key).append(", cpu time=").append(procTime).append('\n');
                    }
                }
            }
        } else {
            stats.cpuTime = (PemUtils.getUserCpuTime(uid, 0) + PemUtils.getSystemCpuTime(uid, 0)) / 1000;
            if (hasPrevious) {
                final Map<String, ? extends BatteryStats.Uid.Proc> uidProcessStats = uid.getProcessStats();
                final Map<String, ? extends BatteryStats.Uid.Proc> prevProcessStats = uid2.getProcessStats();
                final int size = uidProcessStats.size();
                if (size > 0) {
                    for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> entry : uidProcessStats.entrySet()) {
                        BatteryStats.Uid.Proc proc = entry.getValue();
                        String key = entry.getKey();
                        final long procTime = proc.getUserTime(0) + proc.getSystemTime(0);
                        long prevTime = 0L;
                        if (prevProcessStats != null) {
                            BatteryStats.Uid.Proc prevProc = prevProcessStats.get(key);
                            if (prevProc != null) {
                                prevTime = prevProc.getUserTime(0) + prevProc.getSystemTime(0);
                            }
                        }
                        long delta = procTime - prevTime;
                        delta /= 1000;
                        if (delta * 100 / lastAudioTime > config.cpuPercentLimit) {
                            PemCore.AppCpuRecord appCpuRecord = new PemCore.AppCpuRecord(key, uid.getUid(), delta, true, "", key + ",0," + delta + ",0,0,0,0,0,0,0", "", 0L, 0L, 0L);
                            configList.add(appCpuRecord);
                        }
                        if (PemCore.isAndroid9 && procTime != 0L) {
                            sb.append("process ").append(key).append(", cpu time=").append(procTime).append('\n');
                        }
                    }
                }
            }
        }

        // Still in the time-based unit that formatPower(true, ...) converts for display; the
        // division at the end of the sensor loop brings it to the final unit.
        stats.cpuPower += stats.cpuTime * config.cpuPowerFactor;
        if (PemCore.isAndroid9 && stats.cpuPower != 0.0d) {
            sb.append(string);
            sb.append(": cpu power = ");
            sb.append(formatPower(true, stats.cpuPower));
            sb.append(", cpu time = ");
            sb.append(stats.cpuTime);
            sb.append('\n');
        }
        stats.wakeTime = 0L;

        for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> entry : uid.getWakelockStats().entrySet()) {
            BatteryStats.Timer timer = entry.getValue().getWakeTime(0);
            if (timer != null) {
                // Each wakelock's timer is read at elapsedMicros and summed; the total is then
                // divided by 1000 before being weighted.
                stats.wakeTime += timer.getTotalTimeLocked(elapsedMicros, 0);
            }
        }
        stats.wakeTime /= 1000;
        lastBlackTime += stats.wakeTime;
        double wakePower = stats.wakeTime * config.wakePowerFactor;
        stats.cpuPower += wakePower;
        if (PemCore.isAndroid9 && wakePower != 0.0d) {
            sb.append(string);
            sb.append(": wake ");
            sb.append(stats.wakeTime);
            sb.append(" power=");
            sb.append(formatPower(true, wakePower));
            sb.append('\n');
        }
        stats.bgTime = 0L;
        final SparseArray<? extends BatteryStats.Uid.Sensor> sensorStats = uid.getSensorStats();
        final int sensorCount = sensorStats.size();
        for (int i = 0; i < sensorCount; ++i) {
            BatteryStats.Uid.Sensor sensor = sensorStats.valueAt(i);
            int sensorType = sensorStats.keyAt(i);
            BatteryStats.Timer sensorTime = sensor.getSensorTime();
            if (sensorTime != null) {
                long timeMs = sensorTime.getTotalTimeLocked(elapsedMicros, 0) / 1000;
                double factor = 1.0;
                // -10000 is the GPS pseudo-sensor
                if (sensorType == -10000) {
                    factor = config.sensorPowerFactor;
                    stats.bgTime += timeMs;
                }
                double sensorPower = factor * timeMs;
                if (PemCore.isAndroid9 && sensorPower != 0.0d) {
                    sb.append(string);
                    sb.append(": sensor #");
                    sb.append(sensorType);
                    sb.append(" time=");
                    sb.append(timeMs);
                    sb.append(" power=");
                    sb.append(formatPower(true, sensorPower));
                    sb.append('\n');
                }
                stats.cpuPower += sensorPower;
            }
        }

        // Uses the same 3600000 divisor that formatPower applies when isInt is true, so later log
        // lines pass false.
        stats.cpuPower /= 3600000;
        // BatteryStats network indices 0 and 1 are mobile receive and transmit bytes, and 2 and 3
        // are wifi receive and transmit. The mobile byte counts go into bgTime2 and mobileBytes.
        // stats.uid receives the mobile radio active count rather than a UID.
        stats.bgTime2 = uid.getNetworkActivityBytes(0, 0);
        stats.mobileBytes = uid.getNetworkActivityBytes(1, 0);
        stats.audioTime = uid.getMobileRadioActiveTime(0);
        stats.uid = uid.getMobileRadioActiveCount(0);
        // Example: 200,000,000 mobile bytes with mobilePowerFactor 2 gives
        // 200,000,000*2/400,000,000 = 1.0.
        final double mobilePower = (stats.bgTime2 + stats.mobileBytes) * config.mobilePowerFactor / 400000000L;

        if (PemCore.isAndroid9 && mobilePower != 0.0d) {
            sb.append(string);
            sb.append(": mobile bytes ");
            sb.append(stats.bgTime2 + stats.mobileBytes);
            sb.append(" active time ");
            sb.append(stats.audioTime);
            sb.append(" power=");
            sb.append(formatPower(false, mobilePower));
            sb.append('\n');
        }
        stats.cpuPower += mobilePower;
        stats.netBytes = uid.getNetworkActivityBytes(2, 0);
        stats.kbNet = uid.getNetworkActivityBytes(3, 0);
        final double wifiPower = (stats.netBytes + stats.kbNet) * config.wifiPowerFactor / 400000000L;

        if (PemCore.isAndroid9 && wifiPower != 0.0d) {
            sb.append(string);
            sb.append(": wifi bytes ");
            sb.append(stats.netBytes + stats.kbNet);
            sb.append(" power=");
            sb.append(formatPower(false, wifiPower));
            sb.append('\n');
        }
        double cappedWifiPower;
        // The wifi term never exceeds accumulatedPower.
        if (wifiPower > accumulatedPower) {
            cappedWifiPower = accumulatedPower;
        } else {
            cappedWifiPower = wifiPower;
        }
        stats.cpuPower += cappedWifiPower;
        if (PemCore.isAndroid9 && stats.cpuPower != 0.0d) {
            sb.append(string);
            sb.append(": total power = ");
            sb.append(formatPower(false, stats.cpuPower));
            sb.append('\n');
        }
    }


    /**
     * Copies only the ten measured fields that computeUidPower fills; state, the flags and the
     * camera, flashlight and second-sample fields are left as they were.
     */
    public void copyStats(AppStats toData, AppStats fromData) {
        toData.cpuPower = fromData.cpuPower;
        toData.cpuTime = fromData.cpuTime;
        toData.bgTime = fromData.bgTime;
        toData.wakeTime = fromData.wakeTime;
        toData.audioTime = fromData.audioTime;
        toData.uid = fromData.uid;
        toData.bgTime2 = fromData.bgTime2;
        toData.mobileBytes = fromData.mobileBytes;
        toData.netBytes = fromData.netBytes;
        toData.kbNet = fromData.kbNet;
    }

    /**
     * Field-by-field difference fromData minus subData. Each field is read and written in one
     * statement, so toData may be the same object as either argument.
     */
    public void subtractStats(AppStats toData, AppStats fromData, AppStats subData) {
        toData.cpuPower = fromData.cpuPower - subData.cpuPower;
        toData.cpuTime = fromData.cpuTime - subData.cpuTime;
        toData.bgTime = fromData.bgTime - subData.bgTime;
        toData.wakeTime = fromData.wakeTime - subData.wakeTime;
        toData.audioTime = fromData.audioTime - subData.audioTime;
        toData.uid = fromData.uid - subData.uid;
        toData.bgTime2 = fromData.bgTime2 - subData.bgTime2;
        toData.mobileBytes = fromData.mobileBytes - subData.mobileBytes;
        toData.netBytes = fromData.netBytes - subData.netBytes;
        toData.kbNet = fromData.kbNet - subData.kbNet;
    }

    /**
     * When isInt is true the value is first divided by 3600000. Smaller values get more decimals
     * so their significant digits show, e.g. 0.00042 gives "0.000420" and 42.3 gives "42.3". Zero
     * and negative values take the 8-decimal branch. String.format uses the default locale, so the
     * decimal separator may differ.
     */
    public static String formatPower(boolean isInt, double value) {
        if (isInt) {
            value = (value / 3600000.0d);
        }
        if (value < 1.0E-5D) {
            return String.format("%.8f", value);
        } else if (value < 1.0E-4D) {
            return String.format("%.7f", value);
        } else if (value < 0.001D) {
            return String.format("%.6f", value);
        } else if (value < 0.01D) {
            return String.format("%.5f", value);
        } else if (value < 0.1D) {
            return String.format("%.4f", value);
        } else if (value < 1.0D) {
            return String.format("%.3f", value);
        } else if (value < 10.0D) {
            return String.format("%.2f", value);
        } else if (value < 100.0D) {
            return String.format("%.1f", value);
        } else {
            return String.format("%.0f", value);
        }
    }

    /**
     * One app's power record, tied to its State.AppState. computeUidPower fills the measured
     * fields, and checkAndWarn reads cpuPower and gpsKillFlag.
     */
    public static final class AppStats {
        public State.AppState state;
        public int uid;
        public double cpuPower;
        public long cpuTime;
        public long bgTime;
        public long wakeTime;
        public long freezeCount;
        public long netBytes;
        public long kbNet;
        public long audioTime;
        public long bgTime2;
        public long mobileBytes;
        public long cameraTime;
        public long flashlightTime;
        public long cpuTime2;
        public long idleSince;
        public long wakeTime2;
        public long audioTime2;
        public double cpuPower2 = 0.0d;
        public long idleSince2 = 0L;
        public boolean isForeground = false;
        public boolean gpsKillFlag = false;
        public boolean isKilledFlag = false;

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    /**
     * The instance initializer sets both limits to -1 and flags to 0. A positive flags value makes
     * checkAndWarn use thresholds[7] for apps without a per-flag threshold.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public AppConfig appConfig;
        public double cpuLimit;
        public int flags;
        public double drainLimit;

        {
            cpuLimit = -1.0d;
            drainLimit = -1.0d;
            flags = 0;
            appConfig = null;
        }
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    /**
     * Carries a UID list and, when run, passes that list together with the task itself to
     * updateAbeConfig.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }

        @Override
        public void run() {
            updateAbeConfig(this.uids, this);
        }
    }

    /**
     * Calls updateSleepWhitePower on every change notification, on the thread of the Handler given
     * at construction.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean change) {
            updateSleepWhitePower();
        }
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            String str = "mCpuIdleKill: ";
            return str
                    + " mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold
                    + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    /**
     * Per-process kill settings filled by parserConfig. killLevel points at the shared default
     * until a key that writes into it is parsed.
     */
    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000;
        public UidStats killLevel = Defaults.defaultLevel;
        public boolean killEnabled = false;
    }

    public static final class UidStats {
        public int uid;
        public int count = 0;
        public int alarmCount = 0;
        public long timeStamp = 0L;
        public byte batteryFlag = 0;
        public byte flagB = 0;
        public byte chargeFlag = 0;
        public byte broadcastLevel = 0;
        public int flags = 0;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * Copies every field except count and timeStamp, which start again at 0 in the new object.
         */
        public UidStats(UidStats stats) {
            this.uid = stats.uid;
            this.alarmCount = stats.alarmCount;
            this.batteryFlag = stats.batteryFlag;
            this.flagB = stats.flagB;
            this.chargeFlag = stats.chargeFlag;
            this.broadcastLevel = stats.broadcastLevel;
            this.flags = stats.flags;
        }
    }

    public static class Sample {
        public long time;
        public double value;
        public long elapsed;

        public Sample(long time, double value, long elapsed) {
            this.time = time;
            this.value = value;
            this.elapsed = elapsed;
        }
    }

    /**
     * Mutable holder. checkAndWarn compares instances by identity against
     * Defaults.defaultThresholds, so replacing an entry with a new object of equal value still
     * counts as a custom threshold.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }
}
