package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.State;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PowerMonitor extends ConfigParser
        implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener,
        AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener,
        UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback,
        EventListener, NameProvider, PriorityListener, PackageEventListener {
    /**
     * Chosen once, when the class loads: the sps package if the sys.sps.version property is above
     * 0, otherwise the abe package. A property change needs a restart to take effect.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ?
            "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private double drainRate;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long elapsedMicros;
    private long audioFactor;
    private long downloadRate;
    private long lastBlackTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long bootTimeMs;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    MonitorHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();
    public Defaults config = new Defaults();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<State.StateRecord> appStates = new ArrayList<>();
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private boolean screenOn = false;
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    /**
     * Reloads settings whenever the observed content changes. Callbacks run on the handler passed
     * in, so reloadSettings runs on that handler's thread.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.reloadSettings();
        }
    }

    /**
     * Mutable holder, so a factor can be changed in place through any shared reference.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    /**
     * Mutable count holder. It is used as powerMultiplier, which scales the power budgets in
     * isValid.
     */
    public static class IntValue {
        public int count;

        public IntValue(int num) {
            this.count = num;
        }
    }

    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    /**
     * The defaults apply until configured: a threshold of 15, a count threshold of 5, and the
     * feature disabled.
     */
    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + this.cpuIdleCnt + ",mCpuIdleTrd: " + this.cpuIdleThreshold + ",mCpuIdleCntTrd: " + this.cpuIdleCntTrd + "\n";
        }
    }

    /**
     * POWER_FACTOR is static and not final, so a change affects every PowerConfig. The limits
     * start at -1.0.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    /**
     * Per-uid figures for one check. isValid may zero kbNet and netBytes on an abnormal download,
     * so callers see the change.
     */
    public static final class AppStats {
        public int uid;
        public double cpuPower;
        public long bgTime;
        public long smTime;
        public long bTime;
        public long audioTime;
        public long netBytes;
        public long kbNet;
        public long cTime;
        public long lTime;
        public long gTime;
        public long bgTime2;
        public long audioTime2;
        public long cpuTime;
        public long mobileBytes;
        public long cameraTime;
        public long flashlightTime;
        public double cpuPower2 = 0.0d;
        public long wakeTime = 0L;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.StateRecord state;

        AppStats(State.StateRecord state) {
            this.state = state;
        }
    }

    /**
     * Used as download limits. time bounds the time since switchTime, and elapsed bounds the time
     * since Wi-Fi came on.
     */
    public static class Sample {
        public long time;
        public double power;
        public long elapsed;

        public Sample(long time, double power, long elapsed) {
            this.time = time;
            this.power = power;
            this.elapsed = elapsed;
        }
    }
}
