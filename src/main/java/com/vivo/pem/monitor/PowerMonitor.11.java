/*
 * Tracks per-uid power, network traffic and package flag state for the PEM monitor, and forwards
 * selected state changes to a remote binder as one-way transactions. Network byte counts are added
 * onto each app state's record, either from the qtaguid proc file on SDK 28 and below or from a
 * NetworkStats snapshot fetched by reflection. Those totals are then turned into period or recent
 * deltas. Power values and last-foreground times arrive in a parcel and are stored on the same
 * per-uid records, which getBgPower later copies into a reply parcel. Package state changes pick
 * flags from the Defaults tables, and frozen-list updates post handler messages. The handler is
 * used without a null check in updateFrozenBlackList, while the binder calls return quietly when
 * no binder is set.
 */
package com.vivo.pem.monitor;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.NetworkStats;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.ServiceManager;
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
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.category.model.AppCategory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libcore.io.IoUtils;

import vivo.util.VLog;

/**
 * Per-uid data lives in the shared StateBase.appStates map, keyed by uid. Missing entries are
 * created through State.obtainAppState rather than skipped, so any uid seen in a stats source or
 * parcel gains a state entry.
 */
public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener,
        AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener,
        StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener,
        FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

    /**
     * Carries messages 25, 35 and 37 posted by onActiveChanged and updateFrozenBlackList.
     * onActiveChanged checks it for null; updateFrozenBlackList does not.
     */
    MessageHandler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Reused across calls: readFromParcel clears it before appending, so it only ever holds the
     * log of the latest parcel read.
     */
    private StringBuilder logBuilder = new StringBuilder();

    public Defaults config = new Defaults();

    private SettingsObserver settingsObserver;

    private INetworkManagementService networkManager = null;

    private INetworkStatsService networkStatsService = null;

    private static Method reflectMethod;

    private BatteryStats batteryStats;

    private long bootTimeMs;

    private long lastBlackTime;

    private long lastAlarmTime;

    private long lastCheckTime2;

    private long lastAudioTime2;

    private long lastReportTime;

    private double drainRate;

    private Map<String, Boolean> appStates2 = new HashMap<>();

    private Map<String, Boolean> frozenFlags = new HashMap<>();

    private Map<String, Boolean> alarmFlags = new HashMap<>();

    private Map<String, Boolean> frozenBlackMap = new HashMap<>();

    /**
     * Maps a package name to the last enabled value passed to updateFrozenBlackList. It is guarded
     * by synchronizing on the map itself, and a repeated value does not post message 35 again.
     */
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();

    private final List<AppStats> pendingEvents = new ArrayList<>();

    private List<PemCore.AppCpuRecord> configList = null;

    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();

    private boolean enabled2 = false;

    private SparseArray<Integer> uidMap = null;

    private int killCount = 0;

    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");

    /**
     * Target of the one-way transactions 1 and 6. While it is null, noteVivoResourceState and
     * noteRmsFreezeState return without sending anything.
     */
    IBinder binder = null;

    /**
     * Evaluated once at class load: "com.vivo.sps" if the system property sys.sps.version is above
     * 0, otherwise "com.vivo.abe". A missing property reads as 0.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static double accumulatedPower = 0.0;

    private static double threshold = 30.0;

    private static Map<String, AppConfig> appConfigs = new HashMap<>();

    /**
     * Holds the last raw counter list read by readProcCounters for each id, as the baseline for
     * the next read's differences.
     */
    private static Map<Integer, List<Long>> uidTimes;

    /**
     * Registered elsewhere on a handler. Every change notification, including self-caused ones,
     * triggers a whitelist reload.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.reloadWhitelist();
        }
    }

    /**
     * New instances start at level 3 and policy 1, with both thresholds at -1.0 and no key or
     * value.
     */
    public static class AppConfig {
        public int level;
        public int policy;
        public double lowThreshold;
        public double highThreshold;
        String key;
        String value;

        public AppConfig() {
            this.level = 3;
            this.policy = 1;
            this.lowThreshold = -1.0;
            this.highThreshold = -1.0;
            this.key = null;
            this.value = null;
        }
    }

    public static class CpuIdleConfig {
        public int cpuIdleCount;
        public int cpuIdleThreshold;
        public int cpuIdleCountThreshold;
        public boolean cpuIdleKill;

        public CpuIdleConfig() {
            this.cpuIdleCount = 0;
            this.cpuIdleThreshold = 15;
            this.cpuIdleCountThreshold = 5;
            this.cpuIdleKill = false;
        }

        /**
         * Produces one newline-terminated line, e.g. "mCpuIdleKill:  false,mCpuIdleCnt:
         * 0,mCpuIdleTrd: 15,mCpuIdleCntTrd: 5" for the defaults.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mCpuIdleKill:  ");
            builder.append(this.cpuIdleKill);
            builder.append(",mCpuIdleCnt: ");
            builder.append(this.cpuIdleCount);
            builder.append(",mCpuIdleTrd: ");
            builder.append(this.cpuIdleThreshold);
            builder.append(",mCpuIdleCntTrd: ");
            builder.append(this.cpuIdleCountThreshold);
            builder.append("\n");

            return builder.toString();
        }
    }

    public static class KillPolicy {
        public int killRule;
        public long triggerTime;
        public UidStats killDetail;

        public boolean killEnabled;

        /**
         * Defaults to rule -1, a 20000 ms trigger time and killing disabled. killDetail points at
         * the shared Defaults.defaultStats object, not a fresh copy.
         */
        public KillPolicy() {
            this.killRule = -1;
            this.triggerTime = 20000L;
            this.killDetail = Defaults.defaultStats;
            this.killEnabled = false;
        }
    }

    public static final class UidStats {
        public int type;
        public int count;
        public int level;
        public int limit;
        public long timestamp;
        public byte firstFlag;
        public byte secondFlag;
        public byte thirdFlag;
        public byte fourthFlag;

        public UidStats(int type) {
            this.count = 0;
            this.level = 0;
            this.limit = 0;
            this.timestamp = 0L;
            this.firstFlag = 0;
            this.secondFlag = 0;
            this.thirdFlag = 0;
            this.fourthFlag = 0;
            this.type = type;
        }

        /**
         * Copies type, level, limit and the four flag bytes, but count and timestamp start at
         * zero, so a copy acts as a fresh counter with the same settings.
         */
        public UidStats(UidStats other) {
            this.count = 0;
            this.level = 0;
            this.limit = 0;
            this.timestamp = 0L;
            this.firstFlag = 0;
            this.secondFlag = 0;
            this.thirdFlag = 0;
            this.fourthFlag = 0;
            this.type = other.type;
            this.level = other.level;
            this.firstFlag = other.firstFlag;
            this.secondFlag = other.secondFlag;
            this.thirdFlag = other.thirdFlag;
            this.fourthFlag = other.fourthFlag;
            this.limit = other.limit;
        }
    }

    public static class Sample {
        public long time;
        public double value;
        public long duration;

        public Sample(long time, double value, long duration) {
            this.time = time;
            this.value = value;
            this.duration = duration;
        }
    }

    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

    /**
     * Synchronized on this monitor, so concurrent refreshes cannot interleave their additions to
     * rxTotal. Each call adds the current cumulative byte counts onto rxTotal, turns them into a
     * delta and resets rxTotal to 0, so the next call starts its sum from scratch.
     */
    public void updateNetworkStats(boolean delta) {
        synchronized (this) {
            if (PemCore.sdkVersion <= 28) {
                FileInputStream stream = null;
                InputStreamReader streamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    // Lines are space-separated. Token 2 is the tag, token 3 the uid, and tokens 5
                    // and 7 are the two byte counts that are summed.
                    stream = new FileInputStream("/proc/net/xt_qtaguid/stats");
                    streamReader = new InputStreamReader(stream, "UTF-8");
                    bufferedReader = new BufferedReader(streamReader);
                    // skip the header line
                    bufferedReader.readLine();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        String[] tokens = line.split(" ");
                        // only the untagged (tag 0x0) totals per uid are counted
                        if ("0x0".equals(tokens[2])) {
                            // A uid with several untagged rows, for example one per interface,
                            // gets all of them added into the same rxTotal.
                            long bytes = Long.parseLong(tokens[7]) + Long.parseLong(tokens[5]);
                            int uid = Integer.parseInt(tokens[3]);
                            State.AppState appState = (State.AppState) StateBase.appStates.get(uid);
                            if (appState == null) {
                                appState = State.obtainAppState(uid, null, true);
                            }
                            // obtainAppState may still give null for this uid, in which case its
                            // bytes are dropped.
                            if (appState == null) {
                                continue;
                            }
                            appState.base.record.stats.rxTotal += bytes;
                        }
                    }
                } catch (Exception e) {
                    // Any parse or I/O error ends the read early. Uids already processed keep
                    // their additions and the delta step below still runs.
                    VLog.e("PowerMonitor", "updateRxBytes:", e);
                } finally {
                    IoUtils.closeQuietly(bufferedReader);
                    IoUtils.closeQuietly(streamReader);
                    IoUtils.closeQuietly(stream);
                }
            } else {
                try {
                    NetworkStats stats;
                    // The NetworkStats source is picked by SDK level. Either way the method is
                    // looked up by reflection once and cached in the static reflectMethod, so
                    // later calls skip the lookup.
                    if (PemCore.sdkVersion >= 30) {
                        networkStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService("netstats"));
                        Class<?> stubClass = Class.forName("android.net.INetworkStatsService$Stub");
                        if (reflectMethod == null) {
                            stubClass.getMethods();
                            reflectMethod = stubClass.getMethod("getDetailedUidStats", String[].class);
                        }
                        if (reflectMethod != null) {
                            // The String[] parameter gets a null array, passed inside an Object[]
                            // so that reflection does not treat null as the whole argument list.
                            stats = (NetworkStats) reflectMethod.invoke(networkStatsService, new Object[]{null});
                        } else {
                            stats = null;
                        }
                    } else {
                        networkManager = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
                        Class<?> stubClass = Class.forName("android.os.INetworkManagementService$Stub");
                        if (reflectMethod == null) {
                            reflectMethod = stubClass.getMethod("getNetworkStatsDetail");
                        }
                        if (reflectMethod != null) {
                            stats = (NetworkStats) reflectMethod.invoke(networkManager);
                        } else {
                            stats = null;
                        }
                    }
                    if (stats != null) {
                        int size = stats.size();
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "updateRxBytes, size = " + size);
                        }
                        NetworkStats.Entry entry = null;
                        for (int i = 0; i < size; i++) {
                            // The same Entry object is passed back in and refilled on each index
                            // instead of allocating a new entry per row.
                            entry = stats.getValues(i, entry);
                            int uid = entry.uid;
                            State.AppState appState = (State.AppState) StateBase.appStates.get(uid);
                            if (appState == null) {
                                appState = State.obtainAppState(uid, null, true);
                            }
                            if (appState != null) {
                                // Received and sent bytes are added together, so the figure is
                                // total traffic although the fields are named rx.
                                appState.base.record.stats.rxTotal += entry.rxBytes + entry.txBytes;
                            }
                        }
                    } else if (PemCore.isAndroid9) {
                        VLog.v("pem", "updateRxBytes, networkStats null");
                    }
                } catch (InvocationTargetException e) {
                    VLog.e("pem", "updateRxBytes fail", e);
                } catch (Exception e) {
                    VLog.e("pem", "updateRxBytes fail", e);
                }
            }
            // Delta mode sets the period figure from the last period baseline. Example: rxTotal
            // 5000 with lastPeriodRxTotal 3000 gives periodRxBytes 2000, and 5000 becomes the new
            // baseline.
            if (delta) {
                for (StateBase.AppState state : StateBase.appStates.values()) {
                    if (state == null) {
                        continue;
                    }
                    State.AppState appState = (State.AppState) state;
                    appState.base.record.stats.periodRxBytes = appState.base.record.stats.rxTotal - appState.base.record.stats.lastPeriodRxTotal;
                    appState.base.record.stats.lastPeriodRxTotal = appState.base.record.stats.rxTotal;
                    appState.base.record.stats.rxTotal = 0L;
                }
            } else {
                for (StateBase.AppState state : StateBase.appStates.values()) {
                    if (state == null) {
                        continue;
                    }
                    State.AppState appState = (State.AppState) state;
                    // A uid with no bytes this round gets a recent value of 0 and keeps its old
                    // baseline, so a missing read does not produce a large negative delta.
                    // Example: rxTotal 800 with lastRecentRxTotal 500 gives recentRxBytes 300.
                    if (appState.base.record.stats.rxTotal <= 0L) {
                        appState.base.record.stats.recentRxBytes = 0L;
                    } else {
                        appState.base.record.stats.recentRxBytes = appState.base.record.stats.rxTotal - appState.base.record.stats.lastRecentRxTotal;
                        appState.base.record.stats.lastRecentRxTotal = appState.base.record.stats.rxTotal;
                    }
                    appState.base.record.stats.rxTotal = 0L;
                }
            }
        }
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        int length = parcel.readInt();
        int[] powerSets = parcel.createIntArray();
        double[] powerValue = parcel.createDoubleArray();
        if (powerSets == null || powerValue == null) {
            if (PemCore.isAndroid9) {
                VLog.e("PowerMonitor", "readSummaryFromParcelLocked uid == null or power == null!");
            }
            return;
        } else if (length != powerSets.length || length != powerValue.length) {
            if (PemCore.isAndroid9) {
                VLog.e("PowerMonitor", "readSummaryFromParcelLocked length error, NU = " + length + ", uid.length = " + powerSets.length + ", power.length = " + powerValue.length);
            }
            return;
        } else {
            logBuilder.setLength(0);
            for (int i = 0; i < length; i++) {
                // Entries with zero or negative power, or a uid of 0 or less, are skipped, so an
                // earlier stored power for that uid stays in place.
                if (powerValue[i] > 0.0d && powerSets[i] > 0) {
                    State.AppState appState = (State.AppState) StateBase.appStates.get(powerSets[i]);
                    if (appState == null) {
                        appState = State.obtainAppState(powerSets[i], null, false);
                    }
                    appState.base.record.stats.power = powerValue[i];
                    if (PemCore.isAndroid9) {
                        logBuilder.append("readParcel uid = ").append(powerSets[i]).append(", power = ").append(powerValue[i]).append("\n");
                    }
                }
            }
            int format = parcel.readInt();
            if (123 == format) {
                long[] lastFrontTimes = parcel.createLongArray();
                // A missing or short time array sets length to 0, which skips the loop. Powers
                // stored above are kept.
                if (lastFrontTimes == null || lastFrontTimes.length < length) {
                    if (PemCore.isAndroid9) {
                        VLog.e("PowerMonitor", "readSummaryFromParcelLocked lastFrontTime length error, NU = " + length);
                    }
                    lastFrontTimes = new long[0];
                    length = 0;
                }
                for (int i2 = 0; i2 < length; i2++) {
                    if (lastFrontTimes[i2] > 0 && powerSets[i2] > 0) {
                        State.AppState appState2 = (State.AppState) StateBase.appStates.get(powerSets[i2]);
                        if (appState2 == null) {
                            appState2 = State.obtainAppState(powerSets[i2], null, false);
                        }
                        appState2.base.record.stats.lastFrontTime = lastFrontTimes[i2];
                        if (PemCore.isAndroid9) {
                            logBuilder.append("readParcel uid = ").append(powerSets[i2]).append(", lastFrontTime = ").append(lastFrontTimes[i2]).append("\n");
                        }
                    }
                }
            }
            // The collected log is only handed to the dump helper when the isAndroid9 flag is set;
            // otherwise the text built above is simply left in the buffer.
            if (PemCore.isAndroid9) {
                PemUtils2.instance2.appendDump(logBuilder, "PowerMonitor");
                return;
            }
            return;
        }
    }

    @Override
    public void onActiveChanged(boolean active) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(25);
        }
        if (!active) {
            Handler delayedHandler = this.handler;
            if (delayedHandler != null) {
                delayedHandler.sendMessageDelayed(delayedHandler.obtainMessage(25), 10000L);
            }
        }
    }

    // value format: "type,subType;type,subType;..."
    private void parseNoNotiDownloads(String key, String value) {
        ArrayList<int[]> list = new ArrayList<>();
        try {
            String[] entries = value.split(";");
            if (entries != null) {
                for (String entry : entries) {
                    if (entry != null) {
                        String[] pair = entry.split(",");
                        if (pair != null && pair.length == 2) {
                            int type = Integer.parseInt(pair[0]);
                            int subType = Integer.parseInt(pair[1]);
                            list.add(new int[]{type, subType});
                            if (PemCore.isAndroid9) {
                                VLog.i("PowerMonitor", "No-Noti download, type = " + type + ", subType = " + subType);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A bad number stops parsing at that point, but the pairs parsed before it are still
            // published below, replacing the whole previous list.
            VLog.e("PowerMonitor", "parser error key = " + key + " value = " + value, e);
        }
        // The shared list is cleared and refilled under its own lock, so readers that lock it see
        // either the old set or the new one.
        synchronized (Defaults.noNotiDownloads) {
            Defaults.noNotiDownloads.clear();
            Defaults.noNotiDownloads.addAll(list);
        }
        onNoNotiDownloadsChanged();
    }

    @Override
    public void onPackageStateChanged(StateBase.PackageState state, StateBase.Transition transition) {
        State.PackageState pkg = (State.PackageState) state;
        updateAppEntry(pkg);
        // For a non-system uid whose state actually changed, flags equal to Defaults.systemFlags
        // are put back to the defaults and the method ends. This reset is not passed to
        // applyFlags.
        if (transition != null && transition.from.state != transition.to.state && pkg.configItem.uid != 1000) {
            AppRecord record = pkg.app.base.record;
            if (record.flags == Defaults.systemFlags) {
                record.flags = Defaults.defaultFlags;
                return;
            }
        }
        // Uid 1000 is always unmarked, and is given the system flags only if it still holds the
        // default flags.
        if (pkg.configItem.uid == 1000) {
            AppRecord record = pkg.app.base.record;
            record.marked = false;
            if (record.flags == Defaults.defaultFlags) {
                record.flags = Defaults.systemFlags;
                applyFlags(pkg.packageName, record.flags);
            }
        }
        String type = String.valueOf(pkg.configItem.type);
        // Type keys are the decimal string of the type, e.g. type 7 looks up "7".
        if (Defaults.typeFlags.containsKey(type)) {
            AppRecord record = pkg.app.base.record;
            if (record.flags == Defaults.defaultFlags) {
                record.flags = Defaults.typeFlags.get(type);
                applyFlags(pkg.packageName, pkg.app.base.record.flags);
            }
        }
        int[] subTypes = pkg.configItem.subTypes;
        if (subTypes == null) {
            return;
        }
        // only the first sub type with configured flags is applied
        for (int subType : subTypes) {
            String subTypeKey = String.valueOf(subType);
            if (!Defaults.subTypeFlags.containsKey(subTypeKey)) {
                continue;
            }
            AppRecord record = pkg.app.base.record;
            if (record.flags == Defaults.defaultFlags) {
                record.flags = Defaults.subTypeFlags.get(subTypeKey);
                applyFlags(pkg.packageName, pkg.app.base.record.flags);
            }
            break;
        }
    }

    /**
     * Matches a pair when the type equals the package type and the sub type is present or is -1,
     * which acts as a wildcard. Example: [3,-1] matches any package of type 3. A pair whose first
     * value equals the package uid also matches. Skipped packages never match.
     */
    private boolean matchesNoNotiDownload(State.PackageState pkg, ArrayList<int[]> list) {
        if (list != null && pkg != null && pkg.configItem != null && !pkg.skipped) {
            for (int[] pair : list) {
                if (pair != null && pair.length == 2) {
                    int type = pair[0];
                    int subType = pair[1];
                    AppCategory.Entry item = pkg.configItem;
                    if (item.type == type && (item.hasSubType(subType) || subType == -1)) {
                        return true;
                    }
                    if (pkg.configItem.uid == type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes uid, what, state and bgCallTime, in that order, as a one-way transaction with code 1
     * and no reply parcel. Failures are only logged, and the data parcel is always recycled.
     */
    public void noteVivoResourceState(int uid, int what, int state, long bgCallTime) {
        if (this.binder == null) {
            return;
        }
        
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(uid);
            data.writeInt(what);
            data.writeInt(state);
            data.writeLong(bgCallTime);

            this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "noteVivoResourceService uid = " + uid + ", what = " + what + ", state = " + state);
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "noteVivoResourceService error:", e);
        } finally {
            data.recycle();
        }
    }

    /**
     * True only for category type 112 entries that list sub type 64. A null package or a missing
     * config item gives false.
     */
    static boolean isSpecialFlagged(State.PackageState pkg) {
        if (pkg != null && pkg.configItem != null && pkg.configItem.type == 112 && pkg.configItem.hasSubType(64)) {
            return true;
        }
        return false;
    }

    // Reads "key value" lines and returns the differences to the values of the previous read for this id.
    private List<Long> readProcCounters(String path, int id) {
        List<Long> uidtimeList = new ArrayList<>(32);
        if (path == null || "".equals(path)) {
            // A null or empty path gives an empty list without touching the stored baseline.
            return uidtimeList;
        }
        try (final FileInputStream fileInputStream = new FileInputStream(path)) {
            byte[] buffer = new byte[512];
            int read = -1;
            boolean isValid = false;
            long value = 0;
            while (true) {
                read = fileInputStream.read(buffer);
                for (int i2 = 0; i2 < read; i2++) {
                    if (buffer[i2] == 32) {
                        isValid = true;
                    } else if (buffer[i2] == 10) {
                        uidtimeList.add(value);
                        isValid = false;
                        value = 0;
                    } else if (isValid) {
                        value = ((buffer[i2] - 48) + (value * 10));
                    }
                }
                // A short read marks end of file, and -1 at end of stream also counts as short. On
                // the first read for an id the raw values are stored and returned. Later reads
                // return differences. Example: previous [100,50] and current [130,70] give
                // [30,20].
                if (read < 512) {
                    List<Long> previous = uidTimes.get(id);
                    if (previous != null) {
                        List<Long> slotList = new ArrayList<>(uidtimeList.size());
                        for (int i3 = 0; i3 < uidtimeList.size(); i3++) {
                            long totalTimeDiff = uidtimeList.get(i3) - previous.get(i3);
                            // A negative difference, for example after a counter reset, returns
                            // the raw values and leaves the old baseline stored.
                            if (totalTimeDiff < 0) {
                                return uidtimeList;
                            }
                            slotList.add(i3, totalTimeDiff);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", slotList.toString());
                        }
                        uidTimes.put(id, uidtimeList);
                        return slotList;
                    }
                    uidTimes.put(id, uidtimeList);
                    return uidtimeList;
                }
            }   
        } catch (Exception e) {
            VLog.e("PowerMonitor", "readFile error: " + path, e);
            return uidtimeList;
        }
    }

    /**
     * Sends uid and the long value as a one-way transaction with code 6. Errors are logged and the
     * parcel is recycled.
     */
    private void noteRmsFreezeState(int uid, long what) {
        if (this.binder == null) {
            return;
        }

        Parcel data = Parcel.obtain();
        try {
            data.writeInt(uid);
            data.writeLong(what);

            this.binder.transact(6, data, null, IBinder.FLAG_ONEWAY);
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "noteRmsFreezeState uid = " + uid);
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "noteRmsFreezeState error:", e);
        } finally {
            data.recycle();
        }
    }

    private void updateFrozenBlackList(int xused, String pkgName, long mtimeXused) {
        // Only runs while freezing is enabled and xused is 0 or 1 or larger. Only exactly 1 counts
        // as enabled.
        if (this.config.frozenEnabled && xused >= 0) {
            boolean wasEnable = xused == 1;
            // Any earlier message 37 for this package is removed first, so at most one timer per
            // package is pending.
            this.handler.removeMessages(37, pkgName);
            if (wasEnable) {
                // mtimeXused is an absolute elapsedRealtime value, so the delay is the time left
                // until then. A past time gives a negative delay, which Handler treats as 0, so
                // the message runs at once.
                long delay = mtimeXused - SystemClock.elapsedRealtime();
                Message message = Message.obtain(this.handler, 37, pkgName);
                this.handler.sendMessageDelayed(message, delay);
            }
            synchronized (this.audioWhiteMap) {
                if (this.audioWhiteMap.containsKey(pkgName)) {
                    Boolean containValue = this.audioWhiteMap.get(pkgName);
                    if (containValue != null && wasEnable == containValue) {
                        if (PemCore.isAndroid9) {
                            VLog.i("PowerMonitor", "value not changed, pkgName = " + pkgName + ", curValue = " + containValue);
                        }
                        // An unchanged value returns early without posting message 35, though the
                        // timer above has already been reset.
                        return;
                    }
                }
                this.audioWhiteMap.put(pkgName, wasEnable);
                if (PemCore.isAndroid9) {
                    VLog.i("PowerMonitor", "updateFrozenBlackListForNoKill, pkgName = " + pkgName + ", value = " + wasEnable);
                }
            }
            // Posted after the map update and outside its lock.
            this.handler.sendEmptyMessage(35);
        }
    }

    /**
     * Request layout: an int array of uids, then an int count that must equal the array length. On
     * a match the reply is 1 followed by one power per uid. Example: uids [1000,10050] with count
     * 2 give two doubles. Otherwise the reply is 0 followed by a null double array.
     */
    private boolean getBgPower(Parcel reply, Parcel data) {
        int[] uid = data.createIntArray();
        int count = data.readInt();
        double[] point = null;
        if (uid != null && count >= 0 && count == uid.length) {
            point = new double[count];
        }
        if (uid == null || point == null || uid.length != point.length) {
            reply.writeInt(0);
            if (PemCore.isAndroid9) {
                VLog.e("PowerMonitor", "getBgPower uid or power is null, so return false");
            }
        } else {
            for (int i = 0; i < uid.length; i++) {
                State.AppState appState = (State.AppState) StateBase.appStates.get(uid[i]);
                if (appState == null) {
                    // A uid with no app state reports 0.0 power instead of creating a state entry.
                    point[i] = 0.0d;
                } else {
                    point[i] = appState.base.record.stats.power;
                }
            }
            reply.writeInt(1);
        }
        reply.writeDoubleArray(point);
        // Always reports true. Whether the request was valid is only conveyed by the 0 or 1
        // written to the reply.
        return true;
    }
}
