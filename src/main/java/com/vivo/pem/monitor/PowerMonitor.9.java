package com.vivo.pem.monitor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IDeviceIdleController;
import android.os.INetworkManagementService;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.SparseArray;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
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
import com.vivo.pem.core.PemConfig.PemAppInfo;
import com.vivo.pem.core.PemConfig.PemProcessInfo;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.PkgState;
import com.vivo.pem.core.State.ProcState;
import com.vivo.pem.core.State.StateRecord;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.FrozenManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends BaseMonitor
    implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, PriorityListener,
        PackageEventListener, BaseStateListener, ProcLifecycleListener, AppListener,
        AppObserver, PackageStateListener, ParcelableData, EventListener, NameProvider,
        StatePairListener, IntPairListener, FlagCallback {

    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1.0d;
        public double maxPower2 = -1.0d;
        String pkgName = null;
        String label = null;
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028d;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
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

    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000;
        public UidStats killLevel = MonitorConfig.defaultStats;
        public boolean killEnabled = false;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static Method reflectMethod;
    /**
     * Decided once, at class load, from the sys.sps.version property.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    public static boolean debugMode = false;
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    MessageHandler handler;
    private double cpuPowerFactor;
    private double criticalPower;

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateSleepWhitePower();
        }
    }

    private SettingsObserver settingsObserver;
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartMap = new HashMap<>();
    private long downloadRate;
    private double drainRate;
    private long elapsedMicros;
    public MonitorConfig config = new MonitorConfig();
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<StateRecord> appStates = new ArrayList<>();
    private Method frozenPackageMethod;
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private ProcessTrace cpuTracker = null;
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean enabled2 = false;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long lastBlackTime;
    private long lastRealtime;
    private long lastAudioTime2;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    public boolean downloadMonitoring = false;
    private PowerManager powerManager = null;
    private int retryCount = 0;
    private long lastAlarmTime;
    /**
     * Posted 80 s after mutual transmission is switched on. A later switch-on or switch-off
     * removes it first.
     */
    private final Runnable noKillResetTask = new FreezeTask(this);
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private BatteryStats lastBatteryStats;
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);
    private long bootTimeMs;

    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }

        @Override
        public void run() {
            updateAbeConfig(uids, this);
        }
    }
}
