package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        PackageStateListener, LevelListener, TimeTickListener,
        AppStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener,
        ProcLifecycleListener, FlagCallback,EventListener, NameProvider, PriorityListener, PackageEventListener{
    private static final String TAG = "PowerMonitor";
    /**
     * The service package is chosen once, at class load, from the sys.sps.version property: any
     * value above 0 selects com.vivo.sps, and anything else, including an unset property, selects
     * com.vivo.abe.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1;
        public double maxPower2 = -1;
        String pkgName = null;
        String label = null;
    }
    private static double threshold = 30.0;
    public static class Sample {
        public Sample(long _elapsed, double _value, long _time) {
            elapsed = _elapsed;
            value = _value;
            time = _time;
        }
        public long elapsed;
        public long time;
        public double value;
    }
    public static final class AppStats {
        public int uid;
        public State.AppState state;
        public long cpuTime;
        public double cpuPower;
        public double cpuPower2 = 0;
        public long kbNet;
        public long netBytes;
        public long audioTime;
        public long lastAudio;
        public long bgTime;
        public long cameraTime;
        public long flashlightTime;
        public long bgTime2;
        public long alarmTime;
        public long wakeTime;
        public long audioTime2;
        public long bgTime3 = 0;
        public long mobileBytes;
        public long bluetoothTime;
        public boolean flagA = false;
        public boolean flagB = false;
        public boolean flagC = false;
        public long freezeCount;
        AppStats(State.AppState _pa) {
            state = _pa;
        }
    }
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    MessageHandler handler;
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();
    private long lastAlarmTime;
    private long lastCheckTime2;
    private long lastAudioTime2;
    private long bootTimeMs;
    private long downloadRate;
    private double drainRate;
    private PowerManager.WakeLock wakeLock;
    public Defaults config = new Defaults();
    private SettingsObserver settingsObserver;
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    private int checkIntervalSec = 20;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private boolean enabled2 = false;
    private BatteryStats batteryStats;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    @Override
    public void onLevelChanged(int level) {}
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange){
            // Runs on the handler given to the constructor, for every change notification.
            updateSleepWhitePower();
        }
    }
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1;
        public double drainLimit = -1;
        public int flags = 0;
        public AppConfig appConfig = null;
    }
    public static class PkgInfo {
        public boolean enabled = false;
        public boolean active = false;
        public State.PackageState state;
        public String reason = null;
    }
    /**
     * The task passes itself to updateAbeConfig so that a failed load can repost the same task
     * with the same id list.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;
        public AppKillTask(ArrayList<Integer> _uids) {
            uids = _uids;
        }

        @Override
        public void run() {
            updateAbeConfig(uids, this);
        }
    }
}
