/*
 * Watches device and app state to steer per-app power policy. The class turns screen, battery,
 * broadcast and core-command callbacks into numbered messages on a MonitorHandler. It also keeps
 * static per-app data and a sleep-whitelist that is read from a content provider and written into
 * each app's PowerConfig flag bits. init() must run first: it builds the wake lock, alarms, CPU
 * tracker and whitelist observer, derives a power budget from battery capacity, queues the first
 * handler messages and only then sets enabled, which several callbacks check before acting.
 * Broadcasts and screen changes rewrite shared static values such as PowerConfig.POWER_FACTOR and
 * the AlarmConfig power levels.
 */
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
    /**
     * Chosen once, at class load: a positive "sys.sps.version" property selects the first package
     * name and any other value, including a missing property read as 0, selects the second.
     */
    public static final String SERVICE_PACKAGE = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppRecord> appRecords = new HashMap<>();
    /**
     * Package names read from the whitelist provider; updateSleepWhitePower clears and refills it
     * only when the query returns a cursor, so a failed query keeps the previous list.
     */
    private static List<String> alarmAppNames = new ArrayList<>();
    /**
     * Power budget set in init as 70% of one hundredth of the battery capacity, clamped to
     * [powerFloor, threshold]; e.g. 3000 mAh gives 3000/100*70/100 = 21, 5000 mAh gives 35 and is
     * cut to 30, 2000 mAh gives 14 and is raised to 16.
     */
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private static double powerFloor = 16.0;
    private double lastPower;
    private long lastRealtime;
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
    /**
     * Package-private so other code in the package can post to it; all deferred work here is sent
     * as numeric message codes, and most paths assume it is non-null.
     */
    MonitorHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> packageFlags = new HashMap<>();
    private Map<String, Boolean> packageMarks = new HashMap<>();
    private Map<String, Boolean> packageChecks = new HashMap<>();
    private Map<String, Boolean> packageSwitches = new HashMap<>();
    private Map<String, Boolean> packageFilters = new HashMap<>();
    private final Map<String, Boolean> packageSettings = new HashMap<>();
    /**
     * Feature switches and power constants read throughout init, doWhich and noteScreenState;
     * public so it can be filled in from outside.
     */
    public AlarmConfig config = new AlarmConfig();
    /**
     * Default provider URI; init may replace it before registering the observer, and when both
     * replacements apply the later one (the !enabledByDefault case) wins.
     */
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final AlarmHelper controlHelper = new AlarmHelper();
    private final List<AppStats> appStatsList = new ArrayList<>();
    private final List<State.AppState> appStateList = new ArrayList<>();
    /**
     * Defaults to 20, drops to 15 when battery capacity exceeds 3800, and is published in the
     * persist.vivo.lowerPowerLevel property during init.
     */
    private int checkIntervalSec = 20;
    private List<PemCore.Record> coreRecords = new ArrayList<>();
    private ProcCpuTracker cpuTracker = null;
    /**
     * Becomes true only at the end of a successful init; init does nothing while it is true, and
     * an exception leaves it false so a later init can run again.
     */
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean checkPending = false;
    private SparseArray<Integer> uidLevels = null;
    /**
     * Reset to 0 whenever either malice update broadcast arrives.
     */
    private int killCount = 0;
    /**
     * Shared scratch buffer; updateSleepWhitePower empties it first and dumps it last, so it must
     * only be used from one thread at a time.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * True only after a connectivity change reports network type 1 (TYPE_WIFI) as connected; every
     * other connectivity change resets it to false.
     */
    private boolean idleFlag = false;
    private boolean netToggled = false;
    public boolean downloadMonitoring = false;
    /**
     * Factor copied into AlarmConfig.currentLevel when doWhich code 104 arrives with 1; any other
     * value restores 1.0.
     */
    private double psmLevel = 0.7;
    private boolean ccuEnabled = false;

    /**
     * Runnable posted to the handler so updateAbeConfig runs on the handler thread; a null id list
     * is used for the "update all" broadcast and a list from the intent for the per-id one. The
     * task passes itself as the second argument.
     */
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

    /**
     * Registered with the monitor's handler, so onChange is delivered on that handler's thread and
     * rereads the whole whitelist each time the provider reports a change.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateSleepWhitePower();
        }
    }

    /**
     * Per-app accumulation record tied to one State.AppState; init creates one for the state at
     * key 0, and doWhich code 136 reads uid and package name from its state.
     */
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

    /**
     * Per-app power settings attached to an app's extra info. In whiteFlags, bit 0x2 marks a
     * sleep-whitelisted app and is managed only by updateSleepWhitePower here.
     */
    public static class PowerConfig {
        /**
         * Shared by every app, and rewritten from the "abe_systemapp_maxpower" extra as
         * value/3600; e.g. 180 gives 0.05, and the default 0.028 equals about 100.8 per hour.
         */
        public static double POWER_FACTOR = 0.028;
        public double powerLimit = -1.0;
        public double screenOffPowerLimit = -1.0;
        public int whiteFlags = 0;
        public AppRecord record = null;
    }

    /**
     * Counters and thresholds for CPU-idle handling; toString is meant for log and dump output.
     */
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

    /**
     * Rebuilds the sleep-whitelist in two passes: first it strips bit 0x2 from every known app's
     * PowerConfig, then it sets the bit again for each package the provider returns. The query
     * runs before the strip, so when it returns null the old flags stay as they are.
     */
    private void updateSleepWhitePower() {
        String[] columns = new String[]{"pkgname"};
        Cursor cursor = null;
        try {
            logBuilder.setLength(0);
            cursor = PemCore.appContext.getContentResolver().query(speedUpWhitelistUri, columns, null, null, null);
            if (cursor != null) {
                alarmAppNames.clear();
                // Bit 0x2 of whiteFlags marks a sleep-whitelisted app
                for (StateBase.AppInfo info : StateBase.AS.values()) {
                    State.AppState as = (State.AppState) info;
                    if (as != null && as.info.extra.powerConfig != null) {
                        // 0xfffd clears the 0x2 bit and keeps only the low 16 bits of the
                        // remaining flags.
                        as.info.extra.powerConfig.whiteFlags = as.info.extra.powerConfig.whiteFlags & 0xfffd;
                        // The config is dropped only when no flag bits remain and its record is
                        // absent or has count above 2; e.g. whiteFlags 2 with record count 1
                        // becomes 0 and is kept because of the record, while count 3 would drop
                        // it.
                        if (as.info.extra.powerConfig.whiteFlags == 0 && (as.info.extra.powerConfig.record == null || as.info.extra.powerConfig.record.count > 2)) {
                            as.info.extra.powerConfig = null;
                        }
                    }
                }
                while (cursor.moveToNext()) {
                    // columns holds a single entry, so this inner loop reads column 0 once per
                    // row.
                    for (int i = 0; i < columns.length; i++) {
                        String pkgName = cursor.getString(i);
                        if (pkgName != null) {
                            alarmAppNames.add(pkgName);
                            State.PackageState packageState = PemUtils2.findAppState(pkgName);
                            if (packageState != null) {
                                if (packageState.app.info.extra.powerConfig == null) {
                                    // Apps without a PowerConfig get a fresh one, so every
                                    // whitelisted app ends this pass with bit 0x2 set.
                                    packageState.app.info.extra.powerConfig = new PowerConfig();
                                }
                                packageState.app.info.extra.powerConfig.whiteFlags = packageState.app.info.extra.powerConfig.whiteFlags | 2;
                                if (packageState.parent != null) {
                                    ((State.PackageState) packageState.parent).app.info.extra.powerConfig = packageState.app.info.extra.powerConfig;
                                }
                                if (PemCore.isAndroid9) {
                                    logBuilder.append(pkgName).append(" is sleep white app, uid = ").append(packageState.app.uid).append(", white = ").append(packageState.app.info.extra.powerConfig.whiteFlags).append("\n");
                                }
                            }
                        }
                    }
                }
            } else if (PemCore.isAndroid9) {
                logBuilder.append("updateSleepWhitePower, no data exists ! ").append("\n");
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "updateSleepWhitePower error:", e);
        } finally {
            // Closed in finally so the cursor is released even when the query or a row read
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the catch as well, so a failed read still dumps whatever the buffer collected
        // before the error.
        if (PemCore.isAndroid9) {
            PemUtils2.instance2.appendDump(logBuilder, "PowerMonitor");
        }
    }

    /**
     * Only when quick frozen is enabled: removing pending message 40 before re-sending makes
     * repeated calls restart a single 10 s delay instead of stacking several messages.
     */
    private void scheduleCheckMessage() {
        if (config.quickFrozenEnable) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeMessages(40);
                this.handler.sendEmptyMessageDelayed(40, 10000);
            }
        }
    }

    /**
     * Runs the one-time setup; every step sits in one try block, so a failure anywhere skips the
     * rest, posts message 0 after 30 s and leaves enabled false.
     */
    private void init() {
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        if (!this.enabled) {
            State.PackageState packageState = PemUtils2.findAppState("com.vivo.hybrid");
            StateBase.AppInfo appInfo = packageState == null ? null : packageState.app;
            if (appInfo != null) {
                // Remembers the uid of the "com.vivo.hybrid" package when its state is known;
                // otherwise State.VIVOHYBRID_UID is left unchanged.
                State.VIVOHYBRID_UID = appInfo.uid;
            }
            try {
                if (this.wakeLock == null) {
                    // Level 1 is PowerManager.PARTIAL_WAKE_LOCK; the lock is only created when
                    // missing, so a retry after a failed init reuses it.
                    this.wakeLock = ((PowerManager) PemCore.appContext.getSystemService("power")).newWakeLock(1, "PowerMonitor");
                }
                AlarmControl.init();
                if (this.currentState == null) {
                    // Falls back to the app state stored under key 0 in StateBase.AS, and the
                    // AppStats that follows wraps that same state object.
                    this.currentState = (State.AppState) StateBase.AS.get(0);
                }
                if (this.currentStats == null) {
                    this.currentStats = new AppStats(this.currentState);
                }
                this.controlHelper.prepare();
                // Message 12 goes out at once when StateBase.WALL_UID is already positive,
                // otherwise after a 30 s delay.
                this.handler.sendEmptyMessageDelayed(12, StateBase.WALL_UID > 0 ? 0 : 30000);
                AlarmFacade.setDailyAlarm(true, 9529, this, 0);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setCbgAlarm for init");
                }
                // cpuTracker starts out null and nothing shown here assigns it, so it must be set
                // before init runs or this call throws and init is retried.
                this.cpuTracker.start();
                ContentResolver resolver = PemCore.appContext.getContentResolver();
                // The observer and its URI are set up once; because the URI is chosen inside this
                // block, a later change to the SDK or the default flag has no effect after
                // registration.
                if (this.settingsObserver == null) {
                    this.settingsObserver = new SettingsObserver(this.handler);
                    if (PemCore.sdkVersion >= 24) {
                        this.speedUpWhitelistUri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
                    }
                    if (!PemCore.enabledByDefault) {
                        this.speedUpWhitelistUri = Uri.parse("content://com.android.launcher.speedup.provider/speedupwhitelist");
                    }
                    // The second argument true also delivers changes for descendant URIs of the
                    // whitelist URI.
                    resolver.registerContentObserver(this.speedUpWhitelistUri, true, this.settingsObserver);
                }
                if (this.config.rmsEnable) {
                    connectRms(0);
                }
                // Reads the whitelist right away instead of waiting for the first change
                // notification, so flags are correct from startup.
                updateSleepWhitePower();
                checkNetwork();
                // PowerProfile reports capacity in mAh; the budget derived from it is stored in
                // the static field, so every instance shares it.
                double battCapacity = new PowerProfile(PemCore.appContext).getAveragePower("battery.capacity");
                accumulatedPower = ((battCapacity / 100.0d) * 70.0d) / 100.0d;
                accumulatedPower = Math.max(powerFloor, accumulatedPower);
                accumulatedPower = Math.min(threshold, accumulatedPower);
                // Large batteries (above 3800 mAh) use the shorter 15 s interval before it is
                // published.
                if (battCapacity > 3800.0d) {
                    this.checkIntervalSec = 15;
                }
                SystemProperties.set("persist.vivo.lowerPowerLevel", String.valueOf(this.checkIntervalSec));
                FrozenMonitor.getInstance().setEnable(this.config.frozenLevel > 0);
                if (this.config.compressEnable) {
                    ProcessCompressor.getInstance().start();
                }
                // Message 21 carries reportEnable as 1 or 0 in its second int argument and is sent
                // after 5 s.
                this.handler.sendMessageDelayed(this.handler.obtainMessage(21, 0, this.config.reportEnable ? 1 : 0), 5000);
                this.handler.sendEmptyMessage(23);
                this.handler.sendEmptyMessageDelayed(27, 50);
                this.handler.sendEmptyMessageDelayed(28, 100);
                postDelayedCheck();
                // The quick-frozen burst is queued only when the screen is off at init time; each
                // message fires 1 s later, and message 35 carries the Integer 3 as its object.
                if (this.config.quickFrozenEnable && !PemCore.screenOn) {
                    FrozenMonitor.getInstance().setQuickFrozenEnable(true, this.config.quickFrozenMode);
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(35, Integer.valueOf(3)), 1000);
                    this.handler.sendEmptyMessageDelayed(38, 1000);
                    this.handler.sendEmptyMessageDelayed(40, 1000);
                    this.handler.sendEmptyMessageDelayed(41, 1000);
                    this.handler.sendEmptyMessageDelayed(42, 1000);
                    this.handler.sendEmptyMessageDelayed(43, 1000);
                    this.handler.sendEmptyMessageDelayed(48, 1000);
                    this.handler.sendEmptyMessageDelayed(49, 1000);
                    this.handler.sendEmptyMessageDelayed(50, 1000);
                    this.handler.sendEmptyMessageDelayed(51, 1000);
                }
                if (this.config.enableGms) {
                    BaseMonitor m = MonitorRegistry.monitors.get("gms");
                    if (m != null) {
                        m.doWhich(115, null, this);
                    }
                }
                // Set only after all setup has been queued, so callbacks that check enabled stay
                // idle until this point.
                this.enabled = true;
                // Uses this process's own uid with a zero time value when download monitoring was
                // turned on before init.
                if (this.downloadMonitoring) {
                    noteRmsFreezeState(android.os.Process.myUid(), 0L);
                }
                if (PemCore.isAndroid9) {
                    String str = "PowerMonitor";
                    StringBuilder sb = new StringBuilder();
                    sb.append("init PPP CP = ");
                    // The factors are stored per second; multiplying by 3600 logs them per hour,
                    // e.g. 0.028 logs as 100.8.
                    sb.append(AlarmConfig.powerLevels[0].factor * 3600.0d);
                    sb.append(", PCP = ");
                    sb.append(AlarmConfig.powerLevels[1].factor * 3600.0d);
                    sb.append(", SCP = ");
                    sb.append(AlarmConfig.powerLevels[5].factor * 3600.0d);
                    sb.append(", SPCP = ");
                    sb.append(AlarmConfig.powerLevels[6].factor * 3600.0d);
                    sb.append(", HP = ");
                    sb.append(AlarmConfig.powerLevels[2].factor * 3600.0d);
                    sb.append(", PHP = ");
                    sb.append(AlarmConfig.powerLevels[3].factor * 3600.0d);
                    sb.append(", FP = ");
                    sb.append(AlarmConfig.powerLevels[4].factor * 3600.0d);
                    sb.append(" battCapacity: ");
                    sb.append(battCapacity);
                    VLog.v(str, sb.toString());
                }
                if (PemCore.isAndroid9) {
                    String str2 = "PowerMonitor";
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("init POWER_CPU = ");
                    sb2.append(this.config.powerCpu);
                    sb2.append(", POWER_WAKE = ");
                    sb2.append(this.config.powerWake);
                    sb2.append(", POWER_MOBILE = ");
                    sb2.append(this.config.powerMobile);
                    sb2.append(", POWER_WIFI = ");
                    sb2.append(this.config.powerWifi);
                    sb2.append(", POWER_GPS = ");
                    sb2.append(this.config.powerGps);
                    sb2.append(", POWER_AUDIO = ");
                    sb2.append(this.config.powerAudio);
                    sb2.append(", AlarmType = ");
                    sb2.append(this.config.alarmType);
                    sb2.append(", enableGMS: ");
                    sb2.append(this.config.enableGms);
                    VLog.v(str2, sb2.toString());
                }
                if (PemCore.isAndroid9) {
                    String str3 = "PowerMonitor";
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("init GAMEHANGPOWER = ");
                    sb3.append(this.config.gameHangPower);
                    VLog.v(str3, sb3.toString());
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "PowerMonitor init OK, mCompressEnable: " + this.config.compressEnable);
                }
            } catch (Exception e) {
                this.handler.sendEmptyMessageDelayed(0, 30000L);
                VLog.e("PowerMonitor", "PowerMonitor init error:", e);
            }
        }
    }

    @Override
    public boolean doWhich(int arg1, Object arg2, Object arg3) {
        if (arg3 == null) {
            return false;
        }
        switch (arg1) {
            case 4:
                return getBgPower((Parcel) arg2, (Parcel) arg3);
            case 17:
                // Both arguments are unboxed as Integer here; a value of another type throws
                // ClassCastException out to the caller.
                return setAppTimer(((Integer) arg2).intValue(), ((Integer) arg3).intValue());
            case 18:
                return noteSendActivityExt(((Integer) arg2).intValue(), ((Integer) arg3).intValue());
            case 102:
                return setKillUid((Parcel) arg2, (Parcel) arg3);
            case 103:
                if (this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(18, 0, 0, arg3));
                }
                break;
            case 104:
                // Power-saving toggle: 1 applies psmLevel (0.7) to the current level factor, any
                // other value restores 1.0.
                if (((Integer) arg3).intValue() == 1) {
                    this.ccuEnabled = true;
                    AlarmConfig.currentLevel.factor = this.psmLevel;
                } else {
                    this.ccuEnabled = false;
                    AlarmConfig.currentLevel.factor = 1.0d;
                }
                if (PemCore.isAndroid9) {
                    String str = "PowerMonitor";
                    StringBuilder sb = new StringBuilder();
                    sb.append("notePsmState in PowerMonitor arg = ");
                    sb.append(arg3);
                    sb.append(",mConfig.mCurrentLevel.value= ");
                    sb.append(AlarmConfig.currentLevel.factor);
                    VLog.d(str, sb.toString());
                }
                break;
            case 106:
                return handleSetNoKillApp((Parcel) arg2, (Parcel) arg3);
            case 114: {
                // While PemCore.locked, code 114 proceeds only on battery power; otherwise it
                // proceeds only when enableGms is set.
                if (PemCore.locked) {
                    if (!StateBase.BATTERY) {
                        return false;
                    }
                } else if (!this.config.enableGms) {
                    return false;
                }
                State.AppState as = (State.AppState) arg3;
                // Clearing gmsPending after queueing means repeated calls send just one message 24
                // (after 2 s) until the flag is set again elsewhere.
                if (as != null && as.gmsPending && this.handler != null) {
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(24, 0, 0, arg3), 2000);
                    as.gmsPending = false;
                }
                break;
            }
            case 125: {
                ArrayList list = (ArrayList) arg3;
                if (list != null && list.size() > 0 && this.handler != null) {
                    // Empty or null lists are ignored; otherwise message 26 is sent after 10 s,
                    // with arg2 passed as its first int argument.
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(26, ((Integer) arg2).intValue(), 0, list), 10000);
                }
                break;
            }
            case 134: {
                State.AppState as = (State.AppState) arg3;
                if (as != null && this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(33, as));
                }
                break;
            }
            case 135:
                if (this.config.quickFrozenEnable && (arg3 instanceof ArrayList)) {
                    FrozenMonitor.getInstance().setBinderProxyList((ArrayList) arg3);
                }
                break;
            case 136:
                if (arg3 instanceof AppStats) {
                    if (this.handler != null) {
                        // Uses the stats' owning state, so message 44 carries that state's uid and
                        // package name.
                        StateBase.AppInfo appInfo = ((AppStats) arg3).state;
                        this.handler.sendMessage(this.handler.obtainMessage(44, appInfo.uid, 0, appInfo.packageName));
                    }
                }
                break;
            case 138:
                // Message 47 is sent when quick frozen is off, or when arg3 is Boolean true; any
                // non-Boolean arg3 counts as false.
                boolean noEvent = arg3 instanceof Boolean ? ((Boolean) arg3).booleanValue() : false;
                if (!this.config.quickFrozenEnable || noEvent) {
                    if (this.handler != null) {
                        this.handler.sendEmptyMessage(47);
                    }
                }
                break;
            case 139:
                scheduleMessage35();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public String[] getBroadcastActions(int signal) {
        return new String[]{"android.intent.action.TIME_SET", "com.vivo.abe.malice.update.all", "com.vivo.abe.malice.update.id", "android.net.conn.CONNECTIVITY_CHANGE", "vivo.app.action.POLICY_MANAGER_STATE_CHANGED"};
    }

    @Override
    public void noteBatteryState() {
        // Ignored until init has finished and whenever State.VS_VERSION is set; message 5 is sent
        // on battery power and message 4 otherwise.
        if (this.enabled && !State.VS_VERSION) {
            if (StateBase.BATTERY) {
                this.handler.sendEmptyMessage(5);
            } else {
                this.handler.sendEmptyMessage(4);
            }
        }
    }

    @Override
    public void noteBroadcast(String action, Intent intent) {
        int networkType;
        if ("android.intent.action.TIME_SET".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "noteTimeChanged");
            }
            if (this.enabled) {
                this.handler.sendEmptyMessage(16);
            }
        } else if ("com.vivo.abe.malice.update.all".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "broadcast com.vivo.abe.malice.update.all");
            }
            // A full update resets the kill counter and drops any pending message 34, so the
            // broadcast's config replaces the queued self-request.
            this.killCount = 0;
            if (this.handler.hasMessages(34)) {
                this.handler.removeMessages(34);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "get broadcast so remove MSG_GET_ABECONFIG_SELF ");
                }
            }
            this.handler.post(new AppKillTask(null));
            // A missing extra defaults to -1, so only a positive value updates POWER_FACTOR; e.g.
            // 72 becomes 72/3600 = 0.02.
            double whitePower = (double) intent.getIntExtra("abe_systemapp_maxpower", -1);
            if (whitePower > 0.0d) {
                PowerConfig.POWER_FACTOR = whitePower / 3600.0d;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "broadcast whitePower = " + whitePower);
                }
            }
        } else if ("com.vivo.abe.malice.update.id".equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "broadcast com.vivo.abe.malice.update.id");
            }
            this.killCount = 0;
            // Same handling as the full update, but the task carries the uid list from the
            // "abe_malice_id_list" extra and message 34 is left in place.
            this.handler.post(new AppKillTask(intent.getIntegerArrayListExtra("abe_malice_id_list")));
            double whitePower2 = (double) intent.getIntExtra("abe_systemapp_maxpower", -1);
            if (whitePower2 > 0.0d) {
                PowerConfig.POWER_FACTOR = whitePower2 / 3600.0d;
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "broadcast whitePower = " + whitePower2);
                }
            }
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            networkType = intent.getIntExtra("networkType", -1);
            this.idleFlag = false;
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtra("networkInfo", null);
            // Type 1 is ConnectivityManager.TYPE_WIFI; a connected Wi-Fi network sets idleFlag and
            // clears netToggled.
            if (networkType == 1 && networkInfo != null && networkInfo.isConnected()) {
                this.idleFlag = true;
                this.netToggled = false;
            }
            // A broadcast without networkInfo is treated as connected.
            if (networkInfo == null || networkInfo.isConnected()) {
                StateBase.CONNECT_NETWORK = true;
            } else {
                StateBase.CONNECT_NETWORK = false;
            }
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "the current available network is " + StateBase.CONNECT_NETWORK + ", the available wifi is  " + this.idleFlag);
            }
        } else if ("vivo.app.action.POLICY_MANAGER_STATE_CHANGED".equals(action)) {
            // Policy-manager changes are acted on only in customized builds.
            if (PemCore.customized) {
                this.handler.sendEmptyMessage(32);
            }
        }
    }

    @Override
    public void noteScreenState() {
        // Screen on and screen off each swap in a new DoubleValue at powerLevels[4] and cancel
        // alarm 9530; only screen off schedules it again.
        if (StateBase.SCREEN) {
            this.screenOn = true;
            AlarmConfig.powerLevels[4] = new DoubleValue(this.config.ffPowerScreenOn);
            AlarmFacade.cancelAlarm(3, 9530, this);
            this.handler.sendEmptyMessage(45);
            if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "SCREEN ON, change the ffpower to " + this.config.ffPowerScreenOn);
            }
        } else {
            AlarmConfig.powerLevels[4] = new DoubleValue(this.config.ffPowerScreenOff);
            AlarmFacade.cancelAlarm(3, 9530, this);
            scheduleAlarm(9530);
            this.handler.sendEmptyMessage(46);
            if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "SCREEN OFF, change the ffpower to " + this.config.ffPowerScreenOff);
            }
        }
        // The tracker refresh and message 7 wait for init, because cpuTracker is started there and
        // the handler work expects setup to be done.
        if (this.enabled) {
            this.cpuTracker.refresh();
            this.handler.sendEmptyMessage(7);
        }
    }

}
