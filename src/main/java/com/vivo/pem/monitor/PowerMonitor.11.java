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
 * Keeps per-app power, network and frozen-state bookkeeping on the shared StateBase.appStates
 * records, and reports resource and freeze changes over a binder with one-way transactions.
 */
public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener,
        AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener,
        StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener,
        FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

    MessageHandler handler;
    private PowerManager.WakeLock wakeLock;
    private StringBuilder logBuilder = new StringBuilder();

    public Defaults config = new Defaults();

    private SettingsObserver settingsObserver;

    private INetworkManagementService networkManager = null;

    private INetworkStatsService networkStatsService = null;

    /**
     * Shared by every instance and cached on first use. Only the SDK branch that runs first ever
     * sets it, and the SDK does not change at runtime.
     */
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

    IBinder binder = null;

    /**
     * Chosen once when the class loads; changing sys.sps.version later has no effect until the
     * process restarts.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static double accumulatedPower = 0.0;

    private static double threshold = 30.0;

    private static Map<String, AppConfig> appConfigs = new HashMap<>();

    private static Map<Integer, List<Long>> uidTimes;

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Runs on the handler given to the constructor, so the whitelist reload happens on
            // that thread.
            PowerMonitor.this.reloadWhitelist();
        }
    }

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

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mCpuIdleKill:  ");
            builder.append("mCpuIdleCnt: ");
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

        public KillPolicy() {
            this.killRule = -1;
            this.triggerTime = 20000L;
            // Every new policy points at the same Defaults.defaultStats object. Changing fields
            // through one policy's killDetail changes it for all of them unless it is first copied
            // with UidStats(UidStats).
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
         * Copies type, level, limit and the four flags, but count and timestamp always start at 0
         * in the copy.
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
}
