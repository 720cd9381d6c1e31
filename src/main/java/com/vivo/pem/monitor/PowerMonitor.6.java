/*
 * Gathers per-app power and state data and hands package lists to the FrozenMonitor singleton. The
 * collect methods scan the service maps of every entry in PemConfig.AS. Each picks packages whose
 * flag bits or configured list entries match, then passes the list on. updateBatteryStats walks
 * the BatteryStats per-uid records, computes each uid's power into its state record, and stores
 * the snapshot as the baseline for the next pass. Follow-up work goes through the shared handler
 * as numbered messages: 39 after 5 s, 6 after 3 s, and 36 when the quick-frozen pause ends.
 */
package com.vivo.pem.monitor;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.SparseArray;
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
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener,
        IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener,
        PackageEventListener {

    /**
     * Chosen once, when the class loads: any positive value of the system property selects the
     * first package name, and a missing or zero value selects the second.
     */
    public static final String servicePackage =
            SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static final String TAG = "PowerMonitor";

    private INetworkStatsService networkStatsService = null;

    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    /**
     * Static, so one map is shared by every instance of the class.
     */
    private static Map<Integer, List<Long>> uidTimes;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    public PowerConfig config = new PowerConfig();
    /**
     * Like threshold below, static and therefore shared across all instances rather than held per
     * monitor.
     */
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    private static Method reflectMethod;
    private long audioFactor;
    private double drainRate;
    private long bootTimeMs;
    private long downloadRate;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long lastCheckTime2;
    private long elapsedMicros;
    /**
     * Acquired in updateBatteryStats only while the screen is off, and released there before
     * either return.
     */
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    /**
     * Holds the batteryStats object used in the last completed pass; it is replaced only when
     * updateBatteryStats walks all uids.
     */
    private BatteryStats lastBatteryStats;
    private SettingsObserver settingsObserver;
    private Uri speedUpWhitelistUri =
            Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private final List<AppStats> pendingEvents = new ArrayList();
    private final List<AppStats> activeRequests = new ArrayList();
    private final List<State.StateRecord> appStates = new ArrayList();
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList();
    MessageHandler handler;
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    public boolean downloadMonitoring = false;
    /**
     * Unbound in disconnectService, and only while downloadMonitoring is true, so the flag must
     * track whether this connection is bound.
     */
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);

    /**
     * Callbacks arrive on the handler given to the constructor; any change of the observed content
     * recomputes the sleep white-list power, whatever selfChange is.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    /**
     * A new instance starts inactive and disabled, with no reason and a null state.
     */
    public static class PkgInfo {
        public boolean active;
        public boolean enabled;
        public State.PkgState state;
        public String reason;

        public PkgInfo() {
            this.enabled = false;
            this.active = false;
            this.reason = null;
        }
    }

    /**
     * The copy constructor copies uid, alarmCount, flags and the four byte fields. It does not
     * copy count or timeStamp, so a copy starts with both at 0.
     */
    public static final class UidStats {
        public byte batteryFlag;
        public byte broadcastLevel;
        public byte chargeFlag;
        public int count;
        public int uid;
        public int alarmCount;
        public byte flagB;

        public int flags;
        public long timeStamp;

        public UidStats(int u) {
            this.count = 0;
            this.alarmCount = 0;
            this.flags = 0;
            this.timeStamp = 0;
            this.batteryFlag = (byte) 0;
            this.flagB = (byte) 0;
            this.chargeFlag = (byte) 0;
            this.broadcastLevel = (byte) 0;
            this.uid = u;
        }

        public UidStats(UidStats other) {
            this.count = 0;
            this.alarmCount = 0;
            this.flags = 0;
            this.timeStamp = 0;
            this.batteryFlag = (byte) 0;
            this.flagB = (byte) 0;
            this.chargeFlag = (byte) 0;
            this.broadcastLevel = (byte) 0;
            this.uid = other.uid;
            this.alarmCount = other.alarmCount;
            this.batteryFlag = other.batteryFlag;
            this.flagB = other.flagB;
            this.chargeFlag = other.chargeFlag;
            this.broadcastLevel = other.broadcastLevel;
            this.flags = other.flags;
        }
    }

    public static class Sample {
        public long elapsed;
        public long time;
        public double value;

        public Sample(long t, double v, long e) {
            this.time = t;
            this.value = v;
            this.elapsed = e;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int c) {
            this.count = c;
        }
    }

    /**
     * Builds the kill-after-frozen package list and a per-package kill time, then hands both to
     * FrozenMonitor in one call.
     */
    private void collectKillAfterFrozenApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "Kill After Frozen App List:");
        }
        ArrayList<String> killAfterFrozenApps = new ArrayList<>();
        ArrayList removeContents = new ArrayList<>();
        // The configured list is copied under its own lock, so the long scan below runs without
        // holding it while other threads change the list.
        synchronized (this.config.killAfterFrozenList) {
            removeContents.addAll(this.config.killAfterFrozenList);
        }
        for (PemConfig.PemAppInfo pemAppInfo : PemConfig.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PkgState pkg = (State.PkgState) entry.getValue();
                    // A package qualifies if it matches any configured entry or carries flag bit
                    // 64. The contains check keeps a package that appears under several keys from
                    // being added twice.
                    if (pkg != null && !killAfterFrozenApps.contains(pkg.packageName)
                            && (matchesAny(pkg, removeContents) || hasFlag(pkg, 64))) {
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
                // Packages with no state or no state record stay in the list but get no entry in
                // killTime.
                State.PkgState state = PemUtils2.findAppState(pkgName);
                if (state != null) {
                    State.StateRecord sr = state.stateRecord;
                    if (sr != null) {
                        int killTimeout = sr.appInfo.stats.killTimeout;
                        // -1 means no per-app value, use the configured default
                        if (killTimeout == -1) {
                            killTimeout = this.config.defaultKillTimeout;
                        }
                        // The timeout is divided by 60 as a double, so a killTimeout of 300
                        // becomes 5.0 and 90 becomes 1.5.
                        killTime.put(pkgName, Double.valueOf(((double) killTimeout) / 60.0d));
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setKillAfterFrozen(killAfterFrozenApps, killTime);
    }

    /**
     * Works in two passes: first it collects packages matching the configured list or flag bit 8,
     * then it drops every package with flag bit 16.
     */
    private void collectNoNotiDownloadApps() {
        if (PemCore.isAndroid9) {
            VLog.i(TAG, "No-Noti Download App list:");
        }
        ArrayList<String> apps = new ArrayList<>();
        ArrayList removeContents = new ArrayList<>();
        synchronized (this.config.noNotiDownloadList) {
            removeContents.addAll(this.config.noNotiDownloadList);
        }
        for (PemConfig.PemAppInfo pemAppInfo : PemConfig.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PkgState pkg = (State.PkgState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName)
                            && (matchesAnyService(pkg, removeContents) || hasFlag(pkg, 8))) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.i(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        // This pass runs after collection, so flag bit 16 wins over both the list match and bit 8.
        // remove also deletes nothing when the package was never added.
        for (PemConfig.PemAppInfo pemAppInfo2 : PemConfig.AS.values()) {
            if (pemAppInfo2 != null) {
                for (Map.Entry entry2 : pemAppInfo2.serviceMap.entrySet()) {
                    State.PkgState pkg2 = (State.PkgState) entry2.getValue();
                    if (pkg2 != null && hasFlag(pkg2, 16)) {
                        apps.remove(pkg2.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.i(TAG, "config black, pkgName = " + (String) entry2.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setNoNotiDownloadApps(apps);
    }

    /**
     * Selects packages carrying flag bit 2, without duplicates, and replaces FrozenMonitor's
     * power-connected unfreeze list with the result.
     */
    private void collectPowerConnectedUnfreezeApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "PowerConnected Unfreeze list:");
        }
        ArrayList<String> apps = new ArrayList<>();
        for (PemConfig.PemAppInfo pemAppInfo : PemConfig.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PkgState pkg = (State.PkgState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName) && hasFlag(pkg, 2)) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setPowerConnectedUnfreezeApps(apps);
    }

    /**
     * Selects packages carrying flag bit 256, without duplicates, and passes them to FrozenMonitor
     * as the audio-focus list.
     */
    private void collectAudioFocusApps() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "Request Audio Focus App List:");
        }
        ArrayList<String> apps = new ArrayList<>();
        for (PemConfig.PemAppInfo pemAppInfo : PemConfig.AS.values()) {
            if (pemAppInfo != null) {
                for (Map.Entry entry : pemAppInfo.serviceMap.entrySet()) {
                    State.PkgState pkg = (State.PkgState) entry.getValue();
                    if (pkg != null && !apps.contains(pkg.packageName) && hasFlag(pkg, 256)) {
                        apps.add(pkg.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "pkgName = " + (String) entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setAudioFocusApps(apps);
    }

    /**
     * Any pending message 39 is removed before posting again. Repeated calls therefore leave a
     * single message, due 5 s after the latest call. Nothing happens while the handler is null.
     */
    private void postDelayedCheck() {
        if (this.handler != null) {
            this.handler.removeMessages(39);
            this.handler.sendEmptyMessageDelayed(39, 5000);
        }
    }

    /**
     * Slots 0 to 4 become true exactly when the matching count is positive. Slot 5 copies slot 1,
     * so slot 1 must be assigned before slot 5 is read; counts of 0 and 3 in slot 1 give false and
     * true in both slots.
     */
    private void applyStateFlags(State.StateRecord currentState) {
        currentState.appInfo.stats.activeFlags[1] = currentState.activeCounts[1] > 0;
        currentState.appInfo.stats.activeFlags[0] = currentState.activeCounts[0] > 0;
        currentState.appInfo.stats.activeFlags[2] = currentState.activeCounts[2] > 0;
        currentState.appInfo.stats.activeFlags[3] = currentState.activeCounts[3] > 0;
        currentState.appInfo.stats.activeFlags[4] = currentState.activeCounts[4] > 0;
        currentState.appInfo.stats.activeFlags[5] = currentState.appInfo.stats.activeFlags[1];
    }

    /**
     * Asks a service in another package, running as the current user, to kill background apps
     * while keeping the foreground app and the three listed packages; no result comes back to this
     * call.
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
     * Only two outcomes change state: no connected network clears CONNECT_NETWORK, and a
     * connected, available network of ConnectivityManager type 1 (TYPE_WIFI) sets idleFlag. Other
     * cases leave both values as they were.
     */
    private void checkNetwork() {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) PemCore.appContext.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                PemConfig.CONNECT_NETWORK = false;
            } else if (networkInfo.isAvailable() && networkInfo.getType() == 1) {
                this.idleFlag = true;
            }
        } catch (Exception e) {
            VLog.e(TAG, "checkInitNetwork error: ", e);
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "the current available network is " + PemConfig.CONNECT_NETWORK + ",   the available wifi is " + this.idleFlag);
        }
    }

    private void disconnectService() {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "disconnectPEM");
        }
        try {
            // The flag is cleared before unbinding, so even if unbindService throws, a later call
            // will not try to unbind the same connection again.
            if (this.downloadMonitoring) {
                this.downloadMonitoring = false;
                PemCore.appContext.unbindService(this.rmsConnection);
            }
        } catch (Exception e) {
            VLog.e(TAG, "unbindService:", e);
        }
    }

    /**
     * Calls UserManager.getUserHandle by reflection on the shared user manager. Any failure in
     * lookup, invocation or the cast to Integer is logged, and the method returns user 0.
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

    private boolean updateBatteryStats() {
        if (!PemConfig.SCREEN) {
            // The 300000 ms timeout caps the hold at five minutes, so the lock still ends if a
            // path below never releases it.
            this.wakeLock.acquire(300000);
        }
        // When prepareStats returns true, this pass is skipped. Retry message 6 is posted after 3
        // s, but only while enabled, and false tells the caller no stats were processed.
        boolean isInited = prepareStats();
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
        // Each uid is handled on its own: the log buffer is cleared first, so each dump holds only
        // that uid's lines.
        for (int i = 0; i < count; i++) {
            BatteryStats.Uid u = uidStats.valueAt(i);
            int uid = u.getUid();
            this.logBuilder.setLength(0);
            State.StateRecord currentState = (State.StateRecord) PemConfig.AS.get(uid);
            if (currentState == null) {
                // A uid with no tracked state gets a fresh record, so power is still recorded for
                // uids seen only in battery stats.
                currentState = State.obtainAppState(uid, null, false);
            }
            // Power is written into the state record's own stats before the active flags and state
            // flags are copied, keeping all three together per uid.
            computeUidPower(u, currentState.appInfo.stats.powerStats, null, this.logBuilder);
            applyStateFlags(currentState);
            currentState.appInfo.stats.stateFlags = currentState.stateFlags;
            if (PemCore.isAndroid9) {
                PemUtils2.instance2.appendDump(this.logBuilder, TAG);
            }
        }
        updateOsWakeLock();
        // Only after every uid is processed do these fields take the current stats, time, screen
        // state and volume state as the baseline for the next pass.
        this.lastBatteryStats = this.batteryStats;
        this.lastCheckTime2 = this.elapsedMicros;
        this.screenOn = PemConfig.SCREEN;
        // Any media volume above zero counts as on; exactly zero counts as off.
        boolean z = PemConfig.MEDIA_VOLUME > 0;
        this.mediaVolumeOn = z;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * Only acts when the quick-frozen pause feature is enabled. It tells FrozenMonitor whether the
     * pause is still running, then reschedules message 36 for the moment it ends.
     */
    private void scheduleWakeupAlarm() {
        if (this.config.quickFrozenPauseEnabled) {
            long now = SystemClock.elapsedRealtime();
            // The pause counts as running only while its end lies in the future; an end equal to
            // now counts as over.
            boolean connected = this.config.quickFrozenPauseEnd > now;
            FrozenMonitor.getInstance().notifyQuickFrozenPause(connected);
            // The old message is removed first, so only one wake-up is ever pending. With an end
            // of 10000 and now at 4000, message 36 fires after 6000 ms; with an end of 3000 none
            // is posted.
            this.handler.removeMessages(36);
            if (connected) {
                this.handler.sendEmptyMessageDelayed(36, this.config.quickFrozenPauseEnd - now);
            }
        }
    }

}
