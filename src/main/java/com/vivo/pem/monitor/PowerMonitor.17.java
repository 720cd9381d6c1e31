package com.vivo.pem.monitor;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.PowerManager;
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
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener,
        BroadcastListener, LevelListener, TimeTickListener, AppStateListener,
        PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener,
        UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {
    /**
     * Chosen once, at class load. Any positive sys.sps.version selects the first package; a later
     * property change has no effect until restart.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    private static Map<String, AppConfig> appConfigs = new HashMap<String, AppConfig>();
    private static List<String> alarmAppNames = new ArrayList<String>();
    /**
     * accumulatedPower and threshold are static, so every PowerMonitor instance shares and updates
     * the same values.
     */
    private static double accumulatedPower = 0D;
    private static double threshold = 30D;

    private static Map<Integer, List<Long>> uidTimes;
    private static Method reflectMethod;

    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;

    private Map<String, Boolean> appStates2 = new HashMap<String, Boolean>();

    private Map<String, Boolean> frozenFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> alarmFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<String, Boolean>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<String, Boolean>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<String, Boolean>();
    private Map<String, Boolean> autoStartMap = new HashMap<String, Boolean>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<String, Boolean>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<String, Boolean>();
    public  Defaults config = new Defaults();

    private double drainRate;
    private long downloadRate;
    private long lastAlarmTime;
    private long lastAudioTime2;
    private long lastCheckTime2;

    private PowerManager.WakeLock wakeLock;
    MessageHandler handler;

    private BatteryStats batteryStats;
    private BatteryStats lastBatteryStats;
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");

    private final List<AppStats> pendingEvents = new ArrayList<>();
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<PemCore.ProcessCpuInfo>();

    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    private SettingsObserver settingsObserver;

    private class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Every change recomputes the value, whether or not this process made the change, on
            // the handler given to the constructor.
            updateSleepWhitePower();
        }
    }

    public static final class AppStats {
        public State.StateRecord state;
        public int uid;
        public double cpuPower;
        public long netBytes;
        public long mobileBytes;
        public long lastAudio;
        public long cpuTime;
        public long idleSince;
        public long bgTime;
        public long bgTime2;
        public long freezeCount;
        public long alarmTime;
        public long audioTime;
        public long audioTime2;
        public long flashlightTime;
        public long wakeTime;
        public long bluetoothTime;
        public long cameraTime;
        public double cpuPower2 = 0.0;
        public long lastUpdateTime = 0L;
        public boolean reported = false;
        public boolean warned = false;
        public boolean killed = false;

        AppStats(State.StateRecord state) {
            this.state = state;
        }
    }

    public static class AppConfig {
        String pkgName = null;
        String label = null;
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1D;
        public double maxPower2 = -1D;
    }

    /**
     * The uid is set only by a constructor. The copy constructor carries it over together with the
     * flag bytes.
     */
    public static final class UidStats {
        public int count = 0;
        public int alarmCount = 0;
        public int flags = 0;
        public long timeStamp = 0L;
        public byte batteryFlag = 0;
        public byte stateFlag = 0;
        public byte chargeFlag = 0;
        public byte broadcastLevel = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * Copies every field except count and timeStamp, which restart at 0 in the copy.
         */
        public UidStats(UidStats other) {
            this.uid = other.uid;
            this.alarmCount = other.alarmCount;
            this.batteryFlag = other.batteryFlag;
            this.stateFlag = other.stateFlag;
            this.chargeFlag = other.chargeFlag;
            this.broadcastLevel = other.broadcastLevel;
            this.flags = other.flags;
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
