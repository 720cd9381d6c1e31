package com.vivo.pem.monitor;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.NetworkStats;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.SparseArray;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.PemListProvider;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.alarm.SafeJsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import android.os.SystemClock;
import android.os.Parcel;
import com.vivo.pem.core.alarm.AlarmFacade;
import android.os.Message;
import android.net.NetworkInfo;
import android.media.AudioSystem;
import android.database.Cursor;
import android.content.ComponentName;
import org.json.JSONObject;
import org.json.JSONException;
import libcore.io.IoUtils;
import java.util.LinkedHashMap;
import java.util.Date;
import java.util.Calendar;
import java.math.BigDecimal;
import java.lang.reflect.InvocationTargetException;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.io.BufferedReader;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.category.ConfigProvider;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.alarm.VirtualDisplayUtils;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.FrozenManager;
import com.vivo.pem.core.alarm.ForceStopUtils;
import com.vivo.pem.core.alarm.AlarmControl;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.AppKiller;
import com.vivo.pem.ModuleRegistry;
import com.android.internal.os.PowerProfile;
import android.provider.Settings;
import android.os.Looper;
import android.os.IDeviceIdleController;
import android.os.HandlerThread;
import android.os.Bundle;
import android.net.TrafficStats;
import android.net.ConnectivityManager;
import android.content.ContentResolver;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, PemListProvider,
        PriorityListener, PackageListener {
    public static final String servicePackage; // abe or sps
    private static final String[] categoryNames = {"Record", "Audio", "Media", "Gps", "LockUid", "Download", "Wallpaper", "ScreenOn", "FloatWindow", "Mute"};
    private static double accumulatedPower = 0;
    private static Map<Integer, List<Long>> uidTimes;
    private static double threshold = 30.0;
    private static double powerFloor = 16.0;
    private static Method reflectMethod;
    private List<String> customWhitelist;
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    static {
        // A missing or zero sys.sps.version property falls back to "com.vivo.abe"; any positive
        // value selects "com.vivo.sps". This is fixed once when the class loads.
        servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    }
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1;
        public double maxPower2 = -1;
        String pkgName = null;
        String label = null;
    }
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    public static boolean debugMode = false;
    private double criticalPower;
    private double cpuPowerFactor, drainRate;
    private long lastCheckTime2, lastAudioTime, elapsedMicros, audioFactor;
    private long downloadRate;
    private INetworkManagementService networkService;
    private Method vivoStatsMethod;
    private Method frozenPackageMethod;
    private boolean needKill;
    private long lastBlackTime;
    private State.AppState currentState;
    private long lastCheckTime, lastAudioTime2, lastAlarmTime;
    private PowerManager.WakeLock wakeLock;
    private long bootTimeMs;
    private BatteryStats lastBatteryStats, batteryStats;
    MessageHandler handler;
    private Map<String, Boolean> appStates2 = new HashMap<>();
    private ArrayList<State.AppState> compressList = new ArrayList<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    /**
     * reportFrozenBlackList locks on this map and on the next three, so each must keep one
     * instance for its whole life.
     */
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartMap = new HashMap<>();
    /**
     * These three maps are final because reportUncheckedLists locks on them; reassigning one would
     * split the lock between old and new readers.
     */
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();
    public Defaults config = new Defaults();
    int currentLevel = -1;
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private ProcessTrace cpuTracker = null;
    private final List<AppStats> appStatsList = new ArrayList<>();
    private final List<AppStats> pendingStatsList = new ArrayList<>();
    private final List<State.AppState> stateList = new ArrayList<>();
    private int maxCount = 20;
    boolean ready = false;
    private boolean pending = false;
    private boolean active = true;
    private boolean waiting = false;
    private boolean allowed = true;
    private List<Integer> uidList = null;
    private SparseArray<Integer> uidMap = null;
    private int sendCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    private AppStats currentStats;

    private long lastRealtime;
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private int checkIntervalSec = 20;
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean checkPending = false;
    private int killCount = 0;

    private final List<AppStats> pendingEvents = new ArrayList<>();

    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private boolean enabled2 = false;

    private static final String TAG = "PowerMonitor";
    private final List<AppStats> activeRequests = new ArrayList<>();

    private final List<State.AppState> appStates = new ArrayList<>();
    private boolean started = false;
    private List<PemCore.AppCpuRecord> configList = null;
    private boolean registered = false;
    private List<Integer> killUids = null;
    private long lastElapsedMicros;
    private long lastRealtimeMs;
    private boolean enabledFlag = true;
    private int pendingCount = 0;
    int currentIndex = -1;
    private boolean checkForeground = false;
    private boolean paused = false;
    private StringBuilder debugLog = new StringBuilder();
    private ProcessCompressor usageTracker = ProcessCompressor.getInstance();
    /** Whether the device is currently moving. */
    private boolean moving = true;
    private long kbNet;
    /**
     * Debounces message 38: each call cancels the pending one and re-arms it 10 s out, so a burst
     * of calls yields a single message 10 s after the last call. When messages are disabled or
     * there is no handler yet, the request is dropped, not queued.
     */
    private void scheduleMessage38() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(38);
            handler.sendEmptyMessageDelayed(38, 10000);
        }
    }

    /**
     * Compacts three flag maps and pushes each to FrozenMonitor. Only entries whose value is true
     * survive (a null value counts as false). The audio map goes to the audio list, the download
     * map to the exclude list, and the GPS map to the check list.
     */
    private void reportUncheckedLists() {
        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "Uncheck audio list:");
        Map<String, Boolean> pkgMap = new HashMap<>();
        ArrayList<String> pkgList = new ArrayList<>();
        synchronized (alarmWhiteMap) {
            for (Map.Entry<String, Boolean> entry : alarmWhiteMap.entrySet()) {
                boolean flag = false;
                if (entry != null) flag = entry.getValue() == null ? false : entry.getValue().booleanValue();
                if (flag) {
                    pkgMap.put(entry.getKey(), true);
                    pkgList.add(entry.getKey());
                    if (PemCore.isAndroid9) VLog.v("PowerMonitor", "pkgName = " + entry.getKey());
                }
            }
            // Rebuilt inside the same lock, so a reader holding this lock never sees the map empty
            // between clear and putAll.
            alarmWhiteMap.clear();
            alarmWhiteMap.putAll(pkgMap);
        }
        FrozenMonitor.getInstance().setAudioList(pkgList);
        // The scratch map and list are reused for the next category, so they are emptied here
        // before being filled again.
        pkgMap.clear();
        pkgList.clear();

        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "Uncheck download list:");
        synchronized (alarmWhitelist) {
            for (Map.Entry<String, Boolean> entry : alarmWhitelist.entrySet()) {
                boolean flag = false;
                if (entry != null) flag = entry.getValue() == null ? false : entry.getValue().booleanValue();
                if (flag) {
                    pkgMap.put(entry.getKey(), true);
                    pkgList.add(entry.getKey());
                    if (PemCore.isAndroid9) VLog.v("PowerMonitor", "pkgName = " + entry.getKey());
                }
            }
            alarmWhitelist.clear();
            alarmWhitelist.putAll(pkgMap);
        }
        FrozenMonitor.getInstance().setDownloadList(pkgList);
        pkgMap.clear();
        pkgList.clear();

        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "Check GPS list:");
        synchronized (gpsMap) {
            for (Map.Entry<String, Boolean> entry : gpsMap.entrySet()) {
                boolean flag = false;
                if (entry != null) flag = entry.getValue() == null ? false : entry.getValue().booleanValue();
                if (flag) {
                    pkgMap.put(entry.getKey(), true);
                    pkgList.add(entry.getKey());
                    if (PemCore.isAndroid9) VLog.v("PowerMonitor", "pkgName = " + entry.getKey());
                }
            }

            // Beyond the flagged GPS entries, any process currently navigating or playing audio is
            // added. It is also written back into gpsMap as true, so it stays in the check list on
            // later passes even after it stops.
            for (StateBase.AppState ai : StateBase.AS.values()) {
                if (ai == null) continue;
                for (Map.Entry<String, StateBase.PackageState> inter : ai.serviceMap.entrySet()) {
                    State.PackageState tmpNode = (State.PackageState) inter.getValue();
                    if (tmpNode == null) continue;
                    // A package with several processes is added only once; the list check keeps
                    // the result free of duplicates.
                    if (pkgList.contains(tmpNode.packageName) == false) {
                        if (isRule106(tmpNode) || isRule108(tmpNode)) {
                            pkgMap.put(tmpNode.packageName, true);
                            pkgList.add(tmpNode.packageName);
                            if (PemCore.isAndroid9) VLog.v("PowerMonitor", "pkgName = " + inter.getKey());
                        }
                    }
                }
            }

            gpsMap.clear();
            gpsMap.putAll(pkgMap);
        }
        FrozenMonitor.getInstance().setNavigationList(pkgList);
    }

    /**
     * Sends FrozenMonitor the packages that have flag 1, each with its history as a double array.
     * A package whose history cannot be read stays in the list but gets no entry in the map, so
     * the receiver sees a name without period data.
     */
    private void reportUnfreezePeriodList() {
        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "Unfreeze period list:");
        ArrayList<String> pkgList = new ArrayList<>();
        for (StateBase.AppState ai : StateBase.AS.values()) {
            if (ai == null) continue;
            for (Map.Entry<String, StateBase.PackageState> inter : ai.serviceMap.entrySet()) {
                State.PackageState state = (State.PackageState) inter.getValue();
                if (state == null) continue;
                if (pkgList.contains(state.packageName) == false) {
                    if (hasFlag(state, 1)) {
                        pkgList.add(state.packageName);
                        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "pkgName = " + inter.getKey());
                    }
                }
            }
        }

        Map<String, double[]> data = new HashMap<>();
        for (String item : pkgList) {
            // Empty names are skipped here, but they still remain in pkgList as sent.
            if (TextUtils.isEmpty(item)) continue;
            State.PackageState pkgState = PemUtils2.findAppState(item);
            if (pkgState == null) continue;
            try {
                // History values are widened to double in order. For example, a two-element
                // history of 30 and 60 becomes {30.0, 60.0}.
                int size = pkgState.appState.dr.levelRule.freezePeriods.size();
                double[] period = new double[size];
                for (int i = 0; i < size; i++) {
                    period[i] = pkgState.appState.dr.levelRule.freezePeriods.get(i).doubleValue();
                }
                data.put(item, period);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FrozenMonitor.getInstance().setUnfreezePeriod(pkgList, data);
    }

    public static final class AppStats {
        public long bgTime, bgTime2;
        public long alarmTime, netBytes, idleSince;
        public long mobileBytes;
        public long flashlightTime, audioTime, audioTime2;
        public long bluetoothTime, wakeTime, cameraTime;
        public long cpuTime, freezeCount, lastAudio;
        public int uid;
        public double cpuPower;
        public double cpuPower2 = 0;
        public long idleSince2 = 0;
        public boolean isForeground = false;
        public boolean gpsKill = false, gpsKill2 = false;
        public long kbNet, audioTotal, gpsTotal, wakeLockTotal, packets, mobilePackets, installTime, netCount;
        public long rxTotal, lastPeriodRxTotal, recentRxBytes, lastRecentRxTotal, periodRxBytes;
        public double totalPower;
        public boolean isKilled, flagged, frequentEvents, noForceFreeze, notKill;
        public State.AppState state;

        AppStats(State.AppState _state) {
            state = _state;
        }
    }


    /**
     * Per-uid counters and byte-sized flags.
     */
    public static final class UidStats {
        public int uid, count=0, alarmCount = 0, flags = 0;
        public long timeStamp = 0;
        public byte batteryFlag = 0, flagB = 0, chargeFlag = 0;
        public byte broadcastLevel = 0;

        public UidStats(int _uid) {
            uid = _uid;
        }

        /**
         * Copies the flag and alarm fields only. count and timeStamp are not copied, so they start
         * at 0 in the copy.
         */
        public UidStats(UidStats stats) {
            uid = stats.uid;
            alarmCount = stats.alarmCount;
            batteryFlag = stats.batteryFlag;
            flagB = stats.flagB;
            chargeFlag = stats.chargeFlag;
            broadcastLevel = stats.broadcastLevel;
            flags = stats.flags;
        }
    }

    public static class Sample {
        public long time, elapsed;
        public double value;

        public Sample(long _time, double _value, long _elapsed) {
            this.time = _time;
            this.value = _value;
            this.elapsed = _elapsed;
        }
    }

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double _factor) {
            factor = _factor;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int _count) {
            count = _count;
        }
    }

    /**
     * Builds the frozen black list from process state, then the high-power and no-kill maps, and
     * optionally the custom whitelist. Branch order gives the precedence: the special flag (only
     * without cgroup freezing), then flag 128, then the active-and-flagged test. States at level 3
     * or above that match neither flag leave their existing entry as it is.
     */
    private void reportFrozenBlackList() {
        ArrayList<String> arrayList = new ArrayList<>();
        Map<String, Boolean> refreshMap = new HashMap<>();
        Map<String, Boolean> hpMap = new HashMap<>();
        Map<String, Boolean> noKillMap = new HashMap<>();
        for (StateBase.AppState ai : StateBase.AS.values()) {
            if (ai == null) continue;
            for (Map.Entry<String, StateBase.PackageState> inter : ai.serviceMap.entrySet()) {
                State.PackageState state = (State.PackageState) inter.getValue();
                if (state == null) continue;
                if (state.info == null) continue;
                if (!PemUtils2.supportCgroupFreeze && isSpecialFlagged(state)) {
                    synchronized (frozenBlackMap) {
                        // Forcing level 3 means that later passes never reach the level-below-3
                        // branch for this app, so its entry is not removed by that branch.
                        state.appState.dr.levelRule.level = 3;
                        frozenBlackMap.put(state.packageName, true);
                    }
                } else if (hasFlag(state, 128)) {
                    synchronized (frozenBlackMap) {
                        frozenBlackMap.put(state.packageName, true);
                    }
                } else if (state.appState.dr.levelRule.level < 3) {
                    synchronized (frozenBlackMap) {
                        boolean flagged = state.appState.dr.levelRule.active && state.appState.dr.levelRule.flagged;
                        if (flagged) {
                            frozenBlackMap.put(state.packageName, true);
                        } else {
                            // A state below level 3 that is no longer active or flagged drops off
                            // the black list.
                            if (frozenBlackMap.containsKey(state.packageName)) {
                                frozenBlackMap.remove(state.packageName);
                            }
                        }
                    }
                }
            }
        }
        synchronized (frozenBlackMap) {
            for (Map.Entry<String, Boolean> e : frozenBlackMap.entrySet()) {
                if (e != null && e.getValue().booleanValue()) {
                    arrayList.add(e.getKey());
                    refreshMap.put(e.getKey(), true);
                    if (PemCore.isAndroid9) VLog.d("PowerMonitor", "update pem config frozen black app add : " + e.getKey());
                }
            }
            // Only true entries survive the rebuild, so false entries are purged here.
            frozenBlackMap.clear();
            frozenBlackMap.putAll(refreshMap);
        }
        // The same package can be appended by more than one map, so arrayList may hold duplicates.
        synchronized (autoStartPkgs) {
            for (Map.Entry<String, Boolean> e : autoStartPkgs.entrySet()) {
                if (e != null && e.getValue().booleanValue()) {
                    arrayList.add(e.getKey());
                    hpMap.put(e.getKey(), true);
                    if (PemCore.isAndroid9) VLog.d("PowerMonitor", "update high power frozen black app add : " + e.getKey());
                }
            }
            autoStartPkgs.clear();
            autoStartPkgs.putAll(hpMap);
        }
        synchronized (audioWhiteMap) {
            for (Map.Entry<String, Boolean> e : audioWhiteMap.entrySet()) {
                if (e != null && e.getValue().booleanValue()) {
                    arrayList.add(e.getKey());
                    noKillMap.put(e.getKey(), true);
                    if (PemCore.isAndroid9) VLog.d("PowerMonitor", "update no kill frozen black app add : " + e.getKey());
                }
            }
            audioWhiteMap.clear();
            audioWhiteMap.putAll(noKillMap);
        }

        // The custom whitelist is only merged while PemCore.customized is set and the list is non-empty.
        if (PemCore.customized && customWhitelist != null && !customWhitelist.isEmpty()) {
            arrayList.addAll(customWhitelist);
        }
        // In qf mode only the auto-start packages that are in none of the lists above are sent, as
        // the check list, and the exclude list built above is not sent at all. Outside qf mode the
        // combined list is sent as the exclude list.
        if (config.frozenEnableFlag) {
            ArrayList<String> whitelist = new ArrayList<>();
            Map<String, Boolean> whitelistMap = new HashMap<>();
            synchronized (autoStartMap) {
                for (Map.Entry<String, Boolean> e : autoStartMap.entrySet()) {
                    if (e != null && e.getValue().booleanValue()) {
                        whitelist.add(e.getKey());
                        whitelistMap.put(e.getKey(), true);
                        if (PemCore.isAndroid9) VLog.d("PowerMonitor", "update qf white list app add, pkg = " + e.getKey());
                    }
                }
                autoStartMap.clear();
                autoStartMap.putAll(whitelistMap);
            }
            // removeAll drops every occurrence, so duplicates in arrayList do no harm here.
            whitelist.removeAll(arrayList);
            FrozenMonitor.getInstance().setFrozenWhitelist(whitelist);
        } else {
            FrozenMonitor.getInstance().setFrozenBlacklist(arrayList);
        }
    }

    private void scheduleMessage35() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(35);
            handler.sendEmptyMessageDelayed(35, 10000);
        }
    }

    private void scheduleMessage48() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(48);
            handler.sendEmptyMessageDelayed(48, 10000);
        }
    }

    private void scheduleMessage42() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(42);
            handler.sendEmptyMessageDelayed(42, 10000);
        }
    }

    private void scheduleMessage50() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(50);
            handler.sendEmptyMessageDelayed(50, 10000);
        }
    }

    private void scheduleMessage49() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(49);
            handler.sendEmptyMessageDelayed(49, 10000);
        }
    }

    private void scheduleMessage41() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(41);
            handler.sendEmptyMessageDelayed(41, 10000);
        }
    }

    private void scheduleMessage43() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(43);
            handler.sendEmptyMessageDelayed(43, 10000);
        }
    }

    private void scheduleMessage51() {
        if (config.frozenEnableFlag == false) return;
        if (handler != null) {
            handler.removeMessages(51);
            handler.sendEmptyMessageDelayed(51, 10000);
        }
    }

    /**
     * Sums mobile-data traffic per package for system-uid sockets and records, per package, the
     * change since the last pass. Both the service handle and the hidden method are looked up once
     * and cached in fields.
     */
    private void updateSysProcNetStats() {

        // get vivoGetNetworkStats
        try {
            if (networkService == null) {
                networkService = INetworkManagementService.Stub
                        .asInterface(ServiceManager.getService("network_management"));
            }

            if (vivoStatsMethod == null) {
                vivoStatsMethod = Class.forName("android.os.INetworkManagementService$Stub").getMethod("vivoGetNetworkStatsUidDetailWithPackInfo", int.class);
            }

            if (networkService == null || vivoStatsMethod == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "can not reflect vivoGetNetworkStats method,ret");
                }
                return;
            }

            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "get reflect vivoGetNetworkStats method success");
            }

            // The method is called with the system uid, so only system-uid traffic is returned.
            NetworkStats snapshot = (NetworkStats) vivoStatsMethod.invoke(networkService, android.os.Process.SYSTEM_UID);

            if (snapshot == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "snapshot is null , ret");
                }
                return;
            }

            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "   " + snapshot.getElapsedRealtime() + " " + snapshot.internalSize());
            }

            // get PackageManager
            if (PowerMonitor.this.installedApps == null) {
                // The installed-app list is fetched once and reused. Nothing in this method
                // refreshes it, so apps installed later are not matched.
                PowerMonitor.this.installedApps = PemCore.appContext.getPackageManager().getInstalledApplications(0);
            }

            if (PowerMonitor.this.installedApps == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "can not obtain installPackage,ret");
                }
                return;
            }

            // network Stats to packageStats
            int size = snapshot.size();
            NetworkStats.Entry entry = null;
            Map<String, Long> netStats = new HashMap<>();
            long netTraffic = 0;
            String pkg = null;

            for (int i = 0; i < size; i++) {
                // getValues fills the same Entry object on each call, so fields must be read
                // before the next iteration.
                entry = snapshot.getValues(i, entry);
                // Only rmnet_data interfaces are counted; traffic on other interfaces is ignored.
                if (entry.iface.startsWith("rmnet_data")) {

                    Class<?> mEntryClass = Class.forName("android.net.NetworkStats$Entry");
                    if (mEntryClass == null) {
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", " reflect entry class failed,ret");
                        }
                        return;
                    }

                    Field packintField = mEntryClass.getField("packInfo");

                    String pack = (String) packintField.get(entry);

                    // One entry without package info aborts the whole pass. Because the registry
                    // is only written after this loop, no partial totals are stored.
                    if (pack == null) {
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", " pack is null, ret");
                        }
                        return;
                    }

                    // rx and tx are summed into one figure. Several entries that map to the same
                    // package accumulate, for example 1200 + 800 gives 2000.
                    netTraffic = entry.rxBytes + entry.txBytes;
                    pkg = findMatchingPackage(PowerMonitor.this.installedApps, pack);
                    if (netStats.containsKey(pkg)) {
                        netStats.put(pkg, netStats.get(pkg) + netTraffic);
                    } else {
                        netStats.put(pkg, netTraffic);
                    }
                }
            }

            // packageStats set to packageList
            Iterator<Map.Entry<String, Long>> iterator = netStats.entrySet().iterator();
            Map.Entry<String, Long> tmpStat;

            while (iterator.hasNext()) {
                tmpStat = iterator.next();

                String mPckName = tmpStat.getKey();
                long tmp = tmpStat.getValue();
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "Key = " + tmpStat.getKey() + ", Value = " + tmpStat.getValue());
                }

                if (StateBase.sysProcList == null) {
                    StateBase.sysProcList = new ArrayList<StateBase.ProcUsage>();
                }

                if (StateBase.sysProcList != null) {
                    boolean find = false;

                    for (int i = 0; i < StateBase.sysProcList.size(); i++) {
                        StateBase.ProcUsage sysProc = StateBase.sysProcList.get(i);
                        if (sysProc != null && sysProc.name.equals(mPckName)) {
                            // thisData is the change since the previous pass. For example, a total
                            // of 5000 followed by 7000 gives 2000. The value comes out negative if
                            // the new total is lower than the stored one.
                            sysProc.thisData = tmp - sysProc.total;
                            sysProc.total = tmp;
                            find = true;
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", "   find and update " + sysProc.toString());
                            }
                            break;
                        }
                    }
                    // The first sighting of a package creates a new record instead of computing a
                    // delta.
                    if (!find) {
                        StateBase.ProcUsage sysProc = new StateBase.ProcUsage(mPckName, tmp, tmp, 0);
                        StateBase.sysProcList.add(sysProc);
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "   addNewData " + sysProc.toString());
                        }
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", " sysProcList is null, err!");
                    }
                }
            }

        } catch (Exception e) {
            VLog.e("PowerMonitor", "exception In sysProcTransDectect " + e.toString());
        }
    }

    /**
     * Sends uidMap as indexed extras: "size", then "uid0".."uidN-1" and "kill0".."killN-1", so
     * receivers must read size first. uidMap must be non-null on entry, and it is consumed: it is
     * set to null after the send. An empty map sends nothing and is left in place.
     */
    private void sendKillBroadcast() {
        int size = uidMap.size();
        if (size == 0) return;
        Intent intent = new Intent("action.vivo.pem.killsend");
        if (PemCore.isAndroid9) {
            // The log buffer is reset and dumped only when debug logging applies. Otherwise it is
            // left untouched.
            logBuilder.setLength(0);
        }
        intent.putExtra("size", size);

        for (int i = 0; i < size; i++) {
            int uid = uidMap.keyAt(i);
            int kill = uidMap.valueAt(i);
            intent.putExtra("uid" + i, uid);
            intent.putExtra("kill" + i, kill);
            if (PemCore.isAndroid9) {
                logBuilder.append("mKillSend uid = ").append(uid).append(", kill = ").append(kill).append("\n");
            }
        }
        if (PemCore.isAndroid9) {
            logBuilder.append("sendBroadcast action.vivo.pem.killsend size = ").append(size).append("\n");
        }
        // Sent to all users, and only receivers holding the pem broadcast permission get it.
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        uidMap = null;
        if (PemCore.isAndroid9) PemUtils2.INSTANCE.appendDump(logBuilder, "PowerMonitor");
    }

    private SettingsObserver settingsObserver;
    private boolean idleFlag = false;
    private boolean netToggled = false;
    public boolean downloadMonitoring = false;
    IBinder binder = null;
    private double psmLevel = 0.7;
    private boolean ccuEnabled = false;
    private Map<String, String> labelMap = new HashMap<>();
    private List<ApplicationInfo> installedApps = null;
    private PowerManager powerManager = null;
    private Map<String, Double> drainMap = new HashMap<>();
    private FrozenMonitor batchFilter = FrozenMonitor.getInstance();
    private int retryCount = 0;
    private boolean firstRun = true;
    private long lastRunTime = -1L;
    private int checkCount = 0;
    private final Runnable noKillResetTask = new FreezeTask(this);
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);
    private List<State.AppState> pendingStates = new ArrayList<>();
    private final SafeJsonObject timerHelper = new SafeJsonObject();

    /**
     * Re-reads the sleep white power setting on any change, ignoring selfChange. It runs on the
     * handler passed in.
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


    private void updateSleepWhitePower() {
        String[] columns = new String[]{"pkgname"};
        Cursor cursor = null;
        try {
            logBuilder.setLength(0);
            cursor = PemCore.appContext.getContentResolver().query(speedUpWhitelistUri, columns, null, null, null);
            if (cursor != null) {
                alarmAppNames.clear();
                // Bit 0x2 of whiteFlags marks a sleep-whitelisted app
                for (StateBase.AppState info : StateBase.AS.values()) {
                    State.AppState as = (State.AppState) info;
                    if (as != null && as.dr.levelRule.powerConfig != null) {
                        as.dr.levelRule.powerConfig.flags = as.dr.levelRule.powerConfig.flags & 0xfffd;
                        if (as.dr.levelRule.powerConfig.flags == 0 && (as.dr.levelRule.powerConfig.appConfig == null || as.dr.levelRule.powerConfig.appConfig.level > 2)) {
                            as.dr.levelRule.powerConfig = null;
                        }
                    }
                }
                while (cursor.moveToNext()) {
                    for (int i = 0; i < columns.length; i++) {
                        String pkgName = cursor.getString(i);
                        if (pkgName != null) {
                            alarmAppNames.add(pkgName);
                            State.PackageState packageState = PemUtils2.findAppState(pkgName);
                            if (packageState != null) {
                                if (packageState.appState.dr.levelRule.powerConfig == null) {
                                    packageState.appState.dr.levelRule.powerConfig = new PowerConfig();
                                }
                                packageState.appState.dr.levelRule.powerConfig.flags = packageState.appState.dr.levelRule.powerConfig.flags | 2;
                                if (packageState.parent != null) {
                                    ((State.PackageState) packageState.parent).appState.dr.levelRule.powerConfig = packageState.appState.dr.levelRule.powerConfig;
                                }
                                if (PemCore.isAndroid9) {
                                    logBuilder.append(pkgName).append(" is sleep white app, uid = ").append(packageState.appState.uid).append(", white = ").append(packageState.appState.dr.levelRule.powerConfig.flags).append("\n");
                                }
                            }
                        }
                    }
                }
            } else if (PemCore.isAndroid9) {
                logBuilder.append("updateSleepWhitePower, no data exists ! ").append("\n");
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "updateSleepWhitePower error:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (PemCore.isAndroid9) {
            PemUtils2.INSTANCE.appendDump(logBuilder, "PowerMonitor");
        }
    }

    private void scheduleCheckMessage() {
        if (config.frozenEnableFlag) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(40);
                this.handler.sendEmptyMessageDelayed(40, 10000);
            }
        }
    }

    private void init() {
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        if (!this.enabled) {
            State.PackageState packageState = PemUtils2.findAppState("com.vivo.hybrid");
            StateBase.AppState appInfo = packageState == null ? null : packageState.appState;
            if (appInfo != null) {
                State.VIVOHYBRID_UID = appInfo.uid;
            }
            try {
                if (this.wakeLock == null) {
                    this.wakeLock = ((PowerManager) PemCore.appContext.getSystemService("power")).newWakeLock(1, "PowerMonitor");
                }
                AlarmControl.init();
                if (this.currentState == null) {
                    this.currentState = (State.AppState) StateBase.AS.get(0);
                }
                if (this.currentStats == null) {
                    this.currentStats = new AppStats(this.currentState);
                }
                this.controlHelper.init();
                this.handler.sendEmptyMessageDelayed(12, StateBase.WALL_UID > 0 ? 0 : 30000);
                AlarmFacade.setDailyAlarm(true, 9529, this, 0);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setCbgAlarm for init");
                }
                this.cpuTracker.init();
                ContentResolver resolver = PemCore.appContext.getContentResolver();
                if (this.settingsObserver == null) {
                    this.settingsObserver = new SettingsObserver(this.handler);
                    if (PemCore.sdkVersion >= 24) {
                        this.speedUpWhitelistUri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
                    }
                    if (!PemCore.enabledByDefault) {
                        this.speedUpWhitelistUri = Uri.parse("content://com.android.launcher.speedup.provider/speedupwhitelist");
                    }
                    resolver.registerContentObserver(this.speedUpWhitelistUri, true, this.settingsObserver);
                }
                if (this.config.rmsSupported) {
                    connectRms(0);
                }
                updateSleepWhitePower();
                checkNetwork();
                double battCapacity = new PowerProfile(PemCore.appContext).getAveragePower("battery.capacity");
                accumulatedPower = ((battCapacity / 100.0d) * 70.0d) / 100.0d;
                accumulatedPower = Math.max(powerFloor, accumulatedPower);
                accumulatedPower = Math.min(threshold, accumulatedPower);
                if (battCapacity > 3800.0d) {
                    this.checkIntervalSec = 15;
                }
                SystemProperties.set("persist.vivo.lowerPowerLevel", String.valueOf(this.checkIntervalSec));
                FrozenMonitor.getInstance().setEnable(this.config.frozenEnable > 0);
                if (this.config.compress) {
                    ProcessCompressor.getInstance().start();
                }
                this.handler.sendMessageDelayed(this.handler.obtainMessage(21, 0, this.config.frozenVmr ? 1 : 0), 5000);
                this.handler.sendEmptyMessage(23);
                this.handler.sendEmptyMessageDelayed(27, 50);
                this.handler.sendEmptyMessageDelayed(28, 100);
                postDelayedCheck();
                if (this.config.frozenEnableFlag && !PemCore.screenOn) {
                    FrozenMonitor.getInstance().setQuickFrozenEnable(true, this.config.quickFrozenMode);
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(35, Integer.valueOf(3)), 1000);
                    this.handler.sendEmptyMessageDelayed(38, 1000);
                    this.handler.sendEmptyMessageDelayed(40, 1000);
                    this.handler.sendEmptyMessageDelayed(41, 1000);
                    this.handler.sendEmptyMessageDelayed(42, 1000);
                    this.handler.sendEmptyMessageDelayed(43, 1000);
                    this.handler.sendEmptyMessageDelayed(48, 1000);
                    this.handler.sendEmptyMessageDelayed(49, 1000);
                    this.handler.sendEmptyMessageDelayed(50, 1000);
                    this.handler.sendEmptyMessageDelayed(51, 1000);
                }
                if (this.config.enableGms) {
                    BaseMonitor m = MonitorRegistry.monitors.get("gms");
                    if (m != null) {
                        m.doWhich(115, null, this);
                    }
                }
                this.enabled = true;
                if (this.downloadMonitoring) {
                    noteRmsFreezeState(android.os.Process.myUid(), 0L);
                }
                if (PemCore.isAndroid9) {
                    String str = "PowerMonitor";
                    StringBuilder sb = new StringBuilder();
                    sb.append("init PPP CP = ");
                    sb.append(Defaults.powerLevels[0].factor * 3600.0d);
                    sb.append(", PCP = ");
                    sb.append(Defaults.powerLevels[1].factor * 3600.0d);
                    sb.append(", SCP = ");
                    sb.append(Defaults.powerLevels[5].factor * 3600.0d);
                    sb.append(", SPCP = ");
                    sb.append(Defaults.powerLevels[6].factor * 3600.0d);
                    sb.append(", HP = ");
                    sb.append(Defaults.powerLevels[2].factor * 3600.0d);
                    sb.append(", PHP = ");
                    sb.append(Defaults.powerLevels[3].factor * 3600.0d);
                    sb.append(", FP = ");
                    sb.append(Defaults.powerLevels[4].factor * 3600.0d);
                    sb.append(" battCapacity: ");
                    sb.append(battCapacity);
                    VLog.v(str, sb.toString());
                }
                if (PemCore.isAndroid9) {
                    String str2 = "PowerMonitor";
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("init POWER_CPU = ");
                    sb2.append(this.config.cpuThreshold);
                    sb2.append(", POWER_WAKE = ");
                    sb2.append(this.config.wakeThreshold);
                    sb2.append(", POWER_MOBILE = ");
                    sb2.append(this.config.mobileThreshold);
                    sb2.append(", POWER_WIFI = ");
                    sb2.append(this.config.wifiThreshold);
                    sb2.append(", POWER_GPS = ");
                    sb2.append(this.config.gpsThreshold);
                    sb2.append(", POWER_AUDIO = ");
                    sb2.append(this.config.audioThreshold);
                    sb2.append(", AlarmType = ");
                    sb2.append(this.config.alarmType);
                    sb2.append(", enableGMS: ");
                    sb2.append(this.config.enableGms);
                    VLog.v(str2, sb2.toString());
                }
                if (PemCore.isAndroid9) {
                    String str3 = "PowerMonitor";
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("init GAMEHANGPOWER = ");
                    sb3.append(this.config.gameHang);
                    VLog.v(str3, sb3.toString());
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "PowerMonitor init OK, mCompressEnable: " + this.config.compress);
                }
            } catch (Exception e) {
                this.handler.sendEmptyMessageDelayed(0, 30000L);
                VLog.e("PowerMonitor", "PowerMonitor init error:", e);
            }
        }
    }

    @Override
    public boolean doWhich(int arg1, Object arg2, Object arg3) {
        if (arg3 == null) {
            return false;
        }
        switch (arg1) {
            case 4:
                return getBgPower((Parcel) arg2, (Parcel) arg3);
            case 17:
                return setAppTimer(((Integer) arg2).intValue(), ((Integer) arg3).intValue());
            case 18:
                return noteSendActivityExt(((Integer) arg2).intValue(), ((Integer) arg3).intValue());
            case 102:
                return handleSetKillUid((Parcel) arg2, (Parcel) arg3);
            case 103:
                if (this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(18, 0, 0, arg3));
                }
                break;
            case 104:
                if (((Integer) arg3).intValue() == 1) {
                    this.ccuEnabled = true;
                    Defaults.currentLevel.factor = this.psmLevel;
                } else {
                    this.ccuEnabled = false;
                    Defaults.currentLevel.factor = 1.0d;
                }
                if (PemCore.isAndroid9) {
                    String str = "PowerMonitor";
                    StringBuilder sb = new StringBuilder();
                    sb.append("notePsmState in PowerMonitor arg = ");
                    sb.append(arg3);
                    sb.append(",mConfig.mCurrentLevel.value= ");
                    sb.append(Defaults.currentLevel.factor);
                    VLog.d(str, sb.toString());
                }
                break;
            case 106:
                return handleSetNoKillApp((Parcel) arg2, (Parcel) arg3);
            case 114: {
                if (PemCore.locked) {
                    if (!StateBase.BATTERY) {
                        return false;
                    }
                } else if (!this.config.enableGms) {
                    return false;
                }
                State.AppState as = (State.AppState) arg3;
                if (as != null && as.gmsPending && this.handler != null) {
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(24, 0, 0, arg3), 2000);
                    as.gmsPending = false;
                }
                break;
            }
            case 125: {
                ArrayList list = (ArrayList) arg3;
                if (list != null && list.size() > 0 && this.handler != null) {
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(26, ((Integer) arg2).intValue(), 0, list), 10000);
                }
                break;
            }
            case 134: {
                State.AppState as = (State.AppState) arg3;
                if (as != null && this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(33, as));
                }
                break;
            }
            case 135:
                if (this.config.frozenEnableFlag && (arg3 instanceof ArrayList)) {
                    FrozenMonitor.getInstance().setBinderProxyList((ArrayList) arg3);
                }
                break;
            case 136:
                if (arg3 instanceof AppStats) {
                    if (this.handler != null) {
                        StateBase.AppState appInfo = ((AppStats) arg3).state;
                        this.handler.sendMessage(this.handler.obtainMessage(44, appInfo.uid, 0, appInfo.packageName));
                    }
                }
                break;
            case 138:
                boolean noEvent = arg3 instanceof Boolean ? ((Boolean) arg3).booleanValue() : false;
                if (!this.config.frozenEnableFlag || noEvent) {
                    if (this.handler != null) {
                        this.handler.sendEmptyMessage(47);
                    }
                }
                break;
            case 139:
                scheduleMessage35();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public String[] getBroadcastActions(int signal) {
        return new String[]{"android.intent.action.TIME_SET", "com.vivo.abe.malice.update.all", "com.vivo.abe.malice.update.id", "android.net.conn.CONNECTIVITY_CHANGE", "vivo.app.action.POLICY_MANAGER_STATE_CHANGED"};
    }

    @Override
    public void noteBatteryState() {
        if (this.enabled && !State.VS_VERSION) {
            if (StateBase.BATTERY) {
                this.handler.sendEmptyMessage(5);
            } else {
                this.handler.sendEmptyMessage(4);
            }
        }
    }

    @Override
    public void noteBroadcast(String action, Intent intent) {
        int networkType;
        if ("android.intent.action.TIME_SET".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "noteTimeChanged");
            }
            if (this.enabled) {
                this.handler.sendEmptyMessage(16);
            }
        } else if ("com.vivo.abe.malice.update.all".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "broadcast com.vivo.abe.malice.update.all");
            }
            this.killCount = 0;
            if (this.handler.hasMessages(34)) {
                this.handler.removeMessages(34);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "get broadcast so remove MSG_GET_ABECONFIG_SELF ");
                }
            }
            this.handler.post(new AppKillTask(null));
            double whitePower = (double) intent.getIntExtra("abe_systemapp_maxpower", -1);
            if (whitePower > 0.0d) {
                PowerConfig.POWER_FACTOR = whitePower / 3600.0d;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "broadcast whitePower = " + whitePower);
                }
            }
        } else if ("com.vivo.abe.malice.update.id".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "broadcast com.vivo.abe.malice.update.id");
            }
            this.killCount = 0;
            this.handler.post(new AppKillTask(intent.getIntegerArrayListExtra("abe_malice_id_list")));
            double whitePower2 = (double) intent.getIntExtra("abe_systemapp_maxpower", -1);
            if (whitePower2 > 0.0d) {
                PowerConfig.POWER_FACTOR = whitePower2 / 3600.0d;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "broadcast whitePower = " + whitePower2);
                }
            }
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            networkType = intent.getIntExtra("networkType", -1);
            this.idleFlag = false;
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtra("networkInfo", null);
            if (networkType == 1 && networkInfo != null && networkInfo.isConnected()) {
                this.idleFlag = true;
                this.netToggled = false;
            }
            if (networkInfo == null || networkInfo.isConnected()) {
                StateBase.CONNECT_NETWORK = true;
            } else {
                StateBase.CONNECT_NETWORK = false;
            }
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "the current available network is " + StateBase.CONNECT_NETWORK + ", the available wifi is  " + this.idleFlag);
            }
        } else if ("vivo.app.action.POLICY_MANAGER_STATE_CHANGED".equals(action)) {
            if (PemCore.customized) {
                this.handler.sendEmptyMessage(32);
            }
        }
    }

    @Override
    public void noteScreenState() {
        if (StateBase.SCREEN) {
            this.screenOn = true;
            Defaults.powerLevels[4] = new DoubleValue(this.config.ffpowerFactor);
            AlarmFacade.cancelAlarm(3, 9530, this);
            this.handler.sendEmptyMessage(45);
            if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "SCREEN ON, change the ffpower to " + this.config.ffpowerFactor);
            }
        } else {
            Defaults.powerLevels[4] = new DoubleValue(this.config.ffpowerHigh);
            AlarmFacade.cancelAlarm(3, 9530, this);
            scheduleAlarm(9530);
            this.handler.sendEmptyMessage(46);
            if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "SCREEN OFF, change the ffpower to " + this.config.ffpowerHigh);
            }
        }
        if (this.enabled) {
            this.cpuTracker.noteScreenOn();
            this.handler.sendEmptyMessage(7);
        }
    }

    /**
     * Each bit of flags is checked on its own, so one call can start several of the steps below.
     * Steps that need the handler do nothing while it is null.
     */
    @Override
    public void noteUpdateConfig(boolean disable, int flags){
        if ((flags & 1) > 0) {
            ProcessTrace tracker = this.cpuTracker;
            if (tracker != null) {
                tracker.init();
            }
        }
        if ((flags & 8) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                // Unlike the other bits, nothing pending is removed here, so each call queues
                // another message. It carries the notifyEnabled value read at send time, 1 or 0,
                // in arg2.
                handler.sendMessageDelayed(handler.obtainMessage(21, 0, (this.config.frozenVmr ? 1 : 0)), 3000);
            }
        }
        if ((flags & 0x10) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                // Dropping the pending message first means repeated updates within 40 seconds
                // leave one message, and each update restarts the 40-second wait. The same applies
                // to messages 27, 28 and 35.
                handler.removeMessages(23);
                this.handler.sendEmptyMessageDelayed(23, 40000);
            }
        }
        if ((flags & 0x20) > 0 && this.handler != null) {
            // The compressor gets a copy because compressList is cleared right after. Handing over
            // the field itself would empty the list it received. Without a handler the entries
            // stay queued for a later call.
            ArrayList<State.AppState> copyList = new ArrayList<>();
            copyList.addAll(this.compressList);
            ProcessCompressor.getInstance().noteConfigUpdate(copyList, false);
            this.compressList.clear();
        }
        if ((flags & 0x40) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(27);
                this.handler.sendEmptyMessageDelayed(27, 40000);
            }
        }
        if ((flags & 0x80) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(28);
                this.handler.sendEmptyMessageDelayed(28, 40000);
            }
        }
        // Bit 2 takes effect only while refreshEnabled is set, and is otherwise ignored.
        if (this.config.frozenEnableFlag && (flags & 2) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(35);
                Handler current = this.handler;
                // The int 1 is boxed into the message's obj field, not arg1.
                current.sendMessageDelayed(current.obtainMessage(35, 1), 40000);
            }
        }
    }

    /**
     * Returns a change code only when newConfig is true and the stored value actually changed: 2
     * for frozen_black, frozen_white_qf and nonet_active, 16 for doze_white, 32 for pro_compress,
     * 64 for the two service_caller tokens and 128 for called_serivce. Every other path returns 0.
     * Tokens parsed outside a try block let a NumberFormatException from a bad number reach the
     * caller, while those inside one log it and return 0.
     */
    @Override
    public int parserConfig(String token, String value, State.PackageState uidState, boolean newConfig) throws IllegalArgumentException {
        if ("check".equals(token)) {
            // The value is read as binary, with bit i setting categoryNames[i]. "101" turns on
            // Record and Media and clears the other eight; bits above 9 are ignored.
            long mask = Long.valueOf(value, 0x02);
            boolean[] newV = uidState.appState.dr.levelRule.checkFlags;
            // checkFlags may still point at one of the shared default arrays, and writing into it
            // would change every package using that default. A private array is therefore made
            // first.
            if (newV == Defaults.defaultFlags || newV == Defaults.gameCheckFlags) {
                uidState.appState.dr.levelRule.checkFlags = new boolean[10];
            }
            String message = "STATE_CHECK:" + uidState.appState.packageName;
            // The loop bound must stay equal to the length of categoryNames and of the checkFlags
            // array.
            for (int i = 0; i < 10; i++) {
                uidState.appState.dr.levelRule.checkFlags[i] = (mask & (1L << i)) > 0;
                message = message + ", " + categoryNames[i] + " = " + uidState.appState.dr.levelRule.checkFlags[i];
            }
            if (PemCore.isAndroid9) VLog.v(TAG, message);
            // This runs on every check entry, whether or not any flag changed.
            updateWhiteListFlags(uidState.appState.packageName, uidState.appState.dr.levelRule.checkFlags);
        }
        else if ("trdapp".equals(token)) {
            // Copy on write for the shared default holder, as with checkFlags, so other packages
            // keep the default value.
            if (uidState.appState.dr.levelRule.trdApp == Defaults.defaultTrdApp)
                uidState.appState.dr.levelRule.trdApp = new IntValue(Defaults.defaultTrdApp.count);
            uidState.appState.dr.levelRule.trdApp.count = Integer.valueOf(value);
        }
        else if ("netwhite".equals(token)) {
            // This is inverted: 1 or more means the app is not network restricted, and 0 or less
            // restricts it.
            uidState.appState.dr.levelRule.netRestrict = Integer.valueOf(value) >= 1 ? false : true;
        }
        else if ("psmwhite".equals(token)) {
            uidState.appState.dr.levelRule.psmWhite = Integer.valueOf(value) >= 1 ? true : false;
            // Turning psmwhite off restores thirdPartyPolicy only when an app config with a
            // non-zero level is attached. Otherwise the policy set earlier stays.
            if (uidState.appState.dr.levelRule.psmWhite) {
                uidState.appState.dr.levelRule.powerPolicy = Defaults.psmWhitePolicy;
            } else if (uidState.appState.dr.levelRule.powerConfig != null
                    && uidState.appState.dr.levelRule.powerConfig.appConfig != null
                    && uidState.appState.dr.levelRule.powerConfig.appConfig.level != 0) {
                uidState.appState.dr.levelRule.powerPolicy = Defaults.currentLevel;
            }
        }
        else if ("usepem".equals(token)) {
            uidState.appState.dr.levelRule.usePem = Integer.valueOf(value) > 0;
        }
        else if ("netkill".equals(token)) {
            // Seconds become milliseconds in int arithmetic, so inputs above 2147483 seconds wrap
            // around.
            uidState.appState.dr.levelRule.netKill = new IntValue(Integer.valueOf(value).intValue() * 1000);	// 转化为毫秒
        }
        else if (token.equals("net_request_threshold")) {
            // The shared default is replaced by a new holder, while a private holder already
            // present is updated in place.
            if (uidState.appState.dr.levelRule.netRequestThreshold == Defaults.netRequestThreshold)
                uidState.appState.dr.levelRule.netRequestThreshold = new DoubleValue(Double.valueOf(value));
            else
                uidState.appState.dr.levelRule.netRequestThreshold.factor = Double.valueOf(value);

        }
        else if ("bgtime".equals(token)) {
            uidState.appState.dr.levelRule.bgTime = Long.valueOf(value) * 1000;	// 转化为毫秒
        }
        else if ("ppp".equals(token)) {
            String sValue = value;
            // A plain hex string such as "1E5" has an E but no dot, so only a value that also
            // contains a dot is treated as scientific notation. "1.2E3" becomes "1200", which is
            // then read as hex 0x1200.
            if (sValue.contains("E") && sValue.contains(".")) {
                sValue = new BigDecimal(value).toPlainString();
            }
            // This is not inside a try block, so a value that is not valid hex, or one that is too
            // long for a long, throws out of this method. Five 12-bit fields use only the low 60
            // bits.
            long i = Long.valueOf(sValue, 0x10);    // 16进制
            // Copy on write: the shared default array is never written. A private 9-slot array is
            // made, and slots 5 to 8, which ppp does not set, keep pointing at the default
            // objects.
            if (uidState.appState.dr.levelRule.powerParams == Defaults.powerLevels) {
                uidState.appState.dr.levelRule.powerParams = new DoubleValue[9];
                for (int j = 5; j < 9; j++) {
                    uidState.appState.dr.levelRule.powerParams[j] = Defaults.powerLevels[j];
                }
            }
            // 每 12 位一项：低 8 位为数值，8~10 位为 10 的幂次，第 11 位为 1 时表示除以该幂
            for (int j = 0; j < 5; j++) {
                // Field j sits in bits 12j to 12j+11, so the rightmost three hex digits fill slot
                // 0. For example, field 0x232 has value 0x32 = 50, exponent 2 and the divide bit
                // clear, giving 5000 per hour, stored as 5000 / 3600 ≈ 1.389 per second. Field
                // 0xA05 gives 5 / 100 = 0.05 per hour. A zero low byte keeps the default for that
                // slot, so zero itself cannot be configured.
                if ((i & 0xFF) > 0) {
                    uidState.appState.dr.levelRule.powerParams[j] = new DoubleValue(i & 0xFF);
                    if (((i & 0x700) >> 8) > 0) {
                        if ((i & 0x800) > 0)
                            uidState.appState.dr.levelRule.powerParams[j].factor /= Math.pow(10, (i & 0x700) >> 8);
                        else
                            uidState.appState.dr.levelRule.powerParams[j].factor *= Math.pow(10, (i & 0x700) >> 8);
                    }
                    uidState.appState.dr.levelRule.powerParams[j].factor /= 3600;	// 换成秒为单位
                }
                else {
                    uidState.appState.dr.levelRule.powerParams[j] = Defaults.powerLevels[j];
                }
                i = i>>12;
            }
            // Values are multiplied back by 3600 so the log shows the per-hour figures as
            // configured.
            if (PemCore.isAndroid9)
                VLog.v(TAG,  uidState.appState.packageName
                                + ", CP = " + uidState.appState.dr.levelRule.powerParams[0].factor *3600
                                + ", PCP = " + uidState.appState.dr.levelRule.powerParams[1].factor * 3600
                                + ", HP = " + uidState.appState.dr.levelRule.powerParams[2].factor * 3600
                                + ", PHP = " + uidState.appState.dr.levelRule.powerParams[3].factor * 3600
                                + ", FP = " + uidState.appState.dr.levelRule.powerParams[4].factor * 3600
                );
        }
        else if ("epp".equals(token)) {
            String sValue = value;
            if (sValue.contains("E") && sValue.contains(".")) {
                sValue = new BigDecimal(value).toPlainString();
            }
            long i = Long.valueOf(sValue, 0x10);
            // This is the same copy on write as ppp, but here the default objects for slots 0 to 4
            // are kept. epp fills slots 5 to 8 from four 12-bit fields, 48 bits in all.
            if (uidState.appState.dr.levelRule.powerParams == Defaults.powerLevels) {
                uidState.appState.dr.levelRule.powerParams = new DoubleValue[9];
                for (int j = 0; j < 5; j++) {
                    uidState.appState.dr.levelRule.powerParams[j] = Defaults.powerLevels[j];
                }
            }
            // 编码同 ppp，写入第 5~8 项
            for (int j = 0; j < 4; j++) {
                if ((i & 0xFF) > 0) {
                    uidState.appState.dr.levelRule.powerParams[j+5] = new DoubleValue(i & 0xFF);
                    if (((i & 0x700) >> 8) > 0) {
                        if ((i & 0x800) > 0)
                            uidState.appState.dr.levelRule.powerParams[j+5].factor /= Math.pow(10, (i & 0x700) >> 8);
                        else
                            uidState.appState.dr.levelRule.powerParams[j+5].factor *= Math.pow(10, (i & 0x700) >> 8);
                    }
                    uidState.appState.dr.levelRule.powerParams[j+5].factor /= 3600;	// 换成秒为单位
                }
                else {
                    uidState.appState.dr.levelRule.powerParams[j+5] = Defaults.powerLevels[j+5];
                }
                i = i>>12;
            }
            VLog.v(TAG,  uidState.appState.packageName
                            + ", SCP = " + uidState.appState.dr.levelRule.powerParams[5].factor *3600
                            + ", SPCP = " + uidState.appState.dr.levelRule.powerParams[6].factor * 3600
                            + ", WHP = " + uidState.appState.dr.levelRule.powerParams[7].factor * 3600
            );
        }
        else if ("frozen_black".equals(token)) {
            try {
                int fb = Integer.valueOf(value);
                VLog.v(TAG,  uidState.appState.packageName + ", IFB = " + fb);
                synchronized (frozenBlackMap) {
                    // Only a changed level touches the map. A level above 2 lists the package in
                    // frozenBlackMap, and 2 or less removes it.
                    if (fb != uidState.appState.dr.levelRule.frozenBlackLevel) {
                        uidState.appState.dr.levelRule.frozenBlackLevel = fb;
                        if (fb > 2) {
                            frozenBlackMap.put(uidState.packageName, true);
                        } else {
                            frozenBlackMap.remove(uidState.packageName);
                        }
                        return newConfig ? 2 : 0;
                    }
                }
            }
            catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }

        }
        else if ("frozen_white_qf".equals(token)) {
            try {
                boolean flag = Integer.parseInt(value) > 0;
                VLog.v(TAG,  uidState.appState.packageName + ", frozenWhiteQF = " + flag);
                synchronized (autoStartMap){
                    if (flag != uidState.appState.dr.levelRule.frozenWhiteQf) {
                        uidState.appState.dr.levelRule.frozenWhiteQf = flag;
                        // The flag is stored for both true and false, so autoStartMap keeps an
                        // explicit entry after the flag is cleared.
                        autoStartMap.put(uidState.packageName, flag);
                        return newConfig ? 2 : 0;
                    }
                }
            }  catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("unfreeze_per".equals(token)) {
            try {
                boolean flag = Integer.parseInt(value) > 0;
                // Each token owns one bit of the package flags (1, 2, 4 up to 256). Its update
                // method runs only when that bit changes, so repeating the same value triggers
                // nothing.
                boolean oldFlag = hasFlag(uidState, 1);
                VLog.v(TAG, uidState.packageName + ", unfreezePer = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 1, flag);
                    scheduleCheckMessage();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("upc".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 2);
                VLog.v(TAG, uidState.packageName + ", upc = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 2, flag);
                    scheduleMessage42();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("alarm_app".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 4);
                VLog.v(TAG, uidState.packageName + ", mIsAlarmApp = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 4, flag);
                    scheduleMessage50();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("no_noti_dl".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 8);
                VLog.v(TAG, uidState.packageName + ", No-Noti download = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 8, flag);
                    scheduleMessage41();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("no_noti_dl_black".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 16);
                VLog.v(TAG, uidState.packageName + ", No-Noti download black = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 16, flag);
                    // This shares updateNoNotiDownload with no_noti_dl, so a change to either
                    // token reruns the same update.
                    scheduleMessage41();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("ig_black".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 32);
                VLog.v(TAG, uidState.packageName + ", ignore black = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 32, flag);
                    scheduleMessage51();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("kaf".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 64);
                VLog.v(TAG, uidState.packageName + ", kaf = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 64, flag);
                    scheduleMessage49();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("frozen_black_qf".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 128);
                VLog.v(TAG, uidState.packageName + ", frozenBlackQf = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 128, flag);
                    scheduleMessage35();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("raf".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                boolean oldFlag = hasFlag(uidState, 256);
                VLog.v(TAG, uidState.packageName + ", requestAudioFocus = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 256, flag);
                    scheduleMessage48();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("nonet_active".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                VLog.v(TAG, uidState.appState.packageName + ", mNoNetActive = " + flag);
                if (uidState.appState.dr.levelRule.noNetActive != flag) {
                    uidState.appState.dr.levelRule.noNetActive = flag;
                    return newConfig ? 2 : 0;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("static_kill".equals(token)) {
            try {
                int i = Integer.valueOf(value);
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, uidState.appState.packageName + ", staticKill = " + i);
                }
                // static_kill, wk_hold_white and audio_white change state without a change code,
                // so callers get 0 here even with newConfig.
                if (uidState.appState.dr.levelRule.staticKill != i) {
                    uidState.appState.dr.levelRule.staticKill = i;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("wk_hold_white".equals(token)) {
            try {
                boolean wkHoldWhite = Integer.valueOf(value) > 0;
                if (PemCore.isAndroid9)
                    VLog.v(TAG, "parserUidConfig : " + uidState.appState.packageName + ", wkHoldWhite = " + wkHoldWhite);
                if (uidState.appState.dr.levelRule.wkHoldWhite != wkHoldWhite) {
                    uidState.appState.dr.levelRule.wkHoldWhite = wkHoldWhite;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("audio_white".equals(token)) {
            try {
                boolean audioWhite = Integer.valueOf(value) > 0;
                if (PemCore.isAndroid9)
                    VLog.v(TAG, "parserUidConfig : " + uidState.appState.packageName + ", audioWhite = " + audioWhite);
                if (uidState.appState.dr.levelRule.audioWhite != audioWhite) {
                    uidState.appState.dr.levelRule.audioWhite = audioWhite;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("doze_white".equals(token)) {
            boolean flag = Integer.valueOf(value) > 0;
            if (flag != uidState.appState.dozeWhite) {
                uidState.appState.dozeWhite = flag;
                // appStates2 keeps an entry for both values once a package's setting has changed.
                appStates2.put(uidState.appState.packageName, flag);
                return newConfig ? 16 : 0;
            }
        }
        else if ("pro_compress".equals(token)) {
            boolean flag = Integer.valueOf(value) > 0;
            if (uidState.appState.proCompress != flag) {
                uidState.appState.proCompress = flag;
                // A package whose compression is switched off by a new config is queued in
                // compressList. Switching it on queues nothing.
                if (!flag && newConfig) {
                    compressList.add(uidState.appState);
                }
                return newConfig ? 32 : 0;
            }
        }
        else if ("wake_blk".equals(token)) {
            uidState.appState.wakeBlack = Integer.valueOf(value) > 0;
            // ArrayList.add does not check for duplicates, so repeated true values add the record
            // again, and a later false removes only one occurrence.
            if (uidState.appState.wakeBlack) {
                pendingStates.add(uidState.appState);
            } else {
                pendingStates.remove(uidState.appState);
            }
        }
        else if ("vpn_blk".equals(token)) {
            // Inverted like netwhite: 1 or more clears vpnBlk.
            uidState.appState.dr.levelRule.vpnBlk = Integer.valueOf(value) >= 1 ? false : true;
        }
        else if ("cts_app".equals(token)) {
            if (Integer.valueOf(value) > 0) {
                uidState.appState.ctsApp = true;
            }
            else {
                uidState.appState.ctsApp = false;
            }
        }
        else if ("service_caller".equals(token)) {
            boolean flag =  Integer.valueOf(value) > 0;
            synchronized (alarmFlags) {
                if (flag != uidState.serviceCaller) {
                    if (PemCore.isAndroid9)
                        VLog.v(TAG, "parserConfig: service_caller " + uidState.packageName + ", white = " + flag);
                    uidState.serviceCaller = flag;
                    alarmFlags.put(uidState.packageName, flag);
                    return newConfig ? 64 : 0;
                }
            }
        }
        else if ("service_caller_domestic".equals(token)) {
            // This applies only while PemCore.overseas is false. It writes the same serviceCaller
            // field and audioWhiteMap entry as service_caller, so whichever token is parsed last
            // wins.
            if (!PemCore.overseas) {
                boolean flag =  Integer.valueOf(value) > 0;
                synchronized (alarmFlags) {
                    if (flag != uidState.serviceCaller) {
                        if (PemCore.isAndroid9)
                            VLog.v(TAG, "parserConfig: service_caller_domestic " + uidState.packageName + ", white = " + flag);
                        uidState.serviceCaller = flag;
                        alarmFlags.put(uidState.packageName, flag);
                        return newConfig ? 64 : 0;
                    }
                }
            }
        }
        else if ("called_serivce".equals(token)) {
            boolean flag =  Integer.valueOf(value) > 0;
            synchronized (frozenFlags) {
                if (flag != uidState.calledService) {
                    uidState.calledService = flag;
                    frozenFlags.put(uidState.packageName, flag);
                    return newConfig ? 128 : 0;
                }
            }
        }
        else if ("self_update".equals(token)) {
            uidState.selfUpdate = Integer.valueOf(value) > 0;
        }
        else if ("gamehang".equals(token)){
            uidState.appState.dr.levelRule.gameHang = Double.valueOf(value);
        }

        else if ("bg_download_time".equals(token)) {
            // The whole default Sample is copied before one field is set, so the other two fields
            // keep the default values.
            if (uidState.appState.dr.levelRule.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.appState.dr.levelRule.downloadConfig = new Sample(Defaults.defaultDownloadConfig.time,
                        Defaults.defaultDownloadConfig.value, Defaults.defaultDownloadConfig.elapsed);
            uidState.appState.dr.levelRule.downloadConfig.time = Long.valueOf(value);
        }
        else if ("loadcontrol".equals(token)) {
            if (uidState.appState.dr.levelRule.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.appState.dr.levelRule.downloadConfig = new Sample(Defaults.defaultDownloadConfig.time,
                        Defaults.defaultDownloadConfig.value, Defaults.defaultDownloadConfig.elapsed);
            uidState.appState.dr.levelRule.downloadConfig.value = Double.valueOf(value);
        }
        else if ("wifi_on_download".equals(token)) {
            if (uidState.appState.dr.levelRule.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.appState.dr.levelRule.downloadConfig = new Sample(Defaults.defaultDownloadConfig.time,
                        Defaults.defaultDownloadConfig.value, Defaults.defaultDownloadConfig.elapsed);
            uidState.appState.dr.levelRule.downloadConfig.elapsed = Long.valueOf(value);
        }
        else if ("callfg".equals(token)) {
            uidState.appState.dr.levelRule.callFg = Integer.valueOf(value) > 0;
        }
        else if ("relyPkg".equals(token)) {
            if (uidState.appState.dr.levelRule.relyInfo == null)
                uidState.appState.dr.levelRule.relyInfo = new PkgInfo();
            PkgInfo info = uidState.appState.dr.levelRule.relyInfo;
            info.reason = value;
            // The value is taken as a package name, and the state found for it is stored alongside
            // it.
            info.state = PemUtils2.findAppState(value);
        }
        else if ("rely".equals(token)) {
            if (uidState.appState.dr.levelRule.relyInfo == null)
                uidState.appState.dr.levelRule.relyInfo = new PkgInfo();
            // Binary mask where bit 1 sets enabled and bit 3 sets active; other bits are ignored.
            // "1010" sets both, and "10" sets only enabled.
            long mask = Long.valueOf(value, 0x02);
            uidState.appState.dr.levelRule.relyInfo.enabled = (mask>>1 & 1) > 0;
            uidState.appState.dr.levelRule.relyInfo.active = (mask>>3 & 1) > 0;
        }
        else if ("beRely".equals(token)) {
            updateAppState(uidState);
        }
        else if ("cpu_idle".equals(token)) {
            // A value of 0 leaves an existing config in place; only a positive value creates one.
            if (Integer.valueOf(value) > 0) {
                if (uidState.appState.dr.levelRule.cpuIdle == null) {
                    uidState.appState.dr.levelRule.cpuIdle = new CpuIdleConfig();
                }
                VLog.v(TAG, "init cpuidle kill " + uidState.packageName);
            }
        }
        else if ("idle_trd".equals(token)) {
            // idle_trd and idle_cnt also create the config, even when cpu_idle was never given.
            if (uidState.appState.dr.levelRule.cpuIdle == null) {
                uidState.appState.dr.levelRule.cpuIdle = new CpuIdleConfig();
            }
            uidState.appState.dr.levelRule.cpuIdle.cpuIdleThreshold = Integer.valueOf(value);
            VLog.v(TAG, uidState.appState.packageName + ", idle_trd = " + uidState.appState.dr.levelRule.cpuIdle.cpuIdleThreshold);
        }
        else if ("idle_cnt".equals(token)) {
            if (uidState.appState.dr.levelRule.cpuIdle == null) {
                uidState.appState.dr.levelRule.cpuIdle = new CpuIdleConfig();
            }
            uidState.appState.dr.levelRule.cpuIdle.cpuIdleCntTrd = Integer.valueOf(value);
            VLog.v(TAG, uidState.appState.packageName + ", idle_cnt = " + uidState.appState.dr.levelRule.cpuIdle.cpuIdleCntTrd);
        }
        else if ("checkMute".equals(token)) {
            uidState.appState.dr.levelRule.checkMute = Integer.valueOf(value);
        }
        else if ("netHoldBlack".equals(token)) {
            if (!PemCore.overseas) {
                uidState.appState.dr.levelRule.netHoldBlack = Integer.valueOf(value);
            }
        }
        else if ("freeze_time".equals(token)) {
            try {
                if (uidState.appState.dr.levelRule.freezePeriods == Defaults.freezePeriods)
                    uidState.appState.dr.levelRule.freezePeriods = new ArrayList<>();
                // Parsing starts from an empty list, so a new value replaces earlier periods
                // instead of adding to them.
                uidState.appState.dr.levelRule.freezePeriods.clear();
                // 格式："时长,次数;时长,次数;..."
                String[] values = value.split(";");
                if (values != null) {
                    for (String item: values) {
                        if (item != null) {
                            String[] params = item.split(",");
                            if (params != null && params.length == 2) {
                                double duration = Double.parseDouble(params[0]);
                                int count = Integer.parseInt(params[1]);
                                // Each duration is repeated count times, so "30,2;60,1" gives
                                // [30.0, 30.0, 60.0]. Items without exactly two parts are skipped.
                                // A bad number stops parsing with the list partly filled, and
                                // updateUnfreezePeriod is then not called.
                                for (int j = 0; j < count; j++) {
                                    uidState.appState.dr.levelRule.freezePeriods.add(duration);
                                }
                            }
                        }
                    }
                }
                scheduleCheckMessage();
                if (PemCore.isAndroid9) VLog.i(TAG, uidState.packageName + " freeze periods = " + uidState.appState.dr.levelRule.freezePeriods);
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("no_noti_download_type".equals(token)) {
            parseNoNotiDownloads(token, value);
        }
        else if ("kaf_type".equals(token)) {
            parseFrozenKillConfig(token, value);
        }
        else if ("kaf_time".equals(token)) {
            uidState.appState.dr.levelRule.kafTime = Integer.valueOf(value);
            // This runs on every kaf_time entry, even when the value did not change.
            scheduleMessage49();
        }
        else if ("download_threshold".equals(token)) {
            try {
                if (uidState.appState.dr.levelRule.downloadThresholds == null)
                    uidState.appState.dr.levelRule.downloadThresholds = new ArrayList<>();
                uidState.appState.dr.levelRule.downloadThresholds.clear();
                String[] params = value.split(",");
                // Exactly six numbers are required. Any other count leaves the list empty, and
                // updateDownloadThresholds still runs with it.
                if (params.length == 6) {
                    for (String item: params) {
                        if (item != null) uidState.appState.dr.levelRule.downloadThresholds.add(Integer.parseInt(item));
                    }
                }
                scheduleMessage43();
                if (PemCore.isAndroid9) VLog.i(TAG, uidState.packageName + " download thresholds = " + uidState.appState.dr.levelRule.downloadThresholds);
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
                // After a parse error the list becomes null and updateDownloadThresholds is not
                // called.
                if (uidState.appState.dr.levelRule.downloadThresholds != null) {
                    uidState.appState.dr.levelRule.downloadThresholds.clear();
                    uidState.appState.dr.levelRule.downloadThresholds = null;
                }
            }
        }
        return 0;
    }

	/**
	 * Applies one global config key and returns a bit mask of changes the caller must act on: 0x4
	 * for frozen_enable, 0x2 for use_whitelist, 0x8 for frozen_vmr. A bit is set only when the
	 * value really changed and configChanged is true. Unknown keys are ignored and give 0. A null
	 * configVar throws NullPointerException at the first equals call. Most keys let a
	 * NumberFormatException, which is an IllegalArgumentException, reach the caller. lowtemp,
	 * frozen_enable, use_whitelist, screen_off_frozen_enable and freeze_time catch it and log it
	 * instead.
	 */
	@Override
	public int parserGlobalConfig(String configVar, String configValue, boolean configChanged)
			throws IllegalArgumentException {
		int cau = 0;
		if (configVar.equals("pempower")) {
			// Power factors arrive per hour and are stored per second, so "720" becomes 0.2.
			config.powerLevels[0].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("ppempower")) {
			config.powerLevels[1].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("spempower")) {
			config.powerLevels[5].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("sppempower")) {
			config.powerLevels[6].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("ffpower")) {
			// The same per-second value goes into both powerFactors[4] and ffpowerFactor, so the
			// two always match after this key.
			config.powerLevels[4].factor = (config.ffpowerFactor = Double.valueOf(configValue) / 3600.0D);
		} else if (configVar.equals("highpower")) {
			config.powerLevels[2].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("phighpower")) {
			config.powerLevels[3].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("whitehp")) {
			config.powerLevels[7].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("wipower")) {
			config.powerLevels[8].factor = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("mobile_net_request")) {
			config.mobileNetRequest = Double.valueOf(configValue);
		} else if (configVar.equals("wifi_net_request")) {
			config.wifiNetRequest = Double.valueOf(configValue);
		} else if (configVar.equals("net_request_threshold")) {
			config.netRequestThreshold.factor = Double.valueOf(configValue);
		} else if (configVar.equals("time_rate")) {
			// Seconds are stored as milliseconds, so "30" becomes 30000.
			config.windowMs = Long.valueOf(configValue) * 1000L;
		} else if (configVar.equals("alarmtime")) {
			config.alarmTime = Long.valueOf(configValue) * 1000L;
		} else if (configVar.equals("download_rate")) {
			// Kilobytes are stored as bytes, so "5" becomes 5120.
			config.downloadRate = (Long.valueOf(configValue) * 1024L);
		} else if (configVar.equals("cv_normal")) {
			config.cpuNormal = (Integer.valueOf(configValue));
		} else if (configVar.equals("cv_proc")) {
			config.cpuProc = (Integer.valueOf(configValue));
		} else if (configVar.equals("send")) {
			config.sendInterval = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("black")) {
			config.blackInterval = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("audio_step")) {
			config.audioStep = (Long.parseLong(configValue) * 1000L);
		} else if (configVar.equals("ptt")) {
			config.pttTime = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("trdapp")) {
			config.defaultTrdApp.count = (Integer.valueOf(configValue));
		} else if (configVar.equals("trdproc")) {
			config.defaultLevel.uid = (Integer.valueOf(configValue));
		} else if ("others".equals(configVar)) {
			config.defaultLevel.flags = (Integer.valueOf(configValue));
		} else if ("restart".equals(configVar)) {
			config.defaultLevel.batteryFlag = (Byte.valueOf(configValue));
		} else if ("kill".equals(configVar)) {
			config.defaultLevel.flagB = (Byte.valueOf(configValue));
		} else if ("signal".equals(configVar)) {
			config.defaultLevel.chargeFlag = (Byte.valueOf(configValue));
		} else if ("broadcast".equals(configVar)) {
			config.defaultLevel.broadcastLevel = (Byte.valueOf(configValue));
		} else if (configVar.equals("stats")) {
			config.statsEnabled = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("netrpkill")) {
			config.netRpKill = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("cpu")) {
			config.cpuThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("mobile")) {
			config.mobileThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("wifi")) {
			config.wifiThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("wake")) {
			config.wakeThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("gps")) {
			config.gpsThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("audio")) {
			config.audioThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("nvrs")) {
			// Stays false unless sys.rms.is_supported is also true, whatever the config says.
			config.nvrsEnabled = (Integer.valueOf(configValue) != 0) && SystemProperties.getBoolean("sys.rms.is_supported", false);
		} else if (configVar.equals("psmlevel")) {
			// psmLevel is always kept. It reaches config.psmConfig only when this object's
			// ccuEnabled field is set, and that field is not config.ccuEnabled.
			psmLevel = Double.valueOf(configValue).doubleValue();
			if (ccuEnabled)
				config.currentLevel.factor = psmLevel;
		} else if (configVar.equals("nowake")) {
			// A positive value selects mode 3; zero or negative selects mode 2.
			config.nowakeMode = ((Integer.valueOf(configValue) > 0) ? 3 : 2);
		} else if (configVar.equals("rmlock")) {
			config.rmLockEnabled = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("lock_time")) {
			config.lockTime = Integer.valueOf(configValue);
		} else if ("netkill".equals(configVar)) {
			// This multiply is done in int, so values above 2147483 seconds overflow.
			config.netKillConfig.count = (Integer.valueOf(configValue) * 1000);
		} else if (configVar.equals("check")) {
			// Binary mask: bit i switches the check for categoryNames[i]
			long check = Long.valueOf(configValue, 2).longValue();
			String flagBuild = "STATE_CHECK";
			// Only bits 0 to 9 are read; higher bits are ignored. "101" turns on Record and Media
			// and turns off the other eight.
			for (int i = 0; i < 10; i++) {
				config.defaultFlags[i] = ((1 << i & check) > 0L);
				flagBuild = flagBuild + ", " + categoryNames[i] + " = " + config.defaultFlags[i];
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("game_check")) {
			// Same binary layout as "check", written to gameCheckFlags.
			long check = Long.valueOf(configValue, 2).longValue();
			String flagBuild = "GAME_CHECK";
			for (int i = 0; i < 10; i++) {
				config.gameCheckFlags[i] = ((1 << i & check) > 0L);
				flagBuild = flagBuild + ", " + categoryNames[i] + " = " + config.gameCheckFlags[i];
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("type_check")) {
			// The format is "type,mask;type,mask" with masks in binary. "x,11" gives type x Record
			// and Audio. Entries without exactly one comma are skipped. A repeated type keeps its
			// last mask. Types not named in this value keep their old entries.
			String[] types = configValue.split(";");
			String flagBuild = "TYPE_CHECK";
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null) {
					String[] check = types[i].split(",");
					if ((check.length == 2) && (check[0] != null) && (check[1] != null)) {
						String type = check[0];
						long check2 = Long.valueOf(check[1], 2).longValue();
						boolean[] flag = new boolean[10];
						for (int j = 0; j < 10; j++) {
							flag[j] = ((check2 & 1 << j) > 0L);
							flagBuild = flagBuild + ", " + type + " " + categoryNames[j] + " = " + flag[j];
						}
						config.typeFlags.put(type, flag);
					}
				}
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("subtype_check")) {
			// Same format as type_check, written to subtypeCheckMap.
			String[] types = configValue.split(";");
			String flagBuild = "SUBTYPE_CHECK";
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null) {
					String[] check = types[i].split(",");
					if ((check.length == 2) && (check[0] != null) && (check[1] != null)) {
						String type = check[0];
						long check2 = Long.valueOf(check[1], 2).longValue();
						boolean[] flag = new boolean[10];
						for (int j = 0; j < 10; j++) {
							flag[j] = ((1 << j & check2) > 0L);
							flagBuild = flagBuild + ", " + type + " " + categoryNames[j] + " = " + flag[j];
						}
						config.subTypeFlags.put(type, flag);
					}
				}
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if ("lowtemp".equals(configVar)) {
			try {
				int lowTemp = Integer.valueOf(configValue).intValue();
				// Posts message 17 with arg1 1 and arg2 the temperature, 500 ms later. This needs
				// handler, so the key must not arrive before start().
				handler.sendMessageDelayed(handler.obtainMessage(17, 1, lowTemp), 500L);
			}catch(Exception e) {
				VLog.e("PowerMonitor", "parser error value = " + configValue, e);
			}
		} else if ("hnt".equals(configVar)) {
			config.hntThreshold = (Integer.valueOf(configValue));
		} else if ("nnt".equals(configVar)) {
			config.nntThreshold = (Integer.valueOf(configValue));
		} else if ("frozen_down".equals(configVar)) {
			config.frozenDownRate = (Long.valueOf(configValue));
		} else if (configVar.equals("frozen_enable")) {
			try {
				int enable = Integer.valueOf(configValue).intValue();
				// On SDK 30 and above, PemCore.overseas forces the value to 0 whatever the config
				// says.
				if ((PemCore.sdkVersion >= 30) && (PemCore.overseas))
					enable = 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set frozenEnable = " + enable);
				if (enable != config.frozenEnable) {
					config.frozenEnable = enable;
					// Levels 3 and up set frozenEnableFlag. FrozenMonitor is told only when the
					// level actually changes.
					config.frozenEnableFlag = (config.frozenEnable >= 3);
					FrozenMonitor.getInstance().updateFrozenVersion(enable);
					if (configChanged)
						cau = cau | 0x4;
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("use_whitelist".equals(configVar)) {
			try {
				boolean enable = Integer.valueOf(configValue).intValue() > 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set useWhiteList = " + enable);
				if (enable != config.useWhitelist) {
					config.useWhitelist = enable;
					if (configChanged)
						cau = cau | 0x2;
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("screen_off_frozen_enable".equals(configVar)) {
			try {
				boolean enable = Integer.valueOf(configValue).intValue() > 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set screenOffFrozenEnable = " + enable);
				if (enable != config.screenOffFrozen) {
					config.screenOffFrozen = enable;
					// The delayed check is posted on every change, even when configChanged is
					// false.
					postDelayedCheck();
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if (configVar.startsWith("senser_")) {
			// Each key is stored under its full name, and a later value for the same key replaces
			// the earlier one.
			double paraValue = Double.valueOf(configValue);
			drainMap.put(configVar, paraValue);
		} else if ("frozen_vmr".equals(configVar)) {
			boolean enable = Integer.valueOf(configValue).intValue() > 0;
			// An unchanged value returns 0 early, so no other work happens.
			if (enable == config.frozenVmr)
				return 0;
			config.frozenVmr = enable;
			if (configChanged)
				cau = cau | 0x8;
		} else if ("parole_enable".equals(configVar)) {
			config.paroleEnable = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("gms_wake".equals(configVar)) {
			config.enableGms = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("net_warn".equals(configVar)) {
			config.netWarn = Integer.valueOf(configValue);
		} else if ("net_period".equals(configVar)) {
			// Minutes are stored as seconds, so "5" becomes 300.
			config.netPeriod = (Integer.valueOf(configValue).intValue() * 60);
		} else if ("location".equals(configVar)) {
			config.locationTime = (Long.valueOf(configValue) * 1000L);
		} else if ("wsensor".equals(configVar)) {
			config.wsensor = (Double.valueOf(configValue));
		} else if ("cts_enable".equals(configVar)) {
			config.ctsEnable = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("gamehang".equals(configVar)) {
			config.gameHang = (Double.valueOf(configValue));
		} else if ("compress".equals(configVar)) {
			config.compress = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("vivohybrid".equals(configVar)) {
			config.vivoHybrid = (Double.valueOf(configValue));
		} else if ("ffpower_high".equals(configVar)) {
			config.ffpowerHigh = (Double.valueOf(configValue) / 3600.0D);
		} else if ("ffpower_keep_alive_time".equals(configVar)) {
			config.ffpowerKeepAliveTime = (Long.valueOf(configValue));
		} else if ("customized_report".equals(configVar)) {
			config.customizedReport = (Double.valueOf(configValue));
		} else if ("customized_kill".equals(configVar)) {
			config.customizedKill = (Double.valueOf(configValue));
		} else if ("bg_download_time".equals(configVar)) {
			config.defaultDownloadConfig.time = (Long.valueOf(configValue));
		} else if ("loadcontrol".equals(configVar)) {
			config.defaultDownloadConfig.value = (Double.valueOf(configValue));
		} else if ("gms_control".equals(configVar)) {
			// Writes the shared PemCore.locked flag, not a field of config.
			PemCore.locked = (Integer.valueOf(configValue).intValue() > 0) && (SystemProperties.get("ro.com.google.gmsversion", "N") != "N") && (!PemCore.registered);
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", " start control gms  " + PemCore.locked);
		} else if ("wifi_on_download".equals(configVar)) {
			config.defaultDownloadConfig.elapsed = (Long.valueOf(configValue));
		} else if ("setTemp".equals(configVar)) {
			config.setTemp = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("ckmute".equals(configVar)) {
			config.ckMute = ((Integer.valueOf(configValue).intValue() > 0) && (!PemCore.registered));
		} else if ("abewhiteinvalid".equals(configVar)) {
			config.abeWhiteInvalid = Integer.valueOf(configValue);
		} else if ("SMThreshold".equals(configVar)) {
			config.smThreshold = Double.valueOf(configValue);
		} else if ("freeze_time".equals(configVar)) {
			try {
				// The list is cleared first, so each value replaces the previous one. The format
				// is "time,count;..." and each time is added count times. "60,2;300,1" gives
				// [60.0, 60.0, 300.0]. If parsing fails partway, the list keeps only the entries
				// added so far and applyFreezePeriods is not called.
				config.freezePeriods.clear();
				String[] infos = configValue.split(";");
				if (infos != null) {
					for (String info : infos) {
						if (info != null) {
							String[] item = info.split(",");
							if ((item != null) && (item.length == 2)) {
								double time = Double.parseDouble(item[0]);
								int num = Integer.parseInt(item[1]);
								for (int i = 0; i < num; i++)
									config.freezePeriods.add(Double.valueOf(time));
							}
						}
					}
				}
				scheduleCheckMessage();
				if (PemCore.isAndroid9)
					VLog.i("PowerMonitor", "default periods = " + config.freezePeriods);
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("no_noti_download_type".equals(configVar)) {
			parseNoNotiDownloads(configVar, configValue);
		} else if ("kaf_type".equals(configVar)) {
			parseFrozenKillConfig(configVar, configValue);
		} else if ("kaf_time".equals(configVar)) {
			config.kafTime = Integer.valueOf(configValue);
			// The message is rescheduled so the new kafTime takes effect.
			scheduleMessage49();
		} else if ("ccu".equals(configVar)) {
			config.ccuEnabled = (Integer.parseInt(configValue) > 0);
			// The static uidTimes map is created once, on the first enable. Later disabling leaves
			// it in place.
			if ((config.ccuEnabled) && (uidTimes == null)) {
				uidTimes = new HashMap();
			}
		} else if ("cct".equals(configVar)) {
			PemUtils2.configFlag = (Integer.parseInt(configValue) > 0);
		}
		return cau;
	}

	/**
	 * The handler thread and cpuTracker are created only on the first call. A later start() reuses
	 * them but reposts message 0 and resets bootTimeMs.
	 */
	@Override
	public void start() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("pem_powermonitor");
			thread.start();
			handler = new MessageHandler(thread.getLooper());
			cpuTracker = ProcessTrace.getInstance(this);
		}
		handler.sendEmptyMessageDelayed(0, 2000L);
		// The setting is 1 while running; stop() writes 0.
		boolean setOK = Settings.System.putInt(PemCore.appContext.getContentResolver(), "powermonitor", 1);
		bootTimeMs = System.currentTimeMillis();
		// Message 32 is posted only when PemCore.customized is true at start.
		if (PemCore.customized)
			handler.sendEmptyMessageDelayed(32, 10000L);
		VLog.v("PowerMonitor", "PowerMonitor start, setOK = " + setOK);
	}

	/**
	 * Requires an earlier start(), because handler and cpuTracker are dereferenced without null
	 * checks. The looper thread is not quit, so start() can use it again.
	 */
	@Override
	public void stop() {
		enabled = false;
		// pttTime stays 0 until a "ptt" key is parsed again.
		config.pttTime = 0L;

		handler.removeMessages(1);
		handler.removeMessages(0);
		handler.removeMessages(5);
		handler.removeMessages(4);
		handler.removeMessages(6);
		handler.removeMessages(3);
		handler.removeMessages(7);
		handler.removeMessages(9);
		handler.removeMessages(10);
		handler.removeMessages(11);
		handler.removeMessages(14);
		handler.removeMessages(12);
		handler.removeMessages(13);
		handler.removeMessages(15);
		handler.removeMessages(16);
		handler.removeMessages(32);

		cpuTracker.stop();
		disconnectService();
		boolean setOK = Settings.System.putInt(PemCore.appContext.getContentResolver(), "powermonitor", 0);
		// The observer is cleared after unregistering, so a second stop() skips this step.
		if (settingsObserver != null) {
			PemCore.appContext.getContentResolver().unregisterContentObserver(settingsObserver);
			settingsObserver = null;
		}
		VLog.v("PowerMonitor", "PowerMonitor stop, setOK = " + setOK);
	}

    /**
     * The config list is copied under its lock, so the scan below runs without holding it. A
     * package reached through several service entries is added once.
     */
    private void collectKillAfterFrozenApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "Kill After Frozen App List:");
        }
        ArrayList<String> killAfterFrozenApps = new ArrayList<>();
        ArrayList removeContents = new ArrayList<>();
        synchronized (this.config.killTypes) {
            removeContents.addAll(this.config.killTypes);
        }
        for (StateBase.AppState pemAppInfo : StateBase.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PackageState pkg = (State.PackageState) entry.getValue();
                    if (pkg != null && !killAfterFrozenApps.contains(pkg.packageName)
                            && (matchKillAfterFrozen(pkg, removeContents) || hasFlag(pkg, 64))) {
                        killAfterFrozenApps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        Map<String, Double> killTime = new HashMap<>();
        for (String pkgName : killAfterFrozenApps) {
            if (!TextUtils.isEmpty(pkgName)) {
                State.PackageState state = PemUtils2.findAppState(pkgName);
                if (state != null) {
                    State.AppState sr = state.appState;
                    if (sr != null) {
                        int killTimeout = sr.dr.levelRule.killTimeout;
                        // -1 means no per-app value, use the configured default
                        if (killTimeout == -1) {
                            killTimeout = this.config.defaultKillTimeout;
                        }
                        // killTimeout is divided by 60. For example, 90 gives 1.5. Packages with
                        // no state record stay in the list but get no entry here.
                        killTime.put(pkgName, Double.valueOf(((double) killTimeout) / 60.0d));
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setKillAfterFrozen(killAfterFrozenApps, killTime);
    }

    private void collectNoNotiDownloadApps() {
        if (PemCore.isAndroid9) {
            VLog.i(TAG, "No-Noti Download App list:");
        }
        ArrayList<String> apps = new ArrayList<>();
        ArrayList removeContents = new ArrayList<>();
        synchronized (this.config.noNotiDownloads) {
            removeContents.addAll(this.config.noNotiDownloads);
        }
        for (StateBase.AppState pemAppInfo : StateBase.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PackageState pkg = (State.PackageState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName)
                            && (matchesNoNotiDownload(pkg, removeContents) || hasFlag(pkg, 8))) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.i(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        // This second pass runs after collection, so flag 16 removes a package even when the list
        // or flag 8 included it. The contains() check above keeps one copy per package, so a
        // single remove() clears it.
        for (StateBase.AppState pemAppInfo2 : StateBase.AS.values()) {
            if (pemAppInfo2 != null) {
                for (Map.Entry entry2 : pemAppInfo2.serviceMap.entrySet()) {
                    State.PackageState pkg2 = (State.PackageState) entry2.getValue();
                    if (pkg2 != null && hasFlag(pkg2, 16)) {
                        apps.remove(pkg2.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.i(TAG, "config black, pkgName = " + (String) entry2.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setNoNotiDownloadList(apps);
    }

    /**
     * Each package is added once, however many of its service entries carry flag 2.
     */
    private void collectPowerConnectedUnfreezeApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "PowerConnected Unfreeze list:");
        }
        ArrayList<String> apps = new ArrayList<>();
        for (StateBase.AppState pemAppInfo : StateBase.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PackageState pkg = (State.PackageState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName) && hasFlag(pkg, 2)) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setPowerConnectedList(apps);
    }

    /**
     * Each package is added once, however many of its service entries carry flag 256.
     */
    private void collectAudioFocusApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "Request Audio Focus App List:");
        }
        ArrayList<String> apps = new ArrayList<>();
        for (StateBase.AppState pemAppInfo : StateBase.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PackageState pkg = (State.PackageState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName) && hasFlag(pkg, 256)) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setRequestAudioFocusList(apps);
    }

    /**
     * Removing before sending debounces. Repeated calls collapse into one message 39, sent 5000 ms
     * after the last call. Nothing is posted while the handler is null.
     */
    private void postDelayedCheck() {
        if (this.handler != null) {
            this.handler.removeMessages(39);
            this.handler.sendEmptyMessageDelayed(39, 5000);
        }
    }

    /**
     * Each flag is true exactly when its count is above zero. Index 5 copies index 1, so it must
     * be set after index 1.
     */
    private void applyStateFlags(State.AppState currentState) {
        currentState.dr.levelRule.busyFlags[1] = currentState.stateFlags[1] > 0;
        currentState.dr.levelRule.busyFlags[0] = currentState.stateFlags[0] > 0;
        currentState.dr.levelRule.busyFlags[2] = currentState.stateFlags[2] > 0;
        currentState.dr.levelRule.busyFlags[3] = currentState.stateFlags[3] > 0;
        currentState.dr.levelRule.busyFlags[4] = currentState.stateFlags[4] > 0;
        currentState.dr.levelRule.busyFlags[5] = currentState.dr.levelRule.busyFlags[1];
    }

    /**
     * The packages in the list are passed as reserved. The service runs in another package and is
     * started for the current user.
     */
    public static void killBackgroundApps() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("com.tencent.mm");
        arrayList.add("com.tencent.mobileqq");
        arrayList.add("com.android.BBKClock");
        String serviceClassName = "com.android.KILL_BG_APPS_SERVICE";
        Intent intent = new Intent();
        intent.setAction(serviceClassName);
        intent.setPackage("com.vivo.upslide");
        intent.putExtra("PKGNAME", "com.vivo.pem");
        intent.putExtra("INCLUDEWHITE", false);
        intent.putExtra("RESERVE_FOREGOUND_APP", true);
        intent.putExtra("SHOW_SPEEDUP_RESULT", true);
        intent.putStringArrayListExtra("reserve_pkgs", arrayList);
        PemCore.appContext.startServiceAsUser(intent, UserHandle.CURRENT);
    }

    /**
     * This only ever clears CONNECT_NETWORK and only ever sets idleFlag. Neither is reset the
     * other way here. Type 1 is ConnectivityManager.TYPE_WIFI. On an exception both flags keep
     * their prior values.
     */
    private void checkNetwork() {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) PemCore.appContext.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                StateBase.CONNECT_NETWORK = false;
            } else if (networkInfo.isAvailable() && networkInfo.getType() == 1) {
                this.idleFlag = true;
            }
        } catch (Exception e) {
            VLog.e(TAG, "checkInitNetwork error: ", e);
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "the current available network is " + StateBase.CONNECT_NETWORK + ",   the available wifi is " + this.idleFlag);
        }
    }

    private void disconnectService() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "disconnectPEM");
        }
        try {
            // The flag is cleared before unbinding, so a throwing unbind still leaves it false.
            // unbindService() is only called while the flag is set, because unbinding a connection
            // that is not bound throws.
            if (this.downloadMonitoring) {
                this.downloadMonitoring = false;
                PemCore.appContext.unbindService(this.rmsConnection);
            }
        } catch (Exception e) {
            VLog.e(TAG, "unbindService:", e);
        }
    }

    /**
     * Returns 0 if the reflective call fails for any reason.
     */
    private int getCurrentUserId() {
        VLog.e(TAG, "getUserid");
        int currentUserId = 0;
        try {
            currentUserId = ((Integer) Class.forName("android.os.UserManager").getMethod("getUserHandle").invoke(PemUtils2.userManager, new Object[0])).intValue();
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "currentUserId " + currentUserId);
            }
        } catch (Exception e) {
            VLog.e(TAG, "Unable to getUserid", e);
        }
        return currentUserId;
    }

    /**
     * When the screen is off, a wake lock with a 300000 ms (five minute) timeout is taken so the
     * pass can finish, and it lapses on its own if never released. With the screen on, no lock is
     * taken, which is why each release below is guarded by isHeld().
     */
    private boolean updateBatteryStats() {
        if (!StateBase.SCREEN) {
            this.wakeLock.acquire(300000);
        }
        boolean isInited = prepareStats();
        // When prepareStats() returns true, the per-uid pass is skipped and false is returned. If
        // monitoring is enabled, message 6 retries in 3 s.
        if (isInited) {
            if (this.enabled) {
                this.handler.sendEmptyMessageDelayed(6, 3000);
            }
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            return false;
        }
        SparseArray<? extends BatteryStats.Uid> uidStats = this.batteryStats.getUidStats();
        int count = uidStats.size();
        for (int i = 0; i < count; i++) {
            BatteryStats.Uid u = uidStats.valueAt(i);
            int uid = u.getUid();
            // The builder is cleared for each uid, so each dump holds only that uid's lines.
            this.logBuilder.setLength(0);
            State.AppState currentState = (State.AppState) StateBase.AS.get(uid);
            // A uid with no recorded state gets a fresh state before its power is computed.
            if (currentState == null) {
                currentState = State.obtainAppState(uid, null, false);
            }
            computeUidPower(u, currentState.dr.levelRule.stats, null, this.logBuilder);
            applyStateFlags(currentState);
            currentState.dr.levelRule.stateFlags = currentState.stateFlags;
            if (PemCore.isAndroid9) {
                PemUtils2.INSTANCE.appendDump(this.logBuilder, TAG);
            }
        }
        updateOsWakeLock();
        // Record the stats object, time, screen state and volume state as of this pass, after all
        // uids are computed.
        this.lastBatteryStats = this.batteryStats;
        this.lastCheckTime2 = this.elapsedMicros;
        this.screenOn = StateBase.SCREEN;
        boolean z = StateBase.MEDIA_VOLUME > 0;
        this.mediaVolumeOn = z;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * The pause is active while its end time, in elapsedRealtime, is still ahead. Any pending
     * message 36 is cleared first, so only one is ever queued. For example, end 10000 and now 4000
     * give a 6000 ms delay.
     */
    private void scheduleWakeupAlarm() {
        if (this.config.quickFrozenPauseEnabled) {
            long now = SystemClock.elapsedRealtime();
            // When the pause is over, listeners are told false and nothing is rescheduled.
            boolean connected = this.config.quickFrozenPauseEnd > now;
            FrozenMonitor.getInstance().notifyQuickFrozenPause(connected);
            this.handler.removeMessages(36);
            if (connected) {
                this.handler.sendEmptyMessageDelayed(36, this.config.quickFrozenPauseEnd - now);
            }
        }
    }

    // Recomputes the power every app used in the last check interval (CPU, network, GPS,
    // wake locks, audio, sensors and wakeups) and decides which apps become kill candidates.
    private void updatePowerStats() {
        long time = updatePowerTiming();
        boolean highVoltage;
        // High voltage means a level strictly above 1.0.
        if (VoltageMonitor.getInstance().getLevel() > 1.0) {
            highVoltage = true;
        } else {
            highVoltage = false;
        }
        // firstRun is refreshed only after a retry has happened.
        if (retryCount > 0) {
            firstRun = OverseasHelper.checkMoving(time, config.movingThreshold, "PowerMonitor");
        }
        long interval = lastCheckTime2;
        // Integer division by the check interval. A zero interval throws ArithmeticException, so
        // lastCheckTime2 must be non-zero before this runs. For example, an interval of 600 gives
        // 3600000 / 600 = 6000.
        int roundsPerHour = (int) (3600000L / interval);
        // Upper bound for one process's CPU time this round. For example, elapsedMicros 300 gives
        // 300 * 8 * 1000 = 2400000.
        long maxCpuTime = elapsedMicros * 8L * 1000L;
        // Multiplies before dividing so the integer result keeps precision. With an interval of
        // 600 and wakeLockPercent 50, the limit is 300000.
        long wakeLockLimit = interval * 1000L * config.threshold90 / 100L;
        // Scales an hourly sensor limit to one interval. With a limit of 36 and an interval of
        // 600, the cap is 6.0.
        double maxSensorPower = config.wsensor * interval / 3600.0;
        long now = System.currentTimeMillis();
        int levelIndex;
        // Index into powerLevels and Defaults.defaultLevels. Screen with battery gives 5, screen
        // only 6, battery only 0, neither 1.
        if (StateBase.SCREEN) {
            levelIndex = StateBase.BATTERY ? 5 : 6;
        } else if (StateBase.BATTERY) {
            levelIndex = 0;
        } else {
            levelIndex = 1;
        }
        // Only runs below SDK 29.
        if (PemCore.sdkVersion < 29) {
            updateSysProcNetStats();
        }
        // cpuTime is summed with += below, once per process of a uid. It must start from zero each
        // round, or earlier rounds would add in.
        for (Iterator iterator = StateBase.AS.values().iterator(); iterator.hasNext();) {
            State.AppState appState = (State.AppState) iterator.next();
            if (appState == null) {
                continue;
            }
            appState.dr.levelRule.stats.cpuTime = 0L;
        }
        int klen = this.controlHelper.size();
        this.logBuilder.setLength(0);
        for (int index = 0; index < klen; index++) {
            ProcCpuTracker.Stats stats = this.controlHelper.getStatsAt(index);
            if (stats.active) {
                int uid = stats.uid;
                State.AppState appState = (State.AppState) StateBase.AS.get(uid);
                if (appState == null) {
                    appState = State.obtainAppState(uid, stats.processName, false);
                }
                // Converts ticks by a factor of 10. For example, 25 ticks give 250.
                long processTime = stats.timeDelta * 10L;
                // A sample above the elapsed-time bound is treated as a unit error. It is scaled
                // down by 1000 rather than dropped.
                if (processTime > maxCpuTime) {
                    if (PemCore.logEnabled) {
                        this.logBuilder.append("Error cpu time for:").append(stats.processName).append(", pid:").append(stats.pid).append(", processTime:").append(processTime).append("\n");
                    }
                    processTime /= 1000L;
                }
                appState.dr.levelRule.stats.cpuTime += processTime;
                if (this.config.recordEnabled && uid < 10000) {
                    long elapsed = this.elapsedMicros;
                    // Requiring elapsed above 49 also keeps the divisor non-zero. For example,
                    // 3000 / (60 * 10) = 5 is compared with sysCpuThreshold.
                    if (elapsed > 49L && processTime / (elapsed * 10L) >= this.config.cpuNormal) {
                        long seconds = processTime / 1000L;
                        this.configList.add(new PemCore.AppCpuRecord(stats.processName, uid, seconds, true, "", stats.processName + ",0," + seconds + ",0,0,0,0,0,0,0", "", 0L, 0L, 0L));
                    }
                }
                if (this.config.recordEnabled) {
                    long elapsed = this.elapsedMicros;
                    if (elapsed > 49L && processTime / (elapsed * 10L) >= this.config.cpuProc) {
                        this.eventList.add(new PemCore.ProcessCpuInfo(stats.processName, uid, stats.pid, processTime / 1000L));
                    }
                }
                if (PemCore.logEnabled && processTime > 300L) {
                    this.logBuilder.append("Name:").append(stats.processName).append(", Uid:").append(uid).append(", pid:").append(stats.pid).append(", processTime:").append(processTime).append("\n");
                }
            }
        }
        if (PemCore.logEnabled) {
            PemUtils2.INSTANCE.appendDump(this.logBuilder, "PowerMonitor");
        }
        updateNetworkStats(false);
        // 0: not in the kill uid list; 1: listed only; 2: listed and already over the limit
        int killUidMode = 0;
        for (Iterator iterator = StateBase.AS.values().iterator(); iterator.hasNext();) {
            State.AppState appState = (State.AppState) iterator.next();
            if (appState == null) {
                continue;
            }
            int srcUid = appState.srcUid;
            // Uids from 99000 up to but not including 1000000 are never charged.
            if (srcUid >= 99000 && srcUid < 1000000) {
                continue;
            }
            // Each app's log lines are built separately and dumped at the end of its iteration.
            this.logBuilder.setLength(0);
            long uptime = SystemClock.uptimeMillis();
            appState.netWakeKill = false;
            appState.lastMobileBytes = 0L;
            AppStats current = appState.dr.levelRule.stats;
            current.flagged = false;
            // Assigns rather than adds, so this starts the round's power afresh. 3.6E06 is the
            // milliseconds in an hour. For example, cpuTime 36000 at rate 100 gives 1.0.
            current.cpuPower = current.cpuTime * this.config.cpuThreshold / 3.6E06;
            long bytes = current.netBytes;
            // Byte counts of 5 or less are treated as no traffic.
            if (bytes <= 5L) {
                bytes = 0L;
            }
            // With netPowerRate 2, 200000000 bytes give 200000000 * 2 / 4E08 = 1.0.
            double netPower = bytes * this.config.netPowerRate / 4E08;
            AppState powerState = appState.dr.levelRule;
            long totalBytes = powerState.stats.netBytes;
            // Marks the app as downloading while this round's bytes reach downloadRate times
            // loadControl. The on state is reported every round, the off state only on the
            // transition. The reported rate for 6000000 bytes over an interval of 600 is 10.
            if (totalBytes >= this.downloadRate * powerState.downloadConfig.value) {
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
                AppStats logged = appState.dr.levelRule.stats;
                if (logged.cpuTime > 100L || logged.netBytes > 100L) {
                    this.logBuilder.append("UID:").append(appState.uid).append(", srcUID:").append(appState.srcUid).append(", cpu = ").append(appState.dr.levelRule.stats.cpuTime).append(": cpuP = ").append(formatPower(false, appState.dr.levelRule.stats.cpuPower));
                    this.logBuilder.append(", Bytes = ").append(appState.dr.levelRule.stats.netBytes).append(": netP = ").append(formatPower(false, netPower)).append(", mDownload to ").append(appState.dr.levelRule.downloading).append(", loadcontrol = ").append(appState.dr.levelRule.downloadConfig.value).append("\n");
                }
            }
            // Network power is added only after the log line, so "cpuP" shows CPU power alone.
            appState.dr.levelRule.stats.cpuPower += netPower;
            boolean frequentEvents;
            long gpsTime;
            long wakeLockTime;
            if (State.VS_VERSION) {
                long gpsTotal = getBgTime(appState, uptime);
                AppStats gpsStats = appState.dr.levelRule.stats;
                // The delta comes from a cumulative total. The new total is stored before
                // clamping, so a counter that went backwards yields 0 this round and counts
                // normally from the new base.
                gpsTime = gpsTotal - gpsStats.gpsTotal;
                gpsStats.gpsTotal = gpsTotal;
                if (gpsTime < 0L) {
                    gpsTime = 0L;
                }
                double gpsPower = gpsTime * this.config.gpsThreshold;
                // true while the UID prefix has not been written to this app's log line yet
                boolean uidPending;
                if (PemCore.logEnabled && gpsPower != 0.0) {
                    this.logBuilder.append("UID:").append(appState.uid);
                    this.logBuilder.append("; gps = ").append(gpsTime).append(", power=").append(formatPower(true, gpsPower));
                    uidPending = false;
                } else {
                    uidPending = true;
                }
                // The log shows gpsPower before the hourly scaling applied here.
                appState.dr.levelRule.stats.cpuPower += gpsPower / 3.6E06;
                if (StateBase.BATTERY) {
                    long wakeLockTotal = getFgTime(appState, uptime);
                    AppStats wakeStats = appState.dr.levelRule.stats;
                    wakeLockTime = wakeLockTotal - wakeStats.wakeLockTotal;
                    wakeStats.wakeLockTotal = wakeLockTotal;
                    if (wakeLockTime < 0L) {
                        wakeLockTime = 0L;
                    }
                    long checkTime = this.lastCheckTime2;
                    // Wake-lock time is capped at one full interval.
                    if (wakeLockTime >= checkTime * 1000L) {
                        wakeLockTime = checkTime * 1000L;
                    }
                    if (this.config.nvrsEnabled && appState.dr.levelRule.rmsOk && wakeLockTime > 0L) {
                        noteRmsFreezeState(appState.uid, wakeLockTime);
                    }
                    double wakeLockPower = wakeLockTime * this.config.wakeThreshold;
                    if (PemCore.logEnabled && wakeLockPower != 0.0) {
                        if (uidPending) {
                            this.logBuilder.append("UID:").append(appState.uid);
                            uidPending = false;
                        }
                        this.logBuilder.append("; wakelock = ").append(wakeLockTime).append(", power=").append(formatPower(true, wakeLockPower));
                    }
                    // Dedupes with contains, so an app is listed at most once. Only screen-off
                    // rounds and uids above 10000 qualify.
                    if (!StateBase.SCREEN && this.config.rmLockEnabled && wakeLockTime > wakeLockLimit && !this.appStates.contains(appState) && appState.uid > 10000 && canRemoveWakeLock(appState, time)) {
                        this.appStates.add(appState);
                    }
                    appState.dr.levelRule.stats.cpuPower += wakeLockPower / 3.6E06;
                } else {
                    wakeLockTime = 0L;
                }
                long audioTotal = computeStatsTime(appState, time);
                AppStats audioStats = appState.dr.levelRule.stats;
                // Kept in a field and not clamped. A negative delta is simply not charged, since
                // only positive audio time is added below.
                this.lastAudioTime = audioTotal - audioStats.audioTotal;
                audioStats.audioTotal = audioTotal;
                long audioTime = this.lastAudioTime;
                audioStats.audioTime = audioTime;
                if (audioTime > 0L) {
                    long checkTime = this.lastCheckTime2;
                    // Audio and wake-lock time together may not exceed the interval. Audio only
                    // gets what wake locks left over. With an interval of 600, the cap is 600000.
                    // A wake lock of 500000 plus audio of 200000 leaves 100000 of audio counted.
                    long rmAudioTime = audioTime + wakeLockTime > checkTime * 1000L ? checkTime * 1000L - wakeLockTime : audioTime;
                    double audioPower = this.config.audioThreshold * rmAudioTime / 3.6E06;
                    appState.dr.levelRule.stats.cpuPower += audioPower;
                    if (PemCore.logEnabled) {
                        if (uidPending) {
                            this.logBuilder.append("UID:").append(appState.uid);
                            uidPending = false;
                        }
                        this.logBuilder.append("; audio = ").append(this.lastAudioTime).append(", power = ").append(formatPower(false, audioPower));
                    }
                }
                if (appState.ts != null) {
                    double totalSensorPower = 0.0;
                    for (int k = 0; k < appState.ts.size(); k++) {
                        TimeSource sensor = appState.ts.valueAt(k);
                        if (sensor != null) {
                            long sensorTime = sensor.toLocal(time);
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
                    // The summed sensor power for one app is capped at maxSensorPower for the
                    // interval.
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
                    appState.dr.levelRule.stats.cpuPower += totalSensorPower;
                    // A newline is written only if something was logged for this app.
                    if (!uidPending) {
                        this.logBuilder.append("\n");
                    }
                }
                AppState eventState = appState.dr.levelRule;
                // Seconds accumulate across rounds until countCheckPeriod is reached. The event
                // baseline and counter then restart.
                eventState.elapsedSeconds += this.lastCheckTime2;
                long elapsed = eventState.elapsedSeconds;
                int period = this.config.countCheckPeriod;
                if (elapsed >= period) {
                    // Cross-multiplied form of "events per elapsed second exceed netWarnCount per
                    // period", which avoids a division. With period 3600, elapsed 3600 and
                    // netWarnCount 100, 150 new events give 540000 > 360000, so the app is
                    // frequent.
                    frequentEvents = (appState.eventCount - eventState.lastEventCount) * period > this.config.netWarn * elapsed;
                    AppState resetState = appState.dr.levelRule;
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
            if (State.VS_VERSION && StateBase.BATTERY && !StateBase.SCREEN) {
                AppState wakeupState = appState.dr.levelRule;
                int count = appState.appRequestCount - wakeupState.lastWakeupCount;
                long score = appState.score - wakeupState.lastWakeupScore;
                if (PemCore.logEnabled && count > 0) {
                    this.logBuilder.append("Uid:").append(appState.uid).append(", ESO:").append(this.screenOn).append(", Battery:").append(StateBase.BATTERY).append(", Download:").append(appState.dr.levelRule.downloading).append(", PL:").append(appState.dr.levelRule.prevLevels[4]).append(", L:").append(appState.stateFlags[4]);
                }
                AppState limitState = appState.dr.levelRule;
                // Wakeup kills apply only with the screen off, on battery, while not downloading,
                // and for uids above 10000.
                if ((double) score > limitState.netRequestThreshold.factor && !this.screenOn && StateBase.BATTERY && !limitState.downloading && appState.uid > 10000) {
                    if (PemCore.logEnabled && count > 0) {
                        this.logBuilder.append("; mAddKill to true");
                    }
                    addKillByWakeup = true;
                } else {
                    addKillByWakeup = false;
                }
                double wakePower2;
                if (this.netToggled) {
                    // Integer division drops the remainder. A score of 2500 counts as 2 units.
                    // netToggled selects the mobile rate over the wifi rate.
                    wakePower2 = (double) (score / 1000L) * Defaults.mobileNetRequest;
                } else {
                    wakePower2 = (double) (score / 1000L) * Defaults.wifiNetRequest;
                }
                appState.dr.levelRule.stats.cpuPower += wakePower2;
                if (PemCore.logEnabled && count > 0) {
                    this.logBuilder.append("; ST:").append(appState.dr.levelRule.netRequestThreshold.factor).append(", MP:").append(Defaults.mobileNetRequest).append(", WP:").append(Defaults.wifiNetRequest).append(", Score = ").append(score).append(", Cnt = ").append(count).append(", NP:").append(formatPower(false, wakePower2)).append("\n");
                }
            } else {
                addKillByWakeup = false;
            }
            if (State.VS_VERSION && StateBase.BATTERY && !StateBase.SCREEN) {
                int wakeCountDiff = appState.netWakeCount - appState.dr.levelRule.lastNetWakeCount;
                double netWakePower = this.netToggled ? (double) wakeCountDiff * Defaults.mobileNetRequest : (double) wakeCountDiff * Defaults.wifiNetRequest;
                appState.dr.levelRule.stats.cpuPower += netWakePower;
                if (PemCore.logEnabled && netWakePower > 0.0d) {
                    this.logBuilder.append("UID:").append(appState.uid);
                }
                // Scales this round's net wakeup count by roundsPerHour and compares it with the
                // per-app netKill count. With roundsPerHour 6000 and 2 new wakeups, any netKill
                // count up to 12000 marks the app.
                if (wakeCountDiff > 0 && roundsPerHour * wakeCountDiff >= appState.dr.levelRule.netKill.count) {
                    this.needKill = true;
                    appState.netWakeKill = true;
                    if (PemCore.logEnabled) {
                        this.logBuilder.append(", mAddKill to true, ");
                    }
                }
                if (PemCore.logEnabled && netWakePower > 0.0d) {
                    this.logBuilder.append(", wakeCnt = ").append(wakeCountDiff).append(", mNetWarnCnt = ").append(this.config.netWarn).append(", netWakePower = ").append(netWakePower).append(", netKillCnt = ").append(appState.dr.levelRule.netKill.count).append(", mNoNetWhite = ").append(appState.dr.levelRule.noNetWhite).append(", onlyMobileOn = ").append(this.netToggled).append("\n");
                }
            }
            // Lifetime totalPower and mobile bytes grow only when onAppForeground returns true and
            // the round used power.
            if (canCheck(appState)) {
                AppStats foreground = appState.dr.levelRule.stats;
                double roundPower = foreground.cpuPower;
                if (roundPower > 0.0) {
                    foreground.totalPower += roundPower;
                    if (this.netToggled) {
                        appState.lastMobileBytes = foreground.netBytes;
                        appState.totalMobileBytes += appState.lastMobileBytes;
                    }
                }
            }
            if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                this.logBuilder.append("UID:").append(appState.uid).append(", srcUID:").append(appState.srcUid);
            }
            AppState killState = appState.dr.levelRule;
            boolean noForceFreeze;
            if (killState.powerConfig != null && !killState.ignoreAbeWhite) {
                boolean useAbeWhite;
                // Uids up to 10000 always use abeWhite. Others use it only when abeWhiteTrusted is
                // set, and then either before the core is ready, when no install time is known, or
                // within abeWhiteDays of it.
                if (appState.uid > 10000) {
                    if (PemCore.abeWhiteTrusted) {
                        if (!PemCore.initialized || !PemCore.loaded) {
                            useAbeWhite = true;
                        } else {
                            long firstSeen = killState.stats.installTime;
                            if (firstSeen == 0L || now - firstSeen < this.config.abeWhiteInvalid * 86400000) {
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
                if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                    this.logBuilder.append(", useAbeWhite:").append(useAbeWhite).append(", abeWhiteVal:").append(appState.dr.levelRule.powerConfig.flags).append(", HV:").append(highVoltage);
                }
                int whiteFlags;
                if (useAbeWhite && (whiteFlags = appState.dr.levelRule.powerConfig.flags) > 0) {
                    // Allowance for the interval. With an interval of 600, it is 0.028 * 600 =
                    // 16.8.
                    double totalPower = PowerConfig.POWER_FACTOR * this.lastCheckTime2;
                    double thres;
                    // With high voltage and bit 0 clear, the kill threshold is the smaller of
                    // criticalPower and the allowance. noForceFreeze marks usage under the scaled
                    // allowance.
                    if (highVoltage && (whiteFlags & 1) < 1) {
                        thres = this.criticalPower;
                        if (thres > totalPower) {
                            thres = totalPower;
                        }
                        // Every branch of this block assigns needKill. The field therefore never
                        // carries the previous app's decision into this one's threshold check.
                        this.needKill = appState.dr.levelRule.stats.cpuPower > thres;
                        AppState scaleState = appState.dr.levelRule;
                        if (scaleState.stats.cpuPower < scaleState.powerPolicy.factor * totalPower) {
                            noForceFreeze = true;
                        } else {
                            noForceFreeze = false;
                        }
                    } else {
                        AppState scaleState = appState.dr.levelRule;
                        this.needKill = scaleState.stats.cpuPower > scaleState.powerPolicy.factor * totalPower;
                        thres = totalPower;
                        noForceFreeze = false;
                    }
                    if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                        this.logBuilder.append(", SP:").append(formatPower(false, totalPower)).append(", PT:").append(thres).append(", NFF:").append(noForceFreeze);
                    }
                } else {
                    double perHourPower = (StateBase.SCREEN ? appState.dr.levelRule.powerConfig.cpuLimit : appState.dr.levelRule.powerConfig.drainLimit) * this.lastCheckTime2;
                    double thres2;
                    // With high voltage and an appConfig, the threshold is the larger of
                    // criticalPower and the per-interval allowance. It is scaled by smThreshold
                    // only when abeWhite is not trusted.
                    if (highVoltage && appState.dr.levelRule.powerConfig.appConfig != null) {
                        thres2 = this.criticalPower;
                        if (thres2 < perHourPower) {
                            thres2 = perHourPower;
                        }
                        this.needKill = appState.dr.levelRule.stats.cpuPower > (!PemCore.abeWhiteTrusted ? this.config.smThreshold : 1.0) * thres2;
                    } else {
                        AppState scaleState = appState.dr.levelRule;
                        double roundPower = scaleState.stats.cpuPower;
                        double scaledPower = scaleState.powerPolicy.factor * perHourPower;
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
                        AppState logState = appState.dr.levelRule;
                        if (logState.stats.cpuPower > 0.0d) {
                            if (logState.powerConfig.appConfig == null) {
                                this.logBuilder.append(", LV:").append("null");
                            } else {
                                this.logBuilder.append(", LV:").append(appState.dr.levelRule.powerConfig.appConfig.level);
                            }
                            this.logBuilder.append(", SP:").append(formatPower(false, perHourPower)).append(", PT:").append(thres2).append(", SM:").append(!PemCore.abeWhiteTrusted).append(", SMThreshold:").append(this.config.smThreshold);
                        }
                    }
                    noForceFreeze = false;
                }
            } else {
                // Compares references with ==, not equals. Only an app still holding the shared
                // default level object uses criticalPower. A distinct object with equal values
                // takes the per-app branch.
                DoubleValue[] levels = killState.powerParams;
                DoubleValue level = levels[levelIndex];
                if (level == Defaults.powerLevels[levelIndex]) {
                    this.needKill = killState.stats.cpuPower > this.criticalPower * killState.powerPolicy.factor;
                    if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                        this.logBuilder.append(", usePemDefaut mCriticalPower:" + this.criticalPower);
                    }
                } else {
                    this.needKill = killState.stats.cpuPower > levels[levelIndex].factor * this.lastCheckTime2 * killState.powerPolicy.factor;
                    if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                        this.logBuilder.append(", usePemApp SP:").append(formatPower(false, appState.dr.levelRule.powerParams[levelIndex].factor * this.lastCheckTime2));
                    }
                }
                noForceFreeze = false;
            }
            if (PemCore.logEnabled && appState.dr.levelRule.stats.cpuPower > 0.0d) {
                this.logBuilder.append(", mAddKill:").append(this.needKill).append(", total power:").append(appState.dr.levelRule.stats.cpuPower).append("\n");
            }
            // Applied after the threshold branches. Those branches overwrite needKill, so a
            // wakeup-based kill must be set here to survive.
            if (addKillByWakeup) {
                this.needKill = true;
            }
            if (appState.uid == State.VIVOHYBRID_UID && appState.dr.levelRule.stats.cpuPower > this.drainRate && canCheck(appState)) {
                sendHybridBroadcast("com.vivo.hybrid", appState.dr.levelRule.stats.cpuPower, this.lastCheckTime2);
            }
            List<Integer> killUidList = this.killUids;
            // A listed uid is always forced to needKill. Mode 2 records that it was already over
            // its limit, mode 1 that it is listed only. Uids below 10000 are left to the normal
            // path.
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
            // A record is built either for a kill candidate or for any app above criticalPower.
            // The second case ends in recordResult with code 3 when no kill follows.
            if (this.needKill || appState.dr.levelRule.stats.cpuPower > this.criticalPower) {
                AppStats appStats = new AppStats(appState);
                AppStats roundStats = appState.dr.levelRule.stats;
                appStats.cpuPower = roundStats.cpuPower;
                appStats.cpuTime = roundStats.cpuTime;
                appStats.wakeTime = wakeLockTime;
                appStats.bgTime = gpsTime;
                appStats.frequentEvents = frequentEvents;
                appStats.noForceFreeze = noForceFreeze;
                // Bytes go into the mobile or the wifi fields depending on netToggled. Packet
                // counts are always zero here.
                if (this.netToggled) {
                    appStats.mobileBytes = roundStats.netBytes;
                    appStats.mobilePackets = 0L;
                } else {
                    appStats.netBytes = roundStats.netBytes;
                    appStats.packets = 0L;
                }
                boolean killable = isValid(appState, appStats, time, this.logBuilder);
                if (this.needKill && killable) {
                    // Uids below 10000 that qualify are neither killed, queued nor recorded with
                    // result 3. They only reach recordPowerStats.
                    if (appStats.state.srcUid >= 10000) {
                        if (killUidMode == 0) {
                            // Kills now or queues to pendingEvents, depending on config.
                            if (this.config.killImmediately) {
                                addCutOffCandidate(time, appStats, appState.dr.levelRule.stats.netBytes, this.logBuilder);
                            } else {
                                this.pendingEvents.add(appStats);
                            }
                        } else {
                            updateKillUid(appStats, killUidMode, this.logBuilder);
                        }
                    }
                } else {
                    checkAndWarn(appStats, 3, this.logBuilder);
                }
                if (this.config.recordEnabled) {
                    reportToCloud(appStats, killable);
                }
                // Always reached when killUidMode was set, because setting it also forces needKill
                // and so enters this block. The mode cannot leak into the next app.
                killUidMode = 0;
            }
            // Saves this round's counters as the baselines the next round's deltas are taken from.
            applyStateFlags(appState);
            AppState nextState = appState.dr.levelRule;
            nextState.lastDownloading = nextState.downloading;
            nextState.lastNetWakeCount = appState.netWakeCount;
            nextState.lastWakeupCount = appState.appRequestCount;
            nextState.lastWakeupScore = appState.score;
            appState.startCount = 0;
            appState.stopCount = 0;
            if (PemCore.logEnabled) {
                PemUtils2.INSTANCE.appendDump(this.logBuilder, "PowerMonitor");
            }
        }
    }

    /**
     * onChange runs on the handler given here and reloads the malice list.
     */
    private class MaliceObserver extends ContentObserver {
        public MaliceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.onMaliceListChanged();
        }
    }

    private void onMaliceListChanged() {
        this.handler.post(new AppKillTask(null));
    }

    private boolean isGameHangApp(State.AppState app) {
        return app.uid == State.GAMEHANGUID;
    }

    private void scheduleAlarm(int key) {
        long vms = SystemClock.elapsedRealtime();
        long offset = this.config.windowMs;
        // E.g. realtime 1000000 plus a 60000 delay triggers at 1060000.
        vms += offset;
        // This key always uses a relative alarm with alarmPeriod; the computed trigger time is
        // ignored.
        if (key == 9530) {
            AlarmFacade.setRelativeAlarm(3, this.config.alarmTime, key, this);
            return;
        }
        // With the screen on lastCheckTime is reset to -1; it is set only when a type 3 alarm is
        // armed with the screen off.
        if (StateBase.SCREEN) {
            this.lastCheckTime = -1;
            AlarmFacade.setAbsoluteAlarm(2, vms, key, this);
        } else {
            // The first screen-off request after enabledFlag was cleared uses a type 2 alarm and
            // sets the flag again, so later ones take the type 3 path.
            if (!this.enabledFlag) {
                this.enabledFlag = true;
                this.lastCheckTime = -1;
                AlarmFacade.setAbsoluteAlarm(2, vms, key, this);
                return;
            }
            this.lastCheckTime = vms;
            AlarmFacade.setAbsoluteAlarm(3, vms, key, this);
        }
    }

    /**
     * Works out this cycle's elapsed time and power budgets; must run before evaluation, which
     * reads every value set here.
     */
    private long updatePowerTiming() {
        ++this.checkCount;
        long curRealtimeMs = SystemClock.elapsedRealtime();
        long sUptime = SystemClock.uptimeMillis();
        this.lastCheckTime2 = (curRealtimeMs - this.lastRealtimeMs) / 1000;
        // Clamped to at least one second so the divisions and per-second budgets below never see
        // zero.
        if (this.lastCheckTime2 < 1L) {
            this.lastCheckTime2 = 1L;
        }
        // Uptime seconds since the last cycle; a value of zero or less falls back to 10.
        this.lastAudioTime = (sUptime - this.lastAudioTime2) / 1000;
        if (this.lastAudioTime <= 0L) {
            this.lastAudioTime = 10L;
        }
        // Stored after use so the next call measures from this cycle.
        this.lastRealtimeMs = curRealtimeMs;
        this.lastAudioTime2 = sUptime;
        if (StateBase.SCREEN) {
            // Budget slot depends on both screen and BATTERY: 6 or 5 with the screen on, 1 or 0
            // with it off.
            if (!StateBase.BATTERY) {
                this.criticalPower = Defaults.powerLevels[6].factor * this.lastCheckTime2;
            } else {
                this.criticalPower = Defaults.powerLevels[5].factor * this.lastCheckTime2;
            }
            // Same config value spread over 3600 s with the screen on and 18000 s off, e.g. 100
            // over 60 s gives 1.67 on and 0.33 off.
            this.drainRate = this.config.screenOffPower * this.lastCheckTime2 / 3600.0d;
        } else {
            if (!StateBase.BATTERY) {
                this.criticalPower = Defaults.powerLevels[1].factor * this.lastCheckTime2;
            } else {
                this.criticalPower = Defaults.powerLevels[0].factor * this.lastCheckTime2;
            }
            this.drainRate = this.config.screenOffPower * this.lastCheckTime2 / 18000.0d;
        }
        // High-power budget per second: slot 2 when BATTERY is set, slot 3 otherwise.
        if (StateBase.BATTERY) {
            this.cpuPowerFactor = Defaults.powerLevels[2].factor * this.lastCheckTime2;
        } else {
            this.cpuPowerFactor = Defaults.powerLevels[3].factor * this.lastCheckTime2;
        }
        // Integer arithmetic truncates: 1000000 per hour over 30 s gives 8333.
        this.downloadRate = this.config.downloadRate * this.lastCheckTime2 / 3600L;
        this.controlHelper.update();
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "prepare_plug mPasstime = " + this.lastCheckTime2 + ", mPassUptime = " + this.lastAudioTime + ", curRealtimeMs = " + curRealtimeMs + ", mEverScreenOn = " + this.screenOn + ", mCriticalPower = " + formatPower(false, this.criticalPower) + ", mHighPower = " + formatPower(false, this.cpuPowerFactor) + ", mDownloadRate = " + this.downloadRate + ", mEverVolumeOn = " + this.mediaVolumeOn + ", mCycleCnt + " + this.checkCount);
        }
        return curRealtimeMs;
    }

    // Compares each uid's usage since the last cycle against its limits and collects apps to restrict.
    private boolean evaluateUids() {
        if (!StateBase.SCREEN) {
            // Keep the CPU awake for the whole cycle with the screen off; the 5 minute timeout
            // releases the lock even if a path skips release().
            this.wakeLock.acquire(300000L);
        }
        // When prepareStats returns true the cycle is abandoned and retried in 3 s, and only while
        // enabled.
        if (prepareStats()) {
            if (this.enabled) {
                this.handler.sendEmptyMessageDelayed(1, 3000L);
            }
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            return false;
        }
        int level;
        // Index into powerFactors; matches the screen-on and screen-off battery slots used for
        // criticalPower.
        if (StateBase.SCREEN) {
            level = 5;
        } else {
            level = 0;
        }
        SparseArray stats = this.batteryStats.getUidStats();
        SparseArray lastStats;
        if (this.config.statsEnabled) {
            this.configList = new ArrayList<>();
            BatteryStats previous = this.lastBatteryStats;
            // Without an earlier snapshot, fall back to the current one so deltas come out as
            // zero.
            if (previous != null) {
                lastStats = previous.getUidStats();
            } else {
                lastStats = stats;
            }
        } else {
            lastStats = stats;
        }
        int size = stats.size();
        // 3600000 divided by the interval in seconds; a 60 s interval gives 60000, which the
        // wake-up rule below multiplies by the new wake count.
        int cyclesPerHour = (int) (3600000L / this.lastCheckTime2);
        long curRealtimeMs = SystemClock.elapsedRealtime();
        this.updateSysProcNetStats();
        int killLevel = 0;
        for (int i = 0; i < size; i++) {
            BatteryStats.Uid uidStats = (BatteryStats.Uid) stats.valueAt(i);
            int uid = uidStats.getUid();
            // Negative uids are skipped; uid 0 takes the else branch below and only accumulates
            // into its own baseline.
            if (uid >= 0) {
                // Reset per uid so each dump holds only that uid's lines.
                this.logBuilder.setLength(0);
                State.AppState curState = (State.AppState) StateBase.AS.get(uid);
                if (curState == null) {
                    curState = State.obtainAppState(uid, null, false);
                }
                BatteryStats.Uid lastUidStats;
                // Previous-snapshot stats only for uids under 10000, in report mode, and when more
                // than 49 s of uptime passed.
                if (this.config.statsEnabled && uid < 10000 && this.lastAudioTime > 49L) {
                    lastUidStats = (BatteryStats.Uid) lastStats.get(uid);
                } else {
                    lastUidStats = null;
                }
                if (uid > 0) {
                    computeUidPower(uidStats, this.currentStats, lastUidStats, this.logBuilder);
                    long mobileBytes = this.currentStats.bgTime2 + this.currentStats.mobileBytes;
                    AppStats baseStats = curState.dr.levelRule.stats;
                    long mobileDelta = mobileBytes - baseStats.bgTime2 - baseStats.mobileBytes;
                    double powerDelta = this.currentStats.cpuPower - baseStats.cpuPower;
                    if (this.canCheck(curState) && powerDelta > 0.0) {
                        curState.dr.levelRule.stats.cpuPower += powerDelta;
                        curState.periodBytes = mobileDelta;
                        // A counter reset can make the delta negative; clamp so bgTotal never
                        // shrinks.
                        if (curState.periodBytes < 0L) {
                            curState.periodBytes = 0L;
                        }
                        curState.bgTotal += curState.periodBytes;
                    } else {
                        curState.periodBytes = 0L;
                    }
                    long netBytes = this.currentStats.netBytes + this.currentStats.kbNet;
                    AppState powerState = curState.dr.levelRule;
                    AppStats lastStatsOfApp = powerState.stats;
                    long totalBytes = mobileDelta + (netBytes - lastStatsOfApp.netBytes - lastStatsOfApp.kbNet);
                    // downloadFlag stays set only while traffic keeps reaching the limit each
                    // cycle, e.g. 8333 × 10 means 83330 bytes.
                    if (totalBytes >= this.downloadRate * powerState.downloadConfig.value) {
                        powerState.downloading = true;
                    } else if (powerState.downloading) {
                        powerState.downloading = false;
                    }
                    if (PemCore.isAndroid9) {
                        this.logBuilder.append("UID:").append(curState.uid).append(", mDownload to ").append(curState.dr.levelRule.downloading).append(", totalBytes = ").append(totalBytes).append(" loadcontrol: ").append(curState.dr.levelRule.downloadConfig.value).append("\n");
                    }
                    AppState checkState = curState.dr.levelRule;
                    PowerConfig powerConfig = checkState.powerConfig;
                    int cnt;
                    if (powerConfig != null && !checkState.exempt) {
                        if (powerConfig.flags > 0) {
                            // Allow-listed apps get a fixed 0.028 per second, e.g. 60 s gives
                            // 1.68, scaled by the app's own factor; cnt 0 keeps them out of the
                            // wake-up rule.
                            double power = PowerConfig.POWER_FACTOR * this.lastCheckTime2;
                            this.needKill = powerDelta > checkState.powerPolicy.factor * power;
                            if (PemCore.isAndroid9) {
                                this.logBuilder.append("UID:").append(curState.uid).append(", white = ").append(curState.dr.levelRule.powerConfig.flags).append(", special power = ").append(formatPower(false, power)).append("\n");
                            }
                            cnt = 0;
                        } else {
                            // Per-app limit per second: cpuLimit with the screen on, drainLimit
                            // with it off, e.g. 0.05 over 60 s allows 3.0 before scaling.
                            double power = (StateBase.SCREEN ? powerConfig.cpuLimit : powerConfig.drainLimit) * this.lastCheckTime2;
                            this.needKill = powerDelta > curState.dr.levelRule.powerPolicy.factor * power;
                            if (PemCore.isAndroid9) {
                                AppConfig appConfig = curState.dr.levelRule.powerConfig.appConfig;
                                this.logBuilder.append("UID:").append(curState.uid).append(", level = ").append(appConfig == null ? "null" : (Object) Integer.valueOf(appConfig.level)).append(", special power = ").append(formatPower(false, power)).append("\n");
                            }
                            cnt = 1;
                        }
                    } else {
                        AppState factorState = curState.dr.levelRule;
                        DoubleValue[] powerFactors = factorState.powerParams;
                        // Reference comparison on purpose: an app still sharing the default factor
                        // object uses criticalPower, which already reflects screen and charging
                        // state; only an app given its own factor gets its own per-second budget.
                        if (powerFactors[level] == Defaults.powerLevels[level]) {
                            this.needKill = powerDelta > this.criticalPower * factorState.powerPolicy.factor;
                        } else {
                            this.needKill = powerDelta > powerFactors[level].factor * this.lastCheckTime2 * factorState.powerPolicy.factor;
                            if (PemCore.isAndroid9) {
                                this.logBuilder.append("UID:").append(curState.uid).append(" special mCPower = ").append(formatPower(false, curState.dr.levelRule.powerParams[level].factor * this.lastCheckTime2)).append("\n");
                            }
                        }
                        cnt = 1;
                    }
                    int wakeCnt = curState.netWakeCount - curState.dr.levelRule.lastNetWakeCount;
                    if (PemCore.isAndroid9) {
                        this.logBuilder.append("UID:").append(curState.uid).append(", wakeCnt = ").append(wakeCnt).append(", netKillCnt = ").append(curState.dr.levelRule.netKill.count).append(", mNoNetWhite = ").append(curState.dr.levelRule.noNetWhite).append("\n");
                    }
                    // KillPolicy starts killCount at -1, so under that default any new wake-up
                    // since the last cycle sets needKill whenever cnt is non-zero.
                    if (wakeCnt > 0 && cyclesPerHour * wakeCnt >= curState.dr.levelRule.netKill.count && cnt != 0) {
                        this.needKill = true;
                    }
                    List<Integer> killUids = this.killUids;
                    // Listed uids are forced through the kill path; level 2 means the app also
                    // broke its power limit, 1 means it did not. Only uids of 10000 and above
                    // qualify.
                    if (killUids != null && killUids.contains(uid) && uid >= 10000) {
                        killLevel = this.needKill ? 2 : 1;
                        this.needKill = true;
                    }
                    if (this.needKill || powerDelta > this.criticalPower) {
                        AppStats derivedAppStats = new AppStats(curState);
                        subtractStats(derivedAppStats, this.currentStats, curState.dr.levelRule.stats);
                        // Skip uids that did no measurable CPU or wake-lock work this cycle, even
                        // if the power delta passed.
                        if (derivedAppStats.cpuTime > 0L || derivedAppStats.wakeTime > 1000L) {
                            boolean isValid = isValid(curState, derivedAppStats, curRealtimeMs, this.logBuilder);
                            if (this.needKill && isValid) {
                                // Only apps with appId of 10000 and above are ever restricted;
                                // lower ones are still reported.
                                if (derivedAppStats.state.uid >= 10000) {
                                    if (killLevel == 0) {
                                        // Either queue the app as a cut-off candidate for later or
                                        // restrict it in this cycle's broadcast.
                                        if (this.config.deferEvents) {
                                            addCutOffCandidate(curRealtimeMs, derivedAppStats, totalBytes, this.logBuilder);
                                        } else {
                                            this.pendingEvents.add(derivedAppStats);
                                        }
                                    } else {
                                        updateKillUid(derivedAppStats, killLevel, this.logBuilder);
                                    }
                                }
                            } else {
                                checkAndWarn(derivedAppStats, 2, this.logBuilder);
                            }
                            if (this.config.statsEnabled) {
                                reportToCloud(derivedAppStats, isValid);
                            }
                        }
                        // Reset so the forced level does not leak into the next uid.
                        killLevel = 0;
                    }
                    applyStateFlags(curState);
                    AppState doneState = curState.dr.levelRule;
                    doneState.lastNetWakeCount = curState.netWakeCount;
                    // Advancing the baseline must come after the delta and kill checks;
                    // currentStats is reused for every uid, so it has to be copied out before the
                    // next iteration overwrites it.
                    copyStats(doneState.stats, this.currentStats);
                    if (PemCore.isAndroid9) {
                        PemUtils2.INSTANCE.appendDump(this.logBuilder, "PowerMonitor");
                    }
                } else {
                    this.computeUidPower(uidStats, curState.dr.levelRule.stats, lastUidStats, this.logBuilder);
                    if (PemCore.isAndroid9) {
                        PemUtils2.INSTANCE.appendDump(this.logBuilder, "PowerMonitor");
                    }
                }
            }
        }
        // Runs after the loop so uid 0 is updated in the same cycle.
        this.updateOsWakeLock();
        if (this.config.frozenEnable > 0 && FrozenMonitor.getInstance().isFrozenSupported()) {
            // In frozen mode only the list returned by forceFreezePackages is broadcast, and the
            // pending list is always cleared.
            List<AppStats> releasedList = FrozenMonitor.getInstance().forceFreezePackages(this.pendingEvents);
            List<AppStats> pending = this.pendingEvents;
            if (pending != null) {
                pending.clear();
            }
            if (releasedList.size() > 0) {
                this.sendPowerBroadcast(releasedList, 0, "action.vivo.powercontrol");
            }
        } else {
            this.sendPowerBroadcast(this.pendingEvents, 0, "action.vivo.powercontrol");
        }
        // High-power requests go out only while the high-power budget is positive.
        if (this.cpuPowerFactor > 0.0) {
            this.sendPowerBroadcast(this.activeRequests, 1, "action.vivo.highpower");
        }
        if (this.config.statsEnabled) {
            int scr = this.screenOn ? 1 : 0;
            PemUtils2.sendEventWithArgs(5, scr, this.configList, this.eventList, this.lastAudioTime, this.lastCheckTime2, new Object[]{null, null});
        }
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        // Kept so the next report cycle diffs against this snapshot.
        this.lastBatteryStats = this.batteryStats;
        this.lastElapsedMicros = this.elapsedMicros;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * Charges wake time without the screen to uid 0 at config.wakeLockPowerFactor per hour.
     */
    private void updateOsWakeLock() {
        State.AppState os = (State.AppState) StateBase.AS.get(0);
        if (os == null) {
            return;
        }
        // Battery uptime minus screen-on time and lastBlackTime, all in ms.
        long timeMs = this.batteryStats.getBatteryUptime(this.elapsedMicros) / 1000L - (this.lastBlackTime + this.batteryStats.getScreenOnTime(this.elapsedMicros, 0) / 1000L);
        if (timeMs > 0L) {
            // E.g. 600000 ms at factor 50 gives 50 × 600000 / 3600000 = 8.33.
            double wlHrPower = timeMs * this.config.wakeLockPowerFactor / 3.6E06;
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "OS wakeLockTime " + timeMs + " power " + formatPower(false, wlHrPower));
            }
            AppStats baseStats = os.dr.levelRule.stats;
            baseStats.wakeTime += timeMs;
            baseStats.cpuPower += wlHrPower;
        }
        // Runs even when no time was added, so currentState's baseline always mirrors uid 0.
        copyStats(this.currentState.dr.levelRule.stats, os.dr.levelRule.stats);
    }

    /**
     * Cycle variant that takes the lock only with the screen off on battery and broadcasts with
     * mode 1 on battery, 2 otherwise.
     */
    private boolean evaluateScreenState() {
        if (!StateBase.SCREEN && StateBase.BATTERY) {
            this.wakeLock.acquire(300000L);
        }
        if (this.config.statsEnabled) {
            this.configList = new ArrayList<>();
            this.eventList.clear();
        }
        updatePowerStats();
        if (!StateBase.SCREEN && this.config.rmLockEnabled) {
            int size = this.appStates.size();
            for (int i = 0; i < size; ++i) {
                String pkgName = this.appStates.get(i).packageName;
                int uid = this.appStates.get(i).uid;
                // Only packages that are not downloading, have a name, and do not start with
                // "unknow" are sent to notifyFrozenPackage.
                if (!this.appStates.get(i).dr.levelRule.downloading && pkgName != null && !pkgName.startsWith("unknow")) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", " will force release wakeLock pkgName: " + pkgName);
                    }
                    notifyFrozenPackage(pkgName, uid);
                }
            }
        }
        // Cleared each cycle so the list covers one cycle only.
        this.appStates.clear();
        if (this.config.frozenEnable <= 0 || !this.batchFilter.isFrozenSupported()) {
            if (StateBase.BATTERY) {
                sendPowerBroadcast(this.pendingEvents, 1, "action.vivo.powercontrol");
            } else {
                sendPowerBroadcast(this.pendingEvents, 2, "action.vivo.powercontrol");
            }
        } else {
            List<AppStats> list = this.batchFilter.forceFreezePackages(this.pendingEvents);
            if (PemCore.isAndroid9) {
                // The returned list is logged as the count that failed to freeze.
                VLog.v("PowerMonitor", "ori cnt:" + this.pendingEvents.size() + "frozen fail cnt:" + list.size());
            }
            List<AppStats> pending = this.pendingEvents;
            if (pending != null) {
                pending.clear();
            }
            if (list.size() > 0) {
                if (PemCore.logEnabled) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "in normalmode");
                    }
                    if (StateBase.BATTERY) {
                        sendPowerBroadcast(list, 1, "action.vivo.powercontrol");
                    } else {
                        sendPowerBroadcast(list, 2, "action.vivo.powercontrol");
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "not in normalmode");
                    }
                    // Outside normal mode only entries whose package has a virtual display are
                    // broadcast.
                    List<AppStats> vdlist = new ArrayList<>();
                    for (AppStats appst : list) {
                        if (appst == null) {
                            continue;
                        }
                        PemUtils2.isCtsPackage(appst.state.ptary);
                        StateBase.AppState info = appst.state;
                        if (VirtualDisplayUtils.hasVirtualDisplay(info != null ? info.packageName : null)) {
                            vdlist.add(appst);
                        }
                    }
                    if (vdlist.size() > 0) {
                        if (StateBase.BATTERY) {
                            sendPowerBroadcast(vdlist, 1, "action.vivo.powercontrol");
                        } else {
                            sendPowerBroadcast(vdlist, 2, "action.vivo.powercontrol");
                        }
                    }
                }
            }
        }
        if (this.cpuPowerFactor > 0.0) {
            this.sendPowerBroadcast(this.activeRequests, 1, "action.vivo.highpower");
        }
        if (this.config.ccuEnabled) {
            if (PemUtils2.configList != null) {
                for (int i = 0; i < PemUtils2.configList.length; i++) {
                    this.timerHelper.put(String.valueOf(i), readProcCounters(PemUtils2.configList[i], i));
                }
            } else if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "sPolicyPath is null");
            }
        } else if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sCollectCpuUsage false");
        }
        if (this.config.statsEnabled) {
            PemUtils2.sendEventWithArgs(5, this.screenOn ? 1 : 0, this.configList, this.eventList, this.lastAudioTime, this.lastCheckTime2, new Object[]{this.timerHelper.toString(), TemperatureMonitor.coreTempJson});
        }
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        // Set from idleFlag at the end of every cycle.
        this.netToggled = !this.idleFlag;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * Collects package names with flag 4 across all uids, without duplicates, and always passes
     * the list to FrozenMonitor, even when empty.
     */
    private void reportAlarmApps() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Alarm App list:");
        }
        ArrayList<String> pkgs = new ArrayList<>();
        for (StateBase.AppState info : StateBase.AS.values()) {
            if (info == null) {
                continue;
            }
            for (Map.Entry entry : info.serviceMap.entrySet()) {
                State.PackageState pkgState = (State.PackageState) entry.getValue();
                if (pkgState == null || pkgs.contains(pkgState.packageName) || !hasFlag(pkgState, 4)) {
                    continue;
                }
                pkgs.add(pkgState.packageName);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "pkgName = " + (String) entry.getKey());
                }
            }
        }
        FrozenMonitor.getInstance().setAlarmAppList(pkgs);
    }

    /**
     * Sends per-package thresholds taken from the owning app; packages without an owner or with no
     * thresholds are left out, and nothing is sent when none qualify.
     */
    private void reportDownloadThresholds() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Download threshold list:");
        }
        ArrayList<String> pkgs = new ArrayList<>();
        Map<String, int[]> pkgThresholds = new HashMap<>();
        for (StateBase.AppState info : StateBase.AS.values()) {
            if (info == null) {
                continue;
            }
            for (Map.Entry entry : info.serviceMap.entrySet()) {
                State.PackageState pkgState = (State.PackageState) entry.getValue();
                if (pkgState == null || pkgs.contains(pkgState.packageName)) {
                    continue;
                }
                State.AppState owner = pkgState.appState;
                ArrayList thresholds;
                if (owner != null) {
                    thresholds = owner.dr.levelRule.downloadThresholds;
                } else {
                    thresholds = null;
                }
                // Dedupe by pkgName happens only once a package has qualified.
                if (thresholds != null && thresholds.size() > 0) {
                    pkgs.add(pkgState.packageName);
                    int[] array = new int[thresholds.size()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = (Integer) thresholds.get(i);
                    }
                    pkgThresholds.put(pkgState.packageName, array);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "pkgName = " + (String) entry.getKey() + ", thresholds = " + thresholds);
                    }
                }
            }
        }
        if (!pkgs.isEmpty()) {
            FrozenMonitor.getInstance().setDownloadThreshold(pkgs, pkgThresholds);
        }
    }

    private void collectBlackList() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Ignore Black App List:");
        }
        ArrayList<String> ignoreList = new ArrayList<>();
        // Several records can list the same package, so each name is collected once. Only packages
        // carrying flag 32 go into the ignore list.
        for (StateBase.AppState pai : StateBase.AS.values()) {
            if (pai != null) {
                for (Map.Entry<String, StateBase.PackageState> entry : pai.serviceMap.entrySet()) {
                    State.PackageState ps = (State.PackageState) entry.getValue();
                    if (ps != null && !ignoreList.contains(ps.packageName) && hasFlag(ps, 32)) {
                        ignoreList.add(ps.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "pkgName = " + entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setIgnoreBlackList(ignoreList);
    }

    @Override
    public void onAppRemoved2(StateBase.AppState pai) {
        State.AppState sr = (State.AppState) pai;
        // Clears state 5 only for a record whose stats were scheduled but which is no longer
        // tracked.
        if (sr.statsScheduled && !sr.dr.levelRule.tracked) {
            sr.dr.levelRule.busyFlags[5] = false;
        }
        if (this.downloadMonitoring && sr.dr.levelRule.reportActive) {
            noteVivoResourceState(sr.uid, 1, 0, 0);
        }
    }

    @Override
    public void onAppStopped(StateBase.AppState pai) {
        State.AppState sr = (State.AppState) pai;
        boolean[] everStates = sr.dr.levelRule.everStates;
        // Sets both the current and the ever flag for state 0.
        sr.dr.levelRule.busyFlags[0] = true;
        everStates[0] = true;
        if (this.downloadMonitoring) {
            noteVivoResourceState(sr.uid, 0, 1, 0);
        }
    }

    @Override
    public void onLevelChanged(int pl) {
        if (this.enabled) {
            // Messages are posted only while the monitor is enabled.
            this.handler.sendEmptyMessage(12);
        }
    }

    @Override
    public void onPriority(int value) {
        if (this.cpuTracker != null) {
            this.cpuTracker.onTempChanged(value);
        }
    }

    final boolean refreshAppStates() {
        for (StateBase.AppState pai : StateBase.AS.values()) {
            // Only uids from 10000 up, the Android application range, are reported.
            if (pai != null && pai.uid >= 10000) {
                State.AppState sr = (State.AppState) pai;
                if (sr.holdCount > 0) {
                    noteVivoResourceState(sr.uid, 10, 1, -1);
                }
                if (sr.stateFlags[1] > 0 && sr.dr.levelRule.reportActive) {
                    noteVivoResourceState(sr.uid, 1, 1, 0);
                }
                if (sr.stateFlags[0] > 0) {
                    noteVivoResourceState(sr.uid, 0, 1, 0);
                }
                if (sr.dr.levelRule.restricted) {
                    noteVivoResourceState(sr.uid, 3, 1, 0);
                }
                if (sr.dr.levelRule.downloading && this.config.netPeriod > 0) {
                    // Reports bytes per download period. The guard above keeps the divisor above
                    // zero.
                    noteVivoResourceState(sr.uid, 5, 1, sr.dr.levelRule.stats.netBytes / this.config.netPeriod);
                }
            }
        }
        return true;
    }

    @Override
    public void onAppStarted(StateBase.AppState pai) {
        if (this.downloadMonitoring) {
            noteVivoResourceState(pai.uid, 0, 0, 0);
        }
    }

    @Override
    public void onAppForeground(StateBase.AppState pai) {
        AppState power = ((State.AppState) pai).dr.levelRule;
        // Sets both the ever and the current flag for state 2.
        power.everStates[2] = true;
        power.busyFlags[2] = true;
    }

    @Override
    public void onAppBackground(StateBase.AppState pai) {
        // Media stopped: the current flag for state 2 is cleared, the ever flag stays.
        ((State.AppState) pai).dr.levelRule.busyFlags[2] = false;
    }

    @Override
    public void onProcStart(int pid) {
    }

    @Override
    public void onAppAdded2(StateBase.AppState pai) {
        State.AppState sr = (State.AppState) pai;
        AppState power = sr.dr.levelRule;
        power.everStates[1] = true;
        power.busyFlags[1] = true;
        if (this.downloadMonitoring && power.reportActive) {
            noteVivoResourceState(sr.uid, 1, 1, 0);
        }
        if (!sr.statsScheduled && sr.dr.levelRule.tracked && this.config.statsEnabled) {
            // lastCheckTime2 is narrowed to int for arg2. statsScheduled is set right after, so a
            // later add for the same record does not queue a second message.
            this.handler.sendMessage(this.handler.obtainMessage(14, 0, (int) this.lastCheckTime2, sr.dr.levelRule.stats));
            sr.statsScheduled = true;
        }
    }

    public void flushStats() {
        PemUtils2.sendEvent(17, 0, new LinkedHashMap(), 0, 0);
    }

    /**
     * Reads an int, then a package name, from data. Exactly one int is always written to reply: 1
     * on success, 0 on each failure path.
     */
    private boolean handleSetNoKillApp(Parcel reply, Parcel data) {
        int start = data.readInt();
        int result = 0;
        String pkgName = data.readString();
        if (pkgName == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "setNoKillApp fail, because pkgName is null, callUid = " + PemCore.callingUid + ", start = " + start);
            }
            reply.writeInt(0);
            return false;
        }
        State.PackageState b = PemUtils2.findAppState(pkgName);
        if (b == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "setNoKillApp fail, because cannot find PkgState , callUid = " + PemCore.callingUid + ", start = " + start + ", pkgName = " + pkgName + ", uid = " + (b == null ? -1 : b.appState.uid));
            }
            // A retry is posted only when the core handler exists but this monitor's handler is
            // still null. It reruns the request through ReportTask after 3 s, and this call still
            // replies 0.
            if (!(PemCore.getHandler() == null || this.handler != null)) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setNoKillApp fail, try again");
                }
                PemCore.getHandler().postDelayed(new NoKillRetry(start, pkgName), 3000);
            }
            reply.writeInt(0);
            return false;
        }
        // 1..30: no-kill window in minutes; 123456 / -123456 switch mutual transmission on / off; anything else clears it
        if (start > 0 && start <= 30) {
            // The deadline is now plus start minutes plus a 10 s margin. start = 5 gives 5 * 60 *
            // 1000 + 10000 = 310000 ms past elapsedRealtime.
            b.appState.dr.levelRule.noKillTime = (((((long) start) * 60) * 1000) + SystemClock.elapsedRealtime()) + 10000;
            result = 1;
        } else if (start == 123456) {
            this.currentIndex = b.appState.uid;
            PemCore.getHandler().removeCallbacks(this.noKillResetTask);
            if (!debugMode) {
                noteVivoResourceState(b.appState.uid, 99, 1, 0);
                debugMode = true;
            }
            State.mUtualtransmission = true;
            PemCore.getHandler().postDelayed(this.noKillResetTask, 80000);
            if (this.config.notKillAllEnabled) {
                this.config.notKillAllTime = 70000 + SystemClock.elapsedRealtime();
            }
            // result feeds onEvent: 1 when a window is set, -1 for either toggle, 0 when the
            // window is cleared.
            result = -1;
        } else if (start == -123456) {
            // Switching off reports state 99 off every time, cancels the pending reset and clears
            // notKillAllTime at once.
            noteVivoResourceState(b.appState.uid, 99, 0, 0);
            debugMode = false;
            PemCore.getHandler().removeCallbacks(this.noKillResetTask);
            this.config.notKillAllTime = 0;
            State.mUtualtransmission = false;
            result = -1;
        } else {
            b.appState.dr.levelRule.noKillTime = 0;
        }
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "start = " + start + ", pkgName = " + pkgName + ", uid = " + b.appState.uid + ", setNoKillApp mNoKillTime = " + b.appState.dr.levelRule.noKillTime + ", notKillAllTime= " + this.config.notKillAllTime + ", mUtualtransmission= " + State.mUtualtransmission);
        }
        // The event and the wakeup alarm run only for a package that was found.
        updateFrozenBlackList(result, b.packageName, b.appState.dr.levelRule.noKillTime);
        scheduleWakeupAlarm();
        reply.writeInt(1);
        return true;
    }

    private static void markPkgActive(State.PackageState b_) {
        if (b_ != null && b_.appState != null && isRule108(b_) && b_.appState.dr.levelRule.pendingId == -1) {
            b_.appState.dr.levelRule.pendingId = 1;
        }
    }

    private void sendBlackBroadcast(State.AppState sr) {
        Intent intent = new Intent("action.vivo.pem.black");
        intent.putExtra("uid", sr.uid);
        String pids = formatPids(sr);
        intent.putExtra("pids", pids);
        // Sent to all users. Only receivers holding the pem broadcast permission get it.
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "sendBroadcast uid = " + sr.uid + ", action = " + "action.vivo.pem.black" + ", pids = " + pids);
        }
    }

    public void killAutoStartApp(String pkgName) {
        if (pkgName != null) {
            State.PackageState b = PemUtils2.findAppState(pkgName);
            if (b != null) {
                // The broadcast is sent only while stateCounts[4] is zero or less. A null or
                // unknown package does nothing.
                if (b.appState.stateFlags[4] <= 0) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "to kill auto start app: " + pkgName);
                    }
                    sendBlackBroadcast(b.appState);
                } else if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "not to kill auto start app that in frontground");
                }
            }
        }
    }

    @Override
    public void onAppRemoved(StateBase.AppState pai) {
        State.AppState sr = (State.AppState) pai;
        sr.dr.levelRule.everStates[3] = false;
        sr.dr.levelRule.busyFlags[3] = false;
        if (sr.dr.levelRule.restricted) {
            sr.dr.levelRule.restricted = false;
            // killCount is kept from going below zero.
            if (this.killCount > 0) {
                this.killCount--;
            }
            if (this.downloadMonitoring) {
                noteVivoResourceState(sr.uid, 3, 0, 0);
            }
        }
    }

    private boolean setAppTimer(int uid, int timeout) {
        State.AppState sr = (State.AppState) StateBase.AS.get(uid);
        if (sr == null) {
            return false;
        }
        // A negative timeout clears the deadline. Any other value arms it for
        // config.timerDuration, not for the timeout given. Returns false when the uid has no
        // record.
        if (timeout < 0) {
            sr.dr.levelRule.timerDeadline = 0;
        } else {
            sr.dr.levelRule.timerDeadline = SystemClock.elapsedRealtime() + this.config.timerDuration;
        }
        return true;
    }

    private void removeDozeWhitelist(String pkgName) {
        if (pkgName != null) {
            try {
                // The deviceidle binder is fetched lazily and kept in the shared PemUtils2 field.
                // Binder failures are only logged, and a null name does nothing.
                if (PemUtils2.deviceIdleController == null) {
                    PemUtils2.deviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
                }
                if (PemUtils2.deviceIdleController != null) {
                    PemUtils2.deviceIdleController.removePowerSaveWhitelistApp(pkgName);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("PowerMonitor", "removeDozeWhiteList: " + pkgName);
                }
            } catch (Exception e) {
                VLog.e("PowerMonitor", "Unable to reach IDeviceIdleController", e);
            }
        }
    }

    private void connectRms(int count) {
        try {
            if (!this.downloadMonitoring) {
                Intent intent = new Intent();
                intent.putExtra("version", "1.0");
                intent.putExtra("caller", PemCore.appContext.getPackageName());
                intent.setComponent(new ComponentName(servicePackage, "com.vivo.rms.dispatcher.RmsService"));
                // Flag 1 is Context.BIND_AUTO_CREATE.
                boolean result = PemCore.appContext.bindServiceAsUser(intent, this.rmsConnection, 1, android.os.Process.myUserHandle());
                if (!result) {
                    int next = count + 1;
                    // Retries are chained through message 17, 30 s apart, with the next count as
                    // arg2. Starting from 0, at most 8 retries follow, for 9 bind attempts in all.
                    // Nothing is bound once downloadMonitoring is true.
                    if (count < 8) {
                        this.handler.sendMessageDelayed(this.handler.obtainMessage(17, 2, next), 30000);
                    }
                    count = next;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "connectRMS result = " + result + ", count = " + count);
                }
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "connectRMS:", e);
        }
    }

    @Override
    public void onProcStop(int pid) {
        if (this.config.compress) {
            ProcessCompressor.getInstance().onTick(pid);
        }
    }

    private long computeStatsTime(State.AppState sr, long curRtMs) {
        if (sr.stateFlags[1] > 0) {
            // While stateCounts[1] is positive, the open span is added. audioTime 5000,
            // hbr2t 100000 and now 130000 give 35000.
            return (sr.audioTime + curRtMs) - sr.hbr2t;
        }
        return sr.audioTime;
    }

    /**
     * Checks run in order and any hold wins: the hold-white flag, states 0, 4, 2 and 1,
     * sandboxing, a per-app no-kill deadline still ahead, then the global notKillAllTime. Returns
     * true only when all pass and notKillAllTime is not later than curRtMs. Lines go to logBuilder
     * only on isAndroid9.
     */
    private boolean canRemoveWakeLock(State.AppState sr, long curRtMs) {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "checkAppStateForRmWakeLock  uid: " + sr.uid + ",A: " + (int) sr.stateFlags[1] + ", cA:" + sr.dr.levelRule.checkFlags[1] + ",RE: " + (int) sr.stateFlags[0] + ", M:" + (int) sr.stateFlags[2] + ", cM:" + sr.dr.levelRule.checkFlags[2] + ",mWkHoldWhite: " + sr.dr.levelRule.wkHoldWhite);
        }
        if (sr.dr.levelRule.wkHoldWhite) {
            return false;
        }
        if ((sr.dr.levelRule.busyFlags[0] && sr.dr.levelRule.checkFlags[0]) || (sr.dr.levelRule.busyFlags[4] && this.screenOn)) {
            return false;
        }
        if (sr.dr.levelRule.busyFlags[2] || sr.dr.levelRule.busyFlags[1]) {
            return false;
        }
        if (sr.isVisible) {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock sandBox uid:").append(sr.uid).append(", is sandboxed_process, name = ").append(sr.packageName).append("\n");
            }
            return false;
        } else if (sr.dr.levelRule.noKillTime > curRtMs) {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock NoKill uid:").append(sr.uid).append(", mNoKillTime:").append(sr.dr.levelRule.noKillTime).append(", curTime:").append(curRtMs).append("\n");
            }
            return false;
        } else if (this.config.notKillAllTime <= curRtMs) {
            return true;
        } else {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock NoKill uid:").append(sr.uid).append(", notKillAllTime:").append(this.config.notKillAllTime).append(", curTime:").append(curRtMs).append("\n");
            }
            return false;
        }
    }

    private boolean isSpecialWindowApp(State.AppState sr) {
        String name = sr.packageName;
        // Returns false for a null name or when PemConfig.SCREEN is off. Otherwise the name is
        // matched against whichever window modes are active.
        return name != null && StateBase.SCREEN
                && ((State.SPLIT_SCREEN_MODE && (name.equals(State.sPkgNamePrimaryScreen) || name.equals(State.sPkgNameSecondaryScreen)))
                || (State.FREE_FORM_MODE && name.equals(State.sPkgNameFreeForm))
                || (State.PINNED_MODE && name.equals(State.sPkgNamePinned)));
    }

    private void addDozeWhitelist(String pkgName) {
        if (pkgName != null) {
            try {
                // Same lazy lookup and error handling as removeDozeWhitelist.
                if (PemUtils2.deviceIdleController == null) {
                    PemUtils2.deviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
                }
                if (PemUtils2.deviceIdleController != null) {
                    PemUtils2.deviceIdleController.addPowerSaveWhitelistApp(pkgName);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("PowerMonitor", "addDozeWhitelist: " + pkgName);
                }
            } catch (Exception e) {
                VLog.e("PowerMonitor", "Unable to reach IDeviceIdleController", e);
            }
        }
    }

    private boolean hasSystemUidPackage(State.AppState sr) {
        for (StateBase.PackageState info : sr.serviceMap.values()) {
            State.PackageState b = (State.PackageState) info;
            // True on the first package whose source order is 1000. Null entries and null sources
            // are skipped.
            if (b != null && b.source != null && b.source.order == 1000) {
                return true;
            }
        }
        return false;
    }

    // Refreshes the battery stats and the time passed since the last check; returns true when no stats are available.
    private boolean prepareStats() {
        long curRtMs = SystemClock.elapsedRealtime();
        long uptimeMs = SystemClock.uptimeMillis();
        BatteryStats stats;
        try {
            this.batteryStats = PemCore.getBatteryStats();
            stats = this.batteryStats;
        } catch (Exception e) {
            VLog.e("PowerMonitor", "prepare Exception:", e);
            return true;
        }
        if (stats == null) {
            return true;
        }
        // Whole seconds since the previous run, never below 1, so the per-interval budgets below
        // never come out zero; 1999 ms truncates to 1 s. These deltas must be taken before
        // lastRealtime and lastAudioTime2 are overwritten further down.
        this.lastCheckTime2 = (curRtMs - this.lastRealtime) / 1000;
        if (this.lastCheckTime2 < 1) {
            this.lastCheckTime2 = 1;
        }
        // Uptime seconds since the previous run. A result of zero or less falls back to 10.
        this.lastAudioTime = (uptimeMs - this.lastAudioTime2) / 1000;
        if (this.lastAudioTime <= 0) {
            this.lastAudioTime = 10;
        }
        this.lastBlackTime = 0;
        // Microsecond timestamp, the millisecond clock times 1000.
        this.elapsedMicros = curRtMs * 1000;
        this.lastRealtime = curRtMs;
        this.lastAudioTime2 = uptimeMs;
        if (StateBase.SCREEN) {
            // The budgets grow linearly with the interval: a factor of 0.5 over 60 s gives 30.0.
            // Index 5 is used when PemConfig.SCREEN is set, index 0 otherwise.
            this.criticalPower = ((double) this.lastCheckTime2) * Defaults.powerLevels[5].factor;
        } else {
            this.criticalPower = ((double) this.lastCheckTime2) * Defaults.powerLevels[0].factor;
        }
        this.cpuPowerFactor = ((double) this.lastCheckTime2) * Defaults.powerLevels[2].factor;
        // Scales the hourly download allowance to the interval. Multiplying before dividing keeps
        // short intervals from truncating to zero: 3600000 per hour over 60 s gives 60000.
        this.downloadRate = (this.config.downloadRate * this.lastCheckTime2) / 3600;
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "prepare mPasstime = " + this.lastCheckTime2 + ", mPassUptime = " + this.lastAudioTime + ", curRealtimeMs = " + curRtMs + ", mEverScreenOn = " + this.screenOn + ", mCriticalPower = " + formatPower(false, this.criticalPower) + ", mHighPower = " + formatPower(false, this.cpuPowerFactor) + ", mDownloadRate = " + this.downloadRate + ", mEverVolumeOn = " + this.mediaVolumeOn);
        }
        return false;
    }

    @Override
    public void onStateExit(State.AppState sr, int state) {
        if (this.downloadMonitoring) {
            noteVivoResourceState(sr.uid, 10, 0, state);
        }
    }

    @Override
    public void onPackageRemoved(StateBase.PackageState b) {
        if (this.cpuTracker != null && StateBase.T_CAMERA_APP == 0) {
            this.cpuTracker.checkTemperature();
        }
    }

    @Override
    public void onUsageStop(State.ProcessState ps) {
        if (this.cpuTracker != null) {
            this.cpuTracker.onProcessRemoved(ps);
        }
    }

    /**
     * The reflective PowerManager method is resolved once and cached, with its signature chosen by
     * the multi-user flag at that first call. Later calls build arguments from the flag read now,
     * so the two have to agree.
     */
    private void notifyFrozenPackage(String pkgName, int uid) {
        try {
            boolean multiUser = FrozenManager.getInstance().supportsFreezeMultiUser();
            if (this.frozenPackageMethod == null) {
                this.powerManager = (PowerManager) PemCore.appContext.getSystemService("power");
                if (multiUser) {
                    this.frozenPackageMethod = PowerManager.class.getDeclaredMethod("onFrozenPackage", new Class[]{String.class, Integer.TYPE});
                } else {
                    this.frozenPackageMethod = PowerManager.class.getDeclaredMethod("onFronzenPackage", new Class[]{String.class});
                }
                if (this.frozenPackageMethod == null || this.powerManager == null) {
                    this.powerManager = null;
                    this.frozenPackageMethod = null;
                    this.config.frozenNotifySupported = false;
                    return;
                }
                this.config.frozenNotifySupported = true;
            }
            if (multiUser) {
                this.frozenPackageMethod.invoke(this.powerManager, new Object[]{pkgName, Integer.valueOf(uid)});
            } else {
                this.frozenPackageMethod.invoke(this.powerManager, new Object[]{pkgName});
            }
        } catch (Exception e) {
            // Any reflection failure is logged and marks frozen notification unsupported. When the
            // lookup itself threw, the cached method stays null, so the next call looks it up
            // again.
            VLog.e("PowerMonitor", "notifyRemoveHoldWakeLock error:", e);
            this.config.frozenNotifySupported = false;
            VLog.e("PowerMonitor", "notifyRemoveHoldWakeLock cannot to remove wakelock for " + pkgName);
        }
    }

    private void updateAppState(State.PackageState pkg) {
        for (Iterator it = StateBase.AS.values().iterator(); it.hasNext(); ) {
            State.AppState app = (State.AppState) it.next();
            if (null == app) {
                continue;
            }
            PkgInfo info = app.dr.levelRule.relyInfo;
            if (null == info) {
                continue;
            }
            String name = info.reason;
            // Both the exact name and that name plus ".vivo" link the package state to the app.
            // Entries without pkgInfo are skipped.
            if (name != null && (pkg.packageName.equals(name)
                    || pkg.packageName.equals(app.dr.levelRule.relyInfo.reason + ".vivo"))) {
                app.dr.levelRule.relyInfo.state = pkg;
            }
        }
    }

    /**
     * Whether the GPS use of the app is still valid, i.e. it is not doing navigation.
     */
    private boolean isGpsValid(State.AppState app, long now) {
        AppState data = app.dr.levelRule;
        if (data.checkFlags[3] && data.busyFlags[3]) {
            if (PemCore.isAndroid9) {
                debugLog.append("isValid Gps uid:").append(app.uid).append(", curTime:").append(now)
                        .append(", switchTime:").append(app.switchTime)
                        .append(", SCREEN_OFF_TIME:").append(StateBase.SCREEN_OFF_TIME)
                        .append(", GPS_START:").append(600000L)
                        .append(", lat:").append(now - app.lastAudioTime)
                        .append(", GPS_RATE:").append(1800000L)
                        .append(", SCREEN:").append(StateBase.SCREEN)
                        .append(", mMoving:").append(moving).append("\n");
            }
            // While flags[1] is set, recent audio or movement returns false.
            if (app.stateFlags[1] > 0) {
                if (now - app.lastAudioTime < 1800000L) {
                    return false;
                }
                if (moving) {
                    return false;
                }
            }
            // While flags[4] is set, the window starts at whichever is later, screen off or the
            // last switch.
            long start;
            if (app.stateFlags[4] > 0) {
                start = Math.max(StateBase.SCREEN_OFF_TIME, app.switchTime);
            } else {
                start = app.switchTime;
            }
            long elapsed = now - start;
            // Under 10 minutes in the window always returns false.
            if (elapsed < 600000L) {
                return false;
            }
            long lastAudio = app.lastAudioTime;
            // If no audio was heard since the window started, the whole window must reach 30
            // minutes. Otherwise 30 minutes must pass since the last audio. For example, with
            // start 0 and lastAudio at 25 min, true needs now to be at least 55 min.
            if (lastAudio < start) {
                if (elapsed < 1800000L) {
                    return false;
                }
            } else if (now - lastAudio < 1800000L) {
                return false;
            }
            AppState current = app.dr.levelRule;
            // This clears gpsActive once and decrements retryCount, floored at 0. It is the
            // counterpart of the increment in onAppStarted.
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
            if (PemCore.isAndroid9) {
                debugLog.append("isValid Gps uid:").append(app.uid).append(", lastAudioTime:")
                        .append(app.lastAudioTime).append(" is not at gps navigation!").append("\n");
            }
        }
        return true;
    }

    @Override
    public List<String> getNames() {
        return customWhitelist;
    }

    private static boolean isRule106(State.PackageState pkg) {
        // This is null-safe: a missing package or rule gives false.
        if (pkg != null) {
            ConfigProvider.ConfigItem rule = pkg.source;
            if (rule != null && rule.level == 106 && rule.matchesLevel(37)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTick(long now) {
        State.AppState current = State.CSTATE;
        AppState data = current.dr.levelRule;
        boolean[] active = data.busyFlags;
        data.everStates[4] = true;
        active[4] = true;
        current.bgSwitched = false;
        // A negative bgTime on the previous state marks a pending background action. -1000 sends
        // message 11 with arg1 -1 after config.bgDelay, and -2000 sends it at once with arg1 -2.
        // Both need enabled.
        if (State.PSTATE.dr.levelRule.bgTime < 0L) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "uid:" + State.CSTATE.uid + " bgTime:" + State.PSTATE.dr.levelRule.bgTime);
            }
            State.AppState previous = State.PSTATE;
            if (-1000L == previous.dr.levelRule.bgTime && enabled) {
                Handler handler = this.handler;
                handler.sendMessageDelayed(handler.obtainMessage(11, -1, 0, previous), config.bgDelay);
            }
            // State.PSTATE is read again rather than reused, so the second check sees the current
            // previous state.
            previous = State.PSTATE;
            if (-2000L == previous.dr.levelRule.bgTime && enabled) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(11, -2, 0, previous));
            }
        }
        current = State.CSTATE;
        AppState currentData = current.dr.levelRule;
        // This throttles message 13 to at most once per config.checkInterval per state. The next
        // check time advances even when nothing is sent because of the uid or enabled test.
        if (now > currentData.nextCheckTime) {
            currentData.nextCheckTime = now + config.windowMs;
            // Uids below 10000 are Android system uids, so only application uids get the check.
            if (current.uid >= 10000 && enabled) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(13, current));
            }
        }
        if (State.CSTATE.dr.levelRule.pendingCount > 0) {
            PemUtils2.notifyForegroundChange();
        }
        usageTracker.updateCompression();
    }

    private boolean canCheck(State.AppState app) {
        // This is false only when activeFlags[4] is set while checkForeground is on.
        return !app.dr.levelRule.busyFlags[4] || !checkForeground;
    }

    private static boolean isRule108(State.PackageState pkg) {
        if (pkg != null) {
            ConfigProvider.ConfigItem rule = pkg.source;
            if (rule != null && rule.level == 108 && rule.matchesLevel(60)) {
                return true;
            }
        }
        return false;
    }

    @Override public void onAppAdded(StateBase.AppState astate) {
        State.AppState app = (State.AppState) astate;
        AppState pstate = app.dr.levelRule;

        // The gpsActive guard counts each app in retryCount at most once until isGpsValid clears
        // it.
        if (pstate.checkFlags[3] && !pstate.gpsActive) {
            pstate.gpsActive = true;
            retryCount++;
            if (downloadMonitoring) {
                noteVivoResourceState(app.uid, 3, 1, 0L);
            }
        }
    }

    private boolean handleSetKillUid(Parcel reply, Parcel data) {
        // A null list keeps the previous killUids, and the reply is always 1.
        List list = data.readArrayList(Integer.class.getClassLoader());
        if (list != null) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "setKillUid size = " + list.size() + ", list = " + list);
            }
            killUids = list;
        }
        reply.writeInt(1);
        return true;
    }

    private boolean noteSendActivityExt(int type, int uid) {
        State.AppState app = (State.AppState) StateBase.AS.get(uid);
        if (app == null) {
            return false;
        }
        // bgTime uses its sign as a mark. Type 1 negates a positive value, and 0 becomes the
        // sentinel -1234567. Any other type undoes this: the sentinel goes back to 0, and values
        // below -1 are negated back. For example, 5000 goes to -5000 and back to 5000. A bgTime of
        // -1 is never changed here.
        if (type == 1) {
            AppState data = app.dr.levelRule;
            long bgTime = data.bgTime;
            if (bgTime > 0L) {
                data.bgTime = -bgTime;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + " bgTime from "
                            + -app.dr.levelRule.bgTime + " to " + app.dr.levelRule.bgTime + ", uid = " + app.uid);
                }
            } else if (bgTime == 0L) {
                data.bgTime = -1234567L;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName
                            + " bgTime from 0 to -1234567, uid = " + app.uid);
                }
            } else if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + ", uid = " + app.uid
                        + " bgTime is " + app.dr.levelRule.bgTime + ", so no change!");
            }
        } else {
            AppState data = app.dr.levelRule;
            long bgTime = data.bgTime;
            if (bgTime == -1234567L) {
                data.bgTime = 0L;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName
                            + " bgTime from -1234567 to 0, uid = " + app.uid);
                }
            } else if (bgTime < -1L) {
                data.bgTime = -bgTime;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "noteSendActivityExt " + app.processName + " bgTime from "
                            + -app.dr.levelRule.bgTime + " to " + app.dr.levelRule.bgTime + ", uid = " + app.uid);
                }
            }
        }
        return true;
    }

    private void updateKillUid(AppStats stats, int id, StringBuilder sb) {
        if (killUids == null) {
            return;
        }
        // Integer.valueOf makes this remove the uid as an element; remove(int) would remove by
        // index and could throw or drop the wrong entry.
        killUids.remove (Integer.valueOf (stats.state.uid));
        if (PemCore.isAndroid9) {
            sb.append("mKillUid size = " + killUids.size() + "\n");
        }

        // An empty list becomes null, so later calls return at the null check.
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
        // Only a positive value for key 3 turns these flags on, and nothing here turns them off.
        if (3 == key && 0 < value) {
            ProcessTrace.mEverVolumeOn = true;
            mediaVolumeOn = true;
        }
    }

    @Override
    public void onPackageAdded(StateBase.PackageState pkg) {
        // The tracker resets only while StateBase.T_CAMERA_APP equals 1.
        if (null != cpuTracker && 1 == StateBase.T_CAMERA_APP) {
            cpuTracker.checkTemperature();
        }
    }

    @Override
    public void onUsageStart(State.ProcessState pstate) {
        if (null != cpuTracker) {
            cpuTracker.addQuickRunner(pstate);
        }
    }

    @Override
    public void onStateSwap(State.PackageState oldPkg, State.PackageState newPkg) {
        // Message 20 carries the old package, with arg1 0 and arg2 1.
        if (enabled) {
            handler.sendMessage(handler.obtainMessage(20,
                    0, 1, oldPkg));
        }
    }

    /**
     * Writes uid, cpu power and idle time of every app; absent or foreground apps are written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, long now) {
        List<Integer> uids = new ArrayList<>();
        List<Double> cpus = new ArrayList<>();
        List<Long> idles = new ArrayList<>();

        // Absent and foreground entries still add a -1 uid with zeroes. The arrays stay the size
        // of the map, and every index refers to the same entry in all three.
        for (Iterator it = StateBase.AS.values().iterator(); it.hasNext(); ) {
            State.AppState app = (State.AppState) it.next();
            if (null == app || app.isForeground) {
                uids.add(-1);
                cpus.add((double) 0);
                idles.add((long) 0);
                continue;
            }
            uids.add(app.uid);
            cpus.add(app.dr.levelRule.stats.cpuPower);
            idles.add(app.dr.levelRule.stats.idleSince);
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

        // The reader must read in this exact order: count, uids, cpus, the int 123, idles.
        dest.writeInt(counter);
        dest.writeIntArray(rawUids);
        dest.writeDoubleArray(rawCpus);
        dest.writeInt(123);
        dest.writeLongArray(rawIdles);
    }

    private long getBgTime(State.AppState app, long when) {
        if (null == app) {
            return 0;
        }
        long bgTime = 0;

        // The open interval counts only while flags[3] is set and a start mark exists. For
        // example, a mark of 1000, when 4000 and gpsTime 500 give 3500.
        if (app.stateFlags[3] > 0
                && app.gpsStartTime != 0) {
            bgTime += when - app.gpsStartTime;
        }

        return bgTime + app.gpsTime;
    }

    private String formatPids(State.AppState app) {
        // Pids are joined with commas. The result is "null" when the map is empty or every record
        // is null.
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
        if (alarmAppNames.contains(pkg.packageName)) {
            // An alarm app gets a fresh PowerConfig with flag 2. Any earlier config is replaced,
            // and the app-config step below may add to it.
            pkg.appState.dr.levelRule.powerConfig = new PowerConfig();
            pkg.appState.dr.levelRule.powerConfig.flags |= 2;
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", pkg.packageName + ", uid = " + pkg.appState.uid
                        + ", white = " + pkg.appState.dr.levelRule.powerConfig.flags);
            }
        }

        AppConfig ac = appConfigs.get(pkg.packageName);
        // Only configs below level 3 or in mode 0 are applied. The defaults, level 3 and mode 1,
        // leave the app alone.
        if (null != ac && (ac.level < 3
                || ac.mode == 0)) {
            if (null == pkg.appState.dr.levelRule.powerConfig) {
                pkg.appState.dr.levelRule.powerConfig = new PowerConfig();
            }
            PowerConfig pc = pkg.appState.dr.levelRule.powerConfig;
            // maxPower is divided by 3600 to turn a per-hour value into per-second. For example,
            // 360 becomes 0.1. An unset -1 gives a negative limit.
            pc.cpuLimit = ac.maxPower / 3600.0;
            pc.drainLimit = ac.maxPower2 / 3600.0;
            if (ac.mode == 0) {
                pc.flags |= 1;
            }
            pkg.appState.dr.levelRule.powerConfig.appConfig = ac;

            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", pkg.packageName + ", uid = " + pkg.appState.uid
                        + ", name = " + ac.label + ", level = " + ac.level
                        + ", white = " + pkg.appState.dr.levelRule.powerConfig.flags
                        + ", maxpower = " + ac.maxPower
                        + ", maxpoweroff = " + ac.maxPower2);
            }
        }

        StateBase.PackageState parent = pkg.parent;
        // The parent gets the same PowerConfig object, not a copy, so later changes to either are
        // shared.
        if (parent != null) {
            ((State.PackageState) parent).appState.dr.levelRule.powerConfig = pkg.appState.dr.levelRule.powerConfig;
        }

        if (pkg.appState.parole) {
            PemCore.paused = true;
            try {
                // Exceptions from the property write or the frozen monitor calls are swallowed,
                // and PemCore.paroled stays set either way.
                SystemProperties.set("persist.sys.pem.parole", "1");
                if (config.frozenEnableFlag) {
                    FrozenMonitor.getInstance()
                        .setEnable(!PemCore.paused);
                    FrozenMonitor.getInstance()
                        .setQuickFrozenEnable(!PemCore.paused,
                                config.quickFrozenMs);
                }
            } catch (Exception e) {}
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "note an app installed: "
                        + pkg.appState.processName);
            }
        }

        if (PemCore.customized && null != customWhitelist
                && customWhitelist.contains(pkg.packageName)) {
            pkg.appState.dr.levelRule.fgChanged = true;
            pkg.appState.dr.levelRule.flagged = true;
        }

        boolean frozenAble = (null != pkg.appState.dr.levelRule.powerConfig
                && (pkg.appState.dr.levelRule.powerConfig.flags & 1) > 0);
        boolean specified = !PemUtils2.supportCgroupFreeze
                && isSpecialFlagged(pkg);
        if (config.frozenEnableFlag && (frozenAble || specified)) {
            if (frozenAble) {
                // autoStartPkgs is guarded by its own monitor wherever it is written.
                synchronized (autoStartPkgs) {
                    autoStartPkgs.put(pkg.packageName, true);
                }
            }
            // Removing message 35 first means a burst of package events within 10 seconds leads to
            // a single message.
            handler.removeMessages(35);
            handler.sendMessageDelayed(handler
                    .obtainMessage(35, Integer.valueOf(2)), 10000L);
        }

        scheduleMessage38();
        scheduleMessage43();
        scheduleMessage49();
    }

    private long getFgTime(State.AppState app, long when) {
        if (app == null) {
            return 0;
        }
        long fgTime = 0;

        // The same scheme as getBgTime: the closed wakeTime plus the running interval from
        // wakelockStartTime.
        if (app.wakelockCount > 0
                && app.wakelockStartTime != 0) {
            fgTime += when - app.wakelockStartTime;
        }

        return fgTime + app.wakeTime;
    }

    /**
     * Adds each uid's received plus sent bytes into rxTotal and then turns rxTotal into a
     * per-period delta (delta true) or a recent delta (delta false). Either mode resets rxTotal to
     * 0, so every call must read fresh totals first.
     */
    public void updateNetworkStats(boolean delta) {
        synchronized (this) {
            if (PemCore.sdkVersion <= 28) {
                FileInputStream stream = null;
                InputStreamReader streamReader = null;
                BufferedReader bufferedReader = null;
                try {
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
                            // In the xt_qtaguid layout, column 5 is rx_bytes and column 7 is
                            // tx_bytes. A uid has one line per interface and counter set, so the
                            // lines add up into rxTotal.
                            long bytes = Long.parseLong(tokens[7]) + Long.parseLong(tokens[5]);
                            int uid = Integer.parseInt(tokens[3]);
                            State.AppState appState = (State.AppState) StateBase.AS.get(uid);
                            if (appState == null) {
                                // May still return null here, so the check below skips uids that
                                // have no state.
                                appState = State.obtainAppState(uid, null, true);
                            }
                            if (appState == null) {
                                continue;
                            }
                            appState.dr.levelRule.stats.rxTotal += bytes;
                        }
                    }
                } catch (Exception e) {
                    VLog.e("PowerMonitor", "updateRxBytes:", e);
                } finally {
                    IoUtils.closeQuietly(bufferedReader);
                    IoUtils.closeQuietly(streamReader);
                    IoUtils.closeQuietly(stream);
                }
            } else {
                try {
                    NetworkStats stats;
                    if (PemCore.sdkVersion >= 30) {
                        networkStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService("netstats"));
                        Class<?> stubClass = Class.forName("android.net.INetworkStatsService$Stub");
                        if (reflectMethod == null) {
                            stubClass.getMethods();
                            reflectMethod = stubClass.getMethod("getDetailedUidStats", String[].class);
                        }
                        if (reflectMethod != null) {
                            // The Object[] wrapper passes one null String[] argument. A bare null
                            // would be taken as "no arguments" and the one-parameter method would
                            // fail to match.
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
                            // Reuses the same Entry object for every row to avoid allocating one
                            // per row.
                            entry = stats.getValues(i, entry);
                            int uid = entry.uid;
                            State.AppState appState = (State.AppState) StateBase.AS.get(uid);
                            if (appState == null) {
                                appState = State.obtainAppState(uid, null, true);
                            }
                            if (appState != null) {
                                appState.dr.levelRule.stats.rxTotal += entry.rxBytes + entry.txBytes;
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
            if (delta) {
                for (StateBase.AppState state : StateBase.AS.values()) {
                    if (state == null) {
                        continue;
                    }
                    State.AppState appState = (State.AppState) state;
                    // Totals are cumulative, so the period value is the growth since the last
                    // period. For example, rxTotal 5000 with lastPeriodRxTotal 3000 gives 2000.
                    appState.dr.levelRule.stats.periodRxBytes = appState.dr.levelRule.stats.rxTotal - appState.dr.levelRule.stats.lastPeriodRxTotal;
                    appState.dr.levelRule.stats.lastPeriodRxTotal = appState.dr.levelRule.stats.rxTotal;
                    appState.dr.levelRule.stats.rxTotal = 0L;
                }
            } else {
                for (StateBase.AppState state : StateBase.AS.values()) {
                    if (state == null) {
                        continue;
                    }
                    State.AppState appState = (State.AppState) state;
                    // With nothing read for this uid, the recent value is 0 and lastRecentRxTotal
                    // is kept, so the next non-zero read is compared against the last real total.
                    if (appState.dr.levelRule.stats.rxTotal <= 0L) {
                        appState.dr.levelRule.stats.recentRxBytes = 0L;
                    } else {
                        appState.dr.levelRule.stats.recentRxBytes = appState.dr.levelRule.stats.rxTotal - appState.dr.levelRule.stats.lastRecentRxTotal;
                        appState.dr.levelRule.stats.lastRecentRxTotal = appState.dr.levelRule.stats.rxTotal;
                    }
                    appState.dr.levelRule.stats.rxTotal = 0L;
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
                // Only positive uids with positive power are written. Other entries keep whatever
                // power the record already had.
                if (powerValue[i] > 0.0d && powerSets[i] > 0) {
                    State.AppState appState = (State.AppState) StateBase.AS.get(powerSets[i]);
                    if (appState == null) {
                        appState = State.obtainAppState(powerSets[i], null, false);
                    }
                    appState.dr.levelRule.stats.cpuPower = powerValue[i];
                    if (PemCore.isAndroid9) {
                        logBuilder.append("readParcel uid = ").append(powerSets[i]).append(", power = ").append(powerValue[i]).append("\n");
                    }
                }
            }
            int format = parcel.readInt();
            if (123 == format) {
                long[] lastFrontTimes = parcel.createLongArray();
                if (lastFrontTimes == null || lastFrontTimes.length < length) {
                    if (PemCore.isAndroid9) {
                        VLog.e("PowerMonitor", "readSummaryFromParcelLocked lastFrontTime length error, NU = " + length);
                    }
                    // If the front-time array is too short, all front times are skipped, while the
                    // power values above stay applied.
                    lastFrontTimes = new long[0];
                    length = 0;
                }
                for (int i2 = 0; i2 < length; i2++) {
                    if (lastFrontTimes[i2] > 0 && powerSets[i2] > 0) {
                        State.AppState appState2 = (State.AppState) StateBase.AS.get(powerSets[i2]);
                        if (appState2 == null) {
                            appState2 = State.obtainAppState(powerSets[i2], null, false);
                        }
                        appState2.dr.levelRule.stats.idleSince = lastFrontTimes[i2];
                        if (PemCore.isAndroid9) {
                            logBuilder.append("readParcel uid = ").append(powerSets[i2]).append(", lastFrontTime = ").append(lastFrontTimes[i2]).append("\n");
                        }
                    }
                }
            }
            if (PemCore.isAndroid9) {
                PemUtils2.INSTANCE.appendDump(logBuilder, "PowerMonitor");
                return;
            }
            return;
        }
    }

    @Override
    public void onToggle(boolean active) {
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
        // If an entry fails to parse, the pairs collected before it are still installed. An empty
        // or null value ends with an empty list, which clears the setting. Entries that do not
        // split into exactly two fields are ignored.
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
            VLog.e("PowerMonitor", "parser error key = " + key + " value = " + value, e);
        }
        // Clearing and refilling under the list's own lock lets readers that lock it see either
        // the old or the new set, never a half-filled one.
        synchronized (Defaults.noNotiDownloads) {
            Defaults.noNotiDownloads.clear();
            Defaults.noNotiDownloads.addAll(list);
        }
        scheduleMessage41();
    }

    @Override
    public void onPackageChanged(StateBase.PackageState state, StateBase.PidPair transition) {
        State.PackageState pkg = (State.PackageState) state;
        updateAppState(pkg);
        // When a non-system package really changes state and still holds the system flags, they
        // are reset to the defaults and no other rule is applied on this call.
        if (transition != null && transition.first.level != transition.second.level && pkg.appState.uid != 1000) {
            AppState record = pkg.appState.dr.levelRule;
            if (record.checkFlags == Defaults.gameCheckFlags) {
                record.checkFlags = Defaults.defaultFlags;
                return;
            }
        }
        if (pkg.appState.uid == 1000) {
            AppState record = pkg.appState.dr.levelRule;
            record.marked = false;
            if (record.checkFlags == Defaults.defaultFlags) {
                record.checkFlags = Defaults.gameCheckFlags;
                updateWhiteListFlags(pkg.packageName, record.checkFlags);
            }
        }
        String type = String.valueOf(pkg.source.level);
        if (Defaults.typeFlags.containsKey(type)) {
            AppState record = pkg.appState.dr.levelRule;
            if (record.checkFlags == Defaults.defaultFlags) {
                record.checkFlags = Defaults.typeFlags.get(type);
                updateWhiteListFlags(pkg.packageName, pkg.appState.dr.levelRule.checkFlags);
            }
        }
        int[] subTypes = pkg.source.ids;
        if (subTypes == null) {
            return;
        }
        // only the first sub type with configured flags is applied
        for (int subType : subTypes) {
            String subTypeKey = String.valueOf(subType);
            if (!Defaults.subTypeFlags.containsKey(subTypeKey)) {
                continue;
            }
            AppState record = pkg.appState.dr.levelRule;
            if (record.checkFlags == Defaults.defaultFlags) {
                record.checkFlags = Defaults.subTypeFlags.get(subTypeKey);
                updateWhiteListFlags(pkg.packageName, pkg.appState.dr.levelRule.checkFlags);
            }
            break;
        }
    }

    private boolean matchesNoNotiDownload(State.PackageState pkg, ArrayList<int[]> list) {
        if (list != null && pkg != null && pkg.source != null && !pkg.skipped) {
            for (int[] pair : list) {
                if (pair != null && pair.length == 2) {
                    int type = pair[0];
                    int subType = pair[1];
                    ConfigProvider.ConfigItem item = pkg.source;
                    // A sub type of -1 matches any sub type of the given type. A pair also matches
                    // when its first value equals the package uid. Skipped packages never match.
                    if (item.level == type && (item.matchesLevel(subType) || subType == -1)) {
                        return true;
                    }
                    if (pkg.appState.uid == type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The write order below is the wire layout of transaction 1: uid, what, state and bgCallTime.
     * Without a binder the call is dropped silently.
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

            // One-way, so there is no reply parcel and the caller never blocks on the remote side.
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

    static boolean isSpecialFlagged(State.PackageState pkg) {
        if (pkg != null && pkg.source != null && pkg.source.level == 112 && pkg.source.matchesLevel(64)) {
            return true;
        }
        return false;
    }

    // Reads "key value" lines and returns the differences to the values of the previous read for this id.
    private List<Long> readProcCounters(String path, int id) {
        List<Long> uidtimeList = new ArrayList<>(32);
        if (path == null || "".equals(path)) {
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
                // A short read (or -1) marks the end of the file. A file that is exactly 512 bytes
                // long needs one more read returning -1 to get here.
                if (read < 512) {
                    List<Long> previous = uidTimes.get(id);
                    if (previous != null) {
                        List<Long> slotList = new ArrayList<>(uidtimeList.size());
                        for (int i3 = 0; i3 < uidtimeList.size(); i3++) {
                            // For example, a previous [100, 50] and a current [130, 50] return
                            // [30, 0]. On any negative difference the raw values are returned and
                            // the stored baseline is left unchanged.
                            long totalTimeDiff = uidtimeList.get(i3) - previous.get(i3);
                            if (totalTimeDiff < 0) {
                                return uidtimeList;
                            }
                            slotList.add(i3, totalTimeDiff);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", slotList.toString());
                        }
                        // The current raw values become the baseline for the next call with this
                        // id. The first call for an id returns the raw values.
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
     * The write order is the wire layout of transaction 6: uid, then a long. It is sent one-way
     * and dropped without a binder.
     */
    void noteRmsFreezeState(int uid, long what) {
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
        // Negative xused values are ignored. Only 1 counts as enabled, and any other non-negative
        // value counts as disabled.
        if (this.config.frozenEnableFlag && xused >= 0) {
            boolean wasEnable = xused == 1;
            // A pending message 37 for this package is always cancelled, even if the stored value
            // ends up unchanged.
            this.handler.removeMessages(37, pkgName);
            if (wasEnable) {
                // mtimeXused is on the elapsedRealtime clock. For example, 65000 at a current time
                // of 60000 gives a 5000 ms delay. Handler treats a past time (negative delay) as
                // 0.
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
                        return;
                    }
                }
                this.audioWhiteMap.put(pkgName, wasEnable);
                if (PemCore.isAndroid9) {
                    VLog.i("PowerMonitor", "updateFrozenBlackListForNoKill, pkgName = " + pkgName + ", value = " + wasEnable);
                }
            }
            // Only sent when the stored value actually changed. The early return above skips it
            // otherwise.
            this.handler.sendEmptyMessage(35);
        }
    }

    /**
     * Request layout: int[] uids, then an int count that must equal the array length. Reply
     * layout: int 1 plus one power per uid (0 for unknown uids), or int 0 plus a null array. It
     * always returns true.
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
                State.AppState appState = (State.AppState) StateBase.AS.get(uid[i]);
                if (appState == null) {
                    point[i] = 0.0d;
                } else {
                    point[i] = appState.dr.levelRule.stats.cpuPower;
                }
            }
            reply.writeInt(1);
        }
        reply.writeDoubleArray(point);
        return true;
    }

    /**
     * A source with no entry in drainMap gets 0.1 and never marks the app foreground. A known
     * source marks it foreground only while the source is enabled.
     */
    private double getPowerRatio(TimeSource source, State.AppState app) {
        Double ratio = drainMap.get(source.name());
        if (ratio != null) {
            if (source.isEnabled()) {
                app.dr.levelRule.stats.isForeground = true;
            }
            return ratio;
        }
        return 0.1;
    }

    /**
     * This returns the first package whose name ends with pkgName, so "app" would match
     * "com.example.app" and also "com.example.myapp". It returns pkgName unchanged when either
     * input is null or nothing matches.
     */
    private String findMatchingPackage(List<ApplicationInfo> list, String pkgName) {
        if (list != null && pkgName != null) {
            for (ApplicationInfo info : list) {
                if (info.packageName != null && info.packageName.endsWith(pkgName)) {
                    return info.packageName;
                }
            }
        }
        return pkgName;
    }

    @Override
    public void onEvent(int eventId, int arg, long timeMs) {
        // Events are ignored until the monitor is enabled. Each recognised id posts exactly one
        // handler message, and any other id is dropped.
        if (enabled) {
            if (eventId == 9528) {
                handler.sendEmptyMessage(10);
            } else if (eventId == 9527) {
                handler.sendEmptyMessage(1);
            } else if (eventId == 9529) {
                handler.sendEmptyMessage(15);
            } else if (eventId == 9530) {
                handler.sendEmptyMessage(31);
            }
        }
    }

    // Asks the audio system whether the app's audio is really audible; after repeated
    // checks that find it so, the app is handed to power control.
    private void handleAudioCheck(Message message) {
        // Message 14 carries the AppStats in obj, the retry count in arg1 and the pass time in
        // arg2. Every path either re-posts message 14 or clears checkPending and, where needed,
        // muteActive.
        AppStats stats = (AppStats) message.obj;
        State.AppState app = stats.state;
        // The check runs only if flags[4] and screen-on are not both set, and at least one of
        // flags[5] or audioActive is set. Otherwise it drops to the quit path at the bottom, which
        // stops any mute check still running.
        if (!app.dr.levelRule.checkFlags[4] || !StateBase.SCREEN) {
            AppState appState = app.dr.levelRule;
            if (appState.checkFlags[5] || appState.audioPlaying) {
                // A mute check is started only while the retry count is at most 5 and none is
                // running. Later passes with muteActive already set skip straight to reading the
                // result.
                if (message.arg1 <= 5) {
                    AppState appState2 = app.dr.levelRule;
                    if (!appState2.muteActive) {
                        // An app that is flagged audioActive but whose counters[1] is still 0 ends
                        // the check here without a re-post. It clears checkPending so a later
                        // check can start again.
                        if (stats.state.stateFlags[1] == 0 && appState2.audioPlaying) {
                            app.checkPending = false;
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "ckmute wait audio start, uid:" + app.uid + " invalidAudioCnt: " + app.dr.levelRule.invalidAudioCnt);
                            }
                            return;
                        }
                        // A negative result means the mute check could not be started. In that
                        // case the code falls through and reads ckmute at once, without the 2 s
                        // wait.
                        int result = AudioSystem.setParameters("startckmute=" + stats.state.uid);
                        if (result >= 0) {
                            app.dr.levelRule.muteActive = true;
                            Handler msgHandler = this.handler;
                            // This re-posts the same message with an unchanged retry count after 2
                            // s. Because muteActive is now true, that pass skips the start and
                            // reads the outcome.
                            msgHandler.sendMessageDelayed(msgHandler.obtainMessage(14, message.arg1, message.arg2, message.obj), 2000L);
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "startckmute uid:" + app.uid + ", C:" + result + ", cnt:" + message.arg1
                                        + ", passtime:" + message.arg2);
                            }
                            return;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "startckmute is not support");
                        }
                    }
                }
                String audioParam = AudioSystem.getParameters("ckmute=" + stats.state.uid);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor",
                            "isRealAudio uid:" + app.uid + ", C:" + audioParam + ", kill:" + message.arg1 + ", passtime:"
                            + message.arg2);
                }
                // The mute state is cleared and stopped before the result is judged, so every
                // branch below leaves no check running.
                app.dr.levelRule.muteActive = false;
                AudioSystem.setParameters("stopckmute=" + stats.state.uid);
                // A null or empty reply resets invalidAudioCnt and ends the check without sending
                // any broadcast.
                if (audioParam != null && audioParam.length() > 0) {
                    check: {
                        // For any reply other than "0", an audioActive app must reach
                        // invalidAudioCnt 3, which takes three such replies. An app that is not
                        // audioActive must reach retry count 5. Before either happens, the check
                        // is retried.
                        if (!audioParam.equals("0")) {
                            AppState appState2 = app.dr.levelRule;
                            if (appState2.audioPlaying) {
                                appState2.invalidAudioCnt++;
                                VLog.d("PowerMonitor", "audioBlack, invalidAudioCnt = " + app.dr.levelRule.invalidAudioCnt);
                            }
                            // Breaking out of the labelled block skips the broadcast and goes to
                            // the delayed retry below.
                            if (app.dr.levelRule.audioPlaying || message.arg1 < 5) {
                                AppState appState3 = app.dr.levelRule;
                                if (!appState3.audioPlaying || appState3.invalidAudioCnt <= 2) {
                                    break check;
                                }
                            }
                            List<AppStats> list = new ArrayList<>();
                            // Only the two power values are copied into the new entry. Its
                            // cpuTime, byte counts and other fields stay 0 in the broadcast
                            // extras.
                            AppStats entry = new AppStats(stats.state);
                            entry.cpuPower2 = stats.cpuPower2;
                            entry.cpuPower = stats.cpuPower;
                            list.add(entry);
                            long passTime = message.arg2;
                            AppState appState3 = app.dr.levelRule;
                            PowerConfig powerConfig = appState3.powerConfig;
                            // The factor is powerFactors[7] when a powerConfig with non-zero flags
                            // exists. Otherwise it is [2] on battery and [3] if not, multiplied by
                            // the pass time.
                            double highPower = (powerConfig != null && powerConfig.flags > 0 ? appState3.powerParams[7] : app.dr.levelRule.powerParams[StateBase.BATTERY ? 2 : 3]).factor * passTime;
                            // With freezing in play, only the packages returned by
                            // forceFreezePackages are broadcast. They are sent only once the app
                            // has run longer than lastCheckTime2 seconds since startTime.
                            if (config.minPassCount >= 3 && batchFilter.isFrozenSupported()) {
                                List<AppStats> filtered = batchFilter.forceFreezePackages(list);
                                if (filtered.size() > 0 && SystemClock.elapsedRealtime() - app.starttime > lastCheckTime2 * 1000L) {
                                    sendPowerBroadcast(filtered, StateBase.BATTERY ? 1 : 2, "action.vivo.powercontrol");
                                }
                            } else {
                                sendPowerBroadcast(list, StateBase.BATTERY ? 1 : 2, "action.vivo.powercontrol");
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "sendBroadcast UID:" + stats.state.uid + ", P:" + formatPower(false, stats.cpuPower) + ", wakeLockTime:"
                                        + stats.wakeTime + ", cpuTime:" + stats.cpuTime + ", gpsTime:" + stats.bgTime + ", mobileActive:"
                                        + stats.audioTime + ", mobileRxBytes:" + stats.bgTime2 + ", mobileTxBytes:" + stats.mobileBytes
                                        + ", wifiRxBytes:" + stats.netBytes + ", wifiTxBytes:" + stats.kbNet + ", name = " + stats.state.packageName);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "sendBroadcast uid = " + stats.state.uid + ", highPower = " + highPower + ", passTime = " + passTime
                                        + ", action = action.vivo.powercontrol");
                            }
                            String tag = stats.state.packageName + ":K=1,C=" + message.arg1;
                            if (config.reportEvents) {
                                PemUtils2.sendEvent(14, screenOn ? 1 : 0, tag, lastAudioTime, lastCheckTime2);
                            }
                            AppState appState5 = app.dr.levelRule;
                            appState5.audioPlaying = false;
                            appState5.invalidAudioCnt = 0;
                            if (app.checkPending) {
                                app.checkPending = false;
                            }
                            return;
                        }
                        // On a "0" reply, the check ends with the counters reset, unless the app
                        // is audioActive and fewer than 5 tries have run. In that case it is
                        // retried.
                        if (!app.dr.levelRule.audioPlaying || message.arg1 >= 5) {
                            VLog.d("PowerMonitor", "isRealAudio, result = " + audioParam);
                            AppState appState3 = app.dr.levelRule;
                            appState3.audioPlaying = false;
                            appState3.invalidAudioCnt = 0;
                            if (app.checkPending) {
                                app.checkPending = false;
                            }
                            return;
                        }
                    }
                    // Each retry waits longer as the count grows. For example, arg1 2 with a
                    // retryIntervalMs of 3000 gives 2 * 3000 + 1000 = 7000 ms.
                    Handler msgHandler = this.handler;
                    msgHandler.sendMessageDelayed(msgHandler.obtainMessage(14, message.arg1 + 1, message.arg2, message.obj),
                            message.arg1 * config.intervalMs + 1000L);
                    return;
                }
                // A null or empty audio reply lands here and also ends the check.
                app.dr.levelRule.invalidAudioCnt = 0;
                if (app.checkPending) {
                    app.checkPending = false;
                }
                return;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor",
                    "isRealAudio quit check, uid:" + app.uid + ", F:" + app.dr.levelRule.checkFlags[4] + ", CM:" + app.dr.levelRule.checkFlags[5] + ", A:"
                    + (int) app.stateFlags[1] + ", B:" + app.dr.levelRule.audioPlaying);
        }
        AppState appState = app.dr.levelRule;
        if (appState.muteActive) {
            appState.muteActive = false;
            AudioSystem.setParameters("stopckmute=" + stats.state.uid);
        }
        if (app.checkPending) {
            app.checkPending = false;
        }
    }

    /**
     * The intent goes to all users, and only receivers that hold the PEM broadcast permission get
     * it.
     */
    private void sendGameHangBroadcast(int uid) {
        Intent intent = new Intent("aciton.vivo.pem.killgamehanging");
        intent.putExtra("uid", uid);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sendBroadcastforGamehang uid = " + uid);
        }
    }

    /**
     * The list is cleared at the end of this method, so callers must not rely on its contents
     * afterwards. The kill broadcast goes out whenever uidMap is set, even if the list is empty.
     */
    private void sendPowerBroadcast(List<AppStats> list, int type, String action) {
        if (uidMap != null) {
            sendKillBroadcast();
        }
        int size = list.size();
        if (size <= 0) {
            return;
        }
        // logBuilder is a shared field, reset on each call. Two calls running at once would mix
        // their log lines.
        logBuilder.setLength(0);
        Intent intent = new Intent(action);
        double highPower = cpuPowerFactor;
        int skipped = 0;
        for (int index = 0; index < size; index++) {
            AppStats entry = list.get(index);
            StateBase.AppState current = State.CSTATE;
            StateBase.AppState owner;
            // An entry is skipped if no current state is known or the entry has no state. It is
            // also skipped if it is already killed, or if it is the current app while the screen
            // is on.
            if (current != null && (owner = entry.state) != null && (current.uid != owner.uid || !StateBase.SCREEN) && !entry.isKilled) {
                String pids = formatPids(entry.state);
                // For the highpower action, an entry whose pid list is empty or the literal "null"
                // is skipped. Other actions send the pid list as it is.
                if (!action.equals("action.vivo.highpower") || !TextUtils.isEmpty(pids) && !pids.equals("null")) {
                    if (action.equals("action.vivo.powercontrol")) {
                        if (AppKiller.killGoogleProcesses(entry.state, "PowerMonitor")) {
                            skipped++;
                            continue;
                        }
                        int cycle = checkCount;
                        AppState appState2 = entry.state.dr.levelRule;
                        // If the app was already sent in this cycle or the one before, "-1" is
                        // sent in place of its pids. lastKillCycle is not moved, so the next cycle
                        // after that sends real pids again.
                        if (cycle - appState2.lastKillCycle <= 1) {
                            intent.putExtra("pids" + (index - skipped), "-1");
                            if (PemCore.isAndroid9) {
                                logBuilder.append("UID:").append(entry.state.uid).append(", send in the last cycle, so send pid -1")
                                        .append("\n");
                            }
                        } else {
                            appState2.lastKillCycle = cycle;
                            intent.putExtra("pids" + (index - skipped), pids);
                        }
                    } else {
                        intent.putExtra("pids" + (index - skipped), pids);
                    }
                    // Subtracting the skipped count keeps the numbered extras contiguous from 0.
                    // For example, 4 entries with index 1 skipped fill slots 0, 1 and 2, and
                    // "size" is 3.
                    int slot = index - skipped;
                    intent.putExtra("uid" + slot, entry.state.uid);
                    intent.putExtra("power" + slot, entry.cpuPower);
                    intent.putExtra("cpuTime" + slot, entry.cpuTime);
                    intent.putExtra("mobileRxBytes" + slot, entry.bgTime2);
                    intent.putExtra("mobileTxBytes" + slot, entry.mobileBytes);
                    // Type 1 adds the GPS, Wi-Fi, wake lock and mobile-active extras. Type 2 sends
                    // only power, CPU time and mobile bytes.
                    if (type < 2) {
                        intent.putExtra("gpsTime" + slot, entry.bgTime);
                        intent.putExtra("wifiRxBytes" + slot, entry.netBytes);
                        intent.putExtra("wifiTxBytes" + slot, entry.kbNet);
                        intent.putExtra("wakelockTime" + slot, entry.wakeTime);
                        intent.putExtra("mobileActive" + slot, entry.audioTime);
                        intent.putExtra("mobileActiveCount" + slot, entry.uid);
                        if (PemCore.isAndroid9) {
                            logBuilder.append("sendBroadcast UID:").append(entry.state.uid).append(", P:").append(formatPower(false, entry.cpuPower))
                                    .append(", wakeLockTime:").append(entry.wakeTime).append(", cpuTime:").append(entry.cpuTime)
                                    .append(", gpsTime:").append(entry.bgTime).append(", mobileActive:").append(entry.audioTime)
                                    .append(", mobileRxBytes:").append(entry.bgTime2).append(", mobileTxBytes:").append(entry.mobileBytes)
                                    .append(", mobileActiveCount:").append(", wifiRxBytes:").append(entry.netBytes)
                                    .append(", wifiTxBytes:").append(entry.kbNet).append(", name:").append(entry.state.packageName)
                                    .append(", pids:").append(pids).append("\n");
                        }
                    } else if (PemCore.isAndroid9) {
                        logBuilder.append("sendBroadcast UID:").append(entry.state.uid).append(", P:").append(formatPower(false, entry.cpuPower))
                                .append(", cpuTime:").append(entry.cpuTime).append(", RxBytes:").append(entry.bgTime2)
                                .append(", TxBytes:").append(entry.mobileBytes).append(", name:").append(entry.state.packageName).append(", pids:")
                                .append(pids).append("\n");
                    }
                    // highpower starts at cpuPowerFactor and drops to the smallest factors[3]
                    // times pass time among the sent entries. For example, 0.5 * 60 = 30 replaces
                    // a starting value of 50.
                    if ("action.vivo.highpower".equals(action)) {
                        DoubleValue[] factors = entry.state.dr.levelRule.powerParams;
                        double factor = factors[3].factor;
                        long passTime = lastCheckTime2;
                        if (factor * passTime < highPower) {
                            highPower = passTime * factors[3].factor;
                        }
                    }
                    // The game-hang broadcast goes out before the main intent and counts toward
                    // nothing in it.
                    if (entry.state.uid == State.GAMEHANGUID && action.equals("action.vivo.powercontrol")) {
                        sendGameHangBroadcast(State.GAMEHANGUID);
                    }
                } else {
                    skipped++;
                    if (PemCore.isAndroid9) {
                        logBuilder.append("pids is empty, UID:").append(entry.state.uid).append("\n");
                    }
                }
            } else {
                skipped++;
            }
        }
        // The intent is sent only when at least one entry survived the filters. passtimeMs
        // converts lastCheckTime2 from seconds, so 60 becomes 60000.
        if (size > skipped) {
            intent.putExtra("size", size - skipped);
            intent.putExtra("passtimeMs", lastCheckTime2 * 1000L);
            intent.putExtra("highpower", highPower);
            intent.putExtra("type", type);
            PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        }
        if (PemCore.isAndroid9) {
            logBuilder.append("sendBroadcast size = ").append(size).append(", mPasstime = ").append(lastCheckTime2).append(", mUptime = ")
                    .append(lastAudioTime).append(", type = ").append(type).append(", action = ").append(action).append("\n");
        }
        list.clear();
        if (PemCore.isAndroid9) {
            PemUtils2.INSTANCE.appendDump(logBuilder, "PowerMonitor");
        }
    }

    /**
     * The intent is limited to the hybrid package. It carries the screen state at the time it is
     * sent.
     */
    private void sendHybridBroadcast(String pkgName, double power, long passTime) {
        Intent intent = new Intent("aciton.vivo.pem.vivohybridpower");
        intent.setPackage("com.vivo.hybrid");
        intent.putExtra("pkgname", pkgName);
        intent.putExtra("sceenon", StateBase.SCREEN);
        intent.putExtra("power", power);
        intent.putExtra("passtimeSeconds", passTime);
        PemCore.appContext.sendBroadcast(intent);
        if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sendBroadcastforVivoHybrid pkgname = " + pkgName);
        }
    }

    // Records usage details of an app whose CPU share over the uptime reaches the configured threshold.
    private void reportToCloud(AppStats stats, boolean foreground) {
        // Fewer than 50 units of uptime is treated as too short a window to judge.
        long passTime = lastAudioTime;
        if (passTime < 50L) {
            return;
        }
        // Only app uids of 10000 and above are reported. cpuTime / (passTime * 10) is compared
        // with the threshold after integer division. For example, cpuTime 30000 with passTime 100
        // gives 30000 / 1000 = 30.
        if (stats.state.uid >= 10000 && stats.cpuTime / (passTime * 10L) >= config.cpuRatioThreshold) {
            StringBuilder builder = new StringBuilder();
            StringBuilder cloudBuilder = new StringBuilder();
            JSONObject object = new JSONObject();
            done: {
                JSONException failure;
                parse: {
                    try {
                        object.put("pkg", stats.state.packageName);
                        cloudBuilder.append(stats.state.packageName);
                    } catch (JSONException e) {
                        failure = e;
                        break parse;
                    }
                    try {
                        if (stats.state.dr.levelRule.powerConfig != null) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", "abewhite " + String.valueOf(stats.state.dr.levelRule.powerConfig.flags));
                            }
                            // The flags are written in binary, so flags 5 becomes "101". An
                            // exception while reading them writes "-1" instead.
                            cloudBuilder.append(",");
                            cloudBuilder.append(String.valueOf(Integer.toBinaryString(stats.state.dr.levelRule.powerConfig.flags)));
                        } else {
                            cloudBuilder.append(",0");
                        }
                    } catch (Exception e) {
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            cloudBuilder.append(",-1");
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", e.toString());
                            }
                        } catch (JSONException inner) {
                            failure = inner;
                            break parse;
                        }
                    }
                    try {
                        cloudBuilder.append(",");
                        cloudBuilder.append(stats.state.dr.levelRule.checkFlags[4] ? 1 : 0);
                    } catch (Exception e) {
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            cloudBuilder.append(",0");
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", e.toString());
                            }
                        } catch (JSONException inner) {
                            failure = inner;
                            break parse;
                        }
                    }
                    try {
                        object.put("cpu", String.valueOf(stats.cpuTime / 1000L));
                        cloudBuilder.append(",");
                        cloudBuilder.append(stats.cpuTime / 1000L);
                        long wakeSec = stats.wakeTime / 1000L;
                        if (wakeSec > 0L) {
                            object.put("wk", String.valueOf(wakeSec));
                            builder.append(",WK=");
                            builder.append(wakeSec);
                            cloudBuilder.append(",");
                            cloudBuilder.append(wakeSec);
                        } else {
                            // cloudBuilder writes "0" for every missing field so the
                            // comma-separated positions stay fixed. The order is name, flags,
                            // flags[4], cpu, wake, GPS, Wi-Fi sum, mobile sum, flags[1], flags[0].
                            // builder only lists the fields that are present.
                            cloudBuilder.append(",0");
                        }
                        long gpsSec = stats.bgTime / 1000L;
                        if (gpsSec > 0L) {
                            object.put("gps", String.valueOf(gpsSec));
                            builder.append(",G=");
                            builder.append(gpsSec);
                            cloudBuilder.append(",");
                            cloudBuilder.append(gpsSec);
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.netBytes <= 0L && stats.kbNet <= 0L) {
                            cloudBuilder.append(",0");
                        } else {
                            object.put("wr", String.valueOf(stats.netBytes));
                            object.put("wt", String.valueOf(stats.kbNet));
                            builder.append(",WR=");
                            builder.append(stats.netBytes);
                            builder.append(",WT=");
                            builder.append(stats.kbNet);
                            cloudBuilder.append(",");
                            cloudBuilder.append(stats.netBytes + stats.kbNet);
                        }
                        if (stats.mobileBytes <= 0L && stats.bgTime2 <= 0L) {
                            cloudBuilder.append(",0");
                        } else {
                            object.put("mr", String.valueOf(stats.bgTime2));
                            object.put("mt", String.valueOf(stats.mobileBytes));
                            builder.append(",MR=");
                            builder.append(stats.bgTime2);
                            builder.append(",MT=");
                            builder.append(stats.mobileBytes);
                            cloudBuilder.append(",");
                            cloudBuilder.append(stats.mobileBytes + stats.bgTime2);
                        }
                        // The audio counter, background GPS, version and camera appear only in
                        // builder and the JSON object, never in cloudBuilder.
                        if (stats.state.stateFlags[1] > 0) {
                            object.put("au", String.valueOf(stats.state.stateFlags[1]));
                            builder.append(",A=");
                            builder.append(stats.state.stateFlags[1]);
                        }
                        if (stats.state.dr.levelRule.checkFlags[1]) {
                            object.put("ba", "1");
                            builder.append(",BA=true");
                            cloudBuilder.append(",");
                            cloudBuilder.append("1");
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.state.dr.levelRule.checkFlags[0]) {
                            object.put("bre", "1");
                            builder.append(",BRE=true");
                            cloudBuilder.append(",");
                            cloudBuilder.append("1");
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.state.dr.levelRule.checkFlags[3]) {
                            builder.append(",BG=true");
                            object.put("bgps", "1");
                        }
                        // A null info or null label leaves VER and CAMERA out.
                        StateBase.PackageState info = PemCore.findActiveEntry(stats.state);
                        if (info != null && info.label != null) {
                            builder.append(",VER=" + info.label);
                            object.put("ver", info.label);
                        }
                        if (info != null && info.cameraOpen) {
                            builder.append(",CAMERA=true");
                            object.put("camera", "1");
                        }
                        break done;
                    } catch (JSONException e) {
                        failure = e;
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "json exception :" + failure.toString());
                }
            }
            AppState appState = stats.state.dr.levelRule;
            if (!appState.busyFlags[5] || !appState.hasAudio) {
                String cState = State.CSTATE != null ? State.CSTATE.packageName : null;
                String cName = stats.state.packageName;
            }
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "cloud4 string :" + cloudBuilder.toString());
            }
            // The record is added even when a JSONException cut the fields short. In that case the
            // strings hold only what was written before the failure. Times are passed in whole
            // seconds.
            PemCore.AppCpuRecord record = new PemCore.AppCpuRecord(stats.state.packageName, -1, stats.cpuTime / 1000L, foreground,
                    builder.toString(), cloudBuilder.toString(), object.toString(), stats.wakeTime / 1000L, stats.bgTime / 1000L,
                    stats.alarmTime / 1000L);
            configList.add(record);
        }
    }

    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord process, boolean isEnabled) throws IllegalArgumentException {
        // A null key is ignored. Every key, known or not, returns 0.
        if (key == null) {
            return 0;
        }
        switch (key) {
            case "quick":
                // killCount is set before the tracker check so that the check sees the new value.
                // Tracking happens only with a tracker present, the process enabled and a count
                // above 0.
                process.gatherStats.killCount = Integer.valueOf(value);
                if (cpuTracker != null && isEnabled && process.gatherStats.killCount > 0) {
                    cpuTracker.noteAddQuick(process);
                }
                break;
            case "mainproc":
                // Any positive value enables this; zero or negative disables it.
                process.gatherStats.killEnabled = Integer.valueOf(value) > 0;
                VLog.v("PowerMonitor", "is mainproc " + process.label);
                break;
            case "quicktime":
                process.gatherStats.intervalMs = Long.valueOf(value);
                break;
            case "trdproc":
                // killLevel starts as the shared Defaults.defaultLevel object. It is replaced by a
                // private copy before any write, otherwise every process still using the default
                // would change too. The same guard is repeated in each case below.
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
                // Byte.valueOf accepts only -128..127. Anything else throws NumberFormatException,
                // which is an IllegalArgumentException.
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
                // Only 2 and 4 act; other values are ignored. Both set flagB to 1, and 4 also ORs
                // 9 into alarmCount, so 2 becomes 11.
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

    private void checkAndWarn(AppStats stats, int flag, StringBuilder sb) {
        // A cpuPowerFactor of zero or less turns warnings off completely.
        if (!StateBase.BATTERY || cpuPowerFactor <= 0.0d) {
            return;
        }
        // Skip-checks run in this order: input method, keep-alive, frozen, multi-window. Each one
        // returns before the power test, so such an app is never added to activeRequests, however
        // much power it draws.
        if (!canCheck(stats.state)) return;

        int uid = stats.state.uid;
        // App UIDs start at 10000, so system UIDs are excluded here along with the listed special
        // UIDs.
        if (uid == StateBase.WALL_UID || uid < 10000 ||
                (uid == StateBase.LOCK_UID || uid == StateBase.UNDER_PHONE_UID))
        {
            return;
        }
        AppState appState = stats.state.dr.levelRule;
        // An app counts as exempt only when both index-1 flags are set. Either flag alone still
        // lets it be checked.
        boolean isWhite = appState.everStates[1] &&
                appState.busyFlags[1];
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
        // keepAliveUntil is an elapsedRealtime deadline. Warnings are suppressed until it passes.
        boolean keepAlive = stats.state.dr.levelRule.keepAliveUntil > SystemClock.elapsedRealtime();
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
        boolean multiWindow = isSpecialWindowApp(stats.state);
        if (multiWindow) {
            if (PemCore.isAndroid9) {
                sb.append("MultiWindow:").append(stats.state.packageName)
                        .append(", UID:").append(stats.state.uid).append('\n');
            }
            return;
        }
        appState = stats.state.dr.levelRule;
        DoubleValue[] thresholds = appState.powerParams;
        // This is a reference comparison. It is true only while the app still shares the default
        // DoubleValue object, so a per-app object holding the same factor takes the custom branch
        // below.
        if (thresholds[flag] == Defaults.powerLevels[flag]) {
            PowerConfig cfg = appState.powerConfig;
            if (cfg != null && cfg.flags > 0) {
                // When powerConfig.flags is positive, the limit is thresholds[7] scaled by
                // lastCheckTime2, not the default for this flag. For example, factor 0.5 with
                // lastCheckTime2 = 120 gives a limit of 60.
                if (stats.gpsKill || stats.cpuPower > thresholds[7].factor * lastCheckTime2) {
                    activeRequests.add(stats);
                }
                if (PemCore.isAndroid9) {
                    sb.append("UID:").append(stats.state.uid).append(", addWarn = ")
                            .append(stats.gpsKill).append(", white = ")
                            .append(stats.state.dr.levelRule.powerConfig.flags)
                            .append(" white highpower = ")
                            .append(formatPower(false, stats.state.dr.levelRule.powerParams[7].factor * lastCheckTime2)).append('\n');
                }
                return;
            }
            // Without a per-app config, the limit is the global cpuPowerFactor with no
            // lastCheckTime2 scaling. gpsKillFlag adds the app whatever its power.
            if (stats.gpsKill || stats.cpuPower > cpuPowerFactor) {
                activeRequests.add(stats);
            }
            return;
        }
        // A custom per-app threshold is scaled by lastCheckTime2. The flag value must be a valid
        // index into thresholds.
        if (stats.gpsKill || stats.cpuPower > thresholds[flag].factor * lastCheckTime2) {
            activeRequests.add(stats);
        }
        if (PemCore.isAndroid9) {
            sb.append("UID:").append(stats.state.uid).append(", addWarn = ")
                    .append(stats.gpsKill).append(" special highpower = ")
                    .append(formatPower(false, stats.state.dr.levelRule.powerParams[flag].factor * lastCheckTime2)).append('\n');
        }
    }

    private void computeUidPower(BatteryStats.Uid uid, AppStats stats, BatteryStats.Uid uid2, StringBuilder sb) {
        stats.cpuPower = 0.0;
        String string = "UID " + uid.getUid();
        stats.cpuTime = 0L;
        boolean hasPrevious = uid2 != null;
        // Below SDK 23, per-process user and system times are multiplied by 10 and summed into
        // cpuTime. From SDK 23 on, cpuTime comes from the UID totals divided by 1000, and
        // per-process times are not scaled.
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
                                prevTime = (prevProc.getUserTime(0) + prevProc.getSystemTime(0)) * 10L;
                            }
                        }
                        long delta = procTime - prevTime;
                        delta /= 1000;
                        // This is long division, so lastAudioTime must be non-zero, and configList
                        // must be set before a previous snapshot is passed. For example, delta 5
                        // with lastAudioTime 20 gives 25, which is recorded when the limit is 20
                        // or less. This branch records at exactly the limit.
                        if (delta * 100 / lastAudioTime >= config.cpuPercentLimit) {
                            // The record's detail string is comma-separated, with the process name
                            // first and delta in the third field.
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
            // Per-process deltas are only computed when an earlier snapshot is given. A process
            // missing from that snapshot counts from zero.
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
                        // This branch records only when strictly above the limit. Integer division
                        // truncates, so 5*100/30 gives 16.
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

        stats.cpuPower += stats.cpuTime * config.cpuFactorDefault;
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
                // Timer totals are in microseconds, and elapsedMicros must be in the same time
                // base as the stats. The sum is converted to milliseconds just below.
                stats.wakeTime += timer.getTotalTimeLocked(elapsedMicros, 0);
            }
        }
        stats.wakeTime /= 1000;
        // lastBlackTime keeps accumulating across every UID processed. It is not reset here.
        lastBlackTime += stats.wakeTime;
        double wakePower = stats.wakeTime * config.cpuFactorDefault4;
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
                // Non-GPS sensors are weighted 1.0 per millisecond. Only the GPS entry uses
                // sensorPowerFactor and adds to bgTime.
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

        // Only the CPU, wake and sensor terms added so far are divided by 3,600,000, the number of
        // ms in an hour. For example, 7,200,000 ms at factor 100 gives 200. The network terms
        // added after this line are not divided.
        stats.cpuPower /= 3600000;
        // Network byte types 0 and 1 are mobile receive and transmit; 2 and 3 are wifi receive and
        // transmit.
        stats.bgTime2 = uid.getNetworkActivityBytes(0, 0);
        stats.mobileBytes = uid.getNetworkActivityBytes(1, 0);
        stats.audioTime = uid.getMobileRadioActiveTime(0);
        // stats.uid receives the mobile radio active count here, and later code reads it as that
        // count.
        stats.uid = uid.getMobileRadioActiveCount(0);
        // For example, 200,000,000 bytes at mobilePowerFactor 2 gives 1.0. Mobile power has no
        // cap.
        final double mobilePower = (stats.bgTime2 + stats.mobileBytes) * config.cpuFactorDefault2 / 400000000L;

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
        final double wifiPower = (stats.netBytes + stats.kbNet) * config.cpuFactorDefault3 / 400000000L;

        if (PemCore.isAndroid9 && wifiPower != 0.0d) {
            sb.append(string);
            sb.append(": wifi bytes ");
            sb.append(stats.netBytes + stats.kbNet);
            sb.append(" power=");
            sb.append(formatPower(false, wifiPower));
            sb.append('\n');
        }
        double cappedWifiPower;
        // Wifi power is capped at the static accumulatedPower. With its initial 0.0, wifi adds
        // nothing to the total.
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
     * Only the power, time and network fields are copied. state, freezeCount, the camera and
     * flashlight times and the *2 fields keep their old values.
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
     * Each field is read before it is written, so toData may be the same object as fromData or
     * subData.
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
     * isInt means the value has not yet been divided by 3,600,000, so it is divided here. Smaller
     * values get more decimals: 0.00042 formats as 0.000420. Negative values fall into the
     * eight-decimal case. String.format uses the default locale's decimal separator.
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
     * Decides whether an app is a candidate for killing (true) or is spared (false). The checks
     * run in a fixed order and the first one that decides wins, so moving a check changes the
     * outcome. The reasons are written to sb, mostly only when PemCore.isAndroid9 is set.
     */
    private boolean isValid(State.AppState appState, AppStats stats, long curTime, StringBuilder sb) {
        if (PemCore.isAndroid9) {
            sb.append("isValid uid:").append(appState.uid).append(", EverScreenOn:").append(this.screenOn).append(", BF:").append(appState.dr.levelRule.busyFlags[4]).append(", cM:").append(appState.dr.levelRule.checkFlags[2]).append(", BM:").append(appState.dr.levelRule.busyFlags[2]).append(", cA:").append(appState.dr.levelRule.checkFlags[1]).append(", BA:").append(appState.dr.levelRule.busyFlags[1]).append(", cR:").append(appState.dr.levelRule.checkFlags[0]).append(", BRE:").append(appState.dr.levelRule.busyFlags[0]).append(", cG:").append(appState.dr.levelRule.checkFlags[3]).append(", BG:").append(appState.dr.levelRule.busyFlags[3]).append(", L:").append(appState.stateFlags[4]).append(", M:").append(appState.stateFlags[2]).append(", A:").append(appState.stateFlags[1]).append(", RE:").append(appState.stateFlags[0]).append(", G:").append(appState.stateFlags[3]).append(", cD:").append(appState.dr.levelRule.checkFlags[5]).append(", cF:").append(appState.dr.levelRule.checkFlags[4]).append(", cW:").append(appState.dr.levelRule.checkFlags[6]).append(", cS:").append(appState.dr.levelRule.checkFlags[7]).append(", cF:").append(appState.dr.levelRule.checkFlags[8]).append(", CM:").append(appState.dr.levelRule.busyFlags[5]).append(", CMute:").append(appState.dr.levelRule.checkFlags[9]).append(", Run:").append(PemCore.customized).append(",Stc: ").append(appState.dr.levelRule.stateCount).append(", Cv: ").append(appState.dr.levelRule.checkVpn).append("\n");
        }
        // Sandboxed processes are always spared, before any other rule is looked at.
        if (appState.isVisible) {
            if (PemCore.isAndroid9) {
                sb.append("isValid sandBox uid:").append(appState.uid).append(", is sandboxed_process, name = ").append(appState.packageName).append("\n");
            }
            return false;
        }
        // While a no-kill window is open, the app is spared unless a game-hang power limit applies
        // and its power reaches that limit. In that case it goes on to the remaining checks.
        if (appState.dr.levelRule.noKillTime > curTime) {
            double gameHangPowerLimit;
            if (State.GAMEHANG && appState.dr.levelRule.noKillPowerRate > 0.0) {
                // 3600000 is one hour in milliseconds, so this scales an hourly rate down to one
                // check interval. For example, an interval of 600000 and a rate of 30 give 600000
                // × 30 / 3600000 = 5.
                gameHangPowerLimit = (this.config.windowMs * appState.dr.levelRule.noKillPowerRate) / 3600000.0;
            } else if (!State.GAMEHANG || !isGameHangApp(appState)) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid NoKill uid:").append(appState.uid).append(", mNoKillTime:").append(appState.dr.levelRule.noKillTime).append(", curTime:").append(curTime).append("\n");
                }
                return false;
            } else {
                gameHangPowerLimit = (this.config.windowMs * this.config.gameHang) / 3600000.0;
            }
            if (appState.dr.levelRule.stats.cpuPower < gameHangPowerLimit) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid NoKill uid:").append(appState.uid).append(", mNoKillTime:").append(appState.dr.levelRule.noKillTime).append(", curTime:").append(curTime).append(", info.power = ").append(appState.dr.levelRule.stats.cpuPower).append(", gamehangpower threshold = ").append(gameHangPowerLimit).append("\n");
                }
                return false;
            }
        }
        // A global no-kill deadline spares every app until it passes.
        if (this.config.notKillAllTime > curTime) {
            if (PemCore.isAndroid9) {
                sb.append("isValid NoKill all:").append(appState.uid).append(", notKillAllTime:").append(this.config.notKillAllTime).append(", curTime:").append(curTime).append("\n");
            }
            return false;
        }
        // In test mode nothing is killed while the screen is on.
        if (this.config.testMode && PemCore.screenOn) {
            if (PemCore.isAndroid9) {
                sb.append("isValid in test  mode now").append("\n");
            }
            return false;
        }
        if (appState.vpn && appState.dr.levelRule.checkVpn) {
            if (PemCore.isAndroid9) {
                sb.append("isValid hold vpn network:").append("\n");
            }
            return false;
        }
        // An app sharing its uid with the process holding Bluetooth LE is spared.
        if (State.mHasBleEnable && State.mBleProcessState != null && State.mBleProcessState.pkg.appState.uid == appState.uid) {
            if (PemCore.isAndroid9) {
                sb.append("isValid hold bluetooth, uid = ").append(appState.uid).append(", processName = ").append(State.mBleProcessState.label).append("\n");
            }
            return false;
        }
        if (isSpecialWindowApp(appState)) {
            if (PemCore.isAndroid9) {
                sb.append("isValid MultiWindow uid:").append(appState.uid).append(", name:").append(appState.packageName).append("\n");
            }
            return false;
        }
        // bgTime only counts when positive. An app still inside its bgTime since switchTime is
        // spared, as is one with an active layer (activeCounts[4]) while the screen was on.
        if (appState.dr.levelRule.bgTime > 0L) {
            long bgTime = appState.dr.levelRule.bgTime;
            if ((appState.stateFlags[4] > 0 && this.screenOn) || bgTime > curTime - appState.switchTime) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid bgTime uid:").append(appState.uid).append(", bgt:").append(curTime - appState.switchTime).append(", bgTime:").append(appState.dr.levelRule.bgTime).append(" will no need to kill!").append("\n");
                }
                return false;
            }
            // A bgTime shorter than the realtime limit returns true at once. It skips every later
            // rule, including the float-window, GPS, audio and download rules.
            if (bgTime < this.config.realtimeBgTime) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid bgTime uid:").append(appState.uid).append(", bgt:").append(curTime - appState.switchTime).append(", bgTime:").append(appState.dr.levelRule.bgTime).append(", REALTIME:").append(this.config.realtimeBgTime).append(", so will kill it!").append("\n");
                }
                return true;
            }
        }
        if (appState.floatWinCount > 0 || appState.floatWinShown > 0) {
            AppState appInfo = appState.dr.levelRule;
            if (appInfo.checkFlags[8]) {
                if (this.screenOn) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid floatWindow EverScreenOn uid:").append(appState.uid).append(", F:").append(appState.floatWinCount).append("\n");
                    }
                    return false;
                }
                // lastCheckTime2 is in seconds (see the ms comparison below), so factor is power
                // per second. The logged FFPOWER is factor × 3600, an hourly figure. For example,
                // factor 0.01 over 300 s gives 3; with count 2 the app is spared below cpuPower 6.
                double fwPowerThreshold = appInfo.powerParams[4].factor * this.lastCheckTime2;
                if (stats.cpuPower < appInfo.trdApp.count * fwPowerThreshold) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid floatWindow ScreenOff uid:").append(appState.uid).append(", F:").append(appState.floatWinCount).append(", power:").append(formatPower(false, stats.cpuPower)).append(", fpower:").append(formatPower(false, fwPowerThreshold)).append(", FFPOWER:").append(appState.dr.levelRule.powerParams[4].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                    }
                    return false;
                }
            }
        }
        if (StateBase.SCREEN && appState.dr.levelRule.checkFlags[7]) {
            if (PemCore.isAndroid9) {
                sb.append("isValid ScreenOn uid:").append(appState.uid).append(", ScreenOn:").append(StateBase.SCREEN).append("\n");
            }
            return false;
        }
        // Lock and under-phone uids use the same factors[4] budget as float windows, and only when
        // checkFlags[4] is set.
        if (appState.dr.levelRule.checkFlags[4] && (appState.uid == StateBase.LOCK_UID || appState.uid == StateBase.UNDER_PHONE_UID)) {
            AppState lockInfo = appState.dr.levelRule;
            double lockPowerThreshold = lockInfo.powerParams[4].factor * this.lastCheckTime2;
            if (stats.cpuPower < lockInfo.trdApp.count * lockPowerThreshold) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid lock uid:").append(appState.uid).append(", LOCK_UID:").append(StateBase.LOCK_UID).append(", UNDER_PHONE_UID:").append(StateBase.UNDER_PHONE_UID).append(", power:").append(formatPower(false, stats.cpuPower)).append(", fpower:").append(formatPower(false, lockPowerThreshold)).append(", FFPOWER:").append(appState.dr.levelRule.powerParams[4].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                }
                return false;
            }
        }
        // The input method is budgeted whatever its flags are; the wallpaper only when
        // checkFlags[6] is set. Both use factors[8].
        if ((appState.uid == StateBase.WALL_UID && appState.dr.levelRule.checkFlags[6]) || appState.uid == State.INPUT_METHOD_APP.uid) {
            AppState appInfo2 = appState.dr.levelRule;
            double wallPowerThreshold = appInfo2.powerParams[8].factor * this.lastCheckTime2;
            if (stats.cpuPower < appInfo2.trdApp.count * wallPowerThreshold) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid wallpaper or input uid:").append(appState.uid).append(", WALL_UID:").append(StateBase.WALL_UID).append(", INPUT_METHOD_UID:").append(State.INPUT_METHOD_APP.uid).append(", power:").append(formatPower(false, stats.cpuPower)).append(", wpower:").append(formatPower(false, wallPowerThreshold)).append(", WIPOWER:").append(appState.dr.levelRule.powerParams[8].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                }
                return false;
            }
        }
        if (!isGpsValid(appState, curTime)) {
            return false;
        }
        // When an active rely link exists, the relied-on app must also pass the GPS check, or this
        // app is spared.
        if (!(appState.dr.levelRule.relyInfo == null || appState.dr.levelRule.relyInfo.state == null || !appState.dr.levelRule.relyInfo.active || isGpsValid(appState.dr.levelRule.relyInfo.state.appState, curTime))) {
            return false;
        }
        if (appState.dr.levelRule.busyFlags[0] && appState.dr.levelRule.checkFlags[0]) {
            if (PemCore.isAndroid9) {
                sb.append("isValid return, uid:").append(appState.uid).append(", RECORD:").append(appState.dr.levelRule.busyFlags[0]);
            }
            return false;
        } else if ((!PemCore.customized && curTime - appState.switchTime >= this.lastCheckTime2 * 2L * 1000L) || appState.dr.levelRule.stateCount <= 0) {
            // Any process with a foreground call spares the whole app.
            if (appState.dr.levelRule.holdCall) {
                for (Map.Entry<Integer, StateBase.PidRecord> entry : appState.pidMap.entrySet()) {
                    State.ProcessState ps = (State.ProcessState) entry.getValue();
                    if (ps != null && ps.callFg > 0) {
                        if (PemCore.isAndroid9) {
                            sb.append("isValid hold Call fg, processName = ").append(ps.label).append("\n");
                        }
                        return false;
                    }
                }
            }
            // An enabled rely link to an app that is playing audio spares this app.
            if (appState.dr.levelRule.relyInfo != null && appState.dr.levelRule.relyInfo.state != null && appState.dr.levelRule.relyInfo.enabled) {
                State.AppState relyRecord = appState.dr.levelRule.relyInfo.state.appState;
                if (relyRecord.dr.levelRule.busyFlags[1] || relyRecord.stateFlags[1] > 0) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid rely Audio for ").append(appState.dr.levelRule.relyInfo.state.packageName).append("\n");
                    }
                    return false;
                }
            }
            // Customized-white apps are judged by power alone. Above killPower they are reported
            // and killed. Between reportPower and killPower they are reported but spared. At or
            // below reportPower they are spared silently. The kill test comes first, so it wins
            // even if killPower is set below reportPower.
            if (appState.dr.levelRule.customizedWhite && PemCore.customized) {
                double reportPower = (this.config.windowMs * this.config.customizedReport) / 3600000.0d;
                double killPower = (this.config.windowMs * this.config.customizedKill) / 3600000.0d;
                if (PemCore.isAndroid9) {
                    sb.append("isValid CustomizedWhite uid:").append(appState.uid).append(", power:").append(stats.cpuPower).append(", reportPower:").append(reportPower).append(", killPower:").append(killPower);
                }
                if (stats.cpuPower > killPower) {
                    reportExceptionInfo(appState.ptary.packageName, stats.cpuPower, true);
                    return true;
                } else if (stats.cpuPower <= reportPower) {
                    return false;
                } else {
                    reportExceptionInfo(appState.ptary.packageName, stats.cpuPower, false);
                    return false;
                }
            }
            // This audio path is entered only when PemCore.logEnabled is set as well as the audio
            // flags.
            if (PemCore.logEnabled && appState.dr.levelRule.busyFlags[1] && appState.dr.levelRule.checkFlags[1]) {
                boolean checkMute = true;
                int audioStream = appState.dr.levelRule.checkMute;
                // With no stream to check or no audio manager, checkMute stays true and the app is
                // treated as audible.
                if (!(audioStream < 0 || PemCore.audioManager == null)) {
                    int muteVolume = PemCore.audioManager.getStreamVolume(audioStream);
                    sb.append("isValid AUDIO uid:").append(appState.uid).append(", mCheckMute = ").append(appState.dr.levelRule.checkMute).append(", Volume = ").append(muteVolume).append("\n");
                    // A muted stream (volume 0) leaves checkMute false. The app then falls through
                    // to the media, download and CTS rules instead of being spared for audio.
                    if (muteVolume < 1) {
                        checkMute = false;
                    } else {
                        checkMute = true;
                    }
                }
                // An audible app is always spared from here, whether or not the mute check below
                // is scheduled.
                if (checkMute) {
                    if (!appState.dr.levelRule.checkFlags[9] && appState.uid != State.INPUT_METHOD_APP.uid
                            && (appState.dr.levelRule.powerConfig == null || (appState.dr.levelRule.powerConfig.flags & 1) <= 0)) {
                        appState.dr.levelRule.audioBlack = false;
                        long alarmTime = this.lastAlarmTime;
                        if (alarmTime > 0) {
                            // Both percentages use integer division, and lastCheckTime2 must be
                            // non-zero or the long division throws. For example, alarmTime 240
                            // over 300 gives 80, and 8 short bursts out of 10 gives 80. Both must
                            // exceed audioBlackPercent, with more than 6 bursts in total.
                            int audioTotal = appState.audioCount;
                            // Mostly short audio bursts over a busy period mark the app as audio black
                            if (audioTotal > 0 && (alarmTime * 100) / this.lastCheckTime2 > this.config.audioBlackPercent && ((appState.shortAudioCount * 100) / audioTotal) > this.config.audioBlackPercent && audioTotal > 6 && !appState.dr.levelRule.audioWhite && !appState.pidMap.isEmpty()) {
                                appState.dr.levelRule.audioBlack = true;
                            }
                        }
                        if (PemCore.isAndroid9) {
                            sb.append("isValid AUDIO uid:").append(appState.uid).append(", checkMute:").append(appState.muteChecked).append(", less1SAudioCnt:").append(appState.shortAudioCount).append(", audioCntTotal:").append(appState.audioCount).append(", audioBlack:").append(appState.dr.levelRule.audioBlack).append("\n");
                        }
                        // Message 14 is sent at most once per app, since muteChecked stays set.
                        // arg2 carries lastCheckTime2 cast to int, and the message carries the
                        // stats object.
                        if (appState.dr.levelRule.busyFlags[5] && !appState.muteChecked && !appState.dr.levelRule.audioBlack && this.config.ckMute) {
                            this.handler.sendMessage(this.handler.obtainMessage(14, 0, (int) this.lastCheckTime2, stats));
                            appState.muteChecked = true;
                        }
                        return false;
                    }
                    if (PemCore.isAndroid9) {
                        sb.append("isValid AUDIO uid:").append(appState.uid).append(", no need to checkMute").append("\n");
                    }
                    return false;
                }
            }
            if ((appState.dr.levelRule.busyFlags[4] && this.screenOn) || (appState.dr.levelRule.busyFlags[2] && appState.dr.levelRule.checkFlags[2])) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid return, uid:").append(appState.uid).append(", MEDIA:").append(appState.dr.levelRule.busyFlags[2]).append(", LAYER:").append(appState.dr.levelRule.busyFlags[4]).append("\n");
                }
                return false;
            } else if (appState.dr.levelRule.checkFlags[5] && appState.dr.levelRule.downloading) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid download uid:").append(appState.uid).append(", mDownload:").append(appState.dr.levelRule.downloading).append(", mDownloadRate:").append(this.downloadRate).append(", DOWNLOAD_RATE:").append(this.config.downloadRate).append(",DLT:").append(appState.dr.levelRule.downloadLongTime).append(",switch time").append(appState.switchTime).append(",change wifi time:").append(StateBase.WIFI_ON_TIME).append(",curtime").append(curTime).append("\n");
                }
                // A download flagged as long-running is always spared.
                if (!appState.dr.levelRule.downloadLongTime) {
                    long switchTime = appState.switchTime;
                    AppState appInfo3 = appState.dr.levelRule;
                    Sample sample = appInfo3.downloadConfig;
                    // A download that outlasts its limits is abnormal: its traffic is discarded
                    if (curTime - switchTime > sample.time && (!StateBase.WIFI_ON || curTime - StateBase.WIFI_ON_TIME >= sample.elapsed)) {
                        if (PemCore.isAndroid9) {
                            sb.append("isValid Abnormal download uid: ").append(appState.uid).append(",original:").append(stats.kbNet + stats.netBytes).append("\n");
                        }
                        // This clears the caller's network counters in stats, not a copy, before
                        // the kill decision.
                        stats.kbNet = 0L;
                        stats.netBytes = 0L;
                        if (PemUtils2.isCtsPackage(appState.ptary)) {
                            if (PemCore.isAndroid9) {
                                sb.append("isValid CTS uid:").append(appState.uid).append(", name:").append(appState.packageName).append("\n");
                            }
                            return false;
                        }
                        return true;
                    }
                }
                if (PemCore.isAndroid9) {
                    sb.append("isValid download uid:").append(appState.uid).append("\n");
                }
                // A download still within its time limits, or within its elapsed limit since Wi-Fi
                // came on, is spared.
                return false;
            } else if (PemUtils2.isCtsPackage(appState.ptary)) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid CTS uid:").append(appState.uid).append(", name:").append(appState.packageName).append("\n");
                }
                return false;
            } else {
                return true;
            }
        } else {
            // This is reached when the observer is active or the app switched too recently and
            // stateCount is positive.
            if (PemCore.isAndroid9) {
                sb.append("isValid ssss uid:").append(appState.uid).append("\n");
            }
            return false;
        }
    }
    /**
     * Apps with hasLauncher and noNetWhite are queued only if their cpuTime reaches a threshold
     * that depends on how long ago uptime was. All other apps are always queued. The mobileBytes
     * branch only writes to the log.
     */
    private void addCutOffCandidate(long updateTime, AppStats a, long mobileBytes, StringBuilder sb) {
        State.AppState pa = a.state;
        if (pa.hasLauncher && pa.dr.levelRule.noNetWhite) {
            if (mobileBytes > 10 && PemCore.isAndroid9) {
                sb.append(pa.uid);
                sb.append(" network data is " + mobileBytes + " so cut off the network ");
                sb.append("\n");
            }
            double cpuTimeThreshold = 0;
            // If stateFlags[4] is non-zero, the threshold stays 0, so any non-negative cpuTime
            // passes.
            if (a.state.stateFlags[4] == 0) {
                long background_elapsedTime = updateTime - a.state.uptime;
                if (background_elapsedTime < 30 * 60 * 1000) {
                    //切回后台30分钟内阈值固定
                    cpuTimeThreshold = 1500;
                }
                // Integer division on a long. At 30 minutes the threshold is 3,600,000 / 2500 =
                // 1440, so it drops from the flat 1500. At 60 minutes it is 720, and at 90 minutes
                // it is 0. Past 90 minutes neither branch runs and the threshold stays 0.
                if (background_elapsedTime >= 30 * 60 * 1000 && background_elapsedTime <= 90 * 60 * 1000) {
                    //切回后台30~90分钟线性递减
                    cpuTimeThreshold = (90 * 60 * 1000 - background_elapsedTime) / 2500;
                }
                if (PemCore.isAndroid9) {
                    sb.append("app switchTime= ").append(a.state.uptime)
                            .append("  background elapsedTime= ").append(background_elapsedTime)
                            .append("  cpuThreshold= ").append(cpuTimeThreshold)
                            .append(" cpuTime= ").append(a.cpuTime)
                            .append("\n");
                }
            }
            if (a.cpuTime < cpuTimeThreshold) {
                return;
            }
        }
        if (PemCore.isAndroid9) {
            sb.append("hasLauncher = ").append(pa.hasLauncher).append(", mNoNetWhite = ").append(pa.dr.levelRule.noNetWhite)
                    .append(", cputime = ").append(a.cpuTime)
                    .append("\n");
        }
        pendingEvents.add(a);
    }
    /**
     * levelList is expected as "type,subType;type,subType", for example "3,1;5,-1". Items that do
     * not split into exactly two parts are skipped. A number that fails to parse ends the loop,
     * but the pairs parsed before it are still applied.
     */
    private void parseFrozenKillConfig(String frozenKillConfig, String levelList){
        ArrayList<int[]> tmpKillTypes = new ArrayList<>();
        try{
            String[] lvlItems = levelList.split(";");
            if(lvlItems != null) {
                for(String levelSingle: lvlItems){
                    if(levelSingle != null) {
                        String[] parts = levelSingle.split(",");
                        if(parts != null && parts.length == 2) {
                            int level = Integer.parseInt(parts[0]);
                            int subscene = Integer.parseInt(parts[1]);
                            tmpKillTypes.add(new int[]{level, subscene});
                            if(PemCore.isAndroid9) VLog.i(TAG, "Kill After Frozen, type = " + level + ", subType = " + subscene);
                        }
                    }
                }
            }
        } catch(Exception e) {
            VLog.e(TAG, "parser error key = " + frozenKillConfig + " value = " + levelList, e);
        }
        // The new list is built outside the lock and swapped in under it, so a reader holding the
        // lock never sees a half-filled list.
        synchronized (Defaults.killTypes) {
            Defaults.killTypes.clear();
            Defaults.killTypes.addAll(tmpKillTypes);
        }
        // Runs after every parse, including one that failed partway.
        scheduleMessage49();
    }
    /**
     * Returns false for a null package or null appState. setFlag below has no such checks.
     */
    private static boolean hasFlag(State.PackageState ps, int flag) {
        return ps != null && ps.appState != null && (ps.appState.dr.levelRule.flags & flag) != 0;
    }
    private static void setFlag(State.PackageState ps, int flag, boolean on) {
        if(on) ps.appState.dr.levelRule.flags |= flag;
        else ps.appState.dr.levelRule.flags &= (~flag);
    }
    /**
     * Arrays shorter than 10 entries are ignored. Only entries 1, 3 and 5 are read. The two alarm
     * maps store the inverse of their flag, while gpsMap stores flag 3 as given.
     */
    private void updateWhiteListFlags(String pkgName, boolean[] flags) {
        if(!TextUtils.isEmpty(pkgName) && flags != null && flags.length >= 10) {
            synchronized(alarmWhiteMap) {
                alarmWhiteMap.put(pkgName, !flags[1]);
            }
            synchronized(alarmWhitelist) {
                alarmWhitelist.put(pkgName, !flags[5]);
            }
            synchronized(gpsMap) {
                gpsMap.put(pkgName, flags[3]);
            }
            // Runs once, after all three maps are updated. Each map is locked on its own, so a
            // reader can briefly see some maps updated and others not.
            scheduleMessage38();
        }
    }
    /**
     * Packages marked killExempt, or with no scene, never match. The first matching pair returns
     * true.
     */
    private boolean matchKillAfterFrozen(State.PackageState ps, ArrayList<int[]> killTypes) {
        if(killTypes != null && ps != null && ps.source != null && !ps.killExempt) {
            for(int[] killType : killTypes) {
                if(killType != null && killType.length == 2) {
                    int type = killType[0];
                    int subType = killType[1];
                    // subType -1 matches every sub type
                    if(ps.source.level == type && (ps.source.matchesLevel(subType) || subType == -1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Called through reflection, so the method and constants are looked up on every call. Any
     * lookup or invoke failure is logged and swallowed.
     */
    public void reportExceptionInfo(String pkgName, double power, boolean isKill) {
        VLog.d(TAG, "start  reportExceptionInfo ,pkg: " + pkgName + " isKill: " + isKill + " ,power: " + power);
        try {
            Bundle params = new Bundle();
            Class<?> devicePolicyManager = Class.forName("android.app.admin.DevicePolicyManager");
            Method mOperationEvent = devicePolicyManager.getMethod("reportExceptionInfo", int.class, Bundle.class, int.class);
            String VIVO_BUNDLE_KEY_PACKAGE_NAME = (String) devicePolicyManager.getField("VIVO_BUNDLE_KEY_PACKAGE_NAME").get(PemUtils2.devicePolicyManager);
            String VIVO_BUNDLE_KEY_STATE_DOUBLE = (String) devicePolicyManager.getField("VIVO_BUNDLE_KEY_STATE_DOUBLE").get(PemUtils2.devicePolicyManager);
            String VIVO_BUNDLE_KEY_STATE_BOOLEAN = (String) devicePolicyManager.getField("VIVO_BUNDLE_KEY_STATE_BOOLEAN").get(PemUtils2.devicePolicyManager);
            // The Class object is passed as the receiver here. Field.get ignores the receiver only
            // for a static field.
            int VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP = (int) devicePolicyManager.getField("VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP").get(devicePolicyManager);
            params.putString(VIVO_BUNDLE_KEY_PACKAGE_NAME, pkgName);
            params.putDouble(VIVO_BUNDLE_KEY_STATE_DOUBLE, power);
            params.putBoolean(VIVO_BUNDLE_KEY_STATE_BOOLEAN, isKill);
            mOperationEvent.invoke(PemUtils2.devicePolicyManager, VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP, params, getCurrentUserId());
            VLog.d(TAG, " reportExceptionInfo finished !");
        } catch (Exception e) {
            VLog.e(TAG, "Unable to reportExceptionInfo", e);
        }
    }
    public void reportWakelockInfo(String pkgName, long time) {
        VLog.d(TAG, "reportWakelockInfo ,pkg: " + pkgName + " time:" + time);
        try {
            Bundle params = new Bundle();
            Class<?> devicePolicyManager = Class.forName("android.app.admin.DevicePolicyManager");
            Method mOperationEvent = devicePolicyManager.getMethod("reportExceptionInfo", int.class, Bundle.class, int.class);
            int VIVO_REPORT_APP_WAKELOCK = (int) devicePolicyManager.getField("VIVO_REPORT_APP_WAKELOCK").get(devicePolicyManager);
            String VIVO_BUNDLE_KEY_PACKAGE_NAME = (String) devicePolicyManager.getField("VIVO_BUNDLE_KEY_PACKAGE_NAME").get(PemUtils2.devicePolicyManager);
            String VIVO_BUNDLE_KEY_STATE_LONG = (String) devicePolicyManager.getField("VIVO_BUNDLE_KEY_STATE_LONG").get(PemUtils2.devicePolicyManager);
            params.putString(VIVO_BUNDLE_KEY_PACKAGE_NAME, pkgName);
            params.putLong(VIVO_BUNDLE_KEY_STATE_LONG, time);
            // Goes through the same reportExceptionInfo entry point, with the wakelock report type
            // in place of the persistent-app type.
            mOperationEvent.invoke(PemUtils2.devicePolicyManager, VIVO_REPORT_APP_WAKELOCK, params, getCurrentUserId());
            VLog.d(TAG, " reportExceptionInfo finished !");
        } catch (Exception e) {
            VLog.e(TAG, "Unable to reportExceptionInfo", e);
        }
    }
    /**
     * With idList null, the query has no selection and reads the whole malice list. Otherwise only
     * the listed ids are read. logBuilder is a shared field that is cleared here, so two
     * overlapping calls would mix their log text.
     */
    private void updateAbeConfig(ArrayList<Integer> idList, final AppKillTask killTask) {
        logBuilder.setLength(0);
        String[] mProjection = {"id", "uid", "name", "package", "institution", "exceptionType", "serverKill", "userKill",
                "power", "isNew", "isSystemApp", "isNeedNotifi", "timeStamp", "killTimeStamp", "version", "isUserChoice",
                "level", "lauchCount", "lastLauchTime", "frontTotalTime", "maxPower", "maxPowerScreenOff","describe"};
        String selection = null;
        if(idList != null && idList.size() > 0) {
            // drop null and duplicate ids
            int i = 0;
            while(i < idList.size() - 1) {
                Integer val = idList.get(i);
                if(val == null) {
                    idList.remove(i);
                    continue;
                }
                i++;
                int j = i;
                while(j < idList.size()) {
                    Integer next = idList.get(j);
                    if(next != null && val.compareTo(next) != 0) {
                        j++;
                        continue;
                    }
                    idList.remove(j);
                }
            }
            // Nothing is left to query, so no query runs and no retry is scheduled.
            if(idList.size() == 0) return;
            selection = "id=" + String.valueOf(idList.get(0));
            for(int k = 1; k < idList.size(); k++) {
                selection += " or id=" + String.valueOf(idList.get(k));
            }
        }
        Cursor cur = null;
        try {
            cur = PemCore.appContext.getContentResolver().query(maliceListUri, mProjection, selection, null, null);
            if(cur != null) {
                // autoStartPkgs is cleared only on a full reload. A partial update by id must keep
                // entries for packages it did not read.
                if(config.scheduleEnabled && idList == null) {
                    synchronized(autoStartPkgs) {
                        autoStartPkgs.clear();
                    }
                }
                while(cur.moveToNext()) {
                    String pkg = cur.getString(cur.getColumnIndex("package"));
                    if(pkg == null) continue;
                    State.PackageState ps = PemUtils2.findAppState(pkg);
                    // An AppConfig is created and cached the first time a package is seen. Its
                    // label is set only at creation, while the other fields are refreshed from
                    // every row.
                    AppConfig cfg = appConfigs.get(pkg);
                    if(cfg == null) {
                        cfg = new AppConfig();
                        cfg.pkgName = pkg;
                        appConfigs.put(pkg, cfg);
                        cfg.label = cur.getString(cur.getColumnIndex("name"));
                    }
                    int id = cur.getInt(cur.getColumnIndex("id"));
                    cfg.mode = cur.getInt(cur.getColumnIndex("userKill"));
                    cfg.level = cur.getInt(cur.getColumnIndex("level"));
                    cfg.maxPower = cur.getDouble(cur.getColumnIndex("maxPower"));
                    cfg.maxPower2 = cur.getDouble(cur.getColumnIndex("maxPowerScreenOff"));
                    logBuilder.append(pkg).append(", name = ").append(cfg.label).append(", id = ").append(id)
                            .append(", level = ").append(cfg.level).append(", usekill = ").append(cfg.mode)
                            .append(", maxpower = ").append(cfg.maxPower)
                            .append(", maxpoweroff = ").append(cfg.maxPower2)
                            .append("\n");
                    if(ps != null) {
                        logBuilder.append(pkg).append(", find and uid = ").append(ps.appState.uid)
                                .append("\n");
                        // bit 0 of flags is set while userKill == 0
                        if(cfg.level >= 3 && cfg.mode != 0) {
                            if(ps.appState.dr.levelRule.powerConfig != null && cfg.mode == 1) {
                                ps.appState.dr.levelRule.powerConfig.flags &= 0xfffe;
                            }
                            if(ps.appState.dr.levelRule.powerConfig != null && ps.appState.dr.levelRule.powerConfig.flags < 1) {
                                ps.appState.dr.levelRule.powerConfig = null;
                                if(ps.parent != null)
                                    ((State.PackageState)ps.parent).appState.dr.levelRule.powerConfig = null;
                            }
                        } else {
                            // The parent shares the same PowerConfig object, not a copy, so later
                            // changes to flags and limits apply to both.
                            if(ps.appState.dr.levelRule.powerConfig == null)
                                ps.appState.dr.levelRule.powerConfig = new PowerConfig();
                            if(ps.parent != null) {
                                ((State.PackageState)ps.parent).appState.dr.levelRule.powerConfig = ps.appState.dr.levelRule.powerConfig;
                            }
                            // The column value is divided by 3600, so a maxPower of 7200 gives a
                            // cpuLimit of 2.0.
                            ps.appState.dr.levelRule.powerConfig.cpuLimit = cfg.maxPower / 3600;
                            ps.appState.dr.levelRule.powerConfig.drainLimit = cfg.maxPower2 / 3600;
                            if(cfg.mode == 0)
                                ps.appState.dr.levelRule.powerConfig.flags |= 1;
                            else ps.appState.dr.levelRule.powerConfig.flags &= 0xfffe;
                            ps.appState.dr.levelRule.powerConfig.appConfig = cfg;
                            // Level 0 forces the strict policy. Any other level sets the loose
                            // policy, except that a dozeExempt app keeps its current policy.
                            if(ps.appState.dr.levelRule.powerConfig.appConfig.level == 0)
                                ps.appState.dr.levelRule.powerPolicy = Defaults.currentLevel;
                            else if(!ps.appState.dr.levelRule.exempt)
                                ps.appState.dr.levelRule.powerPolicy = Defaults.psmWhitePolicy;
                        }
                        // autoStartPkgs mirrors bit 0 of the config flags, and loses the package
                        // whenever the config is null.
                        if(ps.appState.dr.levelRule.powerConfig != null ) {
                            synchronized(autoStartPkgs) {
                                if((ps.appState.dr.levelRule.powerConfig.flags & 1) > 0) {
                                    autoStartPkgs.put(ps.packageName, true);
                                } else {
                                    autoStartPkgs.remove(ps.packageName);
                                }
                            }
                        } else {
                            synchronized(autoStartPkgs) {
                                autoStartPkgs.remove(ps.packageName);
                            }
                        }
                        boolean setNotifi = cfg.mode == 0;
                        // Message 22 is sent only when the value actually changes, and is delayed
                        // by one second.
                        if(ps.appState.notified != setNotifi) {
                            ps.appState.notified = setNotifi;
                            if(handler != null ) {
                                handler.sendMessageDelayed(handler.obtainMessage(22, 1, setNotifi ? 1 : 0, ps.appState), 1000);
                            }
                        }
                    }
                }
            } else {
                if(PemCore.isAndroid9) logBuilder.append("updateAbeConfig, no data exists ! ")
                        .append("\n");
                // killCount is shared by the null-cursor and exception paths and is not reset
                // here. Together they schedule at most nine retries: 60 s after a null cursor, 3 s
                // after an exception. The retry reuses the same task and therefore the same
                // deduplicated id list.
                killCount++;
                if(killCount < 10) {
                    handler.postDelayed(killTask, 60 * 1000);
                }
            }
        } catch(Exception e) {
            VLog.e(TAG, "updateAbeConfig error, selection = " + selection + ", idList = " + (idList == null ? "null" : idList.toString()), e);
            killCount++;
            if(killCount < 10) {
                handler.postDelayed(killTask, 3 * 1000);
            }
        } finally {
            if(cur != null) cur.close();
        }
        if(config.scheduleEnabled) {
            // Removing message 35 first means a burst of updates leaves a single pending message
            // 35, five seconds after the last one.
            handler.removeMessages(35);
            handler.sendMessageDelayed(handler.obtainMessage(35, Integer.valueOf(2)), 5 * 1000);
        }
        if(PemCore.isAndroid9) PemUtils2.INSTANCE.appendDump(logBuilder, TAG);
    }
    @Override
    public void onPackageAdded(State.PackageState ps) {
        if(ps == null) return;
        // Only self-updates trigger messages. Message 29 goes out at once for every update.
        // Message 30 is replaced each time, so only the latest package's 30 fires, three seconds
        // after that update.
        if(handler != null && ps.selfUpdate) {
            handler.removeMessages(30);
            handler.sendMessage(handler.obtainMessage(29, ps.packageName));
            handler.sendMessageDelayed(handler.obtainMessage(30, ps.packageName), 3 * 1000);
        }
        // This is logged for every added package, not only self-updates.
        if(PemCore.isAndroid9) VLog.v(TAG, "note pkg self update: " + ps.packageName);
    }
    @Override
    public void onStateTagged(State.PackageState ps, String name) {}
    @Override
    public String getTag() {
        return "power";
    }
    @Override
    public int getParcelSize() {
        //size:90527
        return 90527;
    }
    
    final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            // The third argument makes this an asynchronous Handler, so its messages are not held
            // back by a sync barrier on the looper.
            super(looper, null, true);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // This flag is reused as scratch state by several cases and starts as false on every
            // message.
            boolean has = false;
            switch (msg.what) {
                case 0:
                    PowerMonitor.this.init();
                    // In BATTERY mode without VS_VERSION, control falls through to the
                    // battery-stats code after the switch. Otherwise the cycle starts through
                    // message 9.
                    if (StateBase.BATTERY && !State.VS_VERSION) {
                        break;
                    }
                    PowerMonitor.this.handler.sendEmptyMessage(9);
                    return;
                case 1:
                    // The 9527 alarm is re-armed only while evaluateUids() returns true. A false
                    // result ends this cycle until something restarts it.
                    if (StateBase.BATTERY && PowerMonitor.this.enabled && PowerMonitor.this.enabled2 && PowerMonitor.this.evaluateUids()) {
                        PowerMonitor.this.scheduleAlarm(9527);
                        return;
                    }
                    return;
                case 2:
                    AudioSystem.setParameters("setuid=0");
                    return;
                case 4:
                    PowerMonitor.this.enabled2 = false;
                    
                    // Both alarm types for code 9527 are cancelled. The cycle resumes through
                    // message 9 after 10 s only while enabled is still set.
                    if (PowerMonitor.this.enabled) {
                        PowerMonitor.this.handler.sendEmptyMessageDelayed(9, 10000L);
                    }
                    AlarmFacade.cancelAlarm(3, 9527, PowerMonitor.this);
                    AlarmFacade.cancelAlarm(2, 9527, PowerMonitor.this);
                    return;
                case 5:
                    PowerMonitor.this.enabled2 = false;
                    
                    if (PowerMonitor.this.enabled) {
                        // This mirrors message 4 for code 9528, but resumes through message 6
                        // after 10 s.
                        PowerMonitor.this.handler.sendEmptyMessageDelayed(6, 10000L);
                    }
                    AlarmFacade.cancelAlarm(3, 9528, PowerMonitor.this);
                    AlarmFacade.cancelAlarm(2, 9528, PowerMonitor.this);
                    return;
                case 6:
                    break;
                case 7:
                    if (!StateBase.SCREEN) {
                        PowerMonitor.this.enabledFlag = false;
                        return;
                    }
                    // lastCheckTime <= 0 means no deferred check is pending. After re-arming, it
                    // is set back to -1 so the pending time is used only once.
                    if (PowerMonitor.this.lastCheckTime > 0) {
                        // The alarm code follows the same mode test as messages 9 and 10. Without
                        // BATTERY, or on VS_VERSION, the 9528 alarm and message 10 are used;
                        // otherwise 9527 and message 1.
                        int code = 9528;
                        if (!StateBase.BATTERY || State.VS_VERSION) {
                            has = true;
                        }
                        if (!has) {
                            code = 9527;
                        }
                        AlarmFacade.cancelAlarm(3, code, PowerMonitor.this);
                        PowerMonitor.this.handler.removeMessages(has ? 10 : 1);
                        // The pending type-3 alarm is replaced by an absolute type-2 alarm at the
                        // saved time. The already-queued message for this mode is removed first so
                        // it does not run twice.
                        AlarmFacade.setAbsoluteAlarm(2, PowerMonitor.this.lastCheckTime, code, PowerMonitor.this);
                        PowerMonitor.this.lastCheckTime = -1;
                        return;
                    }
                    return;
                case 9:
                    if ((!StateBase.BATTERY || State.VS_VERSION) && PowerMonitor.this.enabled) {
                        if (!StateBase.SCREEN && StateBase.BATTERY) {
                            // A bounded 300000 ms (5 min) wake lock keeps the CPU up while the
                            // baseline is taken with the screen off. The isHeld() check below
                            // releases it early.
                            PowerMonitor.this.wakeLock.acquire(300000L);
                        }
                        PowerMonitor.this.updatePowerTiming();
                        
                        for (StateBase.AppState client : StateBase.AS.values()) {
                            if (client == null) {
                                continue;
                            } else {
                                State.AppState s = (State.AppState) client;
                                PowerMonitor.this.applyStateFlags(s);
                                s.dr.levelRule.stats.netCount = 0;
                                // This is the uid's received plus sent bytes as TrafficStats
                                // reports them.
                                s.dr.levelRule.stats.netBytes = TrafficStats.getUidRxBytes(s.uid) + TrafficStats.getUidTxBytes(s.uid);
                                s.dr.levelRule.stats.wakeLockTotal = PowerMonitor.this.getFgTime(s, SystemClock.uptimeMillis());
                                s.dr.levelRule.stats.gpsTotal = PowerMonitor.this.getBgTime(s, SystemClock.uptimeMillis());
                                // Copying the running totals into the start* fields restarts the
                                // delta window here. Later readings measure against this snapshot,
                                // and deltaCount starts again at 0.
                                s.dr.levelRule.startCount = s.totalCount;
                                s.dr.levelRule.startTime = s.totalTime;
                                s.dr.levelRule.startBytes = s.totalBytes;
                                s.dr.levelRule.startPower = s.totalPower;
                                s.dr.levelRule.deltaCount = 0;
                            }
                        }
                        PowerMonitor.this.enabled2 = true;
                        PowerMonitor.this.screenOn = StateBase.SCREEN;
                        if (StateBase.MEDIA_VOLUME > 0) {
                            has = true;
                        }
                        PowerMonitor.this.mediaVolumeOn = has;
                        PowerMonitor powerMonitor = PowerMonitor.this;
                        powerMonitor.netToggled = !powerMonitor.idleFlag;
                        PowerMonitor.this.scheduleAlarm(9528);
                    }
                    // Message 34 is posted 120000 ms (2 min) later even when the mode or enabled
                    // check above skipped the baseline.
                    PowerMonitor.this.handler.sendEmptyMessageDelayed(34, 120000L);
                    if (PowerMonitor.this.wakeLock.isHeld()) {
                        PowerMonitor.this.wakeLock.release();
                        return;
                    }
                    return;
                case 10:
                    if ((StateBase.BATTERY && !State.VS_VERSION) || !PowerMonitor.this.enabled || !PowerMonitor.this.enabled2) {
                        return;
                    }
                    PowerMonitor.this.evaluateScreenState();
                    PowerMonitor.this.scheduleAlarm(9528);
                    return;
                case 11: {
                    if (!PowerMonitor.this.enabled) {
                        return;
                    }
                    State.AppState s = (State.AppState) msg.obj;
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "black layer:" + (int) s.stateFlags[4] + " time:" + (SystemClock.elapsedRealtime() - s.lastStateStartTime) + "  args:" + msg.arg1
                                + " " + msg.arg2);
                    }
                    // The app is stopped in two cases. The first is when its layer count at index
                    // 4 is not positive and arg1 is not -1; arg1 == -1 makes that path wait for
                    // the timeout. The second is when at least config.powerFloorValue ms have
                    // passed since stateTime. For example, with a 60000 floor and stateTime 50 s
                    // ago, only the layer test can stop the app.
                    if ((s.stateFlags[4] <= 0 && msg.arg1 != -1) || SystemClock.elapsedRealtime() - s.lastStateStartTime >= PowerMonitor.this.config.powerFloorValue) {
                        PowerMonitor.this.onAppStopped(s);
                        return;
                    }
                    return;
                }
                case 12: {
                    Intent i = new Intent("action.vivo.pem.wallpaper");
                    i.putExtra("uid", StateBase.WALL_UID);
                    PemCore.appContext.sendBroadcastAsUser(i, UserHandle.ALL, "android.permission.BATTERY_STATS");
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "sendBroadcast uid = " + StateBase.WALL_UID + ", action = action.vivo.pem.wallpaper");
                    }
                    return;
                }
                case 13: {
                    StateBase.AppState s = (State.AppState) msg.obj;
                    Intent intent = new Intent("action.vivo.pem.activity");
                    intent.putExtra("uid", s.uid);
                    intent.putExtra("name", s.packageName);
                    PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "android.permission.BATTERY_STATS");
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "sendBroadcast uid = " + s.uid + ", name = " + s.packageName
                                + ", action = action.vivo.pem.activity");
                    }
                    return;
                }
                case 14:
                    PowerMonitor.this.handleAudioCheck(msg);
                    return;
                case 15: {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // Field 11 is Calendar.HOUR_OF_DAY. Background CPU power is cleared only when
                    // this message runs in local hour 0 (00:00–00:59); at any other hour it only
                    // re-arms.
                    has = calendar.get(11) == 0;
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "MSG_CBGP, clear background power, toClear = " + has);
                    }
                    if (has) {
                        for (StateBase.AppState client2 : StateBase.AS.values()) {
                            if (client2 == null) {
                                continue;
                            } else {
                                ((State.AppState) client2).dr.levelRule.stats.cpuPower = 0.0;
                            }
                        }
                    }
                    // The 9529 daily alarm is re-armed every time it fires, so it keeps renewing
                    // itself. Message 16 re-arms it again after a clock change.
                    AlarmFacade.setDailyAlarm(true, 9529, PowerMonitor.this, 0);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "setCbgAlarm for next");
                        return;
                    }
                    return;
                }
                case 16:
                    AlarmFacade.setDailyAlarm(true, 9529, PowerMonitor.this, 0);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "setCbgAlarm for time change");
                        return;
                    }
                    return;
                case 17: {
                    int function = msg.arg1;
                    if (function == 1) {
                        // With no dm service proxy, this request is dropped silently. A shell
                        // failure is logged and not rethrown.
                        if (PemCore.dmServiceProxy != null) {
                            try {
                                // arg2 is written as a decimal number; for example, 45 gives "45 >
                                // /sys/class/power_supply/battery/low_chg_temp_thre".
                                String cmd = msg.arg2 + " > /sys/class/power_supply/battery/low_chg_temp_thre";
                                PemCore.dmServiceProxy.runShell(PemUtils2.echoPrefix + cmd);
                                if (PemCore.isAndroid9) {
                                    VLog.v("PowerMonitor", "set low charge temperature, cmd = echo " + cmd);
                                    return;
                                }
                                return;
                            } catch (Exception e) {
                                VLog.e("PowerMonitor", "set low charge temperature error:", e);
                                return;
                            }
                        }
                        return;
                    } else if (function == 2) {
                        PowerMonitor.this.connectRms(msg.arg2);
                        return;
                    } else {
                        return;
                    }
                }
                case 18: {
                    String pkgName = (String) msg.obj;
                    if (pkgName == null) {
                        return;
                    }
                    PowerMonitor.this.killAutoStartApp(pkgName);
                    return;
                }
                case 20: {
                    State.PackageState ps = (State.PackageState) msg.obj;
                    if (ps != null) {
                        StateBase.AppState appInfo = ps.appState;
                        int appUid;
                        if (appInfo != null) {
                            appUid = appInfo.uid;
                        } else {
                            // Uid 0 is passed when the package has no app state.
                            appUid = 0;
                        }
                        FrozenMonitor.getInstance().isFrozenPermitted(ps.packageName, appUid);
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "input method has changed, we need unfreeze the currently used input method: " + ps.packageName);
                            return;
                        }
                    }
                    return;
                }
                case 21:
                    FrozenMonitor.getInstance().setEnableVmr(msg.arg2 == 1);
                    return;
                case 22: {
                    Object obj = msg.obj;
                    if (obj == null) {
                        return;
                    }
                    State.AppState record = (State.AppState) obj;
                    // Apps on the customized whitelist are left alone here, so their doze state
                    // stays as message 32 set it. An arg2 other than 0 or 1 is ignored.
                    if (!record.customizedWhite) {
                        if (msg.arg2 == 1) {
                            PowerMonitor.this.addDozeWhitelist(record.packageName);
                            return;
                        }
                        if (msg.arg2 == 0) {
                            PowerMonitor.this.removeDozeWhitelist(record.packageName);
                            return;
                        }
                    }
                    return;
                }
                case 23:
                    if (PowerMonitor.this.appStates2 == null) {
                        return;
                    }
                    // appStates2 is a queue of pending doze-whitelist changes. Clearing it
                    // afterwards means each entry is applied once.
                    for (Map.Entry<String, Boolean> entry2 : PowerMonitor.this.appStates2.entrySet()) {
                        if (entry2.getValue().booleanValue()) {
                            PowerMonitor.this.addDozeWhitelist(entry2.getKey());
                        } else {
                            PowerMonitor.this.removeDozeWhitelist(entry2.getKey());
                        }
                    }
                    PowerMonitor.this.appStates2.clear();
                    return;
                case 24: {
                    State.AppState powerRecord2 = (State.AppState) msg.obj;
                    if (powerRecord2 != null && powerRecord2.wakelockCount > 0
                            && (powerRecord2.dr.levelRule.releaseCount > 0 || powerRecord2.netHold <= 0)) {
                        PowerMonitor.this.notifyFrozenPackage(powerRecord2.packageName, powerRecord2.uid);
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "will release the wakelock acquire by: " + powerRecord2.packageName + ", wakeLockCnt: " + powerRecord2.wakelockCount + ",netHold = " + powerRecord2.netHold);
                        }
                    } else if (powerRecord2 != null && PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "note wakelock acquire by: " + powerRecord2.packageName + ", but current hold net:" + powerRecord2.netHold + " ,or no wakecnt: " + powerRecord2.wakelockCount);
                    }
                    if (powerRecord2 != null) {
                        powerRecord2.wakeLockNoted = true;
                    }
                    return;
                }
                case 25:
                    for (State.AppState powerRecord : PowerMonitor.this.pendingStates) {
                        // Unlike message 24, releaseCount is not checked here. Holding wake locks
                        // with no network hold is enough.
                        if (!(powerRecord == null || powerRecord.wakelockCount <= 0 || powerRecord.netHold > 0)) {
                            PowerMonitor.this.notifyFrozenPackage(powerRecord.packageName, powerRecord.uid);
                            if (PemCore.isAndroid9) {
                                VLog.d("PowerMonitor", "gms net changed, will release wakelock acquired by: " + powerRecord.packageName);
                            }
                        }
                    }
                    return;
                case 26: {
                    StringBuilder sb = new StringBuilder();
                    Long now = SystemClock.elapsedRealtime();
                    List<AppStats> killList = (ArrayList<AppStats>) msg.obj;
                    List<AppStats> frozenKillList = new ArrayList<>();
                    if (killList == null) {
                        return;
                    }
                    for (AppStats stats : killList) {
                        // With arg1 == 1, every listed app is added without checks. Otherwise an
                        // app is skipped when its frozenStatus is >= 0, when isValid() rejects it,
                        // or when notKill is set.
                        if (msg.arg1 != 1) {
                            State.AppState state = stats.state;
                            if (state.frozenState >= 0 || !PowerMonitor.this.isValid(state, stats, now.longValue(), sb) || stats.notKill) {
                                continue;
                            }
                        }
                        frozenKillList.add(stats);
                        // Every app added to the list has its frozenFailCount raised by one.
                        stats.state.frozenFailCount++;
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "add frozen failed app to kill list: " + stats.state.packageName + ", status: " + stats.state.frozenState + ", notKill? " + stats.notKill);
                        }
                    }
                    if (PemCore.isAndroid9) {
                        PemUtils2.INSTANCE.appendDump(sb, "PowerMonitor");
                    }
                    // The same broadcast is sent with mode 1 in BATTERY mode and mode 2 otherwise.
                    // The list may be empty.
                    if (StateBase.BATTERY) {
                        PowerMonitor.this.sendPowerBroadcast(frozenKillList, 1, "action.vivo.powercontrol");
                        return;
                    } else {
                        PowerMonitor.this.sendPowerBroadcast(frozenKillList, 2, "action.vivo.powercontrol");
                        return;
                    }
                }
                case 27: {
                    List<String> list = new ArrayList<>();
                    Map<String, Boolean> tmpMap = new HashMap<>();
                    
                    synchronized (PowerMonitor.this.alarmFlags) {
                        for (Map.Entry<String, Boolean> entry : PowerMonitor.this.alarmFlags.entrySet()) {
                            // Only entries marked true survive. The map is rebuilt from them, so
                            // false entries are dropped. FrozenMonitor is called after the lock is
                            // released.
                            if (entry != null && entry.getValue() == true) {
                                list.add(entry.getKey());
                                tmpMap.put(entry.getKey(), true);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "update service caller add : " + entry.getKey());
                                }
                            }
                        }
                        PowerMonitor.this.alarmFlags.clear();
                        PowerMonitor.this.alarmFlags.putAll(tmpMap);
                    }
                    FrozenMonitor.getInstance().setCallerWhiteList(list);
                    return;
                }
                case 28: {
                    List<String> calledServices = new ArrayList<>();
                    Map<String, Boolean> tmpMap2 = new HashMap<>();
                    
                    synchronized (PowerMonitor.this.frozenFlags) {
                        for (Map.Entry<String, Boolean> entry : PowerMonitor.this.frozenFlags.entrySet()) {
                            if (entry != null && entry.getValue() == true) {
                                calledServices.add(entry.getKey());
                                tmpMap2.put(entry.getKey(), true);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "update called service add : " + entry.getKey());
                                }
                            }
                        }
                        PowerMonitor.this.frozenFlags.clear();
                        PowerMonitor.this.frozenFlags.putAll(tmpMap2);
                    }
                    FrozenMonitor.getInstance().setBeCalledWhiteList(calledServices);
                    return;
                }
                case 29:
                    PowerMonitor.this.removeDozeWhitelist((String) msg.obj);
                    return;
                case 30:
                    PowerMonitor.this.addDozeWhitelist((String) msg.obj);
                    return;
                case 31:
                    Defaults.powerLevels[4] = new DoubleValue(PowerMonitor.this.config.ffpowerFactor);
                    if (PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "change the ffpower to " + PowerMonitor.this.config.ffpowerFactor);
                        return;
                    }
                    return;
                case 32:
                    try {
                        String ret = "MSG_UPDATE_CUSTOMIZED_WHITELIST";
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", ret + " , clear old List");
                        }
                        String pkgName;
                        Class<?> DevicePolicyManager_Class;
                        int i2;
                        if (PowerMonitor.this.customWhitelist != null) {
                            for (i2 = 0; i2 < PowerMonitor.this.customWhitelist.size(); i2++) {
                                pkgName = PowerMonitor.this.customWhitelist.get(i2);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "pkg[" + i2 + "] = " + pkgName);
                                }
                                State.PackageState state = PemUtils2.findAppState(pkgName);
                                if (state != null) {
                                    state.appState.dr.levelRule.whitelisted = false;
                                    state.appState.dr.levelRule.audioFrozen = false;
                                    state.appState.customizedWhite = false;
                                    // Resets are queued as false in appStates2 before the new list
                                    // is read. Because put overwrites, an app on both the old and
                                    // new lists ends up true, and message 23 then applies only the
                                    // final value.
                                    PowerMonitor.this.appStates2.put(state.appState.packageName, false);
                                    if (PemCore.isAndroid9) {
                                        VLog.d("PowerMonitor", "Reset CustomizedWhite ,pkgName = " + pkgName);
                                    }
                                }
                            }
                        }
                        // DevicePolicyManager API is reached through reflection
                        DevicePolicyManager_Class = Class.forName("android.app.admin.DevicePolicyManager");
                        Method method = DevicePolicyManager_Class.getMethod("getRestrictionInfoList", new Class[]{ComponentName.class, int.class});
                        // The field is static, so the object passed to get() is ignored. A missing
                        // class, method or field throws and goes to the catch below.
                        int id = (Integer) DevicePolicyManager_Class.getField("VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP").get(DevicePolicyManager_Class);
                        if (PemCore.isAndroid9) {
                             VLog.d("PowerMonitor", "id = " + id);
                        }
                        // The restriction list is requested with a null admin component. A null
                        // result leaves customWhitelist null, so the next run skips the reset
                        // loop.
                        PowerMonitor.this.customWhitelist = (List) method.invoke(PemUtils2.devicePolicyManager, new Object[]{null, id});
                
                        if (PowerMonitor.this.customWhitelist == null){
                            VLog.d("PowerMonitor", "mList = null");       
                        }
                            
                        else {
                            for (i2 = 0; i2 < PowerMonitor.this.customWhitelist.size(); i2++) {
                                pkgName = PowerMonitor.this.customWhitelist.get(i2);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "pkg[" + i2 + "] = " + pkgName);
                                }
                                State.PackageState state = PemUtils2.findAppState(pkgName);
                                if (state != null) {
                                    state.appState.dr.levelRule.whitelisted = true;
                                    state.appState.dr.levelRule.audioFrozen = true;
                                    state.appState.customizedWhite = true;
                                    PowerMonitor.this.appStates2.put(state.appState.packageName, true);
                                    if (PemCore.isAndroid9) {
                                        VLog.d("PowerMonitor", "set CustomizedWhite ,pkgName = " + pkgName);
                                    }
                                }
                            }
                        }
                        
                        if (PowerMonitor.this.config.frozenEnableFlag) {
                            PowerMonitor.this.handler.sendEmptyMessage(35);
                        }
                        // Message 23 pushes the queued true/false values to the doze whitelist and
                        // empties appStates2. Message 35 goes first only when quick freezing is
                        // on.
                        PowerMonitor.this.handler.sendEmptyMessage(23);
                        return;
                        
                    } catch (Exception e2) {
                        // On any failure message 23 is not sent. Resets already queued in
                        // appStates2 stay pending until some later message 23, and customWhitelist
                        // keeps whatever it held before the failing step.
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "UPDATE_CUSTOMIZED_WHITELIST fail " + e2);
                        }
                        e2.printStackTrace();
                        return;
                    }
                case 33: {
                    StateBase.AppState pi = (State.AppState) msg.obj;
                    FrozenMonitor.getInstance().isFrozenPermitted(pi.packageName, pi.uid);
                    if (PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "MSG_APP_BINDERFULL need to unfreeze app for full binder " + pi.packageName + ", uid = " + pi.uid);
                        return;
                    }
                    return;
                }
                case 34:
                    // The kill task is queued with a null uid list and runs later on this same
                    // handler thread.
                    PowerMonitor.this.handler.post(PowerMonitor.this.new AppKillTask(null));
                    return;
                case 35:
                    PowerMonitor.this.reportFrozenBlackList();
                    return;
                case 36:
                    if (PowerMonitor.this.config.frozenEnableFlag) {
                        if (PemCore.isAndroid9) {
                            VLog.i("PowerMonitor", "MSG_NOTIFY_QUICK_FROZEN_RESTORE, time out!");
                        }
                        FrozenMonitor.getInstance().notifyQuickFrozenPause(false);
                        return;
                    }
                    return;
                case 37: {
                    if (!PowerMonitor.this.config.frozenEnableFlag) {
                        return;
                    }
                    
                    String pkg = (String) msg.obj;
                    synchronized (PowerMonitor.this.frozenBlackMap) {
                        if (PemCore.isAndroid9) {
                            VLog.i("PowerMonitor", "MSG_FROZEN_BLACK_LIST_TIMEOUT, pkgName = " + pkg);
                        }
                        // The entry is set to false rather than removed, so the package stays in
                        // the map. Message 35 then reports the updated black list.
                        PowerMonitor.this.frozenBlackMap.put(pkg, false);
                        sendEmptyMessage(35);
                    }
                    return;
                }
                case 38:
                    PowerMonitor.this.reportUncheckedLists();
                    return;
                case 39:
                    FrozenMonitor.setScreenOffFrozenEnable(PowerMonitor.this.config.screenOffFrozen);
                    return;
                case 40:
                    PowerMonitor.this.reportUnfreezePeriodList();
                    return;
                case 41:
                    PowerMonitor.this.collectNoNotiDownloadApps();
                    return;
                case 42:
                    PowerMonitor.this.collectPowerConnectedUnfreezeApps();
                    return;
                case 43:
                    PowerMonitor.this.reportDownloadThresholds();
                    return;
                case 44:
                    if (FrozenMonitor.getInstance().isFrozenBlocked((String) msg.obj, msg.arg1)) {
                        ForceStopUtils.forceStopPackage((String) msg.obj, msg.arg1);
                        return;
                    }
                    return;
                case 45:
                    // collectBlackList runs only when SCREEN_ON_TIME exceeds SCREEN_OFF_TIME by
                    // more than 60000.
                    if (StateBase.SCREEN_ON_TIME - StateBase.SCREEN_OFF_TIME > 60000L) {
                        PowerMonitor.this.collectBlackList();
                        return;
                    }
                    return;
                case 47:
                    PowerMonitor.killBackgroundApps();
                    return;
                case 48:
                    PowerMonitor.this.collectAudioFocusApps();
                    return;
                case 49:
                    PowerMonitor.this.collectKillAfterFrozenApps();
                    return;
                case 50:
                    PowerMonitor.this.reportAlarmApps();
                    return;
                case 51:
                    PowerMonitor.this.collectBlackList();
                    return;
                default:
                    return;
            }
            // reached from messages 0 and 6
            if (StateBase.BATTERY && PowerMonitor.this.enabled && PowerMonitor.this.updateBatteryStats()) {
                PowerMonitor.this.enabled2 = true;
                PowerMonitor.this.scheduleAlarm(9527);
            }
        }
    }
    
    
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;
        
        /**
         * uids may be null, as it is for tasks posted from message 34. The task passes itself
         * along with the list.
         */
        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }
        
        @Override
        public void run() {
            PowerMonitor.this.updateAbeConfig(uids, this);
        }
    }

    public class NoKillRetry implements Runnable {
        private int uidOrStart;
        private String pkgName;

        public NoKillRetry(int uidOrStart, String pkgName) {
            this.uidOrStart = uidOrStart;
            this.pkgName = pkgName;
        }

        @Override
        public void run() {
            // Runs on the core handler. Each retry posts a fresh instance, so the same request can
            // be handled several times before it succeeds.
            if (PemCore.isAndroid9) VLog.v("PowerMonitor", "setNoKillApp retrying");
            // A null package name ends the request at once, with no retry.
            if (this.pkgName == null) {
                if (PemCore.isAndroid9)
                    VLog.v("PowerMonitor", "setNoKillApp fail, because pkgName is null, callUid = " + PemCore.callingUid + ", start = " + this.uidOrStart);
                return;
            }
            State.PackageState pkgState = PemUtils2.findAppState(this.pkgName);
            if (pkgState == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setNoKillApp fail, because cannot find PkgState , callUid = " + PemCore.callingUid + ", start = " + this.uidOrStart + ", pkgName = " + this.pkgName);
                }
                // A retry is posted only while the core handler exists and this monitor's handler
                // is still null. Each attempt posts another one 3 s later, so this repeats for as
                // long as both hold. Otherwise a missing package state drops the request.
                if (PemCore.getHandler() != null && PowerMonitor.this.handler == null) {
                    if (PemCore.isAndroid9) VLog.v("PowerMonitor", "setNoKillApp fail, try again");
                    PemCore.getHandler().postDelayed(new NoKillRetry(this.uidOrStart, this.pkgName), 3000L);
                    return;
                }
                return;
            }
            // The flag stays -1 for the two global codes, so onEvent below then gets -1 together
            // with the app's unchanged noKillTime.
            int flag = -1;
            // Values 1 to 30 are minutes of per-app protection plus 10 s of slack. For example, 5
            // gives now + 300000 + 10000 = now + 310000 ms.
            if (this.uidOrStart > 0 && this.uidOrStart <= 30) {
                pkgState.appState.dr.levelRule.noKillTime = SystemClock.elapsedRealtime() + ((long) (this.uidOrStart * 60 * 1000)) + 10000L;
                flag = 1;
            } else if (this.uidOrStart == 123456) {
                // 123456 and -123456 switch the global no-kill window on and off
                if (PowerMonitor.this.config.notKillAllEnabled) {
                    // Opens a 70 s global window, and only when notKillAllEnabled. When it is off,
                    // 123456 changes nothing, but the event and alarm below still fire.
                    PowerMonitor.this.config.notKillAllTime = SystemClock.elapsedRealtime() + 70000L;
                }
            } else if (this.uidOrStart == -123456) {
                PowerMonitor.this.config.notKillAllTime = 0L;
            } else {
                // Zero, negatives other than -123456, and anything above 30 all clear the app's
                // protection.
                pkgState.appState.dr.levelRule.noKillTime = 0L;
                flag = 0;
            }

            // Runs for every branch that found a package state, followed by a rescheduled wakeup
            // alarm so the new deadline takes effect.
            PowerMonitor.this.updateFrozenBlackList(flag, pkgState.packageName, pkgState.appState.dr.levelRule.noKillTime);
            PowerMonitor.this.scheduleWakeupAlarm();
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "start = " + this.uidOrStart + ", pkgName = " + this.pkgName + ", uid = " + pkgState.appState.uid + ", setNoKillApp mNoKillTime = " + pkgState.appState.dr.levelRule.noKillTime + ", notKillAllTime= " + PowerMonitor.this.config.notKillAllTime);
            }
        }
    }

    public static class PowerConfig {
        public double drainLimit = -1D;
        public double cpuLimit = -1D;
        /**
         * Static despite sitting among per-config fields, so changing it affects every
         * PowerConfig.
         */
        public static double POWER_FACTOR = 0.028D;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    public static class AppState {
        public int mode;
        public int flags;
        public long lastUpdate;
        public int level;
        public long baseTime;
        public IntValue trdApp;
        public boolean[] checkFlags;
        public DoubleValue[] powerParams;
        public DoubleValue powerPolicy;
        public Sample downloadConfig;
        public IntValue netKill;
        public long lastNetTime;
        public DoubleValue netRequestThreshold;
        public boolean[] everStates;
        public boolean[] busyFlags;
        public long deadline;
        public PowerConfig powerConfig;
        public boolean enabled;
        public boolean active;
        public boolean foreground;
        public boolean visible;
        public boolean audioPlaying;
        public int idleCount;
        public boolean gpsActive;
        public int gpsCount;
        public ArrayList<Double> freezePeriods;
        public int lastLevel;
        public ArrayList<Integer> downloadThresholds;
        public boolean paused;
        public int pendingId;
        public boolean waiting;
        public boolean allowed;
        public long sinceTime;
        public boolean killed;
        public boolean exempt;
        public boolean rmsOk;
        public double ratio;
        public boolean wakeLocked;
        public boolean alarmed;
        public PkgInfo relyInfo;
        public CpuIdleConfig cpuIdle;
        public int priority;
        public boolean tracked;
        public boolean frozen;
        public int stateCode;
        public int stateExtra;
        public int killLevel;
        public final AppStats stats;
        public long noKillTime = 0;
        public boolean downloading, lastDownloading, usePem, customizedWhite, psmWhite, netRestrict, vpnBlk, callFg;
        public boolean audioWhite, wkHoldWhite, frozenWhiteQf, noNetActive, noNetWhite, audioBlack, audioFrozen;
        public boolean fgChanged, flagged, muteActive, holdCall, downloadLongTime;
        public boolean ignoreAbeWhite, checkVpn, reportActive, restricted, marked, hasAudio, whitelisted, usingSpecial;
        public int checkMute, netHoldBlack, kafTime, frozenBlackLevel, staticKill, invalidAudioCnt, stateCount, pendingCount;
        public int lastKillCycle, lastNetWakeCount, lastWakeupCount, lastEventCount, releaseCount, deltaCount;
        public long startCount, bgTime, keepAliveUntil, lastWakeupScore, elapsedSeconds, nextCheckTime, timerDeadline, startTime, startBytes;
        public double gameHang, noKillPowerRate, startPower;
        public int[] prevLevels = new int[10];
        public int killTimeout = -1;
        public byte[] stateFlags;

        /**
         * cpuFreq, cpuFlags, drainFactors, drainFactor, timeConfig, netCount, screenFactor and
         * history refer to shared static objects in Defaults, not copies. Writing through one
         * AppState's reference therefore changes the value for every AppState still using the
         * default. Replace the reference instead of mutating it when a per-app value is needed.
         */
        public AppState(State.AppState state) {
            this.baseTime = 0;
            this.trdApp = Defaults.defaultTrdApp;
            this.checkFlags = Defaults.defaultFlags;
            this.powerParams = Defaults.powerLevels;
            this.powerPolicy = Defaults.currentLevel;
            this.downloadConfig = Defaults.defaultDownloadConfig;
            this.netKill = Defaults.netKillConfig;
            this.lastNetTime = 0;
            this.netRequestThreshold = Defaults.netRequestThreshold;
            // Unlike the defaults above, these two arrays are new per instance and hold 6 entries
            // each.
            this.everStates = new boolean[6];
            this.busyFlags = new boolean[6];
            // Long.MAX_VALUE keeps the deadline later than any real elapsed time until one is set.
            this.deadline = Long.MAX_VALUE;
            this.powerConfig = null;
            this.enabled = true;
            this.active = false;
            this.foreground = false;
            this.visible = false;
            this.audioPlaying = false;
            this.idleCount = 0;
            this.gpsActive = false;
            this.gpsCount = 0;
            this.freezePeriods = Defaults.freezePeriods;
            // lastLevel, pendingId and priority start at -1 and killLevel at -2, below any level a
            // caller would store.
            this.lastLevel = -1;
            this.downloadThresholds = null;
            this.paused = false;
            this.pendingId = -1;
            this.waiting = false;
            this.allowed = true;
            this.sinceTime = 0;
            this.killed = false;
            this.exempt = false;
            this.rmsOk = true;
            this.ratio = -1D;
            this.wakeLocked = false;
            this.alarmed = false;
            this.relyInfo = null;
            this.cpuIdle = null;
            this.priority = -1;
            this.tracked = false;
            this.frozen = false;
            this.stateCode = 0;
            this.stateExtra = 0;
            this.killLevel = -2;

            // Each AppState owns its own AppStats, created for the same state record. The field is
            // final, so it is never replaced.
            this.stats = new AppStats(state);
        }
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            // The output is a single line ending in a newline, so several configs can be appended
            // one after another in a dump.
            return "mCpuIdleKill: " + this.cpuIdleEnabled + ",mCpuIdleCnt: " + this.cpuIdleCnt + ",mCpuIdleTrd: " + this.cpuIdleThreshold + ",mCpuIdleCntTrd: " + this.cpuIdleCntTrd + "\n";
        }
    }

    /**
     * The static fields are shared by every instance. The instance fields are per Defaults object,
     * so each PowerMonitor's config can be tuned separately.
     */
    public static class Defaults {
        public static double cpuFactorDefault = 0.4D;
        public static double cpuFactorDefault2 = 0.04D;
        public static double cpuFactorDefault3 = 0.04D;
        public static double cpuFactorDefault4 = 0.004D;

        public static IntValue defaultTrdApp = new IntValue(98);
        public static IntValue netKillConfig = new IntValue(96000);
        /**
         * 1800000 ms is 30 minutes and 7200000 ms is 2 hours.
         */
        public static Sample defaultDownloadConfig = new Sample(1800000L, 1.0D, 7200000L);
        public static DoubleValue netRequestThreshold = new DoubleValue(150000.0D);
        public static boolean[] defaultFlags = new boolean[10];
        public static boolean[] gameCheckFlags = new boolean[10];
        /**
         * Every KillPolicy starts with this one shared instance as its killLevel. Changes to its
         * fields through one policy are seen by all policies still holding it.
         */
        public static UidStats defaultLevel = new UidStats(98);
        public static HashMap<String, boolean[]> typeFlags = new HashMap<String, boolean[]>();
        public static HashMap<String, boolean[]> subTypeFlags = new HashMap<String, boolean[]>();
        /**
         * Nine factors. Code indexing this array must stay within 0 to 8.
         */
        public static DoubleValue[] powerLevels = new DoubleValue[]{new DoubleValue(3.0E-10D), new DoubleValue(3.0E-10D), new DoubleValue(0.007D), new DoubleValue(0.03D), new DoubleValue(0.007D), new DoubleValue(0.0014D), new DoubleValue(0.0014D), new DoubleValue(0.0028D), new DoubleValue(0.007D)};
        public static DoubleValue currentLevel = new DoubleValue(1.0D);
        public static DoubleValue psmWhitePolicy = new DoubleValue(1.0D);
        public static ArrayList<Double> freezePeriods = new ArrayList<>();
        public static ArrayList<int[]> noNotiDownloads = new ArrayList<>();
        public static int intervalDefault = 1800;
        public static ArrayList<int[]> killTypes = new ArrayList<>();
        /**
         * 10485760 bytes is 10 MiB.
         */
        public long memLimit = 10485760L;
        public long windowMs = 300000L;
        /**
         * windowMsB is 10 s shorter than windowMs (300000 ms, 5 minutes).
         */
        public long windowMsB = 290000L;
        public int maxRetry = 2;
        public long timeoutMs = 120000L;
        public boolean rmsSupported = SystemProperties.getBoolean("sys.rms.is_supported", false);
        public boolean aggressiveKill = false;
        public boolean strictCheck = false;
        public int batchSize = 48;
        public int batchCount = 5;
        public long timeoutB = 120000L;
        public int limitA = 1000;
        public int limitB = 1000;
        /**
         * 259200000 ms is 72 hours.
         */
        public long expireMs = 259200000L;
        public long intervalMs = 1000L;
        public double tempHigh = 60.0D;
        public double tempHigher = 70.0D;
        public double tempMid = 60.0D;
        public double tempLow = 18.0D;
        public double powerA = 10.0D;
        public double powerB = 10.0D;
        public int zeroInt = 0;
        public boolean networkCheck = false;
        public long sizeLimit = 2048L;
        public boolean gpsCheck = false;
        public boolean enabledDefault = true;
        public boolean audioCheck = false;
        public int threshold90 = 90;
        public boolean wakelockCheck = false;
        public boolean alarmCheck = false;
        public boolean notKillAllEnabled = true;
        public long notKillAllTime = 0L;
        public long graceSec = 40L;
        public boolean screenOffKill = false;
        /**
         * By the field names, 36000 s is 10 hours and 3600 s is 1 hour.
         */
        public int periodSec = 36000;
        public int periodSec2 = 3600;
        public long timeoutB2 = 285000L;
        public double ratio20 = 20.0D;
        public boolean cpuCheckEnabled = true;
        public double batteryThreshold = 85.0D;
        public double powerTen = 10.0D;
        public double ratio1 = 1.0D;
        public double ratio4 = 4.0D;
        public long timeout30min = 1800000L;
        public double powerTwenty =  20.0D;
        public double power100 =  100.0D;
        public boolean thermalCheck = false;
        public boolean chargeCheck = false;
        public int retryCount = 3;
        public double ratio1b = 1.0D;
        public boolean idleKill = false;
        public static double mobileNetRequest, wifiNetRequest;
        public long timeRate, alarmTime, downloadRate, sendInterval, blackInterval, audioStep, pttTime, frozenDownRate, locationTime, ffpowerKeepAliveTime;
        public int cpuNormal, cpuProc, cpuThreshold, mobileThreshold, wifiThreshold, wakeThreshold, gpsThreshold, audioThreshold;
        public int nowakeMode, lockTime, hntThreshold, nntThreshold, frozenEnable, netWarn, netPeriod, abeWhiteInvalid, kafTime;
        public boolean statsEnabled, netRpKill, nvrsEnabled, rmLockEnabled, frozenEnableFlag, useWhitelist, screenOffFrozen, frozenVmr;
        public boolean paroleEnable, gmsWake, ctsEnable, compress, setTemp, ckMute, ccuEnabled;
        public double ffpowerFactor, wsensor, gameHang, vivoHybrid, ffpowerHigh, customizedReport, customizedKill, smThreshold;
        public long alarmDelayMs, audioBlackPercent, bgDelay, cpuPercentLimit, cpuRatioThreshold, powerFloorValue, quickFrozenMs;
        public long quickFrozenPauseEnd, realtimeBgTime, timerDuration, movingThreshold;
        public int alarmType, countCheckPeriod, defaultKillTimeout, minPassCount, quickFrozenMode;
        public boolean deferEvents, enableGms, frozenNotifySupported, killImmediately, quickFrozenPauseEnabled, recordEnabled, reportEvents, scheduleEnabled, testMode;
        public double netPowerRate, screenOffPower;
        public double sensorPowerFactor, wakeLockPowerFactor;
    }

    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000L;
        public UidStats killLevel = Defaults.defaultLevel;
        public boolean killEnabled = false;
    }}
