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
import com.vivo.pem.core.AppRegistry;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.State.StateRecord;
import com.vivo.pem.core.State.PkgState;
import com.vivo.pem.core.PackageEventListener;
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

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {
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
    private StateRecord currentState;
    private long lastCheckTime, lastAudioTime2, lastAlarmTime;
    private PowerManager.WakeLock wakeLock;
    private long bootTimeMs;
    private BatteryStats lastBatteryStats, batteryStats;
    MessageHandler handler;
    private Map<String, Boolean> appStates2 = new HashMap<>();
    private ArrayList<StateRecord> compressList = new ArrayList<>();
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
    public Config config = new Config();
    int currentLevel = -1;
    private Uri speedupWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker cpuTracker = new ProcCpuTracker();
    private final List<AppStats> appStatsList = new ArrayList<>();
    private final List<AppStats> pendingStatsList = new ArrayList<>();
    private final List<StateRecord> stateList = new ArrayList<>();
    private int maxCount = 20;
    private List<PemCore.ListEntry> entries = null;
    private List<PemCore.ListItem> items = new ArrayList<>();
    private PowerHelper powerHelper = null;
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

    /**
     * Debounces message 38: each call cancels the pending one and re-arms it 10 s out, so a burst
     * of calls yields a single message 10 s after the last call. When messages are disabled or
     * there is no handler yet, the request is dropped, not queued.
     */
    private void scheduleMessage38() {
        if (config.messagesEnabled == false) return;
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
        FrozenMonitor.getInstance().updateAudioList(pkgList);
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
        FrozenMonitor.getInstance().updateExcludeList(pkgList);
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
            for (AppRegistry.PemAppInfo ai : AppRegistry.AS.values()) {
                if (ai == null) continue;
                for (Map.Entry<String, AppRegistry.PemProcessInfo> inter : ai.serviceMap.entrySet()) {
                    PkgState tmpNode = (PkgState) inter.getValue();
                    if (tmpNode == null) continue;
                    // A package with several processes is added only once; the list check keeps
                    // the result free of duplicates.
                    if (pkgList.contains(tmpNode.packageName) == false) {
                        if (isGpsNavigating(tmpNode) || isAudioPlaying(tmpNode)) {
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
        FrozenMonitor.getInstance().updateCheckList(pkgList);
    }

    /**
     * Sends FrozenMonitor the packages that have flag 1, each with its history as a double array.
     * A package whose history cannot be read stays in the list but gets no entry in the map, so
     * the receiver sees a name without period data.
     */
    private void reportUnfreezePeriodList() {
        if (PemCore.isAndroid9) VLog.v("PowerMonitor", "Unfreeze period list:");
        ArrayList<String> pkgList = new ArrayList<>();
        for (AppRegistry.PemAppInfo ai : AppRegistry.AS.values()) {
            if (ai == null) continue;
            for (Map.Entry<String, AppRegistry.PemProcessInfo> inter : ai.serviceMap.entrySet()) {
                PkgState state = (PkgState) inter.getValue();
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
            PkgState pkgState = PemUtils2.findAppState(item);
            if (pkgState == null) continue;
            try {
                // History values are widened to double in order. For example, a two-element
                // history of 30 and 60 becomes {30.0, 60.0}.
                int size = pkgState.info.stats.details.history.size();
                double[] period = new double[size];
                for (int i = 0; i < size; i++) {
                    period[i] = pkgState.info.stats.details.history.get(i).doubleValue();
                }
                data.put(item, period);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FrozenMonitor.getInstance().updatePeriodList(pkgList, data);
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
        public StateRecord state;

        AppStats(StateRecord _state) {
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
        for (AppRegistry.PemAppInfo ai : AppRegistry.AS.values()) {
            if (ai == null) continue;
            for (Map.Entry<String, AppRegistry.PemProcessInfo> inter : ai.serviceMap.entrySet()) {
                PkgState state = (PkgState) inter.getValue();
                if (state == null) continue;
                if (state.info == null) continue;
                if (!PemUtils2.cgroupFreezeSupported && isSpecialFlagged(state)) {
                    synchronized (frozenBlackMap) {
                        // Forcing level 3 means that later passes never reach the level-below-3
                        // branch for this app, so its entry is not removed by that branch.
                        state.info.stats.details.level = 3;
                        frozenBlackMap.put(state.packageName, true);
                    }
                } else if (hasFlag(state, 128)) {
                    synchronized (frozenBlackMap) {
                        frozenBlackMap.put(state.packageName, true);
                    }
                } else if (state.info.stats.details.level < 3) {
                    synchronized (frozenBlackMap) {
                        boolean flagged = state.info.active && state.info.stats.details.flagged;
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

        // The custom whitelist is only merged while PemCore is running and the list is non-empty.
        if (PemCore.running && customWhitelist != null && !customWhitelist.isEmpty()) {
            arrayList.addAll(customWhitelist);
        }
        // In qf mode only the auto-start packages that are in none of the lists above are sent, as
        // the check list, and the exclude list built above is not sent at all. Outside qf mode the
        // combined list is sent as the exclude list.
        if (config.qfWhitelistEnabled) {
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
            FrozenMonitor.getInstance().updateCheckList(whitelist);
        } else {
            FrozenMonitor.getInstance().updateExcludeList(arrayList);
        }
    }

    private void scheduleMessage35() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(35);
            handler.sendEmptyMessageDelayed(35, 10000);
        }
    }

    private void scheduleMessage48() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(48);
            handler.sendEmptyMessageDelayed(48, 10000);
        }
    }

    private void scheduleMessage42() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(42);
            handler.sendEmptyMessageDelayed(42, 10000);
        }
    }

    private void scheduleMessage50() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(50);
            handler.sendEmptyMessageDelayed(50, 10000);
        }
    }

    private void scheduleMessage49() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(49);
            handler.sendEmptyMessageDelayed(49, 10000);
        }
    }

    private void scheduleMessage41() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(41);
            handler.sendEmptyMessageDelayed(41, 10000);
        }
    }

    private void scheduleMessage43() {
        if (config.messagesEnabled == false) return;
        if (handler != null) {
            handler.removeMessages(43);
            handler.sendEmptyMessageDelayed(43, 10000);
        }
    }

    private void scheduleMessage51() {
        if (config.messagesEnabled == false) return;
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

                if (AppRegistry.sysProcList == null) {
                    AppRegistry.sysProcList = new ArrayList<AppRegistry.ProcUsage>();
                }

                if (AppRegistry.sysProcList != null) {
                    boolean find = false;

                    for (int i = 0; i < AppRegistry.sysProcList.size(); i++) {
                        AppRegistry.ProcUsage sysProc = AppRegistry.sysProcList.get(i);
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
                        AppRegistry.ProcUsage sysProc = new AppRegistry.ProcUsage(mPckName, tmp, tmp, 0);
                        AppRegistry.sysProcList.add(sysProc);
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
        if (PemCore.isAndroid9) PemUtils2.instance2.appendDump(logBuilder, "PowerMonitor");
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
    private ProcessCompressor cpuIdleMonitor = ProcessCompressor.getInstance();
    private FrozenMonitor batchFilter = FrozenMonitor.getInstance();
    private int retryCount = 0;
    private boolean firstRun = true;
    private long lastRunTime = -1L;
    private int checkCount = 0;
    private final Runnable noKillResetTask = new FreezeTask(this);
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);
    private List<StateRecord> pendingStates = new ArrayList<>();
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
}
