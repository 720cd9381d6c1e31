/*
 * Estimates how much power each app drew during the latest check window and turns heavy users into
 * kill or record candidates. updatePowerStats first zeroes every app's CPU total and sums
 * per-process CPU ticks from the tracker by uid. For each app state it then adds network, GPS,
 * wake-lock, audio, sensor and wakeup costs into stats.roundPower. That sum is compared with a
 * threshold taken from the app's white config, its per-level limits or criticalPower; candidates
 * are copied into an AppStats snapshot, checked, and then killed, queued, handed to the kill-uid
 * path or recorded. Per-app baselines are advanced afterwards so the next round works on deltas.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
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
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.SensorUsage;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener,
        AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    private SettingsObserver settingsObserver;

    /**
     * Plain per-package flag maps; the power pass below reads none of them.
     */
    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();

    /**
     * Evaluated once at class load: a positive sys.sps.version property selects the first package
     * name, a missing or zero one the second.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    /**
     * Source of every rate, percentage and threshold the power pass reads (cpuPowerRate,
     * wakeLockPercent, smThreshold and the rest).
     */
    public Defaults config = new Defaults();
    int lastUid = -1;
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    /**
     * Per-process CPU tracker that updatePowerStats reads by index; only entries whose active flag
     * is set are charged to a uid.
     */
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    /**
     * Kill candidates held back when config.killImmediately is false instead of being killed
     * inside the loop.
     */
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    /**
     * Apps queued for wake-lock removal; updatePowerStats checks contains() before adding so an
     * app appears at most once.
     */
    private final List<State.AppState> appStates = new ArrayList<>();
    private int maxRecords = 20;
    /**
     * Starts as null and only receives system-uid CPU records when config.recordEnabled is set, so
     * it has to be assigned a list before such a round runs.
     */
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();

    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();

    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private static double powerFloor = 16.0;
    /**
     * Fallback power limit used when an app has no level of its own, and the cap or floor in the
     * high-voltage branches.
     */
    private double criticalPower;
    private double cpuPowerFactor;
    /**
     * Round-power level above which the hybrid uid triggers sendHybridBroadcast.
     */
    private double drainRate;

    /**
     * Length of the check window. updatePowerStats divides by it and multiplies it into every
     * power and time limit, so it must be non-zero before a pass.
     */
    private long lastCheckTime2;
    /**
     * Feeds the CPU sanity limit and the per-process CPU share tests; those share tests are
     * skipped unless it exceeds 49.
     */
    private long elapsedMicros;
    private long lastAudioTime2;
    private long lastAlarmTime;
    /**
     * Byte count per round that, scaled by each app's loadControl value, marks the app as
     * downloading.
     */
    private long downloadRate;
    private long audioFactor;
    /**
     * Overwritten for each app in turn, so after a pass it holds the audio delta of the last app
     * processed.
     */
    private long lastAudioTime;
    private long bootTimeMs;
    boolean started = false;
    private boolean screenOn = false;
    private boolean registered = false;
    private boolean firstCheck = true;
    /**
     * When set, wakeup and net-wake costs use the mobile factors and round bytes are booked as
     * mobile bytes; otherwise the wifi factors and plain bytes are used.
     */
    private boolean netToggled = false;
    public boolean downloadMonitoring = false;
    /**
     * Shared across apps, but every app's threshold section assigns it anew before it is read for
     * that app.
     */
    private boolean needKill;
    /**
     * Uids that are forced into the kill path; a null list turns the check off.
     */
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidLevels = null;
    private int checkRound = 0;
    /**
     * Reused buffer; each app's log text is cleared at the start of its iteration and flushed at
     * the end when logging is on.
     */
    private StringBuilder logBuilder = new StringBuilder();
    IBinder serviceBinder = null;
    private double powerRatio = 0.7;
    private int retryCount = 0;
    private boolean firstRun = true;
    private int checkCount = 0;

    private State.AppState currentState;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private static Method reflectMethod;
    private static Map<Integer, List<Long>> uidTimes;

    // Recomputes the power every app used in the last check interval (CPU, network, GPS,
    // wake locks, audio, sensors and wakeups) and decides which apps become kill candidates.
    private void updatePowerStats() {
        // The value returned here is the timestamp passed to sensor, audio, wake-lock and kill
        // helpers for the whole pass.
        long time = updatePowerTiming();
        boolean highVoltage;
        if (VoltageMonitor.getInstance().getLevel() > 1.0) {
            highVoltage = true;
        } else {
            highVoltage = false;
        }
        if (retryCount > 0) {
            firstRun = OverseasHelper.checkMoving(time, config.movingThreshold, "PowerMonitor");
        }
        // Worked limits for a window of 300 and elapsedMicros of 60: roundsPerHour is 3600000/300
        // = 12000, maxCpuTime is 60*8*1000 = 480000, and with wakeLockPercent 50, wakeLockLimit is
        // 300*1000*50/100 = 150000. The multiplication runs before the division, so integer
        // truncation only happens at the end.
        long interval = lastCheckTime2;
        int roundsPerHour = (int) (3600000L / interval);
        long maxCpuTime = elapsedMicros * 8L * 1000L;
        long wakeLockLimit = interval * 1000L * config.wakeLockPercent / 100L;
        // Scales the hourly sensor limit down to one window, for example a limit of 36 over 300
        // gives 3.0.
        double maxSensorPower = config.sensorPowerLimit * interval / 3600.0;
        long now = System.currentTimeMillis();
        // Picks the column of each app's powerLevels and of Defaults.defaultLevels: 5 for screen
        // on while on battery, 6 for screen on otherwise, 0 for screen off on battery, 1 for
        // screen off otherwise.
        int levelIndex;
        if (PemConfig.SCREEN) {
            levelIndex = PemConfig.BATTERY ? 5 : 6;
        } else if (PemConfig.BATTERY) {
            levelIndex = 0;
        } else {
            levelIndex = 1;
        }
        if (PemCore.sdkVersion < 29) {
            updateSysProcNetStats();
        }
        // Clears every app's CPU total first, so the tracker loop below sums fresh per-process
        // time; apps with no active process end the round at 0.
        for (Iterator iterator = PemConfig.AS.values().iterator(); iterator.hasNext();) {
            State.AppState appState = (State.AppState) iterator.next();
            if (appState == null) {
                continue;
            }
            appState.monitor.powerState.stats.cpuTime = 0L;
        }
        int klen = this.controlHelper.size();
        this.logBuilder.setLength(0);
        for (int index = 0; index < klen; index++) {
            ProcCpuTracker.Stats stats = this.controlHelper.getStatsAt(index);
            if (stats.active) {
                int uid = stats.uid;
                // Several processes can share one uid, so their times are added into the same app
                // state; an unknown uid gets a state from State.obtainAppState.
                State.AppState appState = (State.AppState) PemConfig.AS.get(uid);
                if (appState == null) {
                    appState = State.obtainAppState(uid, stats.name, false);
                }
                long processTime = stats.cpuTicks * 10L;
                // A process time above the window limit is treated as being in the wrong unit and
                // divided by 1000, for example 1000000 becomes 1000 when the limit is 480000.
                if (processTime > maxCpuTime) {
                    if (PemCore.logEnabled) {
                        this.logBuilder.append("Error cpu time for:").append(stats.name).append(", pid:").append(stats.pid).append(", processTime:").append(processTime).append("\n");
                    }
                    processTime /= 1000L;
                }
                appState.monitor.powerState.stats.cpuTime += processTime;
                if (this.config.recordEnabled && uid < 10000) {
                    long elapsed = this.elapsedMicros;
                    // Integer share test: with elapsedMicros 60 and processTime 30000 the ratio is
                    // 30000/600 = 50, which is then compared with sysCpuThreshold. The record
                    // carries whole seconds, processTime/1000.
                    if (elapsed > 49L && processTime / (elapsed * 10L) >= this.config.sysCpuThreshold) {
                        long seconds = processTime / 1000L;
                        this.configList.add(new PemCore.AppCpuRecord(stats.name, uid, seconds, true, "", stats.name + ",0," + seconds + ",0,0,0,0,0,0,0", "", 0L, 0L, 0L));
                    }
                }
                if (this.config.recordEnabled) {
                    long elapsed = this.elapsedMicros;
                    // Same share test for every uid against procCpuThreshold, filling eventList
                    // rather than configList.
                    if (elapsed > 49L && processTime / (elapsed * 10L) >= this.config.procCpuThreshold) {
                        this.eventList.add(new PemCore.ProcessCpuInfo(stats.name, uid, stats.pid, processTime / 1000L));
                    }
                }
                if (PemCore.logEnabled && processTime > 300L) {
                    this.logBuilder.append("Name:").append(stats.name).append(", Uid:").append(uid).append(", pid:").append(stats.pid).append(", processTime:").append(processTime).append("\n");
                }
            }
        }
        if (PemCore.logEnabled) {
            PemUtils2.instance2.appendDump(this.logBuilder, "PowerMonitor");
        }
        // Runs after the CPU sums are complete and before the per-app loop that reads stats.bytes.
        updateNetworkStats(false);
        // 0: not in the kill uid list; 1: listed only; 2: listed and already over the limit
        int killUidMode = 0;
        for (Iterator iterator = PemConfig.AS.values().iterator(); iterator.hasNext();) {
            State.AppState appState = (State.AppState) iterator.next();
            if (appState == null) {
                continue;
            }
            int srcUid = appState.srcUid;
            // Source uids from 99000 up to 999999 are left out of power accounting entirely.
            if (srcUid >= 99000 && srcUid < 1000000) {
                continue;
            }
            this.logBuilder.setLength(0);
            long uptime = SystemClock.uptimeMillis();
            // Per-round flags and mobile byte count start cleared for each app, so only this
            // round's checks can set them.
            appState.netWakeKill = false;
            appState.lastMobileBytes = 0L;
            AppStats current = appState.monitor.powerState.stats;
            current.flagged = false;
            // CPU power: for example cpuTime 36000 with cpuPowerRate 100 gives 36000*100/3.6e6 =
            // 1.0.
            current.roundPower = current.cpuTime * this.config.cpuPowerRate / 3.6E06;
            long bytes = current.bytes;
            // Five bytes or fewer count as no traffic for the power figure, but the download test
            // below still uses the unfiltered stats.bytes.
            if (bytes <= 5L) {
                bytes = 0L;
            }
            double netPower = bytes * this.config.netPowerRate / 4E08;
            AppPowerState powerState = appState.monitor.powerState;
            long totalBytes = powerState.stats.bytes;
            // An app counts as downloading when its round bytes reach downloadRate times its
            // loadControl value, for example 1000*2 = 2000. Resource notices go out only on entry,
            // with a bytes-per-window rate, and on leaving the downloading state.
            if (totalBytes >= this.downloadRate * powerState.loadControl.value) {
                powerState.downloading = true;
                if (this.downloadMonitoring) {
                    noteVivoResourceState(appState.uid, 5, 1, totalBytes / (this.lastCheckTime2 * 1000L));
                }
            } else if (powerState.downloading) {
                powerState.downloading = false;
                if (this.downloadMonitoring) {
                    noteVivoResourceState(appState.uid, 5, 0, 0L);
                }
            }
            if (PemCore.logEnabled) {
                AppStats logged = appState.monitor.powerState.stats;
                if (logged.cpuTime > 100L || logged.bytes > 100L) {
                    this.logBuilder.append("UID:").append(appState.uid).append(", srcUID:").append(appState.srcUid).append(", cpu = ").append(appState.monitor.powerState.stats.cpuTime).append(": cpuP = ").append(formatPower(false, appState.monitor.powerState.stats.roundPower));
                    this.logBuilder.append(", Bytes = ").append(appState.monitor.powerState.stats.bytes).append(": netP = ").append(formatPower(false, netPower)).append(", mDownload to ").append(appState.monitor.powerState.downloading).append(", loadcontrol = ").append(appState.monitor.powerState.loadControl.value).append("\n");
                }
            }
            // Network power is added after the log line above, so the logged cpuP shows CPU power
            // alone.
            appState.monitor.powerState.stats.roundPower += netPower;
            boolean frequentEvents;
            long gpsTime;
            long wakeLockTime;
            if (State.VS_VERSION) {
                long gpsTotal = getBgTime(appState, uptime);
                AppStats gpsStats = appState.monitor.powerState.stats;
                // GPS time is the change in the cumulative total since last round; the new total
                // becomes the baseline, and a total below the stored one yields 0.
                gpsTime = gpsTotal - gpsStats.gpsTotal;
                gpsStats.gpsTotal = gpsTotal;
                if (gpsTime < 0L) {
                    gpsTime = 0L;
                }
                // This product is divided by 3.6e6 only when added to roundPower; the log shows it
                // undivided.
                double gpsPower = gpsTime * this.config.gpsPowerRate;
                // true while the UID prefix has not been written to this app's log line yet
                boolean uidPending;
                if (PemCore.logEnabled && gpsPower != 0.0) {
                    this.logBuilder.append("UID:").append(appState.uid);
                    this.logBuilder.append("; gps = ").append(gpsTime).append(", power=").append(formatPower(true, gpsPower));
                    uidPending = false;
                } else {
                    uidPending = true;
                }
                appState.monitor.powerState.stats.roundPower += gpsPower / 3.6E06;
                if (PemConfig.BATTERY) {
                    long wakeLockTotal = getFgTime(appState, uptime);
                    AppStats wakeStats = appState.monitor.powerState.stats;
                    // Wake-lock time is also a delta against a stored total, clamped to 0 below
                    // and to one full window above, for example at most 300000 for a window of
                    // 300.
                    wakeLockTime = wakeLockTotal - wakeStats.wakeLockTotal;
                    wakeStats.wakeLockTotal = wakeLockTotal;
                    if (wakeLockTime < 0L) {
                        wakeLockTime = 0L;
                    }
                    long checkTime = this.lastCheckTime2;
                    if (wakeLockTime >= checkTime * 1000L) {
                        wakeLockTime = checkTime * 1000L;
                    }
                    if (PemCore.rmsEnabled && appState.monitor.powerState.rmsFreezable && wakeLockTime > 0L) {
                        noteRmsFreezeState(appState.procRecord.id, wakeLockTime);
                    }
                    double wakeLockPower = wakeLockTime * this.config.wakeLockPowerRate;
                    if (PemCore.logEnabled && wakeLockPower != 0.0) {
                        if (uidPending) {
                            this.logBuilder.append("UID:").append(appState.uid);
                            uidPending = false;
                        }
                        this.logBuilder.append("; wakelock = ").append(wakeLockTime).append(", power=").append(formatPower(true, wakeLockPower));
                    }
                    // Only on a screen-off check with the feature on, above wakeLockLimit, not
                    // already queued and uid above 10000; canRemoveWakeLock runs only after all of
                    // these pass, because && stops at the first false.
                    if (!PemConfig.SCREEN && this.config.wakeLockCheckEnabled && wakeLockTime > wakeLockLimit && !this.appStates.contains(appState) && appState.uid > 10000 && canRemoveWakeLock(appState, time)) {
                        this.appStates.add(appState);
                    }
                    appState.monitor.powerState.stats.roundPower += wakeLockPower / 3.6E06;
                } else {
                    wakeLockTime = 0L;
                }
                // The audio delta is stored both on the app's stats and in the shared
                // lastAudioTime field; only a positive delta is charged.
                long audioTotal = computeStatsTime(appState, time);
                AppStats audioStats = appState.monitor.powerState.stats;
                this.lastAudioTime = audioTotal - audioStats.audioTotal;
                audioStats.audioTotal = audioTotal;
                long audioTime = this.lastAudioTime;
                audioStats.audioTime = audioTime;
                if (audioTime > 0L) {
                    long checkTime = this.lastCheckTime2;
                    // Audio is trimmed so audio plus wake-lock time fits in one window: window
                    // 300000, wake-lock 200000 and audio 150000 charge 100000 of audio.
                    long rmAudioTime = audioTime + wakeLockTime > checkTime * 1000L ? checkTime * 1000L - wakeLockTime : audioTime;
                    double audioPower = this.config.audioPowerRate * rmAudioTime / 3.6E06;
                    appState.monitor.powerState.stats.roundPower += audioPower;
                    if (PemCore.logEnabled) {
                        if (uidPending) {
                            this.logBuilder.append("UID:").append(appState.uid);
                            uidPending = false;
                        }
                        this.logBuilder.append("; audio = ").append(this.lastAudioTime).append(", power = ").append(formatPower(false, audioPower));
                    }
                }
                // Each sensor's active time is weighted by its power ratio, and the sum is capped
                // at maxSensorPower before it is added; the newline closes this app's log line
                // only if something was written to it.
                if (appState.sensors != null) {
                    double totalSensorPower = 0.0;
                    for (int k = 0; k < appState.sensors.size(); k++) {
                        SensorUsage sensor = appState.sensors.valueAt(k);
                        if (sensor != null) {
                            long sensorTime = sensor.getActiveTime(time);
                            if (sensorTime > 0L) {
                                double ratio = getPowerRatio(sensor, appState);
                                double sensorPower = sensorTime * ratio / 3.6E06;
                                totalSensorPower += sensorPower;
                                if (PemCore.logEnabled && sensorPower > 0.0) {
                                    if (uidPending) {
                                        this.logBuilder.append("UID:").append(appState.uid);
                                        uidPending = false;
                                    }
                                    this.logBuilder.append("; S:").append(sensor.name()).append(", T:").append(sensorTime).append(", P:").append(formatPower(false, sensorPower)).append(", PW:").append(ratio);
                                }
                            }
                        }
                    }
                    if (totalSensorPower > maxSensorPower) {
                        if (PemCore.logEnabled) {
                            if (uidPending) {
                                this.logBuilder.append("UID:").append(appState.uid);
                                uidPending = false;
                            }
                            this.logBuilder.append("; because totalSensorPower too big, so change to maxSensorPower = ").append(formatPower(false, maxSensorPower)).append(", totalSensorPower = ").append(formatPower(false, totalSensorPower));
                        }
                        totalSensorPower = maxSensorPower;
                    }
                    appState.monitor.powerState.stats.roundPower += totalSensorPower;
                    if (!uidPending) {
                        this.logBuilder.append("\n");
                    }
                }
                AppPowerState eventState = appState.monitor.powerState;
                // Events are judged once enough window time has built up: with period 600, elapsed
                // 600, 30 new events and netWarnCount 20, the test 30*600 > 20*600 is true. The
                // baseline count and elapsed time then reset.
                eventState.elapsedSeconds += this.lastCheckTime2;
                long elapsed = eventState.elapsedSeconds;
                int period = this.config.countCheckPeriod;
                if (elapsed >= period) {
                    frequentEvents = (appState.eventCount - eventState.lastEventCount) * period > this.config.netWarnCount * elapsed;
                    AppPowerState resetState = appState.monitor.powerState;
                    resetState.lastEventCount = appState.eventCount;
                    resetState.elapsedSeconds = 0L;
                } else {
                    frequentEvents = false;
                }
            } else {
                wakeLockTime = 0L;
                frequentEvents = false;
                gpsTime = 0L;
            }
            boolean addKillByWakeup;
            if (State.VS_VERSION && PemConfig.BATTERY && !PemConfig.SCREEN) {
                AppPowerState wakeupState = appState.monitor.powerState;
                // Wakeup count and score are deltas since last round. Exceeding the app's
                // wakeupLimit threshold marks it for killing only while the screen is off, on
                // battery, not downloading and for uids above 10000; the mark is held locally and
                // applied after the threshold checks.
                int count = appState.wakeupCount - wakeupState.lastWakeupCount;
                long score = appState.wakeupScore - wakeupState.lastWakeupScore;
                if (PemCore.logEnabled && count > 0) {
                    this.logBuilder.append("Uid:").append(appState.uid).append(", ESO:").append(this.screenOn).append(", Battery:").append(PemConfig.BATTERY).append(", Download:").append(appState.monitor.powerState.downloading).append(", PL:").append(appState.monitor.powerState.prevLevels[4]).append(", L:").append(appState.levels[4]);
                }
                AppPowerState limitState = appState.monitor.powerState;
                if ((double) score > limitState.wakeupLimit.threshold && !this.screenOn && PemConfig.BATTERY && !limitState.downloading && appState.uid > 10000) {
                    if (PemCore.logEnabled && count > 0) {
                        this.logBuilder.append("; mAddKill to true");
                    }
                    addKillByWakeup = true;
                } else {
                    addKillByWakeup = false;
                }
                double wakePower2;
                if (this.netToggled) {
                    // score/1000 is integer division, so a score of 2500 is charged as 2 units of
                    // wake power.
                    wakePower2 = (double) (score / 1000L) * Defaults.mobileWakePower;
                } else {
                    wakePower2 = (double) (score / 1000L) * Defaults.wifiWakePower;
                }
                appState.monitor.powerState.stats.roundPower += wakePower2;
                if (PemCore.logEnabled && count > 0) {
                    this.logBuilder.append("; ST:").append(appState.monitor.powerState.wakeupLimit.threshold).append(", MP:").append(Defaults.mobileWakePower).append(", WP:").append(Defaults.wifiWakePower).append(", Score = ").append(score).append(", Cnt = ").append(count).append(", NP:").append(formatPower(false, wakePower2)).append("\n");
                }
            } else {
                addKillByWakeup = false;
            }
            if (State.VS_VERSION && PemConfig.BATTERY && !PemConfig.SCREEN) {
                int wakeCountDiff = appState.netWakeCount - appState.monitor.powerState.lastNetWakeCount;
                double netWakePower = this.netToggled ? (double) wakeCountDiff * Defaults.mobileNetWakePower : (double) wakeCountDiff * Defaults.wifiNetWakePower;
                appState.monitor.powerState.stats.roundPower += netWakePower;
                if (PemCore.logEnabled && netWakePower > 0.0d) {
                    this.logBuilder.append("UID:").append(appState.uid);
                }
                // Net wakes are scaled to an hourly count, roundsPerHour times the delta, for
                // example 12*3 = 36, and compared with the app's netKill count. The threshold
                // checks below assign needKill again in every branch, so appState.netWakeKill is
                // what keeps this result.
                if (wakeCountDiff > 0 && roundsPerHour * wakeCountDiff >= appState.monitor.powerState.netKill.count) {
                    this.needKill = true;
                    appState.netWakeKill = true;
                    if (PemCore.logEnabled) {
                        this.logBuilder.append(", mAddKill to true, ");
                    }
                }
                if (PemCore.logEnabled && netWakePower > 0.0d) {
                    this.logBuilder.append(", wakeCnt = ").append(wakeCountDiff).append(", mNetWarnCnt = ").append(this.config.netWarnCount).append(", netWakePower = ").append(netWakePower).append(", netKillCnt = ").append(appState.monitor.powerState.netKill.count).append(", mNoNetWhite = ").append(appState.monitor.powerState.noNetWhite).append(", onlyMobileOn = ").append(this.netToggled).append("\n");
                }
            }
            // totalPower and the mobile byte totals grow only while onAppForeground returns true
            // and the round used some power.
            if (onAppForeground(appState)) {
                AppStats foreground = appState.monitor.powerState.stats;
                double roundPower = foreground.roundPower;
                if (roundPower > 0.0) {
                    foreground.totalPower += roundPower;
                    if (this.netToggled) {
                        appState.lastMobileBytes = foreground.bytes;
                        appState.totalMobileBytes += appState.lastMobileBytes;
                    }
                }
            }
            if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                this.logBuilder.append("UID:").append(appState.uid).append(", srcUID:").append(appState.srcUid);
            }
            AppPowerState killState = appState.monitor.powerState;
            boolean noForceFreeze;
            // The white config is used for all uids up to 10000. For higher uids it is used only
            // when abeWhiteTrusted is set and either the core is not fully initialized and loaded,
            // or the install time is unknown or within abeWhiteDays of now.
            if (killState.abeWhite != null && !killState.ignoreAbeWhite) {
                boolean useAbeWhite;
                if (appState.uid > 10000) {
                    if (PemCore.abeWhiteTrusted) {
                        if (!PemCore.initialized || !PemCore.loaded) {
                            useAbeWhite = true;
                        } else {
                            long firstSeen = killState.stats.installTime;
                            if (firstSeen == 0L || now - firstSeen < this.config.abeWhiteDays * 86400000) {
                                useAbeWhite = true;
                            } else {
                                useAbeWhite = false;
                            }
                        }
                    } else {
                        useAbeWhite = false;
                    }
                } else {
                    useAbeWhite = true;
                }
                if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                    this.logBuilder.append(", useAbeWhite:").append(useAbeWhite).append(", abeWhiteVal:").append(appState.monitor.powerState.abeWhite.whiteFlags).append(", HV:").append(highVoltage);
                }
                int whiteFlags;
                if (useAbeWhite && (whiteFlags = appState.monitor.powerState.abeWhite.whiteFlags) > 0) {
                    // Base power for the window, for example 0.028*300 = 8.4. When high voltage is
                    // on and bit 0 of whiteFlags is clear, the kill limit is the smaller of
                    // criticalPower and that base, and noForceFreeze is set while the round stays
                    // below the scaled base.
                    double totalPower = PowerConfig.basePower * this.lastCheckTime2;
                    double thres;
                    if (highVoltage && (whiteFlags & 1) < 1) {
                        thres = this.criticalPower;
                        if (thres > totalPower) {
                            thres = totalPower;
                        }
                        this.needKill = appState.monitor.powerState.stats.roundPower > thres;
                        AppPowerState scaleState = appState.monitor.powerState;
                        if (scaleState.stats.roundPower < scaleState.powerScale.factor * totalPower) {
                            noForceFreeze = true;
                        } else {
                            noForceFreeze = false;
                        }
                    } else {
                        AppPowerState scaleState = appState.monitor.powerState;
                        this.needKill = scaleState.stats.roundPower > scaleState.powerScale.factor * totalPower;
                        thres = totalPower;
                        noForceFreeze = false;
                    }
                    if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                        this.logBuilder.append(", SP:").append(formatPower(false, totalPower)).append(", PT:").append(thres).append(", NFF:").append(noForceFreeze);
                    }
                } else {
                    // Per-window limit from the screen-on or screen-off power. Under high voltage
                    // with an app config, the larger of this and criticalPower is used; otherwise
                    // it is scaled by powerScale. Either way it is multiplied by smThreshold
                    // unless abeWhiteTrusted is set, which uses 1.0.
                    double perHourPower = (PemConfig.SCREEN ? appState.monitor.powerState.abeWhite.screenOnPower : appState.monitor.powerState.abeWhite.screenOffPower) * this.lastCheckTime2;
                    double thres2;
                    if (highVoltage && appState.monitor.powerState.abeWhite.appConfig != null) {
                        thres2 = this.criticalPower;
                        if (thres2 < perHourPower) {
                            thres2 = perHourPower;
                        }
                        this.needKill = appState.monitor.powerState.stats.roundPower > (!PemCore.abeWhiteTrusted ? this.config.smThreshold : 1.0) * thres2;
                    } else {
                        AppPowerState scaleState = appState.monitor.powerState;
                        double roundPower = scaleState.stats.roundPower;
                        double scaledPower = scaleState.powerScale.factor * perHourPower;
                        double smThreshold;
                        if (!PemCore.abeWhiteTrusted) {
                            smThreshold = this.config.smThreshold;
                        } else {
                            smThreshold = 1.0;
                        }
                        this.needKill = roundPower > scaledPower * smThreshold;
                        thres2 = perHourPower;
                    }
                    if (PemCore.logEnabled) {
                        AppPowerState logState = appState.monitor.powerState;
                        if (logState.stats.roundPower > 0.0d) {
                            if (logState.abeWhite.appConfig == null) {
                                this.logBuilder.append(", LV:").append("null");
                            } else {
                                this.logBuilder.append(", LV:").append(appState.monitor.powerState.abeWhite.appConfig.level);
                            }
                            this.logBuilder.append(", SP:").append(formatPower(false, perHourPower)).append(", PT:").append(thres2).append(", SM:").append(!PemCore.abeWhiteTrusted).append(", SMThreshold:").append(this.config.smThreshold);
                        }
                    }
                    noForceFreeze = false;
                }
            } else {
                PowerLevel[] levels = killState.powerLevels;
                PowerLevel level = levels[levelIndex];
                // A reference comparison: an app whose level at levelIndex is still the shared
                // default object is judged against criticalPower, while any other level object is
                // judged against its own value times the window.
                if (level == Defaults.defaultLevels[levelIndex]) {
                    this.needKill = killState.stats.roundPower > this.criticalPower * killState.powerScale.factor;
                    if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                        this.logBuilder.append(", usePemDefaut mCriticalPower:" + this.criticalPower);
                    }
                } else {
                    this.needKill = killState.stats.roundPower > levels[levelIndex].value * this.lastCheckTime2 * killState.powerScale.factor;
                    if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                        this.logBuilder.append(", usePemApp SP:").append(formatPower(false, appState.monitor.powerState.powerLevels[levelIndex].value * this.lastCheckTime2));
                    }
                }
                noForceFreeze = false;
            }
            if (PemCore.logEnabled && appState.monitor.powerState.stats.roundPower > 0.0d) {
                this.logBuilder.append(", mAddKill:").append(this.needKill).append(", total power:").append(appState.monitor.powerState.stats.roundPower).append("\n");
            }
            // Applied after the threshold checks so that a wakeup over its limit still leads to a
            // kill when the power checks assigned false.
            if (addKillByWakeup) {
                this.needKill = true;
            }
            if (appState.uid == State.VIVOHYBRID_UID && appState.monitor.powerState.stats.roundPower > this.drainRate && onAppForeground(appState)) {
                sendHybridBroadcast("com.vivo.hybrid", appState.monitor.powerState.stats.roundPower, this.lastCheckTime2);
            }
            List<Integer> killUidList = this.killUids;
            // A listed uid is always forced into the kill path. The mode records whether the power
            // checks had already asked for a kill (2) or not (1), and is reset once the candidate
            // block below has run.
            if (killUidList != null && killUidList.contains(appState.uid) && appState.srcUid >= 10000) {
                if (this.needKill) {
                    killUidMode = 2;
                } else {
                    killUidMode = 1;
                }
                this.needKill = true;
                if (PemCore.logEnabled) {
                    this.logBuilder.append("mAddKill to true, because mKillUid contains ").append(appState.uid).append("\n");
                }
            }
            // Apps past their own limit or past criticalPower get a snapshot. Round bytes go to
            // the mobile or plain byte fields depending on netToggled, and packet counts start at
            // 0.
            if (this.needKill || appState.monitor.powerState.stats.roundPower > this.criticalPower) {
                AppStats appStats = new AppStats(appState);
                AppStats roundStats = appState.monitor.powerState.stats;
                appStats.roundPower = roundStats.roundPower;
                appStats.cpuTime = roundStats.cpuTime;
                appStats.wakeLockTime = wakeLockTime;
                appStats.gpsTime = gpsTime;
                appStats.frequentEvents = frequentEvents;
                appStats.noForceFreeze = noForceFreeze;
                if (this.netToggled) {
                    appStats.mobileBytes = roundStats.bytes;
                    appStats.mobilePackets = 0L;
                } else {
                    appStats.bytes = roundStats.bytes;
                    appStats.packets = 0L;
                }
                // checkKillable runs for every candidate, including those with needKill false, so
                // its result is also available to the recording step.
                boolean killable = checkKillable(appState, appStats, time, this.logBuilder);
                if (this.needKill && killable) {
                    // A killable candidate with source uid below 10000 is neither killed nor
                    // passed to recordResult.
                    if (appStats.appState.srcUid >= 10000) {
                        if (killUidMode == 0) {
                            if (this.config.killImmediately) {
                                killApp(time, appStats, appState.monitor.powerState.stats.bytes, this.logBuilder);
                            } else {
                                this.pendingEvents.add(appStats);
                            }
                        } else {
                            handleKillUid(appStats, killUidMode, this.logBuilder);
                        }
                    }
                } else {
                    recordResult(appStats, 3, this.logBuilder);
                }
                if (this.config.recordEnabled) {
                    recordPowerStats(appStats, killable);
                }
                killUidMode = 0;
            }
            // Baselines move to this round's counters so the next pass measures only new wakeups
            // and net wakes; start and stop counts restart at zero.
            resetAppStats(appState);
            AppPowerState nextState = appState.monitor.powerState;
            nextState.lastDownloading = nextState.downloading;
            nextState.lastNetWakeCount = appState.netWakeCount;
            nextState.lastWakeupCount = appState.wakeupCount;
            nextState.lastWakeupScore = appState.wakeupScore;
            appState.startCount = 0;
            appState.stopCount = 0;
            if (PemCore.logEnabled) {
                PemUtils2.instance2.appendDump(this.logBuilder, "PowerMonitor");
            }
        }
    }

    /**
     * Runnable that carries a list of uids and, when run, hands that list and itself to
     * updateAbeConfig.
     */
    private final class AppKillTask implements Runnable {

        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> arrayList) {
            this.uids = arrayList;
        }

        @Override
        public void run() {
            PowerMonitor.this.updateAbeConfig(uids, this);
        }
    }

    /**
     * Calls updateSleepWhitePower on each content change it is registered for, ignoring the
     * self-change flag; ContentObserver delivers the change through the Handler given here.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean z) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    /**
     * Serves both as an app's running stats, where the total fields are baselines for computing
     * deltas and roundPower is cleared per round, and as the per-round snapshot built for kill
     * candidates.
     */
    public static final class AppStats {

        public int sortKey;
        public double roundPower;
        public long cpuTime;
        public long gpsTime;
        public long wakeLockTime;
        public long audioTime;
        public long bytes;
        public long packets;
        public long sampleCount;
        public long mobileBytes;
        public long mobilePackets;
        public long sampleTime;
        public long alarmTime;
        public long sensorTime;
        public long wakeLockTotal;
        public long gpsTotal;
        public long audioTotal;
        public double totalPower = 0.0;
        public long installTime = 0;
        public boolean flagged = false;
        public boolean frequentEvents = false;
        public boolean noForceFreeze = false;
        public State.AppState appState;

        AppStats(State.AppState appState) {
            this.appState = appState;
        }
    }

    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double screenOnLimit = -1.0d;
        public double screenOffLimit = -1.0d;
        String name = null;
        String extra = null;
    }

    /**
     * basePower is static and shared; updatePowerStats multiplies it by the window length to get
     * the white-listed base limit.
     */
    public static class PowerConfig {
        public static double basePower = 0.028d;
        public double screenOnPower = -1.0d;
        public double screenOffPower = -1.0d;
        public int whiteFlags = 0;
        public AppConfig appConfig = null;
    }

    public static class PkgInfo {
        public State.PackageState packageState;
        public boolean installed = false;
        public boolean enabled = false;
        public String packageName = null;
    }

    /**
     * toString prints the four idle values on one line ending in a newline.
     */
    public static class CpuIdleConfig {
        public int idleCount = 0;
        public int idleThreshold = 15;
        public int idleCountThreshold = 5;
        public boolean idleKill = false;

        @Override
        public String toString() {
            return "mCpuIdleKill: " + this.idleKill + " mCpuIdleCnt: " + this.idleCount + ",mCpuIdleTrd: " + this.idleThreshold + ",mCpuIdleCntTrd: " + this.idleCountThreshold + "\n";
        }
    }

    public static class KillPolicy {
        public int level = -1;
        public long delay = 20000L;
        /**
         * Every new policy points at the same shared Defaults.defaultUidStats object until this
         * field is reassigned.
         */
        public UidStats uidStats = Defaults.defaultUidStats;
        public boolean enabled = false;
    }

    public static final class UidStats {
        public int count = 0;
        public int level = 0;
        public int limit = 0;
        public long time = 0L;
        public byte state = 0;
        public byte lastState = 0;
        public byte type = 0;
        public byte flags = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * Copies uid, level, state, lastState, type, flags and limit; count and time are not
         * copied and start at 0.
         */
        public UidStats(UidStats uidStats) {
            this.uid = uidStats.uid;
            this.level = uidStats.level;
            this.state = uidStats.state;
            this.lastState = uidStats.lastState;
            this.type = uidStats.type;
            this.flags = uidStats.flags;
            this.limit = uidStats.limit;
        }
    }

    /**
     * Holds a timestamp, a power value and a duration, each set only through the constructor.
     */
    public static class Sample {
        public long time;
        public double power;
        public long duration;

        public Sample(long time, double power, long duration) {
            this.time = time;
            this.power = power;
            this.duration = duration;
        }
    }

}
