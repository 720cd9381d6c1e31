/*
 * Tracks per-app power budgets and reacts to package, settings and config events. updateAbeConfig
 * reads rows from the content provider at maliceListUri and caches each one as an AppConfig keyed
 * by package. It turns each row into a PowerConfig on the package's app state, shared with its
 * parent, plus an autoStartPkgs entry and, when the notify state flips, a delayed handler message;
 * a failed or empty query is retried by reposting the same AppKillTask on the handler.
 * addCutOffCandidate filters AppStats into pendingEvents with a cpu-time threshold that shrinks
 * with background time, and parseFrozenKillConfig and matchKillAfterFrozen build and test the
 * shared Defaults.killTypes list of (type, sub type) pairs.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Of the listener callbacks shown, onPackageEvent, onLevelChanged and onAppStateChanged do
 * nothing, and onPackageAdded only acts for self-updating packages.
 */
public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        PackageStateListener, LevelListener, TimeTickListener,
        AppStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener,
        ProcLifecycleListener, FlagCallback,EventListener, NameProvider, PriorityListener, PackageEventListener{
    private static final String TAG = "PowerMonitor";
    /**
     * Chosen once at class load: if the system property sys.sps.version is above 0 the first
     * package name is used, otherwise the second; the property reads as 0 when unset.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    /**
     * Static and shared by every instance, keyed by package name. Entries are only created in
     * updateAbeConfig, never removed there, and are read and written without a lock.
     */
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    /**
     * Holds one provider row. The defaults level 3 and mode 1 fall into the updateAbeConfig branch
     * that clears bit 0 of the power flags.
     */
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1;
        public double maxPower2 = -1;
        String pkgName = null;
        String label = null;
    }
    private static double threshold = 30.0;
    public static class Sample {
        public Sample(long _elapsed, double _value, long _time) {
            elapsed = _elapsed;
            value = _value;
            time = _time;
        }
        public long elapsed;
        public long time;
        public double value;
    }
    /**
     * Per-uid accumulators tied to one app state. The constructor sets only state, so uid and the
     * counters start at their Java defaults.
     */
    public static final class AppStats {
        public int uid;
        public State.AppState state;
        public long cpuTime;
        public double cpuPower;
        public double cpuPower2 = 0;
        public long kbNet;
        public long netBytes;
        public long audioTime;
        public long lastAudio;
        public long bgTime;
        public long cameraTime;
        public long flashlightTime;
        public long bgTime2;
        public long alarmTime;
        public long wakeTime;
        public long audioTime2;
        public long bgTime3 = 0;
        public long mobileBytes;
        public long bluetoothTime;
        public boolean flagA = false;
        public boolean flagB = false;
        public boolean flagC = false;
        public long freezeCount;
        AppStats(State.AppState _pa) {
            state = _pa;
        }
    }
    /**
     * Adds the stats to pendingEvents unless the app has a launcher entry, is in the no-net
     * whitelist and used less cpu time than a threshold. Apps outside that whitelist case are
     * added unconditionally. The string builder only collects diagnostic text, and only when
     * PemCore.isAndroid9 is set.
     */
    private void addCutOffCandidate(long updateTime, AppStats a, long mobileBytes, StringBuilder sb) {
        State.AppState pa = a.state;
        if (pa.hasLauncher && pa.moduleStates.processName.noNetWhite) {
            if (mobileBytes > 10 && PemCore.isAndroid9) {
                sb.append(pa.uid);
                sb.append(" network data is " + mobileBytes + " so cut off the network ");
                sb.append("\n");
            }
            double cpuTimeThreshold = 0;
            // If stateFlags[4] is non-zero, the threshold stays 0, so any non-negative cpuTime
            // passes.
            if (a.state.stateFlags[4] == 0) {
                // Time in the background, measured from the state's uptime to updateTime. A
                // negative value still counts as under 30 minutes.
                long background_elapsedTime = updateTime - a.state.uptime;
                if (background_elapsedTime < 30 * 60 * 1000) {
                    //切回后台30分钟内阈值固定
                    cpuTimeThreshold = 1500;
                }
                // Integer math on a long, widened to double afterwards. 30 min (1,800,000 ms)
                // gives 3,600,000/2500 = 1440, a step down from 1500. 60 min gives 720, 90 min
                // gives 0, and past 90 min the threshold stays 0.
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
            // For example, 45 minutes in the background sets the threshold to 1080, so a cpuTime
            // of 1000 drops the app and 1200 keeps it.
            if (a.cpuTime < cpuTimeThreshold) {
                return;
            }
        }
        if (PemCore.isAndroid9) {
            sb.append("hasLauncher = ").append(pa.hasLauncher).append(", mNoNetWhite = ").append(pa.moduleStates.processName.noNetWhite)
                    .append(", cputime = ").append(a.cpuTime)
                    .append("\n");
        }
        // pendingEvents is final but is appended here without a lock.
        pendingEvents.add(a);
    }
    /**
     * Parses levelList in the form "type,subType;type,subType", for example "3,1;5,-1" into {3,1}
     * and {5,-1}. Items that do not split into exactly two parts are skipped. frozenKillConfig is
     * only used in the error log.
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
            // A bad number or a null levelList stops parsing here, but the pairs collected so far
            // are still installed below, so the result may be partial or empty.
            VLog.e(TAG, "parser error key = " + frozenKillConfig + " value = " + levelList, e);
        }
        // The whole list is swapped under the list's own lock, so readers that take that lock
        // never see a half-built list.
        synchronized (Defaults.killTypes) {
            Defaults.killTypes.clear();
            Defaults.killTypes.addAll(tmpKillTypes);
        }
        scheduleMessage49();
    }
    /**
     * Null-safe for both the package and its app state; it is true only if every bit of the mask
     * is clear of zero overlap, that is, any bit of flag is set.
     */
    private static boolean hasFlag(State.PackageState ps, int flag) {
        return ps != null && ps.appState != null && (ps.appState.moduleStates.processName.flags & flag) != 0;
    }
    /**
     * Unlike hasFlag, this dereferences ps.appState directly, so both must be non-null.
     */
    private static void setFlag(State.PackageState ps, int flag, boolean on) {
        if(on) ps.appState.moduleStates.processName.flags |= flag;
        else ps.appState.moduleStates.processName.flags &= (~flag);
    }
    /**
     * Needs a non-empty package name and at least 10 flags, though only indices 1, 3 and 5 are
     * read. Flags 1 and 5 are stored inverted and flag 3 as is; each map is locked on its own, and
     * applyWhiteListChanges then runs once.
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
            applyWhiteListChanges();
        }
    }
    /**
     * Returns true if the package's scene type equals a pair's first value and the second value is
     * one of the scene's sub types. A null list, package or scene, a kill-exempt package, or no
     * match returns false; pairs that are null or not of length 2 are skipped.
     */
    private boolean matchKillAfterFrozen(State.PackageState ps, ArrayList<int[]> killTypes) {
        if(killTypes != null && ps != null && ps.scene != null && !ps.killExempt) {
            for(int[] killType : killTypes) {
                if(killType != null && killType.length == 2) {
                    int type = killType[0];
                    int subType = killType[1];
                    // subType -1 matches every sub type
                    if(ps.scene.type == type && (ps.scene.hasSubType(subType) || subType == -1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Sends the package, a power value and a kill flag to a reportExceptionInfo(int, Bundle, int)
     * method on DevicePolicyManager, found by reflection together with the bundle key names and
     * the category code from static fields. Any missing class, method or field, or any failure in
     * the call, is logged and swallowed.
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
            // For a static field Field.get ignores its argument, so passing the Class object here
            // gives the same value as passing the manager instance above.
            int VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP = (int) devicePolicyManager.getField("VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP").get(devicePolicyManager);
            params.putString(VIVO_BUNDLE_KEY_PACKAGE_NAME, pkgName);
            params.putDouble(VIVO_BUNDLE_KEY_STATE_DOUBLE, power);
            params.putBoolean(VIVO_BUNDLE_KEY_STATE_BOOLEAN, isKill);
            // Runs for the current user id. The result of the call is ignored.
            mOperationEvent.invoke(PemUtils2.devicePolicyManager, VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP, params, getCurrentUserId());
            VLog.d(TAG, " reportExceptionInfo finished !");
        } catch (Exception e) {
            VLog.e(TAG, "Unable to reportExceptionInfo", e);
        }
    }
    /**
     * Uses the same reflective call as reportExceptionInfo but with the wakelock category code,
     * and sends the package name and a long duration instead of power and kill values.
     */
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
            mOperationEvent.invoke(PemUtils2.devicePolicyManager, VIVO_REPORT_APP_WAKELOCK, params, getCurrentUserId());
            VLog.d(TAG, " reportExceptionInfo finished !");
        } catch (Exception e) {
            VLog.e(TAG, "Unable to reportExceptionInfo", e);
        }
    }
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    MessageHandler handler;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    /**
     * This map and the two below are final because they double as their own locks in
     * updateWhiteListFlags.
     */
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();
    private long lastAlarmTime;
    private long lastCheckTime2;
    private long lastAudioTime2;
    private long bootTimeMs;
    private long downloadRate;
    private double drainRate;
    private PowerManager.WakeLock wakeLock;
    public Defaults config = new Defaults();
    private SettingsObserver settingsObserver;
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    /**
     * Filled by addCutOffCandidate.
     */
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    private int checkIntervalSec = 20;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private boolean enabled2 = false;
    private BatteryStats batteryStats;
    private SparseArray<Integer> uidMap = null;
    /**
     * Failure counter shared by both retry paths of updateAbeConfig. Once it reaches 10, no
     * further retry is posted.
     */
    private int killCount = 0;
    /**
     * Reused buffer for the updateAbeConfig dump, cleared at the start of each call.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Loads rows from the provider and applies each to its package. When idList is null or empty,
     * every row is read; otherwise only the listed ids are read. killTask is reposted on failure,
     * so a retry runs with the same, already deduplicated, list.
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
            // In-place dedup. For example, [5, null, 5, 7]: at i = 0 the inner loop removes the
            // null and the second 5, leaving [5, 7], and the outer loop then stops. The query
            // becomes "id=5 or id=7".
            while(i < idList.size() - 1) {
                Integer val = idList.get(i);
                // A null at the current index is removed without advancing i, so the element that
                // slides into its place is examined next.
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
                    // Removes the entry without advancing j: either a null, or a repeat of val.
                    idList.remove(j);
                }
            }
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
                // A full reload with scheduling enabled rebuilds autoStartPkgs from scratch. A
                // partial reload, or an empty non-null list, only updates the packages it returns.
                if(config.scheduleEnabled && idList == null) {
                    synchronized(autoStartPkgs) {
                        autoStartPkgs.clear();
                    }
                }
                while(cur.moveToNext()) {
                    String pkg = cur.getString(cur.getColumnIndex("package"));
                    if(pkg == null) continue;
                    State.PackageState ps = PemUtils2.findAppState(pkg);
                    // The label is only taken when the entry is first created, so later rows do
                    // not refresh it. The other fields are overwritten on every row.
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
                            // Only mode 1 clears bit 0 here; any other non-zero mode keeps
                            // whatever bit 0 was set before.
                            if(ps.appState.moduleStates.processName.powerConfig != null && cfg.mode == 1) {
                                ps.appState.moduleStates.processName.powerConfig.flags &= 0xfffe;
                            }
                            // A config left with no flags set is dropped from both the package and
                            // its parent.
                            if(ps.appState.moduleStates.processName.powerConfig != null && ps.appState.moduleStates.processName.powerConfig.flags < 1) {
                                ps.appState.moduleStates.processName.powerConfig = null;
                                if(ps.parent != null)
                                    ((State.PackageState)ps.parent).appState.moduleStates.processName.powerConfig = null;
                            }
                        } else {
                            // This branch covers level below 3 or userKill 0. The config object is
                            // shared by reference with the parent package.
                            if(ps.appState.moduleStates.processName.powerConfig == null)
                                ps.appState.moduleStates.processName.powerConfig = new PowerConfig();
                            if(ps.parent != null) {
                                ((State.PackageState)ps.parent).appState.moduleStates.processName.powerConfig = ps.appState.moduleStates.processName.powerConfig;
                            }
                            // Row values are divided by 3600, for example a maxPower of 360 gives
                            // a cpuLimit of 0.1.
                            ps.appState.moduleStates.processName.powerConfig.cpuLimit = cfg.maxPower / 3600;
                            ps.appState.moduleStates.processName.powerConfig.drainLimit = cfg.maxPower2 / 3600;
                            if(cfg.mode == 0)
                                ps.appState.moduleStates.processName.powerConfig.flags |= 1;
                            else ps.appState.moduleStates.processName.powerConfig.flags &= 0xfffe;
                            ps.appState.moduleStates.processName.powerConfig.appConfig = cfg;
                            // Level 0 forces the strict policy. Otherwise the policy becomes loose
                            // unless the process is doze-exempt, in which case it is left as it
                            // was.
                            if(ps.appState.moduleStates.processName.powerConfig.appConfig.level == 0)
                                ps.appState.moduleStates.processName.policy = Defaults.POLICY_STRICT;
                            else if(!ps.appState.moduleStates.processName.dozeExempt)
                                ps.appState.moduleStates.processName.policy = Defaults.POLICY_LOOSE;
                        }
                        // autoStartPkgs mirrors bit 0 of the power flags, and packages with no
                        // config are removed from it.
                        if(ps.appState.moduleStates.processName.powerConfig != null ) {
                            synchronized(autoStartPkgs) {
                                if((ps.appState.moduleStates.processName.powerConfig.flags & 1) > 0) {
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
                        // The notify state follows userKill == 0. A change posts message 22 one
                        // second later, with arg1 1, arg2 the new state and the app state as its
                        // object.
                        boolean setNotifi = cfg.mode == 0;
                        if(ps.appState.notified != setNotifi) {
                            ps.appState.notified = setNotifi;
                            if(handler != null ) {
                                handler.sendMessageDelayed(handler.obtainMessage(22, 1, setNotifi ? 1 : 0, ps.appState), 1000);
                            }
                        }
                    }
                }
            } else {
                // This path uses handler without a null check, so handler must be set before the
                // first call.
                if(PemCore.isAndroid9) logBuilder.append("updateAbeConfig, no data exists ! ")
                        .append("\n");
                // A null cursor retries after 60 s and an exception retries after 3 s; both paths
                // count toward the same limit.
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
        // Runs even after a failed query, and replaces any pending message 35 with one carrying 2,
        // five seconds later.
        if(config.scheduleEnabled) {
            handler.removeMessages(35);
            handler.sendMessageDelayed(handler.obtainMessage(35, Integer.valueOf(2)), 5 * 1000);
        }
        if(PemCore.isAndroid9) PemUtils2.instance2.appendDump(logBuilder, TAG);
    }
    @Override
    public void onPackageAdded(State.PackageState ps) {
        // Only self-updating packages post messages. Message 29 goes out at once, and any pending
        // message 30, whatever its package, is replaced by one three seconds later, so quick
        // successive updates produce a single 30.
        if(ps == null) return;
        if(handler != null && ps.selfUpdate) {
            handler.removeMessages(30);
            handler.sendMessage(handler.obtainMessage(29, ps.packageName));
            handler.sendMessageDelayed(handler.obtainMessage(30, ps.packageName), 3 * 1000);
        }
        if(PemCore.isAndroid9) VLog.v(TAG, "note pkg self update: " + ps.packageName);
    }
    @Override
    public void onPackageEvent(State.PackageState ps, String name) {}
    @Override
    public void onLevelChanged(int level) {}
    @Override
    public String getTag() {
        return "power";
    }
    @Override
    public void onAppStateChanged(StateBase.AppState appState) {}
    /**
     * Calls updateSleepWhitePower on every change, on the thread of the Handler passed in.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange){
            updateSleepWhitePower();
        }
    }
    /**
     * cpuLimit and drainLimit are -1 until updateAbeConfig sets them, and bit 0 of flags marks the
     * package for autoStartPkgs. POWER_FACTOR is static and not final, so it is shared and
     * writable.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1;
        public double drainLimit = -1;
        public int flags = 0;
        public AppConfig appConfig = null;
    }
    public static class PkgInfo {
        public boolean enabled = false;
        public boolean active = false;
        public State.PackageState state;
        public String reason = null;
    }
    /**
     * Runnable form of updateAbeConfig that passes itself along, so failures can repost the same
     * task with the same list; a null list means a full reload.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;
        public AppKillTask(ArrayList<Integer> _uids) {
            uids = _uids;
        }

        @Override
        public void run() {
            updateAbeConfig(uids, this);
        }
    }
    /**
     * Fixed value that does not depend on the object's contents.
     */
    @Override
    public int getParcelSize() {
        //size:90527
        return 90527;
    }
}
