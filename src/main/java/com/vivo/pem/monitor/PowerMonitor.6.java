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
     * Chosen once, when the class loads. A missing property reads as 0 and selects the second
     * package.
     */
    public static final String servicePackage =
            SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static final String TAG = "PowerMonitor";

    private INetworkStatsService networkStatsService = null;

    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private static Map<Integer, List<Long>> uidTimes;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    public PowerConfig config = new PowerConfig();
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
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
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
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);

    /**
     * Changes are delivered on the thread of the handler passed in.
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

        /**
         * Copies every field except count and timeStamp, which start again at 0.
         */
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

}
