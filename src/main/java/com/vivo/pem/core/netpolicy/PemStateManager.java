/*
 * Keeps the process-wide registry of per-uid AppState and per-package PackageState objects for the
 * power module, and performs its one-time environment setup. initPemEnvironment reads system
 * properties and binder services into PemCore and PemUtils2 statics, builds the root (uid 0) and
 * system (uid 1000) package states, then starts the kernel event parser, alarm control and sensor
 * map. obtainPkgState and obtainAppState create and register entries in StateBase.AS and pkgMap,
 * handling clone uids above 1000000 and same-named packages under distant uids; removePkgState
 * undoes that registration. Other helpers read CPU time from /proc, locate thermal sensor files,
 * filter XML config elements by device attributes, and answer parcel queries about game packages.
 */
package com.vivo.pem.core.netpolicy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.app.IBatteryStats;
import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.EventSink;
import com.vivo.pem.core.ListCallback;
import com.vivo.pem.core.PemListProvider;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateListener;
import com.vivo.pem.core.alarm.AlarmControl;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.hide.io.KernelEventParser;
import com.vivo.pem.core.hide.io.PemProvider;
import com.vivo.pem.core.hide.io.PemStateObserver;
import com.vivo.pem.core.category.ConfigManager;
import com.vivo.pem.core.category.ConfigProvider;
import com.vivo.services.daemon.VivoDmServiceProxy;
import com.vivo.vgc.VgcSdkManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class PemStateManager {
    public static StateListener stateListener;
    public static EventSink eventSink;
    public static ListCallback listCallback;
    public static PemListProvider nameProvider;
    public static long smallThresholdBytes = 102400L;
    public static long largeThresholdBytes = 31457280L;
    public static boolean statusFlag;
    /**
     * Set only as the last step of a fully successful initPemEnvironment, so any early false
     * return leaves it clear and the next call runs the whole sequence again, reusing service
     * handles that were already filled.
     */
    private static boolean initialized;
    /**
     * Created and started on the first getNetControlLooper call and then reused for the life of
     * the process.
     */
    private static HandlerThread netControlThread;
    private static byte[] readBuffer = new byte[256];
    /**
     * Output buffer for Process.readProcFile in getUidCpuTime; pkgStatValues and totalStatValues
     * serve getPkgCpuTime and getTotalCpuTime. These buffers are shared across calls, which is why
     * those three methods are synchronized on the class.
     */
    private static final long[] pidStatValues = new long[2];
    private static final long[] pkgStatValues = new long[2];
    private static final long[] totalStatValues = new long[3];
    public static int stateIndex = -1;
    /**
     * Package name to the PackageState most recently registered by dealPkgMap, across all uids;
     * packages created for a clone uid are never added.
     */
    private static final Map<String, State.PackageState> pkgMap = new ConcurrentHashMap<>();
    /**
     * Key is the package name cut at the index from PemStateObserver.findChannelSuffixIndex; the
     * value lists every registered package sharing that prefix and is kept in step with pkgMap by
     * dealPkgMap and removePkgState.
     */
    private static final Map<String, List<State.PackageState>> multiChannelPkgMap = new ConcurrentHashMap<>();
    /**
     * Per-package records for uids below 10000, created by getAppCacheByName; otherAppCache holds
     * those for higher uids, created by getOrCreateOtherApp.
     */
    private static final Map<String, ModuleRegistry.ProcessRecord> systemAppCache = new ConcurrentHashMap<>();
    private static final Map<String, ModuleRegistry.ProcessRecord> otherAppCache = new ConcurrentHashMap<>();
    /**
     * Aggregate records that getAppCacheForUid hands back when a package has no record of its own.
     */
    public static ModuleRegistry.ProcessRecord allSystemRecord = new ModuleRegistry.ProcessRecord("all.system");
    public static ModuleRegistry.ProcessRecord allOtherRecord = new ModuleRegistry.ProcessRecord("all.other");
    /**
     * Sensor handle to sensor type, filled by initSensorMap.
     */
    public static SparseArray<Integer> sensorTypes = new SparseArray<>();
    private static final int[] PROC_PAIR_FORMAT = new int[]{32, 4640};
    /**
     * Format passed to Process.readProcFile for /proc/stat; it yields three longs, matching the
     * length of totalStatValues.
     */
    private static final int[] PROC_STAT_FORMAT = new int[]{288, 8224, 8224, 8224};
    /**
     * Format for /proc/<pid>/stat reads; it yields two longs, matching pidStatValues and
     * pkgStatValues, which the callers add together.
     */
    private static final int[] PID_STAT_FORMAT = new int[]{32, 544, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 8224, 8224};

    /**
     * Never returns null and never creates an entry: a uid below 10000 searches systemAppCache and
     * falls back to allSystemRecord, any other uid searches otherAppCache and falls back to
     * allOtherRecord. For example, uid 1000 with an uncached name yields allSystemRecord even if
     * otherAppCache holds that name.
     */
    public static ModuleRegistry.ProcessRecord getAppCacheForUid(String pkg, int uid) {
        ModuleRegistry.ProcessRecord value;
        if (uid < 10000) {
            value = systemAppCache.get(pkg);
            if (value == null) {
                return allSystemRecord;
            }
        } else {
            value = otherAppCache.get(pkg);
            if (value == null) {
                value = allOtherRecord;
            }
        }
        return value;
    }

    /**
     * Creates the record on first use; getAppCacheForUid then finds it for uids of 10000 and up,
     * while uids below 10000 never see it.
     */
    public static ModuleRegistry.ProcessRecord getOrCreateOtherApp(String pkg) {
        ModuleRegistry.ProcessRecord cav = otherAppCache.get(pkg);
        if (cav == null) {
            cav = new ModuleRegistry.ProcessRecord(pkg);
            otherAppCache.put(pkg, cav);
        }
        return cav;
    }

    /**
     * Returns a new list so the caller can iterate while dealPkgMap and removePkgState change the
     * stored one; yields null rather than an empty list when the prefix is unknown or its list has
     * emptied.
     */
    public static List<State.PackageState> getMultiChannelPkgs(String pkg) {
        List<State.PackageState> list = multiChannelPkgMap.get(pkg);
        return (list == null || list.size() <= 0) ? null : new ArrayList<>(list);
    }

    /**
     * Fills sensorTypes from every sensor the service reports (type -1 asks for all types); a
     * repeated handle keeps the type of the last sensor seen. A null service or list leaves the
     * map as it was.
     */
    public static void initSensorMap() {
        SensorManager sensorManager = (SensorManager) PemCore.appContext.getSystemService("sensor");
        if (sensorManager == null) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "initSenserMap fail, because sensorManager is null!");
            }
            return;
        }
        List<Sensor> sensors = sensorManager.getSensorList(-1);
        if (sensors == null) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "initSenserMap fail, because sensors is null!");
            }
            return;
        }
        int size = sensors.size();
        for (int i = 0; i < size; i++) {
            Sensor sensor = sensors.get(i);
            if (sensor != null) {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "initSenserMap type = " + sensor.getType() + ", handle = " + sensor.getHandle() + ", name = " + sensor.getName());
                }
                sensorTypes.put(sensor.getHandle(), sensor.getType());
            }
        }
    }

    /**
     * Returns true at once after one success. Returns false when a required batterystats or daemon
     * handle cannot be obtained, or when the root and system package states cannot be built; the
     * later steps such as preferences, the kernel parser and alarm control then do not run. The
     * property and settings reads at the top run again on each retry.
     */
    public static boolean initPemEnvironment() {
        if (initialized) {
            return true;
        }
        PemCore.audioManager = new AudioManager(PemCore.appContext);
        // A release string of exactly "Q" is treated as API 29; every other build uses SDK_INT.
        PemCore.sdkVersion = Build.VERSION.RELEASE.equals("Q") ? 29 : Build.VERSION.SDK_INT;
        PemCore.deviceType = SystemProperties.get("ro.vivo.product.model", "PD");
        PemCore.productVersion = SystemProperties.get("ro.vivo.product.version", "0.0.0.0");
        PemCore.romVersion = SystemProperties.get("ro.vivo.rom.version", "rom");
        PemUtils2.configName = SystemProperties.get("ro.vivo.product.series", "VIVO");
        // Parsed with Long.valueOf, so a non-numeric build date throws out of this method before
        // initialized is set.
        PemCore.lastUpdateTime = Long.valueOf(SystemProperties.get("ro.build.date.utc", "0"));
        PemCore.platform = SystemProperties.get("ro.vivo.product.platform", "common");
        // dozeMode holds when the entry property contains "RW"; in that case the pem_htp_level
        // system setting is forced to 0 on each call that reaches here.
        PemCore.dozeMode = SystemProperties.get("ro.vivo.op.entry", "FULL_SC").contains("RW");
        if (PemCore.dozeMode) {
            Settings.System.putInt(PemCore.appContext.getContentResolver(), "pem_htp_level", 0);
        }
        PemCore.operatorCust = SystemProperties.get("ro.product.customize.bbk", "N");
        String hardwares = SystemProperties.get("ro.hardware", "unknow");
        PemCore.factoryMode = "yes".equals(SystemProperties.get("persist.sys.factory.mode", "no"));
        PemCore.bspTestMode = "yes".equals(SystemProperties.get("persist.vivo.bsptest_mode", "no"));
        PemCore.patternFlags = PemCore.getPatternFlags();
        // platformProvider is assigned here only when ro.hardware was read; a value starting with
        // "mt" wins over the later checks, so a hardware string that starts with "mt" and also
        // contains "qcom" is reported as mediatek.
        if (!hardwares.equals("unknow")) {
            if (hardwares.startsWith("mt")) {
                PemCore.platformProvider = "mediatek";
            } else if (hardwares.contains("qcom")) {
                PemCore.platformProvider = "qualcomm";
            } else if (hardwares.contains("exynos") || hardwares.contains("s5e9815")) {
                PemCore.platformProvider = "samsung";
            } else {
                PemCore.platformProvider = "unknow";
            }
        }
        // The solution property is consulted only while platformProvider holds "unknow" at this point.
        // Its "qcom" and "mtk" values are normalised to the same provider names.
        if ("unknow".equals(PemCore.platformProvider)) {
            PemCore.platformProvider = SystemProperties.get("ro.vivo.product.solution", "unknow").toLowerCase();
            if (PemCore.platformProvider.contains("qcom")) {
                PemCore.platformProvider = "qualcomm";
            }
            if (PemCore.platformProvider.contains("mtk")) {
                PemCore.platformProvider = "mediatek";
            }
        }
        PemUtils2.configText = SystemProperties.get("ro.vendor.vivo.board_version", "unknow");
        // counter becomes 1 only for a known board version whose first character is '0', e.g. "0A"
        // but not "1A" or "unknow".
        if (!("unknow".equals(PemUtils2.configText) || '0' != PemUtils2.configText.charAt(0))) {
            PemUtils2.counter = 1;
        }
        PemCore.versionCode = PemCore.appContext.getApplicationInfo().versionCode;
        // indexOf must be greater than 0, so "F_EX" has to appear after the first character:
        // "PD1F_EX" sets registered, "F_EXPD1" does not.
        PemCore.registered = PemCore.deviceType.indexOf("F_EX") > 0;
        try {
            // getDeclaredMethod throws NoSuchMethodException rather than returning null when the
            // method is absent, and the catch below turns that into a false return.
            if (IBatteryStats.Stub.class.getDeclaredMethod("asInterface", IBinder.class) == null) {
                VLog.e("pem", "can not find asInterface in IBatteryStats.Stub");
                return false;
            }
            // Each handle is fetched only while still null, so a retry after a partial failure
            // keeps whatever an earlier call obtained.
            if (PemCore.batteryStatsBinder == null) {
                PemCore.batteryStatsBinder = ServiceManager.getService("batterystats");
            }
            if (PemCore.batteryStatsService == null) {
                PemCore.batteryStatsService = IBatteryStats.Stub.asInterface(PemCore.batteryStatsBinder);
            }
            if (PemCore.getNetworkStateMethod == null) {
                PemCore.getNetworkStateMethod = ReflectUtils.findMethod(IBatteryStats.class, "notePem", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
            }
            if (PemCore.dmServiceProxy == null) {
                PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
            }
            // All four handles are required; if any is null the method stops here, before the
            // package states or preferences exist.
            if (PemCore.batteryStatsBinder == null || PemCore.batteryStatsService == null || PemCore.getNetworkStateMethod == null || PemCore.dmServiceProxy == null) {
                VLog.v("pem", "mBatteryStatsServiceIBinder = " + PemCore.batteryStatsBinder + "mBatteryInfo = " + PemCore.batteryStatsService + ",  mNotePemMethod = " + PemCore.getNetworkStateMethod + ", VDS = " + PemCore.dmServiceProxy);
                return false;
            }
        } catch (Exception e3) {
            VLog.v("pem", "prepare, get Service error:", e3);
            return false;
        }
        // These lookups are optional: a failure is only logged and initialization continues.
        // getStatisticsStream is looked up only above API 30.
        try {
            if (PemCore.sdkVersion > 30 && PemCore.getStatisticsStreamMethod == null) {
                PemCore.getStatisticsStreamMethod = ReflectUtils.findMethod(IBatteryStats.class, "getStatisticsStream", new Class[]{Boolean.TYPE});
            }
            if (PemCore.setPemFlagMethod == null) {
                PemCore.setPemFlagMethod = ReflectUtils.findMethod(IBatteryStats.class, "notePemLong", new Class[]{Integer.TYPE, Integer.TYPE, Long.TYPE});
            }
            if (IDeviceIdleController.Stub.class.getDeclaredMethod("asInterface", IBinder.class) != null && PemUtils2.deviceIdleController == null) {
                PemUtils2.deviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
            }
        } catch (Exception e) {
            VLog.d("pem", "falied to get method:", e);
        }
        try {
            Context context = PemCore.appContext;
            PemUtils2.devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
            PemUtils2.userManager = (UserManager) PemCore.appContext.getSystemService("user");
            // customized is true only when getCustomType returns a positive number. If the method
            // cannot be found, customized keeps its previous value.
            if (PemUtils2.devicePolicyManager != null && PemUtils2.userManager != null) {
                Method method = ReflectUtils.findMethod(ReflectUtils.classForName("android.app.admin.DevicePolicyManager"), "getCustomType", null);
                if (method != null) {
                    PemCore.customized = ((Integer) ReflectUtils.invokeMethod(PemUtils2.devicePolicyManager, method)).intValue() > 0;
                }
            } else {
                PemCore.customized = false;
                VLog.d("pem", "mDpm is null = " + (PemUtils2.devicePolicyManager == null) + " , mUserManager is null " + (PemUtils2.userManager == null));
            }
            VLog.d("pem", "Global.customized = " + PemCore.customized);
        } catch (Exception e2) {
            VLog.e("pem", "Init VIVO_CUSTOM error", e2);
        }
        // The default "0" has length 1, so killEnabled needs a property value of at least two
        // characters.
        PemCore.killEnabled = SystemProperties.get("persist.vivo.vivo_daemon", "0").length() > 1;
        PemCore.tag = Build.MODEL;
        // Boot time in wall-clock milliseconds is the current time minus time since boot, e.g.
        // 1,000,000 ms now and 400,000 ms since boot give 600,000.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        Date date = new Date(bootTime);
        PemCore.bootDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(date);
        // Any positive parole value turns screenOn on, while quickapp must equal exactly 1, so a
        // value of 2 leaves noteQuickApp false.
        PemCore.screenOn = SystemProperties.getInt("persist.sys.pem.parole", 0) > 0;
        PemCore.noteQuickApp = SystemProperties.getInt("persist.sys.pem.quickapp", 0) == 1;
        PemCore.sdx50m = SystemProperties.getInt("ro.boot.sdx50m", 0) > 0;
        if ("yes".equals(SystemProperties.get("ro.vivo.product.overseas", "no"))) {
            PemCore.overseas = true;
        }
        // Lowercased here, so paneltype items in isConfig must be lowercase to match.
        PemCore.panelType = SystemProperties.get("persist.vivo.phone.panel_type", "unkown").toLowerCase();
        PemUtils2.configValue = SystemProperties.getInt("persist.vivo.phone.panel_max_nit", -1);
        // Both counters start at the panel's maximum frame rate, 60 when the property is unset.
        PemCore.minCount = PemCore.maxCount = SystemProperties.getInt("persist.vivo.phone.fps_max", 60);
        // Keeps the existing StateBase.BRIGHTNESS value as the default when the setting is absent.
        StateBase.BRIGHTNESS = Settings.System.getInt(PemCore.appContext.getContentResolver(), "screen_brightness", StateBase.BRIGHTNESS);
        PemCore.sensorInfo = SystemProperties.getInt("persist.sys.als_ps_sensor_info", -1);
        // getOsName falls back to "Funtouch" when neither the reflective call nor the property
        // supplies a name, so enabledByDefault is true in that case too.
        PemCore.enabledByDefault = getOsName().equals("Funtouch");
        PemCore.osVersion = getOsVersion();
        VLog.v("pem", "init HAS_NOTE_QUICK_APP = " + PemCore.noteQuickApp);
        if (PemCore.killEnabled) {
            initKeys();
        }
        VLog.v("pem", "MODEL = " + PemCore.deviceType + ", ROM = " + PemCore.romVersion + ", OS_VERSION = " + PemCore.osVersion + ", UTC = " + PemCore.lastUpdateTime + ", VERSION_CODE = " + PemCore.versionCode + ", VERSION = " + PemCore.productVersion + ", SDK = " + PemCore.sdkVersion + ", PLATFORM = " + PemCore.platform + ",PLAT_PROVIDER = " + PemCore.platformProvider + ", F_EX = " + PemCore.registered + ", customized = " + PemCore.customized + ", TEST: " + PemCore.screenOn + ",panelType: " + PemCore.panelType + ",Fps_max: " + PemCore.maxCount + ",OpEntry = " + PemCore.dozeMode + ", FACTORY_MODE = " + PemCore.factoryMode + ", BSPTEST_MODE = " + PemCore.bspTestMode + ", OperatorCust = " + PemCore.operatorCust + ", senVer: " + PemCore.sensorInfo);
        // PemCore.isAndroid9 is the verbose-log switch used throughout this class: it comes from
        // persist.sys.log.ctrl and is then forced on whenever persist.sys.pem.log holds anything
        // other than "0" or "false". PemProvider.debugLogEnabled mirrors the final value.
        if ("yes".equals(SystemProperties.get("persist.sys.log.ctrl", "no"))) {
            PemCore.isAndroid9 = true;
        } else {
            PemCore.isAndroid9 = false;
        }
        String str = SystemProperties.get("persist.sys.pem.log", "0");
        if ("0".equals(str) || "false".equals(str)) {
            PemCore.pemEnabled = false;
        } else {
            PemCore.isAndroid9 = true;
            PemCore.pemEnabled = true;
        }
        if (PemCore.isAndroid9) {
            PemProvider.debugLogEnabled = true;
        } else {
            PemProvider.debugLogEnabled = false;
        }
        VLog.v("pem", "init ADBLOG_ON = " + PemCore.isAndroid9 + ", DEVELOP_MODE = " + PemCore.pemEnabled);
        new ModuleRegistry().onInit();
        if (StateBase.AS == null) {
            StateBase.AS = new ConcurrentHashMap<>();
        }
        // The root package uses uid 0 and the name "root"; its AppState becomes PSTATE, which
        // INPUT_METHOD_APP falls back to below.
        if (State.PPKG == null) {
            State.PPKG = obtainPkgState(0, "root", false, null);
            State.PackageState rootPkg = State.PPKG;
            if (rootPkg == null) {
                return false;
            }
            State.PSTATE = rootPkg.appState;
            State.PPKG.isSystem = false;
        }
        // Both "android" and "native" are obtained under uid 1000, so they land in the same
        // AppState, which becomes CSTATE. The second attempt covers a null from the first, which
        // obtainAppState can return once its insert retries run out.
        if (State.CPKG == null) {
            State.CPKG = obtainPkgState(1000, "android", false, null);
            if (State.CPKG == null) {
                State.CPKG = obtainPkgState(1000, "android", false, null);
            }
            if (State.CPKG == null) {
                return false;
            }
            StateBase.PackageState nativePkg = obtainPkgState(1000, "native", false, null);
            if (nativePkg == null) {
                return false;
            }
            nativePkg.isSystem = false;
            State.CSTATE = State.CPKG.appState;
        }
        if (State.CPKG == null) {
            return false;
        }
        // With no input method recorded yet, INPUT_METHOD_APP points at the root package's state.
        if (State.INPUT_METHOD_APP == null) {
            State.INPUT_METHOD_APP = State.PSTATE;
        }
        if (StateBase.AS == null || State.PSTATE == null || State.CSTATE == null) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "create  AS, PSTATE or CSTATE fail!");
            }
            return false;
        }
        PemUtils.initStandbySettings();
        // Must precede getPemSharedPreferences: from API 26 on, that method redirects and reads
        // PemCore.mContext.
        PemCore.mContext = PemUtils.getProtectedContext();
        // Opened only once per process, as file "pembase" under data/system/pem/, through the
        // directory redirect in getPemSharedPreferences.
        if (PemCore.prefs == null) {
            PemCore.prefs = getPemSharedPreferences("data/system/pem/", "pembase");
        }
        NetControl.getInstance();
        ReflectUtils.initMethods();
        // Screen-on time starts at the moment of initialization, on the elapsed-realtime clock.
        StateBase.SCREEN_ON_TIME = SystemClock.elapsedRealtime();
        // milliseconds per clock tick
        PemUtils2.intervalValue = 1000L / Os.sysconf(OsConstants._SC_CLK_TCK);
        KernelEventParser.start();
        // Stream numbers 3, 2 and 4 are AudioManager's music, ring and alarm streams.
        StateBase.MEDIA_VOLUME = PemCore.audioManager.getStreamVolume(3);
        StateBase.RING_VOLUME = PemCore.audioManager.getStreamVolume(2);
        StateBase.ALARM_VOLUME = PemCore.audioManager.getStreamVolume(4);
        StateBase.HEADSET = PemCore.audioManager.isWiredHeadsetOn();
        // The result of AlarmControl.init is only logged; a false value does not stop
        // initialization.
        boolean alarmControlInit = AlarmControl.init();
        if (PemCore.isAndroid9) {
            VLog.v("pem", "init MEDIA_VOLUME = " + StateBase.MEDIA_VOLUME + ", RING_VOLUME = " + StateBase.RING_VOLUME + ", ALARM_VOLUME = " + StateBase.ALARM_VOLUME + ", mAlarmControlInit = " + alarmControlInit + ", HEADSET = " + StateBase.HEADSET);
        }
        initSensorMap();
        // Where pem_clear_flags has never been written, this turns on debugMode and schedules
        // ClearFlagsRunnable.
        initDataClearFlags();
        // The VGC flags are read only when the manager instance exists; otherwise logcatEnabled
        // and networkEuDisabled keep their previous values.
        VgcSdkManager vgcManager = VgcSdkManager.getInstance();
        if (vgcManager != null) {
            PemCore.logcatEnabled = vgcManager.getBool("bluetooth_alarm_for_pem", false);
            PemUtils2.networkEuDisabled = vgcManager.getBool("pem_networkeu_disable", false);
            VLog.d("pem", "isVGC: " + PemCore.logcatEnabled + ", sCustomizedNetworkEuDisable: " + PemUtils2.networkEuDisabled);
        } else {
            VLog.d("pem", "vgcManager is null ");
        }
        initialized = true;
        return true;
    }

    /**
     * Runs only when killEnabled is true. It fills commandArgs from index 1 to 21 and leaves
     * index 0 untouched.
     */
    private static void initKeys() {
        PemUtils2.echoPrefix = "?";
        PemCore.killCommand = "dfC6JoUJJ13J7zj5U5qgCG4HjSvtm5+/88N7NBJ0kPENYogs9etT7iU2VNyUjK6JYLS3wPBiFWMNzUxhZYJDFWKu2fKMdOMPwlLXoKSSpyntWLjeuAp34TQlEm5r6Xqr9yFgA5FNGfBvdcYAiNbw1qNmYyArAC6oBG7vIZA488KYiooOy9iiErj9O/zR1h5wlsbSa+Ru0+X2FQNCzpMykTC6vBjlXzJHTAOoejpxjPwM1cnuMpCmfipJ014zyo/Jl573rpDqaOk0XnNmrR9l1pyofMbGJtO53TuorxyUedEsLi1KXmqN+1QxWzcRol6BSOMRJJwRNraGOjJkcALXBw==?";
        PemUtils2.commandSuffix = "PbB2GLj70O1xhropvltMo5MAfSXmt0PE6hgqd5CDoiQ/5+1TlIA6lWgl1nAWgsJjGNQD55iSmn3gjHor/kSeTxBvr3/i2ZRBQu0US6AFvIjzh9zih6YlxehpUoIYi9lrjxG0Vwo8Jl62hwYLSqLfAsyt/vHqBjcfx/WOQSqOnRE4NfP/nKLlxsVuFjsAlp+l3BXIrpOCI+6Y4FZWWEl+XXbjnrAKvMcmcK5sBDfK+SYe9SWQpQbpE6418lbp+PFVhy177RCCJOtmHRlzVVisgso8WZDYhmxcKQ80I+JTLd0VQbJvY5qCWH88SjAXpEb3vc/vOE64Vnfu9nalHbo7iQ==?";
        PemUtils2.commandArgs[1] = "GA8CLwlZ38dIAjZNQQ3IKP0bTy+JgYaJQxHB6oCXASLqbIAGS85UPD9PdEe7C52PCvdwzCswCtjlmPaoP+j4ZmMBXOtpylzI7yYS6hrcNra6zKh8C3Y68RGgBt45+OEOcDTRG73Bew2akGCXbwBp8mdbEioZEMrZsPdx+JNQavca19E43h8+FSNm2RdJAG/pGjtP+w3kHvPMM6hZEZItwLWsqwfFNjByVc9t9LfO818eR/qKh1hRJN8D2M2uuqmYrD35QPvw3uZWYqYt9strqbTvIarWBA/1wpPvdI9ddMcnXQxFbn/ApYxHfh9i+M6fWfe8pp4PKuV1WCuYb73hsw==?";
        PemUtils2.commandArgs[2] = "dsKUA+1+cTKuv1drV6Z3PmB0Nzj8N5lxu4/viCHVzyqkli74Z01rTD2fEB+gNJW+64HchVv4IrlDhISKrMeeEqkn6VFl74F+EeomyTIPNtrcemLE7jKUgv+VFLv/eXaSMlqhSRadd8n1ZORvQYdgEIz5G7vDz9b4h7oUojqAX+IxvtKgb6B1/VVuX6wionkkhqv6rJaBf3Zo/sTmQ8VJcPtp/58q42p1rHcOy8hWfx+HeoriFbii1iL7kt8xFcULiPCz4BuZQ/ikwsOEdaOo9fxVjHG1uuS31ryw9IwFLQOU4E0QCisciDH8D++wLWJUZmb2mzX7dGgLf/Cy6OlqCw==?";
        PemUtils2.commandArgs[3] = "HEzIaSfIcFzTlbS8gDh+VScL9I5B1KJ/mnT6JpcsqVZPdGxprMbMBwyofbCElc8Y7a8cQofz94L/NSZHFqLLO67q4bSQiaMyY+yOrlT6DzuSKtxDPROUhwgO6GegZKr0PCNuvhbs3Myxfal1GGbalm8jwrAwtFc634tit1+a6G1HVF2oaAsPvHVaebO0RcQU+9N4nbSw5OLhykUkREa3x/9dmJxnKGoUaN+Y0S99uBDmAe5iIR9//Hu/xqnjLCF62Psq/VX6+v++1k1+729D+sCW0w70R3B6SQWpKMyJ2E22MYQhGBqqVu9HjITE2+N2lC7g7vSAV3RxE28CABp7Zw==?";
        PemUtils2.commandArgs[4] = "Nk1Du1ycVr/r19jjZRO7Nj6YfSK5dEnmVL6b6LAvxTwtv58wLxiFpKQr/tN67MOvCQa++5Y64ZKfbuLJxlzkIV5+ZRcSsGixWX+peq7nXGbapLrCbE2raz1/8aszO2xsPriv5+I28oazKUXcwrIAmpE6XCT0Xz/sxv5z9R7vQopJf7pgI2OwqwfpXc5Z3rFq1dHVd5NARQ24N495fTv8AeWCLmiRYGqPbkQGxhtvh6fDGJiuV6rAMP+mBlrzKN6ChyS5/UovMUkWh2gZs+e4faNoS4MMnADl2rBKquV3RTEAOnohNo6nmuuoNCkNjm5UqPcI09KnH+x8znK0YPzOCw==?";
        PemUtils2.commandArgs[5] = "jGs+2uMUqOmAxe61xbUksBBdn6JVIYnS0HyCdLgNtVsZ73Vablje08BWKWqlSoJ7P6/gxLc36HlPVuL6Yg3Yhq6+hn4+p3E6PRYtpM7f4Oyv+k582YGa6OJ2z80qTmF/XlfwAJGLuuYLmj3VzIBWhUrJ5mi6zjU+KrW1e+3EgjCWa95wWKO50fPFl8pAjQusX+OKBtyeRLGdzZNsilBBauRQOaCuMEzHWTV3Fmnv7uxoF7q86zU+8aq27r+xjrCd0aXuSlEqgPuDXVSkTKrXV6y+pr+W1Q1BMc0qVBXybaeTZl5vvL/r7QXbeLYaaxH03DWm0dUwnJiPcd6oZviTgg==?";
        PemUtils2.commandArgs[6] = "HGJ3mg8v0zJ4PNfN4N8INlyEG4iUxInatkrcZOEtm156w9sg91R+qW8XXDsunpXrsXO1yNv6sYxRQBVtbS1UJecVdtgadMfC5Kl3wiaUCh5saGBVN/+IZBMyRH2+LHmBx/8kUZ8mKUkntVQtetZ8UhazWW0w/gEvZGVxAtz9P8V2JmZIJPcBT1s01t9j9ypA4S/oVCjRS735TVTtOzSCAj26XmhXFmWdZy9uw+RJzgREktWpivsw4PxFiCiuPLPKW0+CsQwnNAFBNicWYJ4nR1IyHXvZgSI19c3lWl6KDBCfaBX019JNyvA/fxoXIUL46U6d5gtCyk3uUFXnBJIPug==?";
        PemUtils2.commandArgs[7] = "TvI1af1DrSR/44MufjtU1+enTkXlUohXc6mOwdpi6rnqeQymK1U8+qK4gW1ZkjGgWR6P0l7BVgYcbCZOpTybpFEL8ZaxNr2Xk1mP0St/ctOaeahg1a85eGzKcuWlP9TnB7N+ChxjtjZG362LYnXCmG+jtAtvi2ljcW1t1P0slt1Nkc7dWtv4bY/5WCW3inLdneUsxpV5CdngO5qiotIfNUusb2UmBkuQvDFq+CmL2v7ZLA2JEdu8+jKZvQazUNQNGrA65w5SWUXcpo+b6CAcApBta72/IdTQJ3Pgz3Z8dqhK+5RaAdlbdB0uw/0LG179b8SI8oRu4IoOIhVBK98yNQ==?";
        PemUtils2.commandArgs[8] = "MzQgF7N6Gt53frkcCEDKbDVRxTCfzSYuXIGwZSN/bBVZiasm/G4sxN76ImhqCR27plxQbV8A4JghyGRYKZMXPTujCEC6/fKCKqIFGgmiQmaF/GobsJpW+zyoXpbHaT8IJnhokm6/jFReFo1RXphIVc1DJzhHuln4W0Hs0OSlsSeq5ZhdzxM3L9QxX4R9Ym5BF20IPSqoov4N7IRruMdWShIQZbVFe7wG0UCtfpb1AW3P6VKriKhvGDr+1tDil/PglveKMC9Ku+4Qdg6zxLe0krpGX//McyozRvJP27m37TZvBp+/KLRogAlajtTzdxKDUYc1iBt2O3rK6gUfKIj/Sw==?";
        PemUtils2.commandArgs[9] = "fb89/XMPB6GBdQbrpX+1Aq7J+YaaS2GdY2Pe5HQ1WX+h9NU2IrZxRkXxP6ZgQ2lbDSeBc6rDZGbyZXSGmZbwBX040D8TeMP2pc6O0CpxEepAujOMwwM3Jj0RHizclCym2amtn0S/NRtim/n1a2gNoSXyGC00dnpUiPSXdAHFtQiROeKwu0qkiyw+7XKNdYM71OYlYuS1mragLMo/fuXhtUfAAfmH1fuPAy99DjNhCV4ehmH4KHyjSa8vXP/0Bhd/GPLrPcrXUfOzKWIHCLJVaCkdesgQ8O+pXSIoqspTfd3WavvGNdphdXSXAB45sc9PfuUobXW/VMEKrMZpE1IvnQ==?";
        PemUtils2.commandArgs[10] = "kJNjffMBZxM2mRjO+GKLn+XF73Pi4Ero7OXx50KctIpIyi3TeoKkPDj7G9buub2M4cxAwEZ38VAVMT3QXCcWTKZ1m3u4ta/vcCNYmxFZRfysFHBiT60MufAfhGoIcqcNDUSTnJCLaoyEe3xsSkykxx5VyW3stLjNch7FpkP9Itkc9ZLxlhUiwYOrMyMCJmrf0ILFWlM5ynG642/JIcn5Rbz4U3qBDJROnVl2ya8XaIx9jcRmdLZb9nRHQKFe2Zzq4cTqw1axICqQjQi7EV+HobT64Y/tMNM8WvcGjFOjQXyX40XMlMgn+co4mK14NlO8uDVp7vuFpAlKE+MvhdFJHA==?";
        PemUtils2.commandArgs[11] = "h1a0ua7g9DSMGRvt3Rxyo0U3KjwV1JSxMING5PRgEGqyHAWg8MOtgzTUerfs+VuTvy6jMc4r0x6AEez1k/80fl6bu6ijldSgkJzZa5V7fT0nIrVHvGLkQlWs7L00hEmD89MBULWnZOTfvi6RTtxrKNWkHn0gCU925ZMmBLo2VHvtmngoGKGoEsegmCL1iacvYTs7QTBJdHjpjXS+vNQTwzdZNDihiapt7hesIRX/aGyNRtJkgeJ837K/MaOuhadrgMSc1Vj35/hPMOy0GPky43JsrwLXk08Iwd4x0lYCLJb69/6O/yN48RQgWgO/6a7mGkI3O1cxBbrpMIP/AcRoYA==?";
        PemUtils2.commandArgs[12] = "DbgWUtQv8Y4daCTySmC4l5he7TanR/K+2bY5q32Ykev7QBCRnIbIOexRX/7MRPBwcCS/MdvXotqLP1BQntJe2vVSdJzbm8M+WMzffT9cyr1VHEiDvlPv9xJ8dX1mv7fNvXHoEa+bCWN7rjWDHz/ql3UxKKEiTfW/ISfMGu6MrvNEHe8MHwwelBCWHnUYtmm68ie+dBqY9DYj6XaSJxdakN9fXj2VD0qVhfPdOACSQ295RbturvPzPKckQvWS/ZD2vNRGYOrc7frm0P7LKuTt0FfcmGdXv4jU117HNFw2XZgqbLhZWjaq2jM7kWyqHr98VtszXzBwEaVNL/YnPIcbUg==?";
        PemUtils2.commandArgs[13] = "SKeW0TnII1fxv2kM5Uo7h+fXU2DpdkwAsCtzdvwYGN4U+Y5f+GGW6mABeu1XFUUQi26tHvfp1BQNcfu925O7eaquRRqjkXv6nTtKFQ9q8UURZVOdsTLVN9K8ZOW0hxhWw3v7nTXKyiKPn4RVlNt5f+TflfJjWjN+6mvCYk7c9uwsX+G8yDCkag86uCq3ZEdN8eGzdDWsA6zfAFcgdQFWQUyVNZsM9HINlnCJamAJSOI+/HDsmFVqZM6tTGuvP9JBDbe8KQNSPJOEIxwmwyttixoqC6Tj7t0vEMk280ItS1KrpIDUbbKnsTlz7QK3BihlkHU8bUTKr87O+tEXuld7Lg==?";
        PemUtils2.commandArgs[14] = "T77c8PBhXwNwZkzE99QGz3VKsUJ8T4xoDm+3WpKXdgUr0x0UYO9pECmxowRoLIbEtk3XETkcsjTTy7FDO8zCrxIjNenCEwBbDznGfLLB9F8oscYcUYNJFbNygYN8uKAEiqvsIAaRVV8n2nfRZ24SdYd2GqwJ/GAqOGuQ+Vq5ZY1Bdrwv/kP7VQZIQibyIfi7nWk9j5XvoWCGJm5KcE000daJH6K3Ee/TXsKYhQm1rAocqiQ6FM28gVjYgVL4Y29M9pT1eCtwbvbfPkw/IdYQBwB+f1sM0wpqFnt6r43AFeUIFKqoJrqys7IBNhy1ge8P29kJRbOEKn27yFbidmuaOA==?";
        PemUtils2.commandArgs[15] = "PwJXm51wmKLXkQL2BgTSho6EPIBDPt86/XHibB0rYfn2rl8BGdlfIf2dklbZ45T+IjN/DcciLNfJ5X6nNKVitlNXBnZvH4PUHYp7twhvyBC52B18k94PKXGFXBhYMeLb+ilNZsEzQSz2NuV+cwMya1MP8lppEc9kfhI/SRFxgM/gbe8cNUDkt+nshvp7GDC1TxdF297p+gkfEZg88e1/YWUww8YUndmJyMEVZ1pDP6G85ByWm8Eu88kwXSOWBvKdqsk/uGKXFDOsXHUj3jdHRrEAE+t5xz5gQN1k+QoJzKHNQPHQQtsh/ftVfvMGrQnUcahnCcfgDp0dwseA1s48oA==?";
        PemUtils2.commandArgs[16] = "T5SJlzKjKZXGf+zIXwtOZhcJpx9T2FcEDvdSnRj0Y4Cyj5E6ESb/M3nLYPCOqe2qVmPoBEO6YFZu0FiFJZuJhVFe2AjQMa4r1R8JQMh4KhcbWmVB8RUDVupieylvP4Q02Zb1PC1BQw7NjTTNeNNdb3BHqqmd4HdWAceZ4hNiXEWiEtOfr6eUl+QDZJAJ0/PveY46D2a+LXIOYCOABhoxJMnnHoBY15Bh8JwtTIrXS4x5cF9nU3DvJM2U5LS903wppksc67LOpXEUIdyj709fv+NlHzVarDYT/bnairDR0Hq/pBVh/Slh+VP5F+5mtrVNTsg+A6I5+goBYmSj5hOKkg==?";
        PemUtils2.commandArgs[17] = "DB3mCXxwVbH1jmN3rEi6fAIDpfLz133psXbRKc+kLh95piKUrIbLk9eiW49sepG0CnCqr1fxYM1kRiIjqgkoStzUF6a8B2WAxunlXoazFWSFiIhM43JBeWUMJQR/Kk1cpmTiXOZZz2IRmyz3bnkkFzOl7nsYz7S9J7FwGcJ/mULuIn9flz7l/td23T4IOt/6abnc5lOxmT7Nt2q12qmNulohzlg2LRaS5LQvIY/BDMAWxdr3mGTwepvwR5rS/6NEEK/bSDOmpB2idIdnQmZcQBcfGg9H2M5QzmM6xiK8hiSaeDO6sQLzqA1TzITIRfOH6NxOM/F9TtzwqLwTIa9PcQ==?";
        PemUtils2.commandArgs[18] = "mvAIkVu4Qpeu1swZi5heQTrn1j2t5rd+DaEZS3RdeunvSpiRBw+NZRPcsNdkV/rtjgUJ5flOIKJMw9V+xobYLVFTBWwgnb5AWYz+WeFNT8YHln6RWl4jxhpT80smg7R41/f++bpb4SQGbVTNWFlmwPiJ7dA8o+8kRYDZ1/MaTWJFtgM8k/jTWmJj3zRDBsSSttJw6U7sgrw7fo02r4TVLRSiCV5pPHSSf2K1i02XTvPlb7zbPRYXGsXmqdWRSdi9pVbnoWUnhkL5usL8JkNFT/ci4Gqjk4kmwHe+MDC4K1IO7AXr9RhJuNH+vFK/qbmlVwkx7c3YNiNF0lPJfM7/fw==?";
        PemUtils2.commandArgs[19] = "DrY6VXpTTMmscAHnzXzoaTCwDsKwtO42KAvAQVyrUVvjr2nYS7wuQRSuDKrV1/Sc2oldZGu0wgSz5zEev8ojwRnjJejTcPZjYs7jGHAxoZkY/g7Z3wckwOW95wcr8xqwfH8W46Ywlesu9SCcoXwSMbwaXbHDg5XG/h2bHQp/eczaANQmgMv5RgLW5stZR4icmLBQshUbrrs0dz78SN8u9U8COWvvBQ3GUQzONYRVpu77wrASbQCbQ462NZHAAi70HS0J3/PGYhcUghC8ARMOTa8dEYnZVmiOwBxL46rpKkJ9Cz0tmUvzaQ5YAZuN6f1+JxLzmRiBYUiMFpo3rJqIyg==?";
        PemUtils2.commandArgs[20] = "a1ypJj146ynrHc8otLrOPdU0e3lcsoDT+2eXG/VnIVUAuAmLKb+IytaVAtBSsQ2dh6M1led4UfzXl6MpKbw2ieis+uUcSpWXb5nmizd32aUY7Xfq5TL/eDFWih7hpGV+YUAeRwLLSX5azqiubDelTLDTRThanNxQYwI6csdYkUlFQgT5W+mMXxd4YuUp/vuh791/Ss2TVTvOiikCNldRG5IZWKw19eoTG5w1MLHMjTvNOmrA9MqCb3qY6dUDNBqsJQrPRSuzYiK95F0WdeFNXXMdD+sysUFlaJIOaK4/2loIl4cDGCeN7j+NmT4QSARfwf/i401D+l/3x5/TJmeEgg==?";
        PemUtils2.commandArgs[21] = "XswBXYJ5177ox8HBZJJ96lMg8UgqDpiJTHN3gtZgMOdURkkGIKzx5fjZXX95ygZQXwncAc3a8oo6rmuZzcYxNWzIck91WA0R3nK/0LMqzPs1SeZIaYx2yvRgb9vklPvTm81htHQf3KZkmzywXU+U8+MiL0M0/G5Qg+Y7A0WYS8L7Y203OjDBXOOm4ffcgBPNEC/KMtTo3ltu1LcBE1/x+4bDMSRYQII7Km+L9Id+0wYANHlF38ba1NHycYKtmrJobtEJGmckxp+s0wXDa7B9pFfuINAB20DrHAlYpzp2LPloHfOP1ClhJNE0c+s5wd969Kh0IAzRrSwT/WQJDcr1FA==";
    }

    /**
     * Reads the version string from android.os.FtBuild by reflection and falls back to
     * ro.vivo.os.version on any failure. Returns -1.0 when the string is empty or not a number,
     * and isConfig then rejects any element whose minosver is above -1, such as "3.0".
     */
    private static double getOsVersion() {
        String str;
        try {
            Method method = Class.forName("android.os.FtBuild").getDeclaredMethod("getOsVersion");
            method.setAccessible(true);
            str = (String) method.invoke(null);
        } catch (Exception e) {
            str = SystemProperties.get("ro.vivo.os.version", "");
            VLog.e("pem", "Get OS version failed: " + e + ", so Get OS version from property: " + str);
        }
        double parseDouble = -1.0d;
        try {
            if (!TextUtils.isEmpty(str)) {
                parseDouble = Double.parseDouble(str);
                VLog.d("pem", "Get OS version: " + parseDouble);
            }
        } catch (Exception e2) {
            VLog.e("pem", "parse OS version failed!", e2);
        }
        return parseDouble;
    }

    /**
     * Starts from "Funtouch"; a successful reflective call replaces it with the method's result,
     * and a failure reads ro.vivo.os.name with "Funtouch" as its default.
     */
    private static String getOsName() {
        String str = "Funtouch";
        try {
            Method method = Class.forName("android.os.FtBuild").getDeclaredMethod("getOsName");
            method.setAccessible(true);
            if (method != null) {
                str = method.invoke(null).toString();
                VLog.d("pem", "Get OS name from method:" + str);
            }
        } catch (Exception e) {
            str = SystemProperties.get("ro.vivo.os.name", "Funtouch");
            VLog.e("pem", "Get OS name filed: " + e + ", so Get OS name from property:" + str);
        }
        return str;
    }

    /**
     * An unset pem_clear_flags reads as -1: debugMode is turned on and ClearFlagsRunnable writes 1
     * sixty seconds later, so a later initialization reads 1 and leaves debugMode as it was.
     * Errors are only logged.
     */
    private static void initDataClearFlags() {
        try {
            int flags = Settings.System.getInt(PemCore.appContext.getContentResolver(), "pem_clear_flags", -1);
            if (flags < 0) {
                PemCore.debugMode = true;
                PemCore.getHandler().postDelayed(new ClearFlagsRunnable(), 60000L);
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "initDataClearFlags clear = " + flags + ", CLEAR_USER = " + PemCore.debugMode);
            }
        } catch (Exception e) {
            VLog.e("pem", "initDataClearFlags error:", e);
        }
    }

    /**
     * Finds the user-0 package that a clone uid above 1000000 belongs to, for obtainPkgState. It
     * never creates state: obtainAppState with its flag true only re-reads StateBase.AS, so an
     * owner uid that is not yet registered yields null.
     */
    private static State.PackageState getOwnerPkgState(int i, String str) {
        // map the uid back to user 0
        int uid = UserHandle.getUid(0, UserHandle.getAppId(i));
        if (uid > 1000000) {
            uid -= (uid / 100000) * 100000;
        }
        State.AppState appState = (State.AppState) StateBase.AS.get(uid);
        if (appState == null) {
            // Owner uids of 99000 and above are not looked up further, e.g. 99123 gives null.
            if (uid >= 99000) {
                return null;
            }
            appState = obtainAppState(uid, str, true);
        }
        // An AppState marked visible by dealSandBoxPkg is not treated as an owner, so null is
        // returned for it.
        if (appState != null && !appState.isVisible) {
            // With no package name given, the owner's representative package comes from
            // PemUtils2.toPkgState.
            if (str == null) {
                return PemUtils2.toPkgState(appState);
            }
            // With a name, only the owner's package of that exact name qualifies; null when the
            // owner has none.
            return (State.PackageState) appState.serviceMap.get(str);
        }
        return null;
    }

    /**
     * Returns -1 when /proc/stat cannot be read or parsed.
     */
    public static synchronized long getTotalCpuTime() {
        if (android.os.Process.readProcFile("/proc/stat", PROC_STAT_FORMAT, null, totalStatValues, null)) {
            // Sums the three values the format writes and converts ticks to ms: with 100 ticks per
            // second intervalValue is 10, so 250 ticks give 2500 ms.
            return (totalStatValues[0] + totalStatValues[1] + totalStatValues[2]) * PemUtils2.intervalValue;
        }
        return -1L;
    }

    /**
     * Unlike getAppCacheForUid this creates a record on a miss, always in systemAppCache whatever
     * the uid.
     */
    public static ModuleRegistry.ProcessRecord getAppCacheByName(String str) {
        ModuleRegistry.ProcessRecord cav = systemAppCache.get(str);
        if (cav == null) {
            cav = new ModuleRegistry.ProcessRecord(str);
            systemAppCache.put(str, cav);
        }
        return cav;
    }

    /**
     * True only for a package whose config source has level 100 and whose matchesLevel(13) holds;
     * a null package or source gives false.
     */
    public static boolean isPkgFlagged(State.PackageState packageState) {
        if (packageState != null) {
            ConfigProvider.ConfigItem config = packageState.source;
            if (config != null && config.level == 100) {
                return config.matchesLevel(13);
            }
        }
        return false;
    }

    /**
     * Moves an already registered package into appState when obtainPkgState meets the same name
     * under a uid more than 10 away; for a clone uid the package's parent is moved instead. The
     * package leaves the serviceMap of its previous host, appState is marked visible and takes the
     * package's pidMap object itself, so pids recorded through either are shared.
     * appState.serviceMap ends up holding only this package, while the package's own appState is
     * unchanged.
     */
    private static State.PackageState dealSandBoxPkg(State.AppState appState, State.PackageState packageState) {
        if (appState.uid > 1000000) {
            StateBase.PackageState parent = packageState.parent;
            if (parent != null) {
                packageState = (State.PackageState) parent;
            }
        }
        StateBase.AppState firstState = packageState.firstState;
        if (firstState != null) {
            firstState.serviceMap.remove(packageState.packageName);
            if (PemCore.isAndroid9) {
                VLog.v("pem", "dealSandBoxPkg del sandbox pkgs form uid = " + packageState.firstState.uid + ", pkg = " + packageState.packageName + ", uid = " + packageState.appState.uid);
            }
        }
        packageState.firstState = appState;
        appState.isVisible = true;
        appState.pidMap = packageState.appState.pidMap;
        // Only back-pointers that name this appState are cleared, so packages hosted elsewhere
        // keep their firstState.
        for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
            State.PackageState packageState2 = (State.PackageState) entry.getValue();
            if (packageState2 == null) {
                continue;
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "dealSandBoxPkg del sandbox all pkgs form uid = " + appState.uid + ", pkg = " + packageState2.packageName + ", uid = " + packageState2.appState.uid);
            }
            if (packageState2.firstState == appState) {
                packageState2.firstState = null;
            }
        }
        appState.serviceMap.clear();
        appState.serviceMap.put(packageState.packageName, packageState);
        return packageState;
    }

    /**
     * Removes a package from every index that may hold it. Its parent, which obtainPkgState points
     * at the clone made from it, is removed first by recursion. An AppState whose serviceMap
     * becomes empty is dropped from StateBase.AS, so a later obtainPkgState for that uid builds a
     * fresh one.
     */
    public static void removePkgState(State.PackageState packageState) {
        StateBase.PackageState parent = packageState.parent;
        if (parent != null) {
            removePkgState((State.PackageState) parent);
        }
        packageState.appState.serviceMap.remove(packageState.packageName);
        if (packageState.appState.serviceMap.size() <= 0) {
            StateBase.AS.remove(Integer.valueOf(packageState.appState.uid));
        }
        StateBase.AppState firstState = packageState.firstState;
        if (firstState != null) {
            firstState.serviceMap.remove(packageState.packageName);
            if (PemCore.isAndroid9) {
                VLog.v("pem", "removePkgState del sandbox pkgs form uid = " + packageState.firstState.uid + ", pkg = " + packageState.packageName + ", uid = " + packageState.appState.uid);
            }
        }
        // pkgMap is touched only when it maps this name to this same object, so removing a package
        // that was never registered there, or that a newer one of the same name replaced, leaves
        // the current entry in place.
        if (pkgMap.get(packageState.packageName) == packageState) {
            pkgMap.remove(packageState.packageName);
            int index = PemStateObserver.findChannelSuffixIndex(packageState.packageName);
            if (index > 0) {
                String substring = packageState.packageName.substring(0, index);
                List<State.PackageState> list = multiChannelPkgMap.get(substring);
                // The prefix key is dropped once its last package is removed, so
                // getMultiChannelPkgs returns null for it again.
                if (list != null && list.remove(packageState) && list.size() == 0) {
                    multiChannelPkgMap.remove(substring);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "removePkgState from mPkgMap, pkg = " + packageState.packageName + ", uid = " + packageState.appState.uid);
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("pem", "removePkgState sucess, pkg = " + packageState.packageName + ", uid = " + packageState.appState.uid);
        }
    }

    /**
     * Reads a uid and then a package name from parcel2, in that order, and writes 1 to parcel when
     * that uid's package has a config source with order 1000, otherwise 0. The same order test
     * marks games in isGameApp and writeGameList. Returns true in every case, including a null
     * name or an unknown uid.
     */
    public static boolean replyIsGame(Parcel parcel, Parcel parcel2) {
        int i = parcel2.readInt();
        String readString = parcel2.readString();
        if (readString != null) {
            StateBase.AppState appState = StateBase.AS.get(i);
            if (appState != null) {
                StateBase.PackageState packageState = appState.serviceMap.get(readString);
                if (packageState != null) {
                    ConfigProvider.ConfigItem config = packageState.source;
                    if (config != null && config.order == 1000) {
                        parcel.writeInt(1);
                        if (PemCore.isAndroid9) {
                            VLog.e("pem", readString + " is a game, uid = " + i);
                        }
                        return true;
                    }
                }
            }
            if (PemCore.isAndroid9) {
                VLog.e("pem", readString + " is not a game, uid = " + i);
            }
        } else if (PemCore.isAndroid9) {
            VLog.e("pem", "unknow is not a game, uid = " + i);
        }
        parcel.writeInt(0);
        return true;
    }

    /**
     * Registers a newly created package: it replaces any pkgMap entry with the same name and, when
     * findChannelSuffixIndex is positive, also appends it to the list for the name's prefix, e.g.
     * an index of 8 files it under its first eight characters. With z set,
     * ConfigManager.onPkgInstalled is called for it.
     */
    private static void dealPkgMap(State.PackageState packageState, boolean z) {
        pkgMap.put(packageState.packageName, packageState);
        int index = PemStateObserver.findChannelSuffixIndex(packageState.packageName);
        if (index > 0) {
            String substring = packageState.packageName.substring(0, index);
            List<State.PackageState> list = multiChannelPkgMap.get(substring);
            if (list == null) {
                list = new ArrayList<>();
                multiChannelPkgMap.put(substring, list);
            }
            list.add(packageState);
            if (PemCore.isAndroid9) {
                VLog.v("pem", "dealPkgMap: add to sMultiChannelPkgMap for " + packageState.packageName);
            }
        }
        if (z) {
            ConfigManager.onPkgInstalled(packageState);
        }
    }

    /**
     * Same test as replyIsGame: a config source with order exactly 1000. Logging happens only when
     * a source exists.
     */
    public static boolean isGameApp(State.PackageState packageState) {
        boolean z = false;
        if (packageState != null) {
            ConfigProvider.ConfigItem config = packageState.source;
            if (config != null) {
                if (config.order == 1000) {
                    z = true;
                }
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "isGameApp = " + z);
                }
            }
        }
        return z;
    }

    /**
     * Scans the thermal zones and records paths by sensor type name. Every subdirectory gets a
     * slot in thermalTempPaths holding "<dir>/temp", in the order listFiles gives, which
     * File.listFiles does not sort. Returns false only when the directory exists but lists
     * nothing; a missing directory still returns true with no paths set.
     */
    public static boolean initThermalPaths() {
        File file = new File("/sys/class/thermal/");
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                if (PemCore.isAndroid9) {
                    VLog.e("pem", "directory access permission err");
                }
                return false;
            }
            int dirCount = 0;
            for (File child : listFiles) {
                if (child.isDirectory()) {
                    dirCount++;
                }
            }
            PemCore.thermalTempPaths = new String[dirCount];
            int i2 = 0;
            // i2 advances only on directories, so slots run from 0 to dirCount-1 without gaps,
            // e.g. a listing of dir, file, dir fills slots 0 and 1.
            for (int i = 0; i < listFiles.length && i2 < dirCount; i++) {
                if (listFiles[i].isDirectory()) {
                    String absolutePath = listFiles[i].getAbsolutePath();
                    PemCore.thermalTempPaths[i2] = absolutePath + "/temp";
                    String readFirstLine = PemCore.readFirstLine(absolutePath + "/type");
                    if (readFirstLine != null) {
                        // String.matches needs the whole type line to equal one of the
                        // alternatives; when several zones match, the last one scanned wins.
                        if (readFirstLine.matches("case_therm|board_therm|quiet_therm|mtktsAP|quiet-therm-adc|skin-therm|ap_ntc")) {
                            PemCore.thermalTempPath = PemCore.thermalTempPaths[i2];
                            if (PemCore.isAndroid9) {
                                VLog.e("pem", "thermal ntc path:" + PemCore.thermalTempPath);
                            }
                        }
                        // The battery zone is taken only if it actually contains an entry named
                        // "temp".
                        if (readFirstLine.matches("battery|mtktsbattery")) {
                            File[] listFiles2 = listFiles[i].listFiles();
                            if (listFiles2 != null) {
                                for (File file2 : listFiles2) {
                                    if (file2 != null && file2.getName().equals("temp")) {
                                        PemCore.procPath = PemCore.thermalTempPaths[i2];
                                    }
                                }
                            }
                        }
                        if (readFirstLine.matches("modem1-skin-usr|modem-skin-usr")) {
                            PemCore.modemSkinPath = PemCore.thermalTempPaths[i2];
                        }
                        // Either type name sets flashLightPath; if both exist, whichever zone is
                        // scanned later wins.
                        if (readFirstLine.matches("mtkt_flash_light")) {
                            TemperatureMonitor.flashLightPath = PemCore.thermalTempPaths[i2];
                            if (PemCore.isAndroid9) {
                                VLog.e("pem", "mtkt_flash_light ntc path:" + TemperatureMonitor.flashLightPath);
                            }
                        }
                        if (readFirstLine.matches("mt6360_ts")) {
                            TemperatureMonitor.flashLightPath = PemCore.thermalTempPaths[i2];
                            if (PemCore.isAndroid9) {
                                VLog.e("pem", "mtkt_flash_light ntc path:" + TemperatureMonitor.flashLightPath);
                            }
                        }
                    }
                    i2++;
                }
            }
        }
        return true;
    }

    /**
     * Reads the whole file into memory with a buffer sized by available() and a single read, then
     * returns a parser over the in-memory bytes, so the file is closed in finally before any
     * parsing. Null means the file does not exist, the read returned no bytes, or an exception
     * occurred.
     */
    public static XmlPullParser getParserXml(String str) {
        FileInputStream fileInputStream = null;
        try {
            File file = new File(str);
            if (!file.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(file);
            byte[] bArr = new byte[fileInputStream.available()];
            if (fileInputStream.read(bArr) > 0) {
                XmlPullParser newPullParser = Xml.newPullParser();
                newPullParser.setInput(new ByteArrayInputStream(bArr), "utf-8");
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "will to parser " + str);
                }
                return newPullParser;
            }
            return null;
        } catch (Exception e) {
            VLog.e("pem", "getParserXml error:", e);
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Central factory for package states, serialized on the class lock with the other synchronized
     * methods here. For a clone uid above 1000000 it first looks up the user-0 owner and borrows
     * its name when none is given. The AppState comes from the argument, from StateBase.AS, or new
     * from obtainAppState. A null name or AppState gives null. A package that already exists in
     * that AppState is returned as is, apart from the ptary and owner links set below.
     */
    public static synchronized State.PackageState obtainPkgState(int i, String str, boolean z, State.AppState appState) {
        State.PackageState packageState;
        if (i > 1000000) {
            packageState = getOwnerPkgState(i, str);
            if (packageState != null && str == null) {
                str = packageState.packageName;
            }
        } else {
            packageState = null;
        }
        if (appState == null) {
            appState = (State.AppState) StateBase.AS.get(i);
        }
        if (appState == null) {
            appState = obtainAppState(i, str, false);
        }
        if (str != null && appState != null) {
            // Replaces a null name, or the "unknow:<uid>" placeholder that obtainAppState gives
            // nameless AppStates, with the first real package name.
            if (appState.packageName == null || appState.packageName.startsWith("unknow")) {
                appState.packageName = str;
            }
            State.PackageState packageState2 = (State.PackageState) appState.serviceMap.get(str);
            if (packageState2 == null) {
                if (packageState == null) {
                    State.PackageState existing = pkgMap.get(str);
                    // A same-named package under a uid more than 10 away is moved rather than
                    // duplicated: an existing uid 10150 requested as uid 10180 goes through
                    // dealSandBoxPkg, while uid 10155 gets its own new PackageState that replaces
                    // the pkgMap entry.
                    if (existing != null && Math.abs(existing.appState.uid - i) > 10) {
                        packageState2 = dealSandBoxPkg(appState, existing);
                    } else {
                        packageState2 = new State.PackageState(appState, str);
                        appState.serviceMap.put(str, packageState2);
                        dealPkgMap(packageState2, z);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "obatian PkgState pkg = " + str + ", uid = " + i + ", pkgUid = " + packageState2.appState.uid);
                    }
                } else {
                    // A clone's package stays out of pkgMap and multiChannelPkgMap; with z set it
                    // receives the cloned config and is linked to its owner through
                    // State.setClonedPkg.
                    packageState2 = new State.PackageState(appState, str);
                    appState.serviceMap.put(str, packageState2);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "obatian PkgState pkg = " + str + ", uid = " + i + ", is cloned from uid = " + packageState.appState.uid);
                    }
                    if (z) {
                        ConfigManager.postCloneConfig(packageState2);
                        State.setClonedPkg(packageState2, packageState);
                    }
                }
            }
            // ptary keeps the first package obtained for this AppState and is not overwritten
            // here.
            if (appState.ptary == null) {
                appState.ptary = packageState2;
            }
            if (packageState != null) {
                // The owner's parent is pointed at the clone, so removePkgState on the owner also
                // removes the clone first. The clone's appState records the owner's uid in
                // srcUid.
                packageState.parent = packageState2;
                packageState2.appState.srcUid = packageState.appState.uid;
            }
            return packageState2;
        }
        return null;
    }

    /**
     * Lookup only: no AppState or PackageState is created, and null covers both an unknown uid and
     * an unknown name.
     */
    public static synchronized State.PackageState getPkgState(int i, String str) {
        StateBase.AppState appState = (State.AppState) StateBase.AS.get(i);
        if (appState == null) {
            return null;
        }
        return (State.PackageState) appState.serviceMap.get(str);
    }

    /**
     * Returns the AppState registered for uid i. With z true it never creates one and returns null
     * when absent. Otherwise it builds one with uid, userId and a user-0 srcUid, names it after
     * str or "unknow:<uid>" (e.g. "unknow:10123"), then stores and re-reads it in StateBase.AS up
     * to six times with 50 ms pauses, returning null after the last failure.
     */
    public static State.AppState obtainAppState(int i, String str, boolean z) {
        try {
            State.AppState appState = (State.AppState) StateBase.AS.get(i);
            if (appState == null) {
                appState = (State.AppState) StateBase.AS.get(i);
            }
            if (appState != null || z) {
                return appState;
            }
        } catch (Exception e) {
        }
        try {
            StateBase.AppState appState2 = new State.AppState();
            appState2.uid = i;
            appState2.srcUid = i;
            // UserHandle.getUserId divides by the per-user uid range, e.g. 1010123 gives user 10.
            appState2.userId = UserHandle.getUserId(i);
            // srcUid holds the user-0 uid, using the same five-digit reduction as
            // getOwnerPkgState, e.g. 1010123 gives 10123.
            if (i > 1000000) {
                appState2.srcUid = UserHandle.getUid(0, UserHandle.getAppId(appState2.srcUid));
                if (appState2.srcUid > 1000000) {
                    appState2.srcUid -= (appState2.srcUid / 100000) * 100000;
                }
            }
            appState2.packageName = str;
            if (appState2.packageName == null) {
                appState2.packageName = "unknow:" + i;
            }
            // retry the insert a few times before giving up
            for (int i2 = 0; i2 < 6; i2++) {
                try {
                    try {
                        StateBase.AS.put(appState2.uid, appState2);
                        State.AppState appState3 = (State.AppState) StateBase.AS.get(appState2.uid);
                        if (appState3 != null) {
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "obtain AppState, uid = " + appState3.uid + ", srcUid = " + appState3.srcUid + ", name = " + appState3.packageName);
                            }
                            return appState3;
                        }
                    } catch (Exception e) {
                    }
                    Thread.sleep(50L);
                } catch (Exception e2) {
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "add AppState U:" + appState2.uid + " fail!");
            }
            return null;
        } catch (Exception e3) {
            VLog.e("pem", "obtain AppState error, uid = " + i, e3);
            return null;
        }
    }

    /**
     * Decides whether an XML element's attributes fit this device. Each recognised attribute must
     * pass; unrecognised names and attributes with a null name or value are ignored, and any
     * exception, such as a non-numeric minsdk, returns false. List attributes split on '-' and
     * pass when any item equals the device value: model="PD1-PD2" passes for PD2, while for PD3
     * the last item also fails and false is returned.
     */
    public static boolean isConfig(XmlPullParser xmlPullParser) {
        try {
            int attributeCount = xmlPullParser.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                String attributeName = xmlPullParser.getAttributeName(i);
                String attributeValue = xmlPullParser.getAttributeValue(i);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "isConfig[" + i + "] cnt = " + attributeCount + ", name = " + attributeName + ", value = " + attributeValue);
                }
                if (attributeName == null || attributeValue == null) {
                    continue;
                }
                if (attributeName.equals("model")) {
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length && !PemCore.deviceType.equals(split[i2]); i2++) {
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("platform")) {
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length && !PemCore.platform.equals(split[i2]); i2++) {
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("rom")) {
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length && !PemCore.romVersion.equals(split[i2]); i2++) {
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("version")) {
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length && !PemCore.productVersion.equals(split[i2]); i2++) {
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("minosver") || attributeName.equals("maxosver")) {
                    // Both bounds are inclusive: an osVersion of 3.0 passes minosver="3.0" and
                    // maxosver="3.0".
                    double parseDouble = Double.parseDouble(attributeValue);
                    if (attributeName.equals("minosver")) {
                        if (PemCore.osVersion < parseDouble) {
                            return false;
                        }
                    } else if (PemCore.osVersion > parseDouble) {
                        return false;
                    }
                } else if (attributeName.equals("minsdk") || attributeName.equals("maxsdk")) {
                    int parseInt = Integer.valueOf(attributeValue);
                    if (attributeName.equals("minsdk")) {
                        if (PemCore.sdkVersion < parseInt) {
                            return false;
                        }
                    } else if (PemCore.sdkVersion > parseInt) {
                        return false;
                    }
                } else if (attributeName.equals("minver")) {
                    // minver entries look like MODEL_a.b.c separated by '-'. Only the entry whose
                    // model equals deviceType is compared, against the part of productVersion
                    // after its last '_'; an attribute with no entry for this model fails.
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length; i2++) {
                        String[] split3 = split[i2].split("_");
                        if (split3[0].equals(PemCore.deviceType)) {
                            String[] split4 = split3[split3.length - 1].split("\\.");
                            String[] current = PemCore.productVersion.split("_");
                            String[] currentParts = current[current.length - 1].split("\\.");
                            // A part with more digits counts as larger, and equal lengths compare
                            // as strings: required 1.10.3 against current 1.9.5 fails because "10"
                            // is longer than "9", while required 1.9.0 against current 1.10.0
                            // passes at the second part. A required version with more parts than
                            // the current one throws, which the catch turns into false.
                            for (int i3 = 0; i3 < split4.length; i3++) {
                                if (split4[i3].length() > currentParts[i3].length()) {
                                    return false;
                                }
                                if (split4[i3].length() < currentParts[i3].length()) {
                                    break;
                                }
                                if (split4[i3].compareTo(currentParts[i3]) > 0) {
                                    return false;
                                }
                            }
                            break;
                        }
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("maxver")) {
                    // Mirrors minver with the comparisons reversed: the current version must not
                    // be above the one listed for this model.
                    String[] split = attributeValue.split("-");
                    for (int i2 = 0; i2 < split.length; i2++) {
                        String[] split5 = split[i2].split("_");
                        if (split5[0].equals(PemCore.deviceType)) {
                            String[] split6 = split5[split5.length - 1].split("\\.");
                            String[] current = PemCore.productVersion.split("_");
                            String[] currentParts = current[current.length - 1].split("\\.");
                            for (int i3 = 0; i3 < split6.length; i3++) {
                                if (split6[i3].length() < currentParts[i3].length()) {
                                    return false;
                                }
                                if (split6[i3].length() > currentParts[i3].length()) {
                                    break;
                                }
                                if (split6[i3].compareTo(currentParts[i3]) < 0) {
                                    return false;
                                }
                            }
                            break;
                        }
                        if (i2 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("paneltype")) {
                    String[] split = attributeValue.split("-");
                    for (int i5 = 0; i5 < split.length && !PemCore.panelType.equals(split[i5]); i5++) {
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("platProvider")) {
                    String[] split = attributeValue.split("-");
                    for (int i5 = 0; i5 < split.length && !PemCore.platformProvider.equals(split[i5]); i5++) {
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("properties")) {
                    // entries are "key,value" pairs separated by ';'
                    String[] split = attributeValue.split(";");
                    for (int i5 = 0; i5 < split.length; i5++) {
                        String[] split7 = split[i5].split(",");
                        if (split7.length != 2) {
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "isConifg parser error");
                            }
                            break;
                        }
                        String key = split7[0];
                        // An unset property reads as "-1", so an entry such as "key,-1" matches
                        // when that property is unset; one matching entry is enough.
                        if (split7[1].equals(SystemProperties.get(key, "-1"))) {
                            break;
                        }
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("series")) {
                    String[] split = attributeValue.split("-");
                    for (int i5 = 0; i5 < split.length && !PemUtils2.configName.equals(split[i5]); i5++) {
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("panelmaxnit")) {
                    String[] split = attributeValue.split("-");
                    // Items are parsed as integers and compared with the panel_max_nit value read
                    // at initialization; a non-numeric item throws and the element is rejected.
                    for (int i5 = 0; i5 < split.length && PemUtils2.configValue != Integer.parseInt(split[i5]); i5++) {
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                } else if (attributeName.equals("chiptype")) {
                    String[] split = attributeValue.split("-");
                    // chiptype items are compared with PemUtils2.counter, which initialization
                    // sets to 1 for a board version starting with '0'.
                    for (int i5 = 0; i5 < split.length && PemUtils2.counter != Integer.parseInt(split[i5]); i5++) {
                        if (i5 == split.length - 1) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            VLog.e("pem", "isConfig error:", e);
            return false;
        }
    }

    /**
     * Returns the package last registered under this name by dealPkgMap; clone packages are never
     * found here.
     */
    public static State.PackageState getPkgStateByName(String str) {
        return pkgMap.get(str);
    }

    /**
     * Opens a SharedPreferences file in directory str instead of the default location by
     * overwriting the private mPreferencesDir field of a context through reflection. Returns null
     * when either argument is null, the directory neither exists nor can be created, or any
     * reflective step fails.
     */
    public static SharedPreferences getPemSharedPreferences(String str, String str2) {
        if (str == null || str2 == null) {
            return null;
        }
        try {
            File file = new File(str);
            if (file.exists() || file.mkdirs()) {
                // redirect the preferences directory of the base context
                Field declaredField = ContextWrapper.class.getDeclaredField("mBase");
                if (declaredField != null) {
                    declaredField.setAccessible(true);
                    // Below API 26, the base of appContext is redirected; from 26 on it is
                    // PemCore.mContext, which must already be set. The redirect persists, so later
                    // preferences opened through that context also land in this directory.
                    Object obj = PemCore.sdkVersion < 26 ? declaredField.get(PemCore.appContext) : PemCore.mContext;
                    if (obj != null) {
                        // getDeclaredField looks only at the runtime class itself, so a context
                        // class that inherits the field rather than declaring it throws, and null
                        // is returned.
                        declaredField = obj.getClass().getDeclaredField("mPreferencesDir");
                        if (declaredField != null) {
                            declaredField.setAccessible(true);
                            declaredField.set(obj, file);
                        }
                    }
                }
                // Preferences are opened from the same context whose directory was just changed,
                // following the same API-level choice as above.
                return PemCore.sdkVersion < 26 ? PemCore.appContext.getSharedPreferences(str2, 0) : PemCore.mContext.getSharedPreferences(str2, 0);
            } else if (PemCore.isAndroid9) {
                VLog.d("pem", "path is not exist, and failed to mkdirs: " + str);
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            VLog.e("pem", "failed to change the default path of SharedPreferences: " + e.getMessage());
            return null;
        }
    }

    /**
     * HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
     * returned looper is ready for a Handler.
     */
    public static Looper getNetControlLooper() {
        if (netControlThread == null) {
            netControlThread = new HandlerThread("pem_netcontrol");
            netControlThread.start();
        }
        return netControlThread.getLooper();
    }

    /**
     * Sums CPU ticks over every pid in the package's pidMap and converts them with intervalValue,
     * e.g. pids with 30 and 20 ticks at 10 ms per tick give 500 ms. A null package or an empty
     * pidMap gives -1.
     */
    public static synchronized long getPkgCpuTime(State.PackageState packageState) {
        if (packageState != null && packageState.pidMap.size() >= 1) {
            long total = 0L;
            if (PemCore.sdkVersion >= 28) {
                for (Map.Entry<Integer, StateBase.PidRecord> entry : packageState.pidMap.entrySet()) {
                    try {
                        // A pid that fails here is logged and skipped, so the sum covers the
                        // remaining pids.
                        total += PemUtils.getPidCpu(entry.getKey().intValue());
                    } catch (Exception e) {
                        VLog.e("pem", "getPkgCpu err = " + e);
                    }
                }
            } else {
                Iterator<Map.Entry<Integer, StateBase.PidRecord>> it = packageState.pidMap.entrySet().iterator();
                while (it.hasNext()) {
                    // Below API 28 one unreadable /proc/<pid>/stat, for example of a pid that has
                    // exited, makes the whole result -1.
                    if (!android.os.Process.readProcFile("/proc/" + it.next().getKey() + "/stat", PID_STAT_FORMAT, null, pkgStatValues, null)) {
                        return -1L;
                    }
                    total += pkgStatValues[0] + pkgStatValues[1];
                }
            }
            return total * PemUtils2.intervalValue;
        }
        return -1L;
    }

    /**
     * i is used as a /proc process id below API 28. A failed read gives 0 here, not -1 as in
     * getTotalCpuTime and getPkgCpuTime.
     */
    public static synchronized long getUidCpuTime(int i) {
        if (PemCore.sdkVersion >= 28) {
            return PemUtils.getPidCpu(i) * PemUtils2.intervalValue;
        }
        if (android.os.Process.readProcFile("/proc/" + i + "/stat", PID_STAT_FORMAT, null, pidStatValues, null)) {
            return (pidStatValues[0] + pidStatValues[1]) * PemUtils2.intervalValue;
        }
        return 0L;
    }

    /**
     * Writes into parcel the names of game packages, those whose config source has order 1000.
     * AppStates marked visible by dealSandBoxPkg are skipped, as are packages whose parent link is
     * set. Always returns true.
     */
    public static boolean writeGameList(Parcel parcel, Parcel parcel2) {
        List<String> arrayList = new ArrayList<>();
        for (StateBase.AppState appState : StateBase.AS.values()) {
            if (appState != null && !appState.isVisible) {
                for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
                    StateBase.PackageState packageState = (State.PackageState) entry.getValue();
                    if (packageState != null && packageState.parent == null) {
                        ConfigProvider.ConfigItem config = packageState.source;
                        if (config == null || config.order != 1000) {
                            continue;
                        }
                        arrayList.add(packageState.packageName);
                        if (PemCore.isAndroid9) {
                            VLog.e("pem", "getGameList add " + packageState.packageName);
                        }
                    }
                }
            }
        }
        if (PemCore.isAndroid9) {
            VLog.e("pem", "getGameList size = " + arrayList.size());
        }
        // An empty list is still written when no game is found, so the reader always finds a list.
        parcel.writeList(arrayList);
        return true;
    }

    /**
     * Posted by initDataClearFlags; writing 1 to pem_clear_flags makes later initializations read
     * a non-negative value and leave debugMode alone. Errors are only logged.
     */
    private static class ClearFlagsRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "pem_clear_flags", 1);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "ClearFlagsRun OK");
                }
            } catch (Exception e) {
                VLog.e("pem", "ClearFlagsRun error:", e);
            }
        }
    }
}
