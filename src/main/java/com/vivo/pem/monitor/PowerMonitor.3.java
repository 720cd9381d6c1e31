package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.PowerManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData,
        BaseStateListener, UsageListener2,PackageChangeListener,StateChangeListener2,StatePairListener,IntPairListener, ProcLifecycleListener,FlagCallback,
        EventListener, NameProvider, PriorityListener, PackageEventListener{

    private static double threshold = 30.0d;
    private double powerSum;
    private long lastAlarmTime;
    private long bootTimeMs;
    private long downloadRate;
    private long lastCheckTime;
    private long lastReportTime;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    MessageHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private ArrayList<State.AppState> compressList = new ArrayList<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();

    public Defaults config = new Defaults();
    private ProcessTrace cpuTracker = null;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    // Re-reads the sleep white-power setting whenever the observed setting changes.
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    public static class PowerSample {
        public long timestamp;
        public double value;
        public long duration;

        public PowerSample(long timestamp, double value, long duration) {
            this.timestamp = timestamp;
            this.value = value;
            this.duration = duration;
        }
    }
}
