package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Parcel;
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
import com.vivo.pem.core.ProcLifecycleListener2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.config.AppRules;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener,
        IntPairListener, ProcLifecycleListener2, FlagCallback, EventListener, NameProvider, PriorityListener,
        PackageEventListener {
    private static Method reflectMethod;

    /**
     * The package is chosen once, when the class loads. A property change needs a restart to take
     * effect.
     */
    public static final String servicePackage =
            (SystemProperties.getInt("sys.sps.version", 0) > 0) ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<String, AppConfig>();
    private static List<String> alarmAppNames = new ArrayList<String>();
    private static double baseDrain = 0.0;
    private static double complainDrain = 30.0;

    private List<String> customWhitelist;
    private double drainRate;
    private long downloadRate;
    private long startRealtime;
    private long bootTimeMs;
    private long lastCheckTime2;
    private long lastAudioTime2;
    private long lastBlackTime;
    private long lastAlarmTime;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    MessageHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> gpsWhiteMap = new HashMap<>();
    private Map<String, Boolean> wakelockWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> networkWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    public Defaults config = new Defaults();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<State.AppState> trackedApps = new ArrayList<>();
    private int historyLimit = 20;
    private List<PemCore.Entry> coreEntries = new ArrayList<>();
    private ProcessTrace cpuTracker = null;
    boolean enabled = false;
    private boolean mediaVolumeOn = true;
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    public boolean downloadMonitoring = false;
    private int retryCount = 0;

    private final class AppKillTask implements Runnable {
        @Override public void run() {
            // The task passes itself, so updateAbeConfig can identify or reschedule the same
            // runnable.
            updateAbeConfig(uids, this);
        }

        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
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
        public double cpuPower;
        public long cpuTime;
        public long gpsTime;
        public long wakeTime;
        public long bgTime;
        public long audioTime;
        public long alarmTime;
        public long bgTime2;
        public long audioTime2;
        public long netBytes;
        public long kbNet;
        public long freezeCount;
        public long culpritTime;
        public long lastAudio;
        public long cameraTime;
        public long bluetoothTime;
        public double cpuPower2 = 0;
        public long idleSince = 0;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.AppState state;

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    public static class AppConfig {
        public int level = 3;
        public int mode = 1;

        public double maxPower = -1;
        public double maxPower2 = -1;

        String pkgName = null;
        String label = null;
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = .028;

        /** Power limit per second, derived from the configured max power. */
        public double cpuLimit = -1;
        public double drainLimit = -1;

        /** Power control flags. */
        public int flags = 0;

        public AppConfig appConfig = null;
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean active = false;
        public boolean handled = false;
        public String packageName = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        /** CPU idle threshold. */
        public int cpuIdleThreshold = 15;
        /** CPU idle count threshold (times). */
        public int cpuIdleCntTrd = 5;
        /** CPU idle kill flag. */
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("mCpuIdleKill: ");
            sb.append(" mCpuIdleCnt: ").append(cpuIdleCnt);
            sb.append(",mCpuIdleTrd: ").append(cpuIdleThreshold);
            sb.append(",mCpuIdleCntTrd: ").append(cpuIdleCntTrd).append("\n");
            return sb.toString();
        }
    }

    public static final class Sample {
        public Sample(long time, double value, long battery) {
            this.time = time;
            this.value = value;
            this.elapsed = battery;
        }

        public long time;
        public double value;
        public long elapsed;
    }

    public static class DoubleValue {

        public DoubleValue(double count) {
            this.factor = count;
        }

        public double factor;
    }

    public static class IntValue {

        public IntValue(int count) {
            this.count = count;
        }

        public int count;
    }
}
