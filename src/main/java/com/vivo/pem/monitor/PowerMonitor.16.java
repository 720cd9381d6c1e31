package com.vivo.pem.monitor;

import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioSystem;
import android.net.INetworkStatsService;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.SparseArray;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.ForceStopUtils;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Listener callbacks and alarms are turned into messages that MessageHandler processes one at a
 * time on its looper.
 */
public final class PowerMonitor extends ConfigParser
        implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener, AppStateListener, PackageStateListener,
                   AppListener, AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
                   StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
                   PriorityListener, PackageEventListener {

    /**
     * This is fixed once, at class load: any positive sys.sps.version selects the sps package
     * name.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    public PowerConfig config = new PowerConfig();

    private List<String> customWhitelist;
    
    private Map<String, Boolean> appStates2 = new HashMap<>();
    
    private Map<String, Boolean> frozenFlags = new HashMap<>();

    private Map<String, Boolean> alarmFlags = new HashMap<>();
    
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    private Map<String, Boolean> audioWhiteMap = new HashMap<>();

    private Map<String, Boolean> autoStartMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();

    private final Map<String, Boolean> gpsMap = new HashMap<>();
    private static Map<Integer, List<Long>> uidTimes;

    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    
    private final List<AppStats> pendingEvents = new ArrayList<>();
    
    private final List<AppStats> activeRequests = new ArrayList<>();

    private List<PemCore.ConfigEntry> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    private static double powerFloor = 16.0d;
    private static Method reflectMethod;
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    /**
     * Set when a monitoring cycle starts and cleared by messages 4 and 5. Messages 1 and 10 act
     * only while both this flag and enabled are true.
     */
    private boolean enabled2 = false;
    private boolean enabledFlag = true;
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    private boolean netToggled = false;
    private double drainRate;
    /**
     * -1 means no deferred check; message 7 acts only on a positive value.
     */
    private long lastCheckTime = -1L;
    int currentIndex = -1;
    private int checkCount = 0;
    private long lastCheckTime2;
    private long bootTimeMs;
    private long audioFactor;
    private long lastAlarmTime;
    private long lastWakeTime;
    private long lastBlackTime;
    private long downloadRate;
    private long lastAudioTime;
    private long lastAudioTime2;
    private BatteryStats batteryStats;
    private List<State.StateRecord> pendingStates = new ArrayList<>();
    private PowerManager.WakeLock wakeLock;
    private SettingsObserver settingsObserver;
    MessageHandler handler;
    
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            // onChange runs on the given handler's thread.
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }
    
    public static class Sample {
        public long elapsed;
        public double value;
        public long time;
        
        public Sample(long time, double value, long elapsed) {
            this.time = time;
            this.value = value;
            this.elapsed = elapsed;
        }
    }
    
    public static final class AppStats {
        public int uid;
        public double cpuPower2;
        public long cpuTime;
        public long createTime;
        public long idleSince;
        public long lastAudio;
        public long drain;
        public long audioTime;
        public long gpsTime;
        public long bytes;
        public long netCount;
        public long wakeTime;
        public long alarmTime;
        public long jobTime;
        public long fgTime;
        public long bgTime;
        public long screenOffTime;
        public double cpuPower = 0.0d;
        public long gpsKill = 0L;
        public boolean isForeground = false;
        public boolean flagB = false;
        public boolean notKill = false;
        public State.StateRecord state;
        
        AppStats(State.StateRecord sRecord) {
            this.state = sRecord;
        }
    }
    
    public static class DoubleValue {
        public double factor;
        
        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }
    
    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }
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
    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000L;
        public UidStats killLevel = PowerConfig.defaultUidStats;
        public boolean killEnabled = false;
    }
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1.0d;
        public double maxPower2 = -1.0d;
        String pkgName = null;
        String label = null;
    }
    
    public static class AppPowerLimit {
        public static double POWER_FACTOR = 0.028d;
        public int flags = 0;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public AppConfig appConfig = null;
    }
    
    public static final class UidStats {
        public byte flagB = (byte) 0;
        public int uid;
        public int count = 0;
        public int alarmCount = 0;
        public byte batteryFlag = (byte) 0;
        public byte chargeFlag = (byte) 0;
        public int flags = 0;
        public byte broadcastLevel = (byte) 0;
        public long timeStamp = 0L;
        
        public UidStats(int uId) {
            this.uid = uId;
        }
        
        /**
         * Copies everything except count and timeStamp, which restart at 0 in the copy.
         */
        public UidStats(UidStats uStats) {
            this.uid = uStats.uid;
            this.alarmCount = uStats.alarmCount;
            this.batteryFlag = uStats.batteryFlag;
            this.flagB = uStats.flagB;
            this.chargeFlag = uStats.chargeFlag;
            this.broadcastLevel = uStats.broadcastLevel;
            this.flags = uStats.flags;
            
        }
    }
    
}
