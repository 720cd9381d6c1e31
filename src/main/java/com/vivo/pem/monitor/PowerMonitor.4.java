/*
 * Applies per-package power-management configuration. parserConfig receives one token/value pair
 * at a time for a package's state and writes the parsed value into that package's app-state
 * fields, into package-keyed maps held by the monitor, or into small nested holder objects.
 * Several fields start out pointing at shared default objects from Defaults, so the parser
 * compares by identity and allocates a private copy before changing one, which leaves other
 * packages on the default. After some changes it calls an update hook, and for a few tokens it
 * returns a bit value telling the caller which kind of change happened when newConfig is set.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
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
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * 功耗管理模块，检测各应用的功耗并执行管理策略
 */
public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener,
        PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener,
        ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener,
        PackageEventListener {

    private static final String TAG = "PowerMonitor";

    private static Method reflectMethod;

    /**
     * Read once when the class loads: a positive sys.sps.version property selects the first
     * package name, while zero (the default when the property is absent) or a negative value
     * selects the second.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static Map<String, AppConfig> appConfigs = new HashMap<>();

    private static List<String> alarmAppNames = new ArrayList<>();

    /**
     * Index i names bit i of the binary mask given with the check token and slot i of checkFlags,
     * so this array must keep exactly ten entries to match the parserConfig loop over indexes 0
     * through 9.
     */
    private static final String[] categoryNames = {
            "Record", "Audio", "Media", "Gps", "LockUid", "Download",
            "Wallpaper", "ScreenOn", "FloatWindow", "Mute",
    };

    private static double accumulatedPower = 0;
    private static double threshold = 30;

    private double criticalPower;
    private double drainRate;
    private double cpuPowerFactor;

    private long lastAudioTime2;
    private long lastCheckTime2;
    private long lastBlackTime;
    private long lastAlarmTime;
    private long downloadRate;
    private long lastReportTime;
    private long bootTimeMs;
    private long elapsedMicros;
    private long audioFactor;

    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private SettingsObserver settingsObserver;

    private INetworkManagementService networkManager = null;

    private INetworkStatsService networkStatsService = null;

    /**
     * Maps a package name to the last doze_white value that changed its record; entries are
     * written for both true and false and are not removed by parserConfig.
     */
    private Map<String, Boolean> appStates2 = new HashMap<>();

    /**
     * Collects records whose pro_compress flag was switched off while newConfig was set; nothing
     * here de-duplicates, so a package switched off twice appears twice.
     */
    private ArrayList<State.StateRecord> compressList = new ArrayList<>();

    /**
     * Maps a package name to its service-caller flag and is written by both service_caller tokens;
     * parserConfig locks on this map while comparing and writing.
     */
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();

    /**
     * Maps a package name to the called-service flag; parserConfig locks on this map while the
     * called_serivce token updates it.
     */
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    /**
     * Holds only packages whose frozen_black level is above 2; a level of 2 or lower removes the
     * entry, so membership alone carries the information.
     */
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();

    private Map<String, Boolean> frozenFlags = new HashMap<>();

    private Map<String, Boolean> alarmFlags = new HashMap<>();

    /**
     * Maps a package name to the frozen_white_qf flag; unlike frozenBlackMap, false values are
     * stored rather than removed.
     */
    private Map<String, Boolean> autoStartMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();

    public Defaults config = new Defaults();

    int maliceChangeCount = -1;

    private final Uri maliceListUri =
            Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();

    private final List<State.StateRecord> appStates = new ArrayList<>();
    private int recordLimit = 20;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private boolean started = false;
    private SparseArray<Integer> uidMap = null;
    private int updateCount = 0;
    /**
     * Holds records whose wake_blk value was positive: a positive value appends the record and a
     * non-positive one removes one matching entry.
     */
    private List<State.StateRecord> pendingStates = new ArrayList<>();

    /**
     * Calls updateSleepWhitePower whenever the observed content changes; with a non-null Handler,
     * ContentObserver delivers onChange on that handler's thread, so the update runs there.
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
     * Per-app attributes referenced from PowerConfig. The psmwhite token switches to the
     * third-party policy only when an AppConfig is present and its level is non-zero, and the
     * default level of 3 counts as non-zero.
     */
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1;
        public double maxPower2 = -1;
        String pkgName = null;
        String label = null;
    }

    /**
     * 单位应用的功耗信息，由功耗来源(flags)和功耗上限(limit)构成
     */
    public static class PowerConfig {

        /**
         * Public, static and not final, so any code can change this factor at run time, and every
         * PowerConfig reads the same value.
         */
        public static double POWER_FACTOR = 0.028;
        // 功耗上限
        public double cpuLimit;
        // 掉电率
        public double drainLimit;
        // 功耗的标识
        public int flags;
        // 应用属性
        public AppConfig appConfig;

        {
            // The initializer block runs before any constructor body, so every new PowerConfig
            // starts with both limits at -1 instead of Java's default 0.
            cpuLimit = -1;
            drainLimit = -1;
            flags = 0;
            appConfig = null;
        }
    }

    /**
     * Filled by two tokens: relyPkg sets reason to the given package name and sets state to the
     * result of looking that name up, and the rely mask supplies enabled and active.
     */
    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        /**
         * The idle_trd token overwrites cpuIdleThreshold and the idle_cnt token overwrites
         * cpuIdleCntTrd; neither token touches cpuIdleCnt or idleKill.
         */
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean idleKill = false;

        @Override
        public String toString() {
            // The printed labels differ from the field names, so logs show mCpuIdleTrd for
            // cpuIdleThreshold and mCpuIdleCntTrd for cpuIdleCntTrd.
            return "mCpuIdleKill: " + idleKill + ", mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold
                    + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    public static class UidRecord {
        public int uid = -1;
        public long interval = 20000L;
        /**
         * Starts out pointing at the shared Defaults.defaultUidStats instance, so writing through
         * stats before replacing it would change the object that every other default record also
         * sees.
         */
        public UidStats stats = Defaults.defaultUidStats;
        public boolean pending = false;
    }

    public static final class UidStats {
        public int count = 0;
        public int state = 0;
        public int flags = 0;
        public long timestamp = 0;
        public byte audioCaller = 0;
        public byte serviceCaller = 0;
        public byte serviceCalled = 0;
        public byte playRequest = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * Copies uid, state, flags and the four caller bytes but not count or timestamp, which
         * start again at 0 in the copy.
         */
        public UidStats(UidStats o) {
            uid = o.uid;
            state = o.state;
            audioCaller = o.audioCaller;
            serviceCaller = o.serviceCaller;
            serviceCalled = o.serviceCalled;
            playRequest = o.playRequest;
            flags = o.flags;
        }
    }

    /**
     * Per-app download settings. Each of the three download tokens first copies all three default
     * values into a new Sample and then overwrites only its own field, so the tokens can arrive in
     * any order without losing defaults.
     */
    public static class Sample {
        public long bgDownloadTime;
        public double loadControl;
        public long wifiOnDownload;

        public Sample(long bgDownloadTime, double loadControl, long wifiOnDownload) {
            this.bgDownloadTime = bgDownloadTime;
            this.loadControl = loadControl;
            this.wifiOnDownload = wifiOnDownload;
        }
    }

    /**
     * A mutable box lets an app state share one default object and still be told apart from it by
     * reference comparison; once a package has its own box, the value can be changed in place.
     */
    public static class DoubleValue {
        public double value;

        public DoubleValue(double value) {
            this.value = value;
        }
    }

    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

    /**
     * Dispatches on token through a chain of string comparisons, and an unknown token falls
     * through to return 0. The non-zero results are 2 for frozen_black, frozen_white_qf and
     * nonet_active, 16 for doze_white, 32 for pro_compress, 64 for both service_caller tokens and
     * 128 for called_serivce, each returned only when newConfig is true and the value changed.
     * Branches inside try blocks log and swallow parse errors; the others let
     * NumberFormatException, a subclass of IllegalArgumentException, propagate to the caller.
     */
    @Override
    public int parserConfig(String token, String value, State.PkgState uidState, boolean newConfig) throws IllegalArgumentException {
        if ("check".equals(token)) {
            // The value is a binary string, so "101" gives mask 5, which sets Record and Media to
            // true and every other category to false.
            long mask = Long.valueOf(value, 0x02);
            boolean[] newV = uidState.record.pemConfig.appState.checkFlags;
            // Both shared default arrays are compared by reference, because writing into them
            // would change the flags of every package still using them. The fresh array's ten
            // slots are all overwritten by the loop below.
            if (newV == Defaults.defaultCheckFlags || newV == Defaults.thirdPartyCheckFlags) {
                uidState.record.pemConfig.appState.checkFlags = new boolean[10];
            }
            String message = "STATE_CHECK:" + uidState.record.packageName;
            for (int i = 0; i < 10; i++) {
                uidState.record.pemConfig.appState.checkFlags[i] = (mask & (1L << i)) > 0;
                message = message + ", " + categoryNames[i] + " = " + uidState.record.pemConfig.appState.checkFlags[i];
            }
            if (PemCore.DEBUG) VLog.v(TAG, message);
            // Runs on every check token, even when the resulting flags equal the previous ones.
            updateStateFlags(uidState.record.packageName, uidState.record.pemConfig.appState.checkFlags);
        }
        else if ("trdapp".equals(token)) {
            // Uses the same copy-before-write rule as checkFlags: the shared default box is
            // replaced by a copy, and only the copy's value is set.
            if (uidState.record.pemConfig.appState.trdApp == Defaults.defaultTrdApp)
                uidState.record.pemConfig.appState.trdApp = new IntValue(Defaults.defaultTrdApp.value);
            uidState.record.pemConfig.appState.trdApp.value = Integer.valueOf(value);
        }
        else if ("netwhite".equals(token)) {
            // The sense is inverted: a value of 1 or more marks the app as white-listed and clears
            // netRestrict, while 0 or a negative value sets it.
            uidState.record.pemConfig.appState.netRestrict = Integer.valueOf(value) >= 1 ? false : true;
        }
        else if ("psmwhite".equals(token)) {
            uidState.record.pemConfig.appState.psmWhite = Integer.valueOf(value) >= 1 ? true : false;
            // When psmwhite is off and there is no power config, no app config, or a level of 0,
            // powerPolicy keeps whatever it held before rather than being reset.
            if (uidState.record.pemConfig.appState.psmWhite) {
                uidState.record.pemConfig.appState.powerPolicy = Defaults.psmWhitePolicy;
            } else if (uidState.record.pemConfig.appState.powerConfig != null
                    && uidState.record.pemConfig.appState.powerConfig.appConfig != null
                    && uidState.record.pemConfig.appState.powerConfig.appConfig.level != 0) {
                uidState.record.pemConfig.appState.powerPolicy = Defaults.thirdPartyPolicy;
            }
        }
        else if ("usepem".equals(token)) {
            uidState.record.pemConfig.appState.usePem = Integer.valueOf(value) > 0;
        }
        else if ("netkill".equals(token)) {
            // Seconds are multiplied in int arithmetic, so "30" gives 30000, and any value above
            // 2147483 seconds overflows before it is boxed.
            uidState.record.pemConfig.appState.netKill = new IntValue(Integer.valueOf(value).intValue() * 1000);	// 转化为毫秒
        }
        else if (token.equals("net_request_threshold")) {
            // Replaces the shared default box on first use and mutates the package's own box on
            // later calls.
            if (uidState.record.pemConfig.appState.netRequestThreshold == Defaults.defaultNetRequestThreshold)
                uidState.record.pemConfig.appState.netRequestThreshold = new DoubleValue(Double.valueOf(value));
            else
                uidState.record.pemConfig.appState.netRequestThreshold.value = Double.valueOf(value);

        }
        else if ("bgtime".equals(token)) {
            // The multiplication is done in long, so large second counts do not overflow here as
            // they can for netkill.
            uidState.record.pemConfig.appState.bgTime = Long.valueOf(value) * 1000;	// 转化为毫秒
        }
        else if ("ppp".equals(token)) {
            String sValue = value;
            // A value containing both "E" and "." is treated as scientific notation and expanded
            // first, so "1.5E3" becomes "1500" before being read as hexadecimal. A hex value with
            // the digit E but no dot is left alone.
            if (sValue.contains("E") && sValue.contains(".")) {
                sValue = new BigDecimal(value).toPlainString();
            }
            // Read as hexadecimal; a value that needs more than 63 bits throws
            // NumberFormatException, which this branch does not catch.
            long i = Long.valueOf(sValue, 0x10);    // 16进制
            // Only slots 5 to 8 are copied from the defaults here because they belong to the epp
            // token; the loop below fills slots 0 to 4 on every call.
            if (uidState.record.pemConfig.appState.powerParams == Defaults.defaultPowerParams) {
                uidState.record.pemConfig.appState.powerParams = new DoubleValue[9];
                for (int j = 5; j < 9; j++) {
                    uidState.record.pemConfig.appState.powerParams[j] = Defaults.defaultPowerParams[j];
                }
            }
            // 每 12 位一项：低 8 位为数值，8~10 位为 10 的幂次，第 11 位为 1 时表示除以该幂
            for (int j = 0; j < 5; j++) {
                // For the 12-bit field 0x132, the mantissa is 0x32 = 50, the exponent is 1 and the
                // divide bit is clear, so the result is 50 × 10 = 500, stored as 500 / 3600 ≈
                // 0.139. For 0x932 the divide bit is set, giving 5 / 3600. A zero mantissa makes
                // the slot reuse the shared default object.
                if ((i & 0xFF) > 0) {
                    uidState.record.pemConfig.appState.powerParams[j] = new DoubleValue(i & 0xFF);
                    if (((i & 0x700) >> 8) > 0) {
                        if ((i & 0x800) > 0)
                            uidState.record.pemConfig.appState.powerParams[j].value /= Math.pow(10, (i & 0x700) >> 8);
                        else
                            uidState.record.pemConfig.appState.powerParams[j].value *= Math.pow(10, (i & 0x700) >> 8);
                    }
                    uidState.record.pemConfig.appState.powerParams[j].value /= 3600;	// 换成秒为单位
                }
                else {
                    uidState.record.pemConfig.appState.powerParams[j] = Defaults.defaultPowerParams[j];
                }
                // Moves the next field into the low 12 bits; five fields consume the low 60 bits
                // of the value.
                i = i>>12;
            }
            // Multiplying by 3600 prints each value in the unit it was configured in, before the
            // per-second conversion.
            if (PemCore.DEBUG)
                VLog.v(TAG,  uidState.record.packageName
                                + ", CP = " + uidState.record.pemConfig.appState.powerParams[0].value *3600
                                + ", PCP = " + uidState.record.pemConfig.appState.powerParams[1].value * 3600
                                + ", HP = " + uidState.record.pemConfig.appState.powerParams[2].value * 3600
                                + ", PHP = " + uidState.record.pemConfig.appState.powerParams[3].value * 3600
                                + ", FP = " + uidState.record.pemConfig.appState.powerParams[4].value * 3600
                );
        }
        else if ("epp".equals(token)) {
            String sValue = value;
            if (sValue.contains("E") && sValue.contains(".")) {
                sValue = new BigDecimal(value).toPlainString();
            }
            long i = Long.valueOf(sValue, 0x10);
            // Mirrors the ppp allocation: slots 0 to 4 come from the defaults here, and the loop
            // below writes slots 5 to 8 from four 12-bit fields in the low 48 bits.
            if (uidState.record.pemConfig.appState.powerParams == Defaults.defaultPowerParams) {
                uidState.record.pemConfig.appState.powerParams = new DoubleValue[9];
                for (int j = 0; j < 5; j++) {
                    uidState.record.pemConfig.appState.powerParams[j] = Defaults.defaultPowerParams[j];
                }
            }
            // 编码同 ppp，写入第 5~8 项
            for (int j = 0; j < 4; j++) {
                if ((i & 0xFF) > 0) {
                    uidState.record.pemConfig.appState.powerParams[j+5] = new DoubleValue(i & 0xFF);
                    if (((i & 0x700) >> 8) > 0) {
                        if ((i & 0x800) > 0)
                            uidState.record.pemConfig.appState.powerParams[j+5].value /= Math.pow(10, (i & 0x700) >> 8);
                        else
                            uidState.record.pemConfig.appState.powerParams[j+5].value *= Math.pow(10, (i & 0x700) >> 8);
                    }
                    uidState.record.pemConfig.appState.powerParams[j+5].value /= 3600;	// 换成秒为单位
                }
                else {
                    uidState.record.pemConfig.appState.powerParams[j+5] = Defaults.defaultPowerParams[j+5];
                }
                i = i>>12;
            }
            // This log is not gated on PemCore.DEBUG and prints slots 5 to 7 only; slot 8 is
            // filled but not logged.
            VLog.v(TAG,  uidState.record.packageName
                            + ", SCP = " + uidState.record.pemConfig.appState.powerParams[5].value *3600
                            + ", SPCP = " + uidState.record.pemConfig.appState.powerParams[6].value * 3600
                            + ", WHP = " + uidState.record.pemConfig.appState.powerParams[7].value * 3600
            );
        }
        else if ("frozen_black".equals(token)) {
            try {
                int fb = Integer.valueOf(value);
                VLog.v(TAG,  uidState.record.packageName + ", IFB = " + fb);
                // The comparison and the map update happen under one lock on frozenBlackMap, so
                // other threads that lock the same map see the level and the map membership change
                // together.
                synchronized (frozenBlackMap) {
                    if (fb != uidState.record.pemConfig.appState.frozenBlackLevel) {
                        uidState.record.pemConfig.appState.frozenBlackLevel = fb;
                        // For example, a level of 3 adds the package and a later level of 2
                        // removes it; an unchanged level skips both the map and the non-zero
                        // return.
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
                VLog.v(TAG,  uidState.record.packageName + ", frozenWhiteQF = " + flag);
                // Unlike frozen_black, both true and false are stored in autoStartMap, so a false
                // entry means explicitly off rather than absent.
                synchronized (autoStartMap){
                    if (flag != uidState.record.pemConfig.appState.frozenWhiteQf) {
                        uidState.record.pemConfig.appState.frozenWhiteQf = flag;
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
                // This token and the eight after it each own one bit in the state's flag word (1,
                // 2, 4 and so on up to 256), read with hasFlag and written with setFlag. The
                // matching update hook runs only when the bit flips, and these branches always
                // return 0.
                boolean oldFlag = hasFlag(uidState, 1);
                VLog.v(TAG, uidState.packageName + ", unfreezePer = " + flag + ", old = " + oldFlag);
                if(flag != oldFlag) {
                    setFlag(uidState, 1, flag);
                    updateUnfreezePeriod();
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
                    updateProcessConsumption();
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
                    updateAlarmApps();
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
                    // no_noti_dl (bit 8) and no_noti_dl_black (bit 16) feed the same
                    // updateNoNotiDownload hook, so a change to either one reruns it.
                    updateNoNotiDownload();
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
                    updateNoNotiDownload();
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
                    updateIgnoreBlack();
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
                    // Both kaf (bit 64) and kaf_time call updateKeepAliveFreeze, so either token
                    // can trigger it.
                    updateKeepAliveFreeze();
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
                    updateFrozenBlackQf();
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
                    updateAudioFocus();
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("nonet_active".equals(token)) {
            try {
                boolean flag = Integer.valueOf(value) > 0;
                VLog.v(TAG, uidState.record.packageName + ", mNoNetActive = " + flag);
                // Returns 2, the same code as frozen_black and frozen_white_qf, so the return
                // value alone does not tell these three changes apart.
                if (uidState.record.pemConfig.appState.noNetActive != flag) {
                    uidState.record.pemConfig.appState.noNetActive = flag;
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
                if (PemCore.DEBUG) {
                    VLog.v(TAG, uidState.record.packageName + ", staticKill = " + i);
                }
                // The new level is stored with no hook call, and the branch returns 0 whether or
                // not the level changed.
                if (uidState.record.pemConfig.appState.staticKill != i) {
                    uidState.record.pemConfig.appState.staticKill = i;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("wk_hold_white".equals(token)) {
            try {
                boolean wkHoldWhite = Integer.valueOf(value) > 0;
                if (PemCore.DEBUG)
                    VLog.v(TAG, "parserUidConfig : " + uidState.record.packageName + ", wkHoldWhite = " + wkHoldWhite);
                if (uidState.record.pemConfig.appState.wkHoldWhite != wkHoldWhite) {
                    uidState.record.pemConfig.appState.wkHoldWhite = wkHoldWhite;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("audio_white".equals(token)) {
            try {
                boolean audioWhite = Integer.valueOf(value) > 0;
                if (PemCore.DEBUG)
                    VLog.v(TAG, "parserUidConfig : " + uidState.record.packageName + ", audioWhite = " + audioWhite);
                // As with wk_hold_white, the value is only stored and the branch returns 0.
                if (uidState.record.pemConfig.appState.audioWhite != audioWhite) {
                    uidState.record.pemConfig.appState.audioWhite = audioWhite;
                }
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("doze_white".equals(token)) {
            // This branch is not inside a try block, so a non-numeric value throws out of
            // parserConfig instead of being logged.
            boolean flag = Integer.valueOf(value) > 0;
            if (flag != uidState.record.dozeWhite) {
                uidState.record.dozeWhite = flag;
                appStates2.put(uidState.record.packageName, flag);
                return newConfig ? 16 : 0;
            }
        }
        else if ("pro_compress".equals(token)) {
            boolean flag = Integer.valueOf(value) > 0;
            if (uidState.record.proCompress != flag) {
                uidState.record.proCompress = flag;
                // A record is queued only when compression is switched off during a new config;
                // switching it on, or any change while newConfig is false, only updates the field.
                if (!flag && newConfig) {
                    compressList.add(uidState.record);
                }
                return newConfig ? 32 : 0;
            }
        }
        else if ("wake_blk".equals(token)) {
            // Applied on every call, changed or not: a repeated positive value appends the same
            // record again, while a non-positive value removes one occurrence.
            uidState.record.wakeBlock = Integer.valueOf(value) > 0;
            if (uidState.record.wakeBlock) {
                pendingStates.add(uidState.record);
            } else {
                pendingStates.remove(uidState.record);
            }
        }
        else if ("vpn_blk".equals(token)) {
            // Inverted like netwhite: a value of 1 or more clears vpnBlk, and 0 or less sets it.
            uidState.record.pemConfig.appState.vpnBlk = Integer.valueOf(value) >= 1 ? false : true;
        }
        else if ("cts_app".equals(token)) {
            if (Integer.valueOf(value) > 0) {
                uidState.record.ctsApp = true;
            }
            else {
                uidState.record.ctsApp = false;
            }
        }
        else if ("service_caller".equals(token)) {
            boolean flag =  Integer.valueOf(value) > 0;
            synchronized (audioWhiteMap) {
                if (flag != uidState.serviceCaller) {
                    if (PemCore.DEBUG)
                        VLog.v(TAG, "parserConfig: service_caller " + uidState.packageName + ", white = " + flag);
                    uidState.serviceCaller = flag;
                    audioWhiteMap.put(uidState.packageName, flag);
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
                synchronized (audioWhiteMap) {
                    if (flag != uidState.serviceCaller) {
                        if (PemCore.DEBUG)
                            VLog.v(TAG, "parserConfig: service_caller_domestic " + uidState.packageName + ", white = " + flag);
                        uidState.serviceCaller = flag;
                        audioWhiteMap.put(uidState.packageName, flag);
                        return newConfig ? 64 : 0;
                    }
                }
            }
        }
        else if ("called_serivce".equals(token)) {
            // The token string is matched exactly as written, so config input must use this
            // spelling.
            boolean flag =  Integer.valueOf(value) > 0;
            synchronized (autoStartPkgs) {
                if (flag != uidState.calledService) {
                    uidState.calledService = flag;
                    autoStartPkgs.put(uidState.packageName, flag);
                    return newConfig ? 128 : 0;
                }
            }
        }
        else if ("self_update".equals(token)) {
            uidState.selfUpdate = Integer.valueOf(value) > 0;
        }
        else if ("gamehang".equals(token)){
            uidState.record.pemConfig.appState.gameHang = Double.valueOf(value);
        }

        else if ("bg_download_time".equals(token)) {
            // Compares by identity against the shared default Sample; see Sample for why all three
            // fields are copied.
            if (uidState.record.pemConfig.appState.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.record.pemConfig.appState.downloadConfig = new Sample(Defaults.defaultDownloadConfig.bgDownloadTime,
                        Defaults.defaultDownloadConfig.loadControl, Defaults.defaultDownloadConfig.wifiOnDownload);
            uidState.record.pemConfig.appState.downloadConfig.bgDownloadTime = Long.valueOf(value);
        }
        else if ("loadcontrol".equals(token)) {
            if (uidState.record.pemConfig.appState.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.record.pemConfig.appState.downloadConfig = new Sample(Defaults.defaultDownloadConfig.bgDownloadTime,
                        Defaults.defaultDownloadConfig.loadControl, Defaults.defaultDownloadConfig.wifiOnDownload);
            uidState.record.pemConfig.appState.downloadConfig.loadControl = Double.valueOf(value);
        }
        else if ("wifi_on_download".equals(token)) {
            if (uidState.record.pemConfig.appState.downloadConfig == Defaults.defaultDownloadConfig)
                uidState.record.pemConfig.appState.downloadConfig = new Sample(Defaults.defaultDownloadConfig.bgDownloadTime,
                        Defaults.defaultDownloadConfig.loadControl, Defaults.defaultDownloadConfig.wifiOnDownload);
            uidState.record.pemConfig.appState.downloadConfig.wifiOnDownload = Long.valueOf(value);
        }
        else if ("callfg".equals(token)) {
            uidState.record.pemConfig.appState.callFg = Integer.valueOf(value) > 0;
        }
        else if ("relyPkg".equals(token)) {
            if (uidState.record.pemConfig.appState.relyInfo == null)
                uidState.record.pemConfig.appState.relyInfo = new PkgInfo();
            PkgInfo info = uidState.record.pemConfig.appState.relyInfo;
            info.reason = value;
            // The lookup runs when this token is parsed, using the raw value as the package name.
            info.state = PemUtils2.findAppState(value);
        }
        else if ("rely".equals(token)) {
            if (uidState.record.pemConfig.appState.relyInfo == null)
                uidState.record.pemConfig.appState.relyInfo = new PkgInfo();
            // Binary mask: bit 1 sets enabled, bit 3 sets active, and other bits are ignored.
            // "1010" (10) turns both on, and "10" (2) turns on only enabled. Shift binds tighter
            // than &, so each test is (mask >> n) & 1.
            long mask = Long.valueOf(value, 0x02);
            uidState.record.pemConfig.appState.relyInfo.enabled = (mask>>1 & 1) > 0;
            uidState.record.pemConfig.appState.relyInfo.active = (mask>>3 & 1) > 0;
        }
        else if ("beRely".equals(token)) {
            // The value is ignored; the token only triggers updateBeRely for this state.
            updateBeRely(uidState);
        }
        else if ("cpu_idle".equals(token)) {
            // Only a positive value creates the config; zero or a negative value leaves any
            // existing CpuIdleConfig in place.
            if (Integer.valueOf(value) > 0) {
                if (uidState.record.pemConfig.appState.cpuIdle == null) {
                    uidState.record.pemConfig.appState.cpuIdle = new CpuIdleConfig();
                }
                VLog.v(TAG, "init cpuidle kill " + uidState.packageName);
            }
        }
        else if ("idle_trd".equals(token)) {
            // idle_trd and idle_cnt also create the config on demand, so a CpuIdleConfig can exist
            // even when cpu_idle was never positive.
            if (uidState.record.pemConfig.appState.cpuIdle == null) {
                uidState.record.pemConfig.appState.cpuIdle = new CpuIdleConfig();
            }
            uidState.record.pemConfig.appState.cpuIdle.cpuIdleThreshold = Integer.valueOf(value);
            VLog.v(TAG, uidState.record.packageName + ", idle_trd = " + uidState.record.pemConfig.appState.cpuIdle.cpuIdleThreshold);
        }
        else if ("idle_cnt".equals(token)) {
            if (uidState.record.pemConfig.appState.cpuIdle == null) {
                uidState.record.pemConfig.appState.cpuIdle = new CpuIdleConfig();
            }
            uidState.record.pemConfig.appState.cpuIdle.cpuIdleCntTrd = Integer.valueOf(value);
            VLog.v(TAG, uidState.record.packageName + ", idle_cnt = " + uidState.record.pemConfig.appState.cpuIdle.cpuIdleCntTrd);
        }
        else if ("checkMute".equals(token)) {
            uidState.record.pemConfig.appState.checkMute = Integer.valueOf(value);
        }
        else if ("netHoldBlack".equals(token)) {
            // Ignored while PemCore.overseas is true, so the field keeps its previous value there.
            if (!PemCore.overseas) {
                uidState.record.pemConfig.appState.netHoldBlack = Integer.valueOf(value);
            }
        }
        else if ("freeze_time".equals(token)) {
            try {
                // The default list is shared, so it is swapped for a new list before clear;
                // clearing the shared one would empty the periods of every package still using it.
                if (uidState.record.pemConfig.appState.freezePeriods == Defaults.defaultFreezePeriods)
                    uidState.record.pemConfig.appState.freezePeriods = new ArrayList<>();
                uidState.record.pemConfig.appState.freezePeriods.clear();
                // 格式："时长,次数;时长,次数;..."
                String[] values = value.split(";");
                if (values != null) {
                    for (String item: values) {
                        if (item != null) {
                            String[] params = item.split(",");
                            if (params != null && params.length == 2) {
                                // Each "duration,count" pair expands into count copies, so
                                // "60,2;120,1" yields [60.0, 60.0, 120.0]. Items without exactly
                                // two parts are skipped, and a count of 0 or less adds nothing.
                                double duration = Double.parseDouble(params[0]);
                                int count = Integer.parseInt(params[1]);
                                for (int j = 0; j < count; j++) {
                                    uidState.record.pemConfig.appState.freezePeriods.add(duration);
                                }
                            }
                        }
                    }
                }
                // If a number fails to parse, the list keeps the entries added so far, and this
                // hook is skipped because the exception jumps to the catch.
                updateUnfreezePeriod();
                if (PemCore.DEBUG) VLog.i(TAG, uidState.packageName + " freeze periods = " + uidState.record.pemConfig.appState.freezePeriods);
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
            }
        }
        else if ("no_noti_download_type".equals(token)) {
            // These helpers receive only the token and value, not the package state.
            parseNoNotiDownloadType(token, value);
        }
        else if ("kaf_type".equals(token)) {
            parseKafType(token, value);
        }
        else if ("kaf_time".equals(token)) {
            // Not in a try block, so a bad number propagates; a valid one reruns
            // updateKeepAliveFreeze whether or not the time changed.
            uidState.record.pemConfig.appState.kafTime = Integer.valueOf(value);
            updateKeepAliveFreeze();
        }
        else if ("download_threshold".equals(token)) {
            try {
                if (uidState.record.pemConfig.appState.downloadThresholds == null)
                    uidState.record.pemConfig.appState.downloadThresholds = new ArrayList<>();
                uidState.record.pemConfig.appState.downloadThresholds.clear();
                String[] params = value.split(",");
                // Exactly six values are required: "1,2,3,4,5,6" gives [1, 2, 3, 4, 5, 6], while
                // "1,2,3" leaves the list empty and still calls updateDownloadThresholds.
                if (params.length == 6) {
                    for (String item: params) {
                        if (item != null) uidState.record.pemConfig.appState.downloadThresholds.add(Integer.parseInt(item));
                    }
                }
                updateDownloadThresholds();
                if (PemCore.DEBUG) VLog.i(TAG, uidState.packageName + " download thresholds = " + uidState.record.pemConfig.appState.downloadThresholds);
            } catch (Exception e) {
                VLog.e(TAG, "parser error key = " + token
                        + " value = " + value, e);
                // On a parse error the list is cleared and set to null, and
                // updateDownloadThresholds is not called for this token.
                if (uidState.record.pemConfig.appState.downloadThresholds != null) {
                    uidState.record.pemConfig.appState.downloadThresholds.clear();
                    uidState.record.pemConfig.appState.downloadThresholds = null;
                }
            }
        }
        // Reached by unknown tokens, by branches whose value did not change, and by every branch
        // that never returns a code.
        return 0;
    }

}
