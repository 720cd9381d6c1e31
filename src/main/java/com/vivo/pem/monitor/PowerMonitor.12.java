package com.vivo.pem.monitor;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.media.AudioSystem;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.SparseArray;
import com.vivo.pem.core.AppKiller;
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
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {
    /**
     * The system property is read once, when the class loads. A change to it later does not switch
     * the package.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private double cpuPowerFactor;
    private double drainRate;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long downloadRate;
    private long lastSampleTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long bootTimeMs;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    MessageHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    public Defaults config = new Defaults();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    private Map<String, Double> drainMap = new HashMap<>();
    private FrozenMonitor batchFilter = FrozenMonitor.getInstance();
    private int checkCount = 0;

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Any change, including a self-caused one, triggers the recalculation.
         */
        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    public static final class AppStats {
        public int uid;
        public double cpuPower;
        public long cpuTime;
        public long bgTime;
        public long wakeTime;
        public long alarmTime;
        public long netBytes;
        public long kbNet;
        public long audioTime;
        public long bgTime2;
        public long mobileBytes;
        public long audioTime2;
        public long cameraTime;
        public long freezeCount;
        public long flashlightTime;
        public long bluetoothTime;
        public long lastAudio;
        public double cpuPower2 = 0.0;
        public long idleSince = 0L;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.AppState state;

        AppStats(State.AppState appState) {
            state = appState;
        }
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1.0;
        public double drainLimit = -1.0;
        public int flags = 0;
        public AppConfig appConfig = null;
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

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }
}
