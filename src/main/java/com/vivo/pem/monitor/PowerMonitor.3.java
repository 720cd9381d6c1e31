/*
 * Reacts to configuration updates by decoding a bit mask and either refreshing the CPU tracker,
 * handing queued app states to the process compressor, or posting delayed messages to its own
 * handler. Several flags debounce their message: they remove the pending one before posting a new
 * one. The settings observer is built on a Handler, so its change callbacks arrive on that
 * handler's thread.
 */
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
    /**
     * Holds app states waiting for compression. It is drained only when config flag 0x20 arrives
     * while the handler is set.
     */
    private ArrayList<State.AppState> compressList = new ArrayList<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();

    public Defaults config = new Defaults();

    private final List<AppStats> pendingEvents = new ArrayList<>();

    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private ProcessTrace cpuTracker = null;
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    // Re-reads the sleep white-power setting whenever the observed setting changes.
    private class SettingsObserver extends ContentObserver {
        /**
         * The handler goes to ContentObserver, so onChange runs on that handler's thread rather
         * than the thread that changed the setting.
         */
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

    @Override
    public void noteUpdateConfig(boolean disable, int flags){
        // Bit 0x1 refreshes the CPU tracker. If no tracker exists yet, the bit is ignored.
        if ((flags & 1) > 0) {
            ProcessTrace tracker = this.cpuTracker;
            if (tracker != null) {
                tracker.updateConfig();
            }
        }
        if ((flags & 8) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                // notifyEnabled is read now and packed into arg2 as 1 or 0, so the message carries
                // the value from scheduling time. Later config changes do not alter it.
                handler.sendMessageDelayed(handler.obtainMessage(21, 0, (this.config.notifyEnabled ? 1 : 0)), 3000);
            }
        }
        // Removing message 23 before reposting it debounces updates. Bit 0x10 at 0 s and again at
        // 10 s leaves a single message firing at 50 s.
        if ((flags & 0x10) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(23);
                this.handler.sendEmptyMessageDelayed(23, 40000);
            }
        }
        // The states are copied into a fresh list before the compressor gets them. Clearing
        // compressList afterwards therefore does not empty the list the compressor received. This
        // step still requires a non-null handler, even though the handler is not used here.
        if ((flags & 0x20) > 0 && this.handler != null) {
            ArrayList<State.AppState> copyList = new ArrayList<>();
            copyList.addAll(this.compressList);
            ProcessCompressor.getInstance().noteConfigUpdate(copyList, false);
            this.compressList.clear();
        }
        // This follows the same 40-second debounce as bit 0x10, applied to message 27.
        if ((flags & 0x40) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(27);
                this.handler.sendEmptyMessageDelayed(27, 40000);
            }
        }
        // This follows the same 40-second debounce, applied to message 28.
        if ((flags & 0x80) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(28);
                this.handler.sendEmptyMessageDelayed(28, 40000);
            }
        }
        // Bit 0x2 acts only while refreshEnabled is true. Otherwise the bit is dropped without
        // scheduling anything.
        if (this.config.refreshEnabled && (flags & 2) > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(35);
                Handler current = this.handler;
                // The message carries the boxed Integer 1 as its obj, not as arg1, so the handler
                // must read it from obj.
                current.sendMessageDelayed(current.obtainMessage(35, 1), 40000);
            }
        }
    }
}
