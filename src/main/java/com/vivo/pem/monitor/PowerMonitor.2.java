package com.vivo.pem.monitor;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.SparseArray;

import com.android.internal.os.PowerProfile;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseMonitor;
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
import com.vivo.pem.core.alarm.AlarmControl;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.AlarmHelper;
import com.vivo.pem.core.engine.MonitorRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener,
        ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {
    private static Method cachedMethod;
    public static final String SERVICE_PACKAGE = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppRecord> appRecords = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private static double powerFloor = 16.0;
    private double lastPower;
    private long lastUptime;
    private long lastScreenOffTime;
    private long lastScreenOnTime;
    private long lastBatteryTime;
    private long lastCheckTime;
    private long lastReportTime;
    private State.AppState currentState;
    private AppStats currentStats;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    MonitorHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> packageFlags = new HashMap<>();
    private Map<String, Boolean> packageMarks = new HashMap<>();
    private Map<String, Boolean> packageChecks = new HashMap<>();
    private Map<String, Boolean> packageSwitches = new HashMap<>();
    private Map<String, Boolean> packageFilters = new HashMap<>();
    private final Map<String, Boolean> packageSettings = new HashMap<>();
    public AlarmConfig config = new AlarmConfig();
    private final AlarmHelper controlHelper = new AlarmHelper();
    private final List<AppStats> appStatsList = new ArrayList<>();
    private final List<State.AppState> appStateList = new ArrayList<>();
    private List<PemCore.Record> coreRecords = new ArrayList<>();
    private ProcCpuTracker cpuTracker = null;
    private SparseArray<Integer> uidLevels = null;
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    private boolean netToggled = false;
    public boolean downloadMonitoring = false;
    private double psmLevel = 0.7;
    private boolean ccuEnabled = false;

    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> ids = null;

        public AppKillTask(ArrayList<Integer> ids) {
            this.ids = ids;
        }

        @Override
        public void run() {
            PowerMonitor.this.updateAbeConfig(ids, this);
        }
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateSleepWhitePower();
        }
    }

    public static final class AppStats {
        public int uid;
        public double power;
        public long startTime;
        public long endTime;
        public long cpuTime;
        public long wakeTime;
        public long mobileTime;
        public long wifiTime;
        public long gpsTime;
        public long audioTime;
        public long videoTime;
        public long sensorTime;
        public long alarmCount;
        public long jobTime;
        public long syncTime;
        public long fgTime;
        public long bgTime;
        public double totalPower = 0.0;
        public long lastUpdateTime = 0L;
        public boolean killed = false;
        public boolean notified = false;
        public boolean reported = false;
        public State.AppState state;

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double powerLimit = -1.0;
        public double screenOffPowerLimit = -1.0;
        public int whiteFlags = 0;
        public AppRecord record = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleTrd = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleKill = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleTrd + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    public static class PowerSample {
        public long time;
        public double power;
        public long duration;

        public PowerSample(long time, double power, long duration) {
            this.time = time;
            this.power = power;
            this.duration = duration;
        }
    }

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

}
