/*
 * Tracks per-app power use by reacting to callbacks from the state-tracking layer: each callback
 * updates the per-app record at app.base.data, and slower work is posted as numbered messages to
 * the handler. Package processing turns the static appConfigs and alarmAppNames tables into a
 * PowerConfig shared by a package and its parent. Per-app stats and the kill-uid list cross
 * process boundaries as Parcels, and background time is encoded by the sign of bgTime. The GPS
 * bookkeeping in onAppStarted and isGpsValid must stay paired so that retryCount matches the apps
 * marked gpsActive.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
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
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.config.AppRules;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener,
        IntPairListener, ProcLifecycleListener2, FlagCallback, EventListener, NameProvider, PriorityListener,
        PackageEventListener {
    private static Method reflectMethod;

    /**
     * Chosen once at class load: a positive value of the system property selects the first package
     * name, and a missing or zero value selects the second.
     */
    public static final String servicePackage =
            (SystemProperties.getInt("sys.sps.version", 0) > 0) ? "com.vivo.sps" : "com.vivo.abe";
    /**
     * Keyed by package name and read by onPackageRemoved, which only applies entries whose level
     * is below 3 or whose mode is 0.
     */
    private static Map<String, AppConfig> appConfigs = new HashMap<String, AppConfig>();
    /**
     * Packages listed here get a fresh PowerConfig with flag 2 in onPackageRemoved, replacing any
     * config they already had.
     */
    private static List<String> alarmAppNames = new ArrayList<String>();
    private static double baseDrain = 0.0;
    private static double complainDrain = 30.0;

    /**
     * Returned as is by getCustomWhitelist; when PemCore.customized is set, membership marks a
     * package's data as fgChanged and flagged.
     */
    private List<String> customWhitelist;
    private double drainRate;
    private long downloadRate;
    private long startRealtime;
    private long bootTimeMs;
    private long lastCheckTime2;
    private long lastAudioTime2;
    private long lastBlackTime;
    private long lastAlarmTime;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    /**
     * Receives message codes 11, 13 and 20, which are posted only while enabled is true, and 35,
     * which is posted without that check.
     */
    MessageHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> gpsWhiteMap = new HashMap<>();
    private Map<String, Boolean> wakelockWhiteMap = new HashMap<>();
    /**
     * Written under a lock on the map itself, so every other access should synchronize on it as
     * well.
     */
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> networkWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    public Defaults config = new Defaults();
    /**
     * updateKillUid queues an app's stats here when it is called with id 2.
     */
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<State.AppState> trackedApps = new ArrayList<>();
    private int historyLimit = 20;
    private List<PemCore.Entry> coreEntries = new ArrayList<>();
    private ProcessTrace cpuTracker = null;
    /**
     * Gates the handler messages posted from onTimeTick and onStateSwap.
     */
    boolean enabled = false;
    private boolean checkForeground = false;
    private boolean mediaVolumeOn = true;
    private boolean paused = false;
    /**
     * Replaced by each setKillUid parcel, shrunk one uid at a time by updateKillUid, and reset to
     * null once it is empty.
     */
    private List<Integer> killUids = null;
    /**
     * Created lazily in updateKillUid; it maps a uid to 1 for id 1 and to 0 for id 2.
     */
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder debugLog = new StringBuilder();
    /**
     * When true, GPS start and stop and state entries are reported through noteVivoResourceState.
     */
    public boolean downloadMonitoring = false;
    private UsageTracker usageTracker = UsageTracker.getInstance();
    /**
     * Counts apps currently marked gpsActive: onAppStarted adds one, and isGpsValid subtracts one
     * but never goes below zero.
     */
    private int retryCount = 0;
    /** Whether the device is currently moving. */
    private boolean moving = true;

    /**
     * Carries a uid list, and run hands both the list and the task itself to updateAbeConfig.
     */
    private final class AppKillTask implements Runnable {
        @Override public void run() {
            updateAbeConfig(uids, this);
        }

        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }
    }

    /**
     * Because it is built with a Handler, onChange runs on that handler's thread and re-reads the
     * sleep whitelist power setting on each change.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateSleepWhitePower();
        }
    }

    /**
     * Per-app counters that keep a back reference to their app state; updateKillUid reads the uid
     * through state.
     */
    public static final class AppStats {
        public int uid;
        public double cpuPower;
        public long cpuTime;
        public long gpsTime;
        public long wakeTime;
        public long bgTime;
        public long audioTime;
        public long alarmTime;
        public long bgTime2;
        public long audioTime2;
        public long netBytes;
        public long kbNet;
        public long freezeCount;
        public long culpritTime;
        public long lastAudio;
        public long cameraTime;
        public long bluetoothTime;
        /**
         * cpuPower2 and idleSince are the two fields that writeAppStats sends out for each
         * background app.
         */
        public double cpuPower2 = 0;
        public long idleSince = 0;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.AppState state;

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    /**
     * The defaults (level 3, mode 1) fail the test in onPackageRemoved, so an entry takes effect
     * only when its level or mode is changed.
     */
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;

        /**
         * Stored per hour and divided by 3600 into per-second limits, so 36 becomes 0.01; the
         * default of -1 gives a small negative limit.
         */
        public double maxPower = -1;
        public double maxPower2 = -1;

        String pkgName = null;
        String label = null;
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = .028;

        /** Power limit per second, derived from the configured max power. */
        public double cpuLimit = -1;
        public double drainLimit = -1;

        /** Power control flags. */
        public int flags = 0;

        /**
         * Points back to the AppConfig that produced the limits; it stays null for configs created
         * only for the alarm list.
         */
        public AppConfig appConfig = null;
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean active = false;
        public boolean handled = false;
        public String packageName = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        /** CPU idle threshold. */
        public int cpuIdleThreshold = 15;
        /** CPU idle count threshold (times). */
        public int cpuIdleCntTrd = 5;
        /** CPU idle kill flag. */
        public boolean cpuIdleEnabled = false;

        /**
         * Produces a single line that ends in a newline so it can be appended to a multi-line
         * dump; the enabled flag is not printed.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("mCpuIdleKill: ");
            sb.append(" mCpuIdleCnt: ").append(cpuIdleCnt);
            sb.append(",mCpuIdleTrd: ").append(cpuIdleThreshold);
            sb.append(",mCpuIdleCntTrd: ").append(cpuIdleCntTrd).append("\n");
            return sb.toString();
        }
    }

    public static final class Sample {
        /**
         * The third argument is stored in elapsed.
         */
        public Sample(long time, double value, long battery) {
            this.time = time;
            this.value = value;
            this.elapsed = battery;
        }

        public long time;
        public double value;
        public long elapsed;
    }

    public static class DoubleValue {

        public DoubleValue(double count) {
            this.factor = count;
        }

        public double factor;
    }

    public static class IntValue {

        public IntValue(int count) {
            this.count = count;
        }

        public int count;
    }

    /**
     * Links the package state to every app whose package name equals pkg's name, or equals pkg's
     * name once a fixed suffix is stripped. Apps without a state or package info are skipped, and
     * pkg.packageName must not be null.
     */
    private void updateAppState(State.PackageState pkg) {
        for (Iterator it = StateBase.appStateMap.values().iterator(); it.hasNext(); ) {
            State.AppState app = (State.AppState) it.next();
            if (null == app) {
                continue;
            }
            PkgInfo info = app.base.data.pkgInfo;
            if (null == info) {
                continue;
            }
            String name = info.packageName;
            if (name != null && (pkg.packageName.equals(name)
                    || pkg.packageName.equals(app.base.data.pkgInfo.packageName + ".vivo"))) {
                app.base.data.pkgInfo.state = pkg;
            }
        }
    }

    /**
     * Whether the GPS use of the app is still valid, i.e. it is not doing navigation.
     */
    private boolean isGpsValid(State.AppState app, long now) {
        // Only apps that support and actively hold capability slot 3 are checked; every other app
        // returns true at once.
        AppState data = app.base.data;
        if (data.supportFlags[3] && data.activeFlags[3]) {
            if (PemCore.DEBUG) {
                debugLog.append("isValid Gps uid:").append(app.uid).append(", curTime:").append(now)
                        .append(", switchTime:").append(app.switchTime)
                        .append(", SCREEN_OFF_TIME:").append(StateBase.SCREEN_OFF_TIME)
                        .append(", GPS_START:").append(600000L)
                        .append(", lat:").append(now - app.lastAudioTime)
                        .append(", GPS_RATE:").append(1800000L)
                        .append(", SCREEN:").append(StateBase.SCREEN)
                        .append(", mMoving:").append(moving).append("\n");
            }
            // When flag 1 is set, audio within the last 30 minutes or a device still moving counts
            // as navigation.
            if (app.flags[1] > 0) {
                if (now - app.lastAudioTime < 1800000L) {
                    return false;
                }
                if (moving) {
                    return false;
                }
            }
            long start;
            // With flag 4 set, the window starts at the later of screen-off and the app's switch
            // time, so time spent in the foreground before screen-off does not count.
            if (app.flags[4] > 0) {
                start = Math.max(StateBase.SCREEN_OFF_TIME, app.switchTime);
            } else {
                start = app.switchTime;
            }
            long elapsed = now - start;
            // GPS is never judged invalid within the first 10 minutes of the window.
            if (elapsed < 600000L) {
                return false;
            }
            long lastAudio = app.lastAudioTime;
            // If no audio was played since the window began, the whole window must reach 30
            // minutes; otherwise 30 minutes must pass since the last audio. For example, with a
            // start at 0 and no audio, now = 20 min returns false and now = 35 min passes.
            if (lastAudio < start) {
                if (elapsed < 1800000L) {
                    return false;
                }
            } else if (now - lastAudio < 1800000L) {
                return false;
            }
            AppState current = app.base.data;
            // Clearing gpsActive here, and only once, keeps retryCount in step with the increment
            // made in onAppStarted.
            if (current.gpsActive) {
                current.gpsActive = false;
                int count = retryCount;
                if (count > 0) {
                    retryCount = count - 1;
                }
                if (downloadMonitoring) {
                    noteVivoResourceState(app.uid, 3, 0, 0L);
                }
            }
            if (PemCore.DEBUG) {
                debugLog.append("isValid Gps uid:").append(app.uid).append(", lastAudioTime:")
                        .append(app.lastAudioTime).append(" is not at gps navigation!").append("\n");
            }
        }
        return true;
    }

    @Override
    public List<String> getCustomWhitelist() {
        return customWhitelist;
    }

    /**
     * True only when the package's rule has type 106 and carries flag 37; a null package or rule
     * returns false.
     */
    private static boolean isRule106(State.PackageState pkg) {
        if (pkg != null) {
            AppRules.Rule rule = pkg.configItem;
            if (rule != null && rule.type == 106 && rule.hasFlag(37)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTimeTick(long now) {
        State.AppState current = State.CSTATE;
        AppState data = current.base.data;
        boolean[] active = data.activeFlags;
        data.seenFlags[4] = true;
        active[4] = true;
        current.bgSwitched = false;
        // A negative bgTime marks a pending state: -1000 posts message 11 with arg -1 after
        // config.bgDelay, -2000 posts it at once with arg -2, and other negative values, such as
        // the sentinel used by noteSendActivityExt, only log.
        if (State.PSTATE.base.data.bgTime < 0L) {
            if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", "uid:" + State.CSTATE.uid + " bgTime:" + State.PSTATE.base.data.bgTime);
            }
            State.AppState previous = State.PSTATE;
            if (-1000L == previous.base.data.bgTime && enabled) {
                Handler handler = this.handler;
                handler.sendMessageDelayed(handler.obtainMessage(11, -1, 0, previous), config.bgDelay);
            }
            previous = State.PSTATE;
            if (-2000L == previous.base.data.bgTime && enabled) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(11, -2, 0, previous));
            }
        }
        current = State.CSTATE;
        AppState currentData = current.base.data;
        // nextCheckTime moves forward even while disabled, so re-enabling does not trigger a burst
        // of checks. Only uids of 10000 and above, the Android application range, receive message
        // 13.
        if (now > currentData.nextCheckTime) {
            currentData.nextCheckTime = now + config.checkInterval;
            if (current.uid >= 10000 && enabled) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(13, current));
            }
        }
        if (State.CSTATE.base.data.pendingCount > 0) {
            PemUtils2.refreshState();
        }
        usageTracker.update();
    }

    /**
     * False only when the app's slot 4 is active while foreground checking is turned on.
     */
    private boolean canCheck(State.AppState app) {
        return !app.base.data.activeFlags[4] || !checkForeground;
    }

    /**
     * True only when the package's rule has type 108 and carries flag 60.
     */
    private static boolean isRule108(State.PackageState pkg) {
        if (pkg != null) {
            AppRules.Rule rule = pkg.configItem;
            if (rule != null && rule.type == 108 && rule.hasFlag(60)) {
                return true;
            }
        }
        return false;
    }

    @Override public void onAppStarted(StateBase.AppState astate) {
        State.AppState app = (State.AppState) astate;
        AppState pstate = app.base.data;

        // The gpsActive guard makes repeated starts count only once toward retryCount.
        if (pstate.supportFlags[3] && !pstate.gpsActive) {
            pstate.gpsActive = true;
            retryCount++;
            if (downloadMonitoring) {
                noteVivoResourceState(app.uid, 3, 1, 0L);
            }
        }
    }

    /**
     * A null list keeps the previous kill list, and the reply is 1 either way. Elements are read
     * with the Integer class loader and are not type-checked.
     */
    private boolean handleSetKillUid(Parcel reply, Parcel data) {
        List list = data.readArrayList(Integer.class.getClassLoader());
        if (list != null) {
            if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", "setKillUid size = " + list.size() + ", list = " + list);
            }
            killUids = list;
        }
        reply.writeInt(1);
        return true;
    }

    /**
     * Encodes a pause in bgTime through its sign. Type 1 negates a positive time (5000 becomes
     * -5000) and turns 0 into the -1234567 sentinel; any other type undoes this, turning -5000
     * back into 5000 and the sentinel into 0. Returns false only for an unknown uid.
     */
    private boolean noteSendActivityExt(int type, int uid) {
        State.AppState app = (State.AppState) StateBase.appStateMap.get(uid);
        if (app == null) {
            return false;
        }
        if (type == 1) {
            AppState data = app.base.data;
            long bgTime = data.bgTime;
            if (bgTime > 0L) {
                data.bgTime = -bgTime;
                if (PemCore.DEBUG) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + " bgTime from "
                            + -app.base.data.bgTime + " to " + app.base.data.bgTime + ", uid = " + app.uid);
                }
            } else if (bgTime == 0L) {
                data.bgTime = -1234567L;
                if (PemCore.DEBUG) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName
                            + " bgTime from 0 to -1234567, uid = " + app.uid);
                }
            } else if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + ", uid = " + app.uid
                        + " bgTime is " + app.base.data.bgTime + ", so no change!");
            }
        } else {
            AppState data = app.base.data;
            long bgTime = data.bgTime;
            // The sentinel must be tested before the general negative case, or it would turn into
            // 1234567 instead of 0.
            if (bgTime == -1234567L) {
                data.bgTime = 0L;
                if (PemCore.DEBUG) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName
                            + " bgTime from -1234567 to 0, uid = " + app.uid);
                }
            } else if (bgTime < -1L) {
                data.bgTime = -bgTime;
                if (PemCore.DEBUG) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + " bgTime from "
                            + -app.base.data.bgTime + " to " + app.base.data.bgTime + ", uid = " + app.uid);
                }
            }
        }
        return true;
    }

    private void updateKillUid(AppStats stats, int id, StringBuilder sb) {
        if (killUids == null) {
            return;
        }
        // Integer.valueOf selects the remove(Object) overload, so the uid is removed as a value
        // rather than used as a list index.
        killUids.remove (Integer.valueOf (stats.state.uid));
        if (PemCore.DEBUG) {
            sb.append("mKillUid size = " + killUids.size() + "\n");
        }

        // Setting the list to null once it is empty makes later calls return early, before uidMap
        // is touched.
        if (killUids.size() == 0) {
            killUids = null;
        }

        if (null == uidMap) {
            uidMap = new SparseArray<Integer>();
        }

        // Set uid kill flag and make sure it is killed.
        if (id == 1) {
            uidMap.put(stats.state.uid, 1);
        } else if (id == 2) {
            uidMap.put(stats.state.uid, 0);
            pendingEvents.add(stats);
        }
    }

    @Override
    public void onStateEnter(State.AppState app, int token) {
        if (downloadMonitoring) {
            noteVivoResourceState(app.uid, 10, 1, token);
        }
    }

    @Override
    public void onIntPair(int key, int value) {
        if (3 == key && 0 < value) {
            ProcessTrace.traceEnabled = true;
            mediaVolumeOn = true;
        }
    }

    @Override
    public void onPackageAdded(StateBase.PackageState pkg) {
        if (null != cpuTracker && 1 == StateBase.T_CAMERA_APP) {
            cpuTracker.reset();
        }
    }

    @Override
    public void onProcessStateChanged(State.ProcessState pstate) {
        if (null != cpuTracker) {
            cpuTracker.onProcessState(pstate);
        }
    }

    @Override
    public void onStateSwap(State.PackageState oldPkg, State.PackageState newPkg) {
        // Hands the old package to message 20 with arg1 0 and arg2 1, and drops the swap while
        // disabled.
        if (enabled) {
            handler.sendMessage(handler.obtainMessage(20,
                    0, 1, oldPkg));
        }
    }

    /**
     * Writes uid, cpu power and idle time of every app; absent or foreground apps are written as -1.
     */
    @Override
    public void writeAppStats(Parcel dest, long now) {
        // The three lists stay index-aligned because each loop pass appends exactly one value to
        // each of them.
        List<Integer> uids = new ArrayList<>();
        List<Double> cpus = new ArrayList<>();
        List<Long> idles = new ArrayList<>();

        for (Iterator it = StateBase.appStateMap.values().iterator(); it.hasNext(); ) {
            State.AppState app = (State.AppState) it.next();
            if (null == app || app.isForeground) {
                uids.add(-1);
                cpus.add((double) 0);
                idles.add((long) 0);
                continue;
            }
            uids.add(app.uid);
            cpus.add(app.base.data.stats.cpuPower2);
            idles.add(app.base.data.stats.idleSince);
        }

        int counter = uids.size();
        int[] rawUids = new int[counter];
        double[] rawCpus = new double[counter];
        long[] rawIdles = new long[counter];
        for (int index = 0; index < counter; index++) {
            rawUids[index] = uids.get(index);
            rawCpus[index] = cpus.get(index);
            rawIdles[index] = idles.get(index);
        }

        // The reader must follow this order exactly: count, uid array, cpu array, the 123 marker,
        // then the idle array.
        dest.writeInt(counter);
        dest.writeIntArray(rawUids);
        dest.writeDoubleArray(rawCpus);
        dest.writeInt(123);
        dest.writeLongArray(rawIdles);
    }

    /**
     * Returns the accumulated time plus the running span when flag 3 is set and a start mark
     * exists. For example, 4000 accumulated, a mark at 10000 and when = 13000 give 7000. A null
     * app gives 0.
     */
    private long getBgTime(State.AppState app, long when) {
        if (null == app) {
            return 0;
        }
        long bgTime = 0;

        if (app.flags[3] > 0
                && app.startMarkTime != 0) {
            bgTime += when - app.startMarkTime;
        }

        return bgTime + app.accumulatedTime;
    }

    /**
     * Joins the pids as "12,34" in map iteration order; an empty map, or one holding only null
     * records, yields the string "null".
     */
    private String formatPids(State.AppState app) {
        if (null == app.pidMap
                || app.pidMap.size() == 0) {
            return "null";
        }

        String pidStr = null;
        for (Map.Entry<Integer, StateBase.PidRecord> entry: app.pidMap.entrySet()) {
            StateBase.PidRecord pd = entry.getValue();
            if (null == pd) {
                continue;
            }

            if (null == pidStr) {
                pidStr = "" + pd.pid;
            } else {
                pidStr += "," + pd.pid;
            }
        }

        if (null != pidStr) {
            return pidStr;
        }

        return "null";
    }

    @Override
    public void onPackageRemoved(State.PackageState pkg) {
        // A new PowerConfig is assigned here, so any config the package already had is discarded
        // before flag 2 is set.
        if (alarmAppNames.contains(pkg.packageName)) {
            pkg.app.base.data.powerConfig = new PowerConfig();
            pkg.app.base.data.powerConfig.flags |= 2;
            if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", pkg.packageName + ", uid = " + pkg.app.uid
                        + ", white = " + pkg.app.base.data.powerConfig.flags);
            }
        }

        AppConfig ac = appConfigs.get(pkg.packageName);
        if (null != ac && (ac.level < 3
                || ac.mode == 0)) {
            // An existing config, such as the one just made for an alarm app, is reused so that
            // its flags survive.
            if (null == pkg.app.base.data.powerConfig) {
                pkg.app.base.data.powerConfig = new PowerConfig();
            }
            PowerConfig pc = pkg.app.base.data.powerConfig;
            // Hourly maxima become per-second limits: a maxPower of 7200 gives a cpuLimit of 2.0.
            pc.cpuLimit = ac.maxPower / 3600.0;
            pc.drainLimit = ac.maxPower2 / 3600.0;
            if (ac.mode == 0) {
                pc.flags |= 1;
            }
            pkg.app.base.data.powerConfig.appConfig = ac;

            if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", pkg.packageName + ", uid = " + pkg.app.uid
                        + ", name = " + ac.label + ", level = " + ac.level
                        + ", white = " + pkg.app.base.data.powerConfig.flags
                        + ", maxpower = " + ac.maxPower
                        + ", maxpoweroff = " + ac.maxPower2);
            }
        }

        // The parent gets the same PowerConfig object, so any later change to its flags affects
        // both packages.
        StateBase.PackageState parent = pkg.parent;
        if (parent != null) {
            ((State.PackageState) parent).app.base.data.powerConfig = pkg.app.base.data.powerConfig;
        }

        // Since paroled has just been set to true, both frozen features are switched off here; any
        // failure while setting the property or toggling the monitor is ignored.
        if (pkg.app.parole) {
            PemCore.paroled = true;
            try {
                SystemProperties.set("persist.sys.pem.parole", "1");
                if (config.frozenControl) {
                    FrozenMonitor.getInstance()
                        .setEnable(!PemCore.paroled);
                    FrozenMonitor.getInstance()
                        .setQuickFrozenEnable(!PemCore.paroled,
                                config.quickFrozenMs);
                }
            } catch (Exception e) {}
            if (PemCore.DEBUG) {
                VLog.v("PowerMonitor", "note an app installed: "
                        + pkg.app.processName);
            }
        }

        if (PemCore.customized && null != customWhitelist
                && customWhitelist.contains(pkg.packageName)) {
            pkg.app.base.data.fgChanged = true;
            pkg.app.base.data.flagged = true;
        }

        // Packages can also qualify through isSpecialFlagged, but only on devices without cgroup
        // freezing, and only frozen-able packages are recorded in autoStartPkgs.
        boolean frozenAble = (null != pkg.app.base.data.powerConfig
                && (pkg.app.base.data.powerConfig.flags & 1) > 0);
        boolean specified = !PemUtils2.cgroupFreezeSupported
                && isSpecialFlagged(pkg);
        if (config.frozenControl && (frozenAble || specified)) {
            if (frozenAble) {
                synchronized (autoStartPkgs) {
                    autoStartPkgs.put(pkg.packageName, true);
                }
            }
            // Removing the pending message first means a burst of packages produces a single
            // message 35, sent 10 seconds after the last one.
            handler.removeMessages(35);
            handler.sendMessageDelayed(handler
                    .obtainMessage(35, Integer.valueOf(2)), 10000L);
        }

        scheduleMessage38();
        scheduleMessage43();
        scheduleMessage49();
    }

    /**
     * Mirrors getBgTime using the tracking counters: trackTime plus the open span since trackStart
     * while trackCount is positive.
     */
    private long getFgTime(State.AppState app, long when) {
        if (app == null) {
            return 0;
        }
        long fgTime = 0;

        if (app.trackCount > 0
                && app.trackStart != 0) {
            fgTime += when - app.trackStart;
        }

        return fgTime + app.trackTime;
    }
}
