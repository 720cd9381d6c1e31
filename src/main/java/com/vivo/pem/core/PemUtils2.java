/*
 * Serves as the static helper layer of a power and performance manager, plus one instance
 * (INSTANCE) whose overrides of PemCore callbacks route app changes to NetControl, lookups and
 * loopers to PemStateManager, and reports to PemStateManager.eventSink. Most static methods
 * forward to PemStateManager, PemStateObserver or NetControl, read or write system Settings values
 * through the shared appContext, or read and write nodes under /proc/pem. State shared across
 * calls includes the lazily opened output streams for the command and CPU-limit nodes, the cached
 * reflective statistics Method, the cached platform version, and the multi-window package names
 * kept in State statics. getWeakNetLevel combines connectivity, SIM and cell-signal checks into a
 * 0 to 10 weakness score.
 */
package com.vivo.pem.core;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.NetworkStats;
import android.os.IDeviceIdleController;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.os.BatteryStatsImpl;
import com.vivo.pem.core.alarm.NetworkManager;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.core.category.ConfigProvider;
import com.vivo.pem.core.netpolicy.CryptoUtils;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.hide.io.PemReceiver;
import com.vivo.pem.core.hide.io.PemStateObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class PemUtils2 extends PemCore {
    public static int configValue;
    public static String configName;
    public static String configText;
    public static IDeviceIdleController deviceIdleController;
    public static DevicePolicyManager devicePolicyManager;
    public static UserManager userManager;
    public static boolean configFlag;
    /**
     * Reflective handle for the detailed network statistics call, looked up on the first
     * getNetworkStatsDetail call and reused by every later call.
     */
    private static Method statsMethod;
    public static String[] configList;
    /**
     * The single instance that carries the PemCore overrides below; the rest of the class is
     * static.
     */
    public static final PemUtils2 INSTANCE = new PemUtils2();
    public static Class<?> receiverClass = PemReceiver.class;
    /**
     * Evaluated once when the class is initialised and returned by isActive.
     */
    public static boolean debugEnabled = OverseasHelper.isOverseasEnabled();
    public static int counter = 0;
    public static long intervalValue = 10L;
    public static boolean needUpdateTime = true;
    /**
     * A negative value means the platform version has not been parsed yet; getPlatformVersion
     * fills it in and keeps returning the cached value afterwards.
     */
    private static float cachedPlatformVersion = -1.0F;
    public static String echoPrefix = "echo ";
    public static String commandSuffix = ";";
    public static String[] commandArgs = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * cmdStream and cpuLimitStream stay open between writes once opened, while the two thermal
     * streams are closed and set back to null after each write, so those nodes are reopened on
     * every call.
     */
    private static FileOutputStream cmdStream = null;
    private static FileOutputStream thermalParaStream = null;
    private static FileOutputStream thermalTypeStream = null;
    private static FileOutputStream cpuLimitStream = null;
    public static String lastCommand = null;
    public static String lastNode = null;
    public static int lastIndex = -1;
    public static boolean stateEnabled = false;
    public static boolean stateActive = false;
    public static long lastTime = 0L;
    private static INetworkManagementService networkManagementService = null;
    private static INetworkStatsService networkStatsService = null;
    /**
     * Read once at class initialisation from a system property; it is false when the property is
     * unset.
     */
    public static final boolean supportCgroupFreeze = SystemProperties.getBoolean("persist.vivo.support.cgroup_freeze", false);
    public static boolean featureEnabled = false;
    public static boolean featureActive = false;
    /**
     * Settings.System keys read by isScreenOffAnimationEnabled and isScreenOnAnimationEnabled and
     * written by the matching setters.
     */
    public static String screenOffAnimationKey = "global_animation_le_screenoff_switch";
    public static String screenOnAnimationKey = "global_animation_le_screenon_switch";
    public static String gpuFreqArrayPath;
    public static String gpuActiveTimePath;
    public static long bootTime;
    public static boolean enabledFlag;
    public static boolean carModeFpsPolicy;
    public static boolean carModeSupported;
    public static boolean networkEuDisabled;
    public static boolean deferEnabled;
    public static boolean recordCoreTemps;
    public static int deferCount;

    public static void notifyScreenOn() {
        PemStateObserver.notifyScreenOn();
    }

    public static void requestStepCountSensor() {
        PemStateObserver.requestStepCountSensor();
    }

    public static void releaseHallSensor() {
        PemStateObserver.releaseHallSensor();
    }

    public static void releaseStepCountSensor() {
        PemStateObserver.releaseStepCountSensor();
    }

    /**
     * Picks the foreground package from State.CPKG and State.PPKG and records it as the primary
     * split-screen package.
     */
    public static void notifyForegroundChange() {
        State.PackageState[] candidates = new State.PackageState[2];
        candidates[0] = State.CPKG;
        candidates[1] = State.PPKG;
        State.PackageState foreground = null;
        // The last valid candidate wins, so a valid previous package is preferred over the current one.
        for (State.PackageState candidate : candidates) {
            if (candidate != null && !"com.vivo.smartmultiwindow".equals(candidate.packageName)) {
                foreground = candidate;
            }
        }
        if (foreground != null) {
            StateBase.AppState appInfo = foreground.appState;
            // Mode 3 makes updateMultiWindowPkg store the name in State.sPkgNamePrimaryScreen; a
            // package without app state is reported with uid -1.
            updateMultiWindowPkg(appInfo != null ? appInfo.uid : -1, 3, foreground.packageName);
        }
    }

    public static boolean isGamePackage(State.PackageState state) {
        return PemStateManager.isGameApp(state);
    }

    public static State.PackageState findAppState(String name) {
        return PemStateManager.getPkgStateByName(name);
    }

    public static void setObserverPkg(String pkg) {
        PemStateObserver.requestMotionSensor(pkg);
    }

    public static void setObserverAction(String action) {
        PemStateObserver.releaseMotionSensor(action);
    }

    public static void sendDebugMessage(String msg) {
        // Every event-forwarding method here reads the sink fresh on each call and does nothing
        // while it is null, so events sent before it is installed are dropped.
        EventSink reporter = PemStateManager.eventSink;
        if (reporter != null) {
            reporter.emitTag(msg);
        }
    }

    public static void writeKernelCmd(String cmd) {
        try {
            // Opened only on first use and then kept open, so later commands go through the same
            // handle; if opening fails the field stays null and the next call tries again.
            if (cmdStream == null) {
                cmdStream = new FileOutputStream("/proc/pem/cmd");
            }
            // getBytes uses the platform default charset; the node receives exactly the given text
            // with no newline added.
            cmdStream.write(cmd.getBytes());
        } catch (Exception e) {
            VLog.e("pem", "writeKernelCmd error:", e);
        }
    }

    public static void writeThermalType(String value) {
        try {
            // Unlike the command node, this stream is opened, written and closed within one call.
            if (thermalTypeStream == null) {
                thermalTypeStream = new FileOutputStream("/proc/pem/thml_type");
            }
            thermalTypeStream.write(value.getBytes());
            thermalTypeStream.close();
            thermalTypeStream = null;
        } catch (Exception e) {
            VLog.e("pem", "writeThermalPara error:", e);
        }
    }

    public static void writeThermalPara(String value) {
        try {
            if (thermalParaStream == null) {
                thermalParaStream = new FileOutputStream("/proc/pem/thml_para");
            }
            thermalParaStream.write(value.getBytes());
            thermalParaStream.close();
            thermalParaStream = null;
        } catch (Exception e) {
            VLog.e("pem", "writeThermalPara error:", e);
        }
    }

    /**
     * Reflects the step-counter running flag kept by PemStateObserver.
     */
    public static boolean getStepCountAvailable() {
        return PemStateObserver.stepRunning;
    }

    public static long getElapsedTime() {
        return PemStateManager.getTotalCpuTime();
    }

    public static boolean isAirplaneModeOn() {
        // Returns false when no context is set; otherwise the global setting counts as on only
        // when it equals 1.
        return appContext != null && Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isProcAsyncSpaceAvailable() {
        // Checks only whether the node exists and reads nothing from it; readAsyncUids parses its
        // contents.
        boolean z = false;
        try {
            File file = new File("/proc/pem/proc_async_space");
            if (file.exists()) {
                z = true;
            }
        } catch (Exception e) {
            if (isAndroid9) {
                VLog.d("pem", "isBinderNodeAvalaible error: " + e);
            }
        }
        return z;
    }

    public static boolean isHapticFeedbackEnabled() {
        // The haptic, lockscreen-sound and sound-effect checks default to enabled (1) when the
        // setting is missing, while the two animation checks default to 0, so a missing animation
        // key reads as disabled.
        return appContext != null && Settings.System.getInt(appContext.getContentResolver(), "haptic_feedback_enabled", 1) != 0;
    }

    public static boolean isLockscreenSoundsEnabled() {
        return appContext != null && Settings.System.getInt(appContext.getContentResolver(), "lockscreen_sounds_enabled", 1) != 0;
    }

    public static boolean isScreenOffAnimationEnabled() {
        return appContext != null && Settings.System.getInt(appContext.getContentResolver(), screenOffAnimationKey, 0) != 0;
    }

    public static boolean isScreenOnAnimationEnabled() {
        return appContext != null && Settings.System.getInt(appContext.getContentResolver(), screenOnAnimationKey, 0) != 0;
    }

    public static boolean isSoundEffectsEnabled() {
        return appContext != null && Settings.System.getInt(appContext.getContentResolver(), "sound_effects_enabled", 1) != 0;
    }

    public static boolean isMobileNetworkConnected() {
        // Returns true when mobile data is connected, or when it is not but the inherited stopped
        // flag is set and Wi-Fi is connected; if the mobile NetworkInfo is null the result is
        // false whatever the Wi-Fi state.
        if (appContext != null) {
            NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                if (info.isConnected()) {
                    if (isAndroid9) {
                        VLog.d("pem", "isMobileNetworkConnected = true");
                    }
                    return true;
                }
                if (stopped && isWifiConnected()) {
                    if (isAndroid9) {
                        VLog.d("pem", "Wifi & mobile coexists !");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable() {
        if (appContext != null) {
            // Looks only at the active network, so either Wi-Fi or mobile can make this true.
            NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    public static boolean isWifiConnected() {
        boolean result = false;
        if (appContext != null) {
            NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                result = info.isConnected();
            }
        }
        if (isAndroid9) {
            VLog.d("pem", "isWifiConnected, result = " + result);
        }
        return result;
    }

    public static boolean isPemActive() {
        return PemStateManager.initPemEnvironment();
    }

    public static void startObserver() {
        PemStateObserver.requestHallSensor();
    }

    @Override
    public void applyStats(BatteryStatsImpl stats, int uid) {
        PemUtils.clearStats(stats, uid);
    }

    @Override
    public void onAppsRemoved(List<StateBase.AppState> list) {
        NetControl.enableApps(list);
    }

    @Override
    public StateBase.PackageState getRecord(String key) {
        return PemStateManager.getPkgStateByName(key);
    }

    @Override
    public boolean isEnabled() {
        return PemStateManager.initThermalPaths();
    }

    public static boolean parseXmlConfig(XmlPullParser parser) {
        return PemStateManager.isConfig(parser);
    }

    public static void setScreenOnAnimation(boolean z) {
        try {
            if (appContext != null) {
                Settings.System.putInt(appContext.getContentResolver(), screenOnAnimationKey, z ? 1 : 0);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    public static void writeNodeValue(String value, String path) {
        // The path is trimmed before use, so surrounding whitespace in a node path does not stop
        // the write.
        String trim = path.trim();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(trim);
            fos.write(value.getBytes());
            fos.close();
        } catch (Exception e) {
            // On failure both the value and the target path are logged before the exception.
            VLog.e("pem", value + " > " + trim);
            VLog.e("pem", "writeNode error:", e);
        } finally {
            // Closes the stream when the write throws; after a successful explicit close the
            // second close has no effect on a FileOutputStream.
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Collects uids from the async-space node and returns an empty list when the node is missing
     * or unreadable.
     */
    public static ArrayList<Integer> readAsyncUids() {
        FileInputStream fis = null;
        BufferedReader reader = null;
        ArrayList<Integer> uidList = new ArrayList<>();
        try {
            fis = new FileInputStream("/proc/pem/proc_async_space");
            reader = new BufferedReader(new InputStreamReader(fis));
            // The first line is a header.
            reader.readLine();
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                // Takes the characters from index 5 up to the first ';' as the uid; for a line
                // whose characters from index 5 read "10123;", the uid is 10123. A line without
                // ';' or with a non-numeric field throws, which ends parsing and keeps the uids
                // already collected.
                String uidStr = line.substring(5, line.indexOf(";"));
                uidList.add(Integer.parseInt(uidStr));
                if (isAndroid9) {
                    VLog.d("pem", "getBinderUnvalaible uid: " + uidStr);
                }
            }
        } catch (Exception e) {
            if (isAndroid9) {
                VLog.d("pem", "getBinderUnvalaibleUids error: " + e);
            }
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(reader);
        }
        return uidList;
    }

    public static List<String> getFlagsList() {
        // Returns null, not an empty list, while no name provider is installed.
        PemListProvider provider = PemStateManager.nameProvider;
        if (provider != null) {
            return provider.getNames();
        }
        return null;
    }

    /**
     * Returns 0 for not weak and 10 for fully weak; between those the value is ten times the share
     * of counted cells below their threshold, rounded down by integer division.
     */
    public static int getWeakNetLevel() {
        // appContext is dereferenced with no null check here, so it must already be set before
        // this is called.
        TelephonyManager telephonyManager = (TelephonyManager) (appContext.getSystemService(Context.TELEPHONY_SERVICE));
        // Mobile data switched off ends the check at once with 0, before connectivity is looked
        // at.
        if (!NetworkManager.getInstance(appContext).isMobileDataEnabled()) {
            if (isAndroid9) {
                VLog.d("pem", "mobile data not enable, so return not weak net.");
            }
            return 0;
        } else if (isNetworkAvailable()) {
            // When neither mobile nor Wi-Fi reports connected but a network is still available,
            // the cell scan below runs as for the mobile case.
            if (isMobileNetworkConnected()) {
                if (isAndroid9) {
                    VLog.d("pem", "mobile network connected, next we should calculate signal strength.");
                }
            } else if (isWifiConnected()) {
                if (isAndroid9) {
                    VLog.d("pem", "wifi connected, so return not weak net.");
                }
                return 0;
            }
            // getAllCellInfo may return null; that case is handled after the loop by the
            // data-enabled check.
            List<CellInfo> list = telephonyManager.getAllCellInfo();
            int numOfWeakNet = 0;
            int numOfAll = 0;
            if (list != null) {
                // Shared across cells: a cell whose strength cannot be read keeps the previous value.
                int dbmLevel = -1;
                boolean isAllNotRegistered = true;
                for (CellInfo cellInfo : list) {
                    if (cellInfo != null) {
                        if (!cellInfo.isRegistered()) {
                            if (isAndroid9) {
                                VLog.d("pem", "cellInfo is not registered = " + cellInfo);
                            }
                        } else {
                            isAllNotRegistered = false;
                            try {
                                // GSM cells update dbmLevel but are not counted in numOfAll or
                                // numOfWeakNet, so they never change the score.
                                if (cellInfo instanceof CellInfoGsm) {
                                    CellSignalStrengthGsm css = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                    dbmLevel = css.getDbm();
                                    if (isAndroid9) {
                                        VLog.d("pem", "ignore CellInfoGsm = " + css);
                                    }
                                } else if (cellInfo instanceof CellInfoCdma) {
                                    CellSignalStrengthCdma css = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                                    dbmLevel = css.getDbm();
                                    numOfAll++;
                                    // A cell counts as weak only when its dBm is strictly below
                                    // its type's threshold. CDMA uses index 4, WCDMA index 2, LTE
                                    // index 0 and NR index 6 of StateBase.WEAK_NET.
                                    if (dbmLevel < StateBase.WEAK_NET[4]) {
                                        numOfWeakNet++;
                                    }
                                    if (isAndroid9) {
                                        VLog.d("pem", "CellInfoCdma = " + css);
                                    }
                                } else if (cellInfo instanceof CellInfoWcdma) {
                                    CellSignalStrengthWcdma css = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                                    dbmLevel = css.getDbm();
                                    numOfAll++;
                                    if (dbmLevel < StateBase.WEAK_NET[2]) {
                                        numOfWeakNet++;
                                    }
                                    if (isAndroid9) {
                                        VLog.d("pem", "CellInfoWcdma = " + css);
                                    }
                                } else if (cellInfo instanceof CellInfoLte) {
                                    CellSignalStrengthLte css = ((CellInfoLte) cellInfo).getCellSignalStrength();
                                    dbmLevel = css.getDbm();
                                    numOfAll++;
                                    if (dbmLevel < StateBase.WEAK_NET[0]) {
                                        numOfWeakNet++;
                                    }
                                    if (isAndroid9) {
                                        VLog.d("pem", "CellInfoLte = " + css);
                                    }
                                } else {
                                    // On SDK 29 and later, cell types not matched above are read
                                    // through a reflective getCellSignalStrength call; only names
                                    // containing CellInfoNr are counted, and TD-SCDMA cells are
                                    // logged and skipped.
                                    if (sdkVersion >= 29) {
                                        if (cellInfo != null) {
                                            if (cellInfo.getClass() != null) {
                                                String className = cellInfo.getClass().getName();
                                                if (isAndroid9) {
                                                    VLog.d("pem", "className = " + className);
                                                }
                                                if (className != null) {
                                                    CellSignalStrength css = (CellSignalStrength) cellInfo.getClass()
                                                            .getMethod("getCellSignalStrength").invoke(cellInfo);
                                                    if (css != null) {
                                                        dbmLevel = css.getDbm();
                                                    }
                                                    if (className.contains("CellInfoTdscdma")) {
                                                        if (isAndroid9) {
                                                            VLog.d("pem", "ignore CellInfoTdscdma = " + css);
                                                        }
                                                    } else if (className.contains("CellInfoNr")) {
                                                        numOfAll++;
                                                        if (dbmLevel < StateBase.WEAK_NET[6]) {
                                                            numOfWeakNet++;
                                                        }
                                                        if (isAndroid9) {
                                                            VLog.d("pem", "CellInfoNr = " + css);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (NoClassDefFoundError e) {
                                VLog.e("pem", "getMobileSignalStrength: NoClassDefFoundError", e);
                            } catch (Exception e2) {
                                VLog.e("pem", "getMobileSignalStrength: error", e2);
                            }
                        }
                    }
                }
                // isAllNotRegistered starts as true, so an empty cell list also scores 10 here
                // when mobile data is on.
                if (isAllNotRegistered && NetworkManager.getInstance(appContext).isMobileDataEnabled()) {
                    if (isAndroid9) {
                        VLog.d("pem", "CellInfo is not null but all are not registered, so return weak net.");
                    }
                    return 10;
                }
            } else if (NetworkManager.getInstance(appContext).isMobileDataEnabled()) {
                if (isAndroid9) {
                    VLog.d("pem", "cannot get CellInfo but data enable, so return weak net.");
                }
                return 10;
            }
            // Prevents division by zero when no counted cell type is registered, for example when
            // only GSM or TD-SCDMA cells are registered.
            if (numOfAll == 0) {
                return 0;
            }
            // Worked example: three counted cells of which one is weak gives 1 * 10 / 3 = 3; two
            // weak of three gives 20 / 3 = 6.
            return (numOfWeakNet * 10) / numOfAll;
        } else {
            // No available network: a present SIM with airplane mode off is scored fully weak
            // (10), while a missing SIM or airplane mode is scored 0, since no mobile signal is
            // expected then.
            int simState = telephonyManager.getSimState();
            boolean noSimCard = simState == TelephonyManager.SIM_STATE_ABSENT;
            boolean isAirPlaneModeOn = isAirplaneModeOn();
            if (isAndroid9) {
                VLog.d("pem", "noSimCard = " + noSimCard + ", simState = " + simState + ", isAirPlaneModeOn" + isAirPlaneModeOn);
            }
            if (!noSimCard && !isAirPlaneModeOn) {
                if (isAndroid9) {
                    VLog.d("pem", "network not connected, so return weak net.");
                }
                return 10;
            }
            if (isAndroid9) {
                VLog.d("pem", "noSimCard or turn on airplane mode, so return not weak net.");
            }
            return 0;
        }
    }

    /**
     * Matches package names by pattern alone; the length checks make sure something sits between
     * the fixed prefix and suffix.
     */
    private static boolean isCtsPackageName(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        if (pkg.startsWith("com.android.cts")) {
            return true;
        }
        // "android." is 8 characters and ".cts" is 4, so length 13 is the shortest match, for
        // example "android.x.cts".
        if (pkg.length() >= 13 && pkg.startsWith("android.") && pkg.endsWith(".cts")) {
            return true;
        }
        // An index of at least 9 puts ".cts." after "android." and at least one more character;
        // "android.a.cts.b" has length 15 and ".cts." at index 9, so it matches.
        if (pkg.length() >= 15 && pkg.startsWith("android.") && pkg.lastIndexOf(".cts.") >= 9) {
            return true;
        }
        // "com.android." is 12 characters plus 4 for ".cts", so 17 is the shortest match, for
        // example "com.android.x.cts".
        return pkg.length() >= 17 && pkg.startsWith("com.android.") && pkg.endsWith(".cts");
    }

    @Override
    public void onAppAdded(StateBase.AppState app) {
        // The cast requires the argument to be a State.AppState; any other AppState subtype throws
        // ClassCastException.
        NetControl.forceBlockApp((State.AppState) app);
    }

    @Override
    public Looper getLooper() {
        return PemStateManager.getNetControlLooper();
    }

    @Override
    public boolean isActive() {
        return debugEnabled;
    }

    public static void sendEvent(int type, int flags, Object extra, long simpleFlags, long totalDuration) {
        EventSink reporter = PemStateManager.eventSink;
        if (reporter != null) {
            reporter.emit(type, flags, extra, simpleFlags, totalDuration);
        }
    }

    public static void noteSleepMode(boolean z) {
        // Does nothing while no sleep listeners are registered; otherwise each listener is told in
        // array order, so every element must be non-null.
        if (IoRegistry.sleepListeners == null) {
            return;
        }
        for (int i = 0; i < IoRegistry.sleepListeners.length; i++) {
            IoRegistry.sleepListeners[i].noteSleepModeState(z);
        }
    }

    @Override
    public void onAppsAdded(List<StateBase.AppState> list) {
        NetControl.releaseApps(list);
    }

    @Override
    public void onProcessesUpdated(List<StateBase.AppState> list) {
        NetControl.blockApps(list);
    }

    public static byte[] encryptBytes(byte[] code, boolean isCtsCall) throws Exception {
        return CryptoUtils.cryptBytes(code, isCtsCall);
    }

    public static long getUidCpuTime(int uid) {
        return PemStateManager.getUidCpuTime(uid);
    }

    public static void recordAppEvent(State.AppState appState) {
        // stateListener is used with no null check, so it must be set before any app event is
        // recorded.
        PemStateManager.stateListener.onState(appState);
    }

    public static void sendEventWithArgs(int type, int flags, Object extra, Object target, long simpleFlags, long totalDuration, Object... args) {
        EventSink reporter = PemStateManager.eventSink;
        if (reporter != null) {
            reporter.emitWithArgs(type, flags, extra, target, simpleFlags, totalDuration, args);
        }
    }

    /**
     * Returns the stored total plus the running interval while the app is active. Example:
     * totalTime 5000, activeCount 1, lastStartTime 1000, endTimeMillis 3000 gives 2000 + 5000 =
     * 7000; with activeCount 0 or lastStartTime 0 it gives 5000.
     */
    public static long computeUsedTime(State.AppState appState, long endTimeMillis) {
        long computeTime = 0;
        if (appState == null) {
            return 0;
        }
        if (appState.activeCount > 0 && appState.lastStartTime != 0) {
            computeTime = 0 + (endTimeMillis - appState.lastStartTime);
        }
        return computeTime + appState.totalTime;
    }

    public static void setScreenOffAnimation(boolean z) {
        try {
            if (appContext != null) {
                Settings.System.putInt(appContext.getContentResolver(), screenOffAnimationKey, z ? 1 : 0);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    public static SharedPreferences getSharedPrefs(String fileName, String mode) {
        return PemStateManager.getPemSharedPreferences(fileName, mode);
    }

    /**
     * Returns null when the service call or reflective lookup fails, with the failure logged.
     */
    public static NetworkStats getNetworkStatsDetail() {
        NetworkStats stats = null;
        try {
            // From SDK 30 the detailed per-uid statistics come from the netstats service; earlier
            // releases use the network_management service, and in both cases the service binder is
            // fetched again on every call.
            if (sdkVersion >= 30) {
                networkStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService("netstats"));
                Class<?> cls = Class.forName("android.net.INetworkStatsService$Stub");
                if (statsMethod == null) {
                    cls.getMethods();
                    statsMethod = cls.getMethod("getDetailedUidStats", String[].class);
                }
                if (statsMethod != null) {
                    // The null is wrapped in an Object array so it reaches the method as its
                    // single String[] argument instead of being taken as an empty varargs list.
                    stats = (NetworkStats) statsMethod.invoke(networkStatsService, new Object[]{null});
                }
            } else {
                networkManagementService = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
                Class<?> cls = Class.forName("android.os.INetworkManagementService$Stub");
                if (statsMethod == null) {
                    statsMethod = cls.getMethod("getNetworkStatsDetail");
                }
                if (statsMethod != null) {
                    stats = (NetworkStats) statsMethod.invoke(networkManagementService);
                }
            }
        } catch (InvocationTargetException e) {
            VLog.e("pem", "getNetworkStatsDetail fail" + e);
        } catch (Exception e2) {
            VLog.e("pem", "getNetworkStatsDetail fail" + e2);
        }
        return stats;
    }

    @Override
    public void reportEvent(int type, int flags, Object extra, long simpleFlags, long totalDuration) {
        EventSink reporter = PemStateManager.eventSink;
        if (reporter != null) {
            reporter.emit(type, flags, extra, simpleFlags, totalDuration);
        }
    }

    public static State.PackageState toPkgState(State.AppState appState) {
        // Calls PemCore's lookup explicitly; the static findActiveEntry declared in this class
        // returns a String and is not used here.
        return (State.PackageState) PemCore.findActiveEntry(appState);
    }

    public static String getRegionCode() {
        // The property defaults to "unknow" when unset, and matches tests the whole string, so
        // "DE" maps to "EU" but "DE-1" does not.
        String country = SystemProperties.get("ro.product.country.region", "unknow");
        if (country.matches("EEA|UK|DE|IT|ES|PL|RO|CZ|CL|AT|TR|CO|MX|PE|RS|BG|HU")) {
            return "EU";
        }
        if (country.matches("IN|AU|SG|VN|MY|TH|TW|KH|HK|PH|ID|MM")) {
            return "IN";
        }
        // Any value outside the first two groups, the unset default included, yields "CN".
        return country.matches("CN|CN-ZH|N") ? "CN" : "CN";
    }

    public static float getPlatformVersion() {
        // Parsing is tried until it succeeds once; an empty romVersion or a failed parse leaves
        // -1, which is returned and retried on the next call.
        if (cachedPlatformVersion < 0) {
            String version = romVersion;
            if (!TextUtils.isEmpty(version)) {
                try {
                    // Reads the number after the first four characters; a romVersion whose
                    // characters from index 4 are "13.0" caches 13.0. A string shorter than four
                    // characters throws and is caught.
                    cachedPlatformVersion = Float.parseFloat(version.substring(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cachedPlatformVersion;
    }

    @Override
    public void reportProcess(String pkg, long uid, long pid, long duration, int processCount, HashMap<String, String> info) {
        EventSink reporter = PemStateManager.eventSink;
        if (reporter != null) {
            reporter.emitRecord(pkg, uid, pid, duration, processCount, info);
        }
    }

    public static void dispatchAppStats(ArrayList<ProcCpuTracker.Stats> list) {
        // The list is handed over only when a callback is installed; otherwise it is dropped.
        ListCallback listener = PemStateManager.listCallback;
        if (listener != null) {
            listener.onListReady(list);
        }
    }

    public static boolean isCtsPackage(State.PackageState state) {
        String packageName = state != null ? state.packageName : null;
        // isEmpty also covers a null state, so state.persistent is reached only when state is
        // non-null. A package is never treated as CTS while fingerprint or face unlock is on,
        // while it is persistent, while USB is disconnected, or while StateBase.HEADSET is set.
        if (TextUtils.isEmpty(packageName) || PemStateObserver.fingerUnlockOpen || PemStateObserver.faceUnlockEnabled || state.persistent || !State.mUsbConnected || StateBase.HEADSET) {
            return false;
        }
        // Past the gate above, a package counts as a test package when it is idle with no active
        // entry, or when its name matches one of the test-package patterns.
        if (isIdleState(state) || isCtsPackageName(packageName)) {
            if (isAndroid9) {
                VLog.i("pem", "isCtsPackage: pkg=" + packageName);
            }
            return true;
        }
        return false;
    }

    @Override
    public SharedPreferences getPrefs(String prefsName, String mode) {
        return PemStateManager.getPemSharedPreferences(prefsName, mode);
    }

    public static void setLockscreenSounds(boolean z) {
        try {
            if (appContext != null) {
                Settings.System.putInt(appContext.getContentResolver(), "lockscreen_sounds_enabled", z ? 1 : 0);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    public static long getForegroundTime(State.PackageState state) {
        return PemStateManager.getPkgCpuTime(state);
    }

    // Reads the first byte of the node; '0' means disabled.
    public static boolean writeFileEnabledCheck(String path) {
        // A node that does not exist counts as disabled, as do read errors.
        FileInputStream fis = null;
        File file = new File(path);
        if (!file.exists()) {
            VLog.i("pem", "file:" + path + " no exist.");
            return false;
        }
        byte[] buffer = new byte[1];
        try {
            fis = new FileInputStream(path);
            fis.read(buffer);
            if (isAndroid9) {
                VLog.d("pem", "file[" + path + "], value[" + (buffer[0] - 48) + "]");
            }
            // 48 is the character '0', so only a first byte of '0' gives false. An empty file
            // leaves the buffer at 0, which gives -48, so an empty node reads as enabled.
            if ((buffer[0] - 48) == 0) {
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            VLog.e("pem", "file:[" + path + "] no exist.");
        } catch (IOException e2) {
            VLog.e("pem", "read file:" + path + " error.");
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return false;
    }

    /**
     * Logs the builder in pieces of at most 2000 characters and empties it as it goes; 4500
     * characters come out as 2000, 2000 and 500, and the caller's builder is left empty.
     */
    @Override
    public void appendDump(StringBuilder buf, String tag) {
        while (buf.length() > 2000) {
            VLog.v(tag, new StringBuilder(buf.subSequence(0, 2000)).toString());
            buf.delete(0, 2000);
        }
        if (buf.length() > 0) {
            VLog.v(tag, buf.toString());
        }
    }

    /**
     * True only while free-form mode is on and the package name equals the free-form name recorded
     * by updateMultiWindowPkg for mode 5; a null state gives false.
     */
    public static boolean isFreeformPackage(State.PackageState state) {
        boolean isFreeform = false;
        String packageName = null;
        if (State.FREE_FORM_MODE) {
            packageName = state != null ? state.packageName : null;
            if (packageName != null) {
                isFreeform = packageName.equals(State.sPkgNameFreeForm);
            }
        }
        if (isAndroid9 && isFreeform) {
            VLog.i("pem", "in freeform windowing mode, pkg = " + packageName);
        }
        return isFreeform;
    }

    /**
     * Writes nothing unless all three arrays are non-null and of the same length; entry i of each
     * array describes the same CPU.
     */
    public static void limitCpu(int[] cpu, int[] freqMin, int[] freqMax) {
        if (cpu != null && freqMin != null && freqMax != null && cpu.length == freqMin.length && cpu.length == freqMax.length) {
            try {
                if (cpuLimitStream == null) {
                    // Opened on first use and kept open, like the command stream.
                    cpuLimitStream = new FileOutputStream("/proc/pem/cpulimit");
                    if (cpuLimitStream == null) {
                        return;
                    }
                }
                String data = "";
                for (int i = 0; i < cpu.length; i++) {
                    // Builds "cpu min max" entries joined by commas: cpu {0, 4}, freqMin {300,
                    // 500}, freqMax {1800, 2000} give "0 300 1800,4 500 2000". Empty arrays write
                    // an empty string.
                    data += cpu[i] + " " + freqMin[i] + " " + freqMax[i];
                    if (i < cpu.length - 1) {
                        data += ",";
                    }
                }
                VLog.v("pem", "limitCpu write " + data);
                cpuLimitStream.write(data.getBytes());
            } catch (Exception e) {
                VLog.e("pem", "limitCpu error:", e);
            }
        }
    }

    public static void setSoundEffects(boolean z) {
        try {
            if (appContext != null) {
                Settings.System.putInt(appContext.getContentResolver(), "sound_effects_enabled", z ? 1 : 0);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    /**
     * Same scheme as computeUsedTime but driven by stateFlags[3] and the state timestamps: the
     * running interval from lastStateStartTime is added to totalStateTime only while that flag is
     * positive and a start time is recorded.
     */
    public static long computeStateTime(State.AppState appState, long endTimeMillis) {
        long computeTime = 0;
        if (appState == null) {
            return 0;
        }
        if (appState.stateFlags[3] > 0 && appState.lastStateStartTime != 0) {
            computeTime = 0 + (endTimeMillis - appState.lastStateStartTime);
        }
        return computeTime + appState.totalStateTime;
    }

    /**
     * Idle means the idle flag is set and no active entry exists; isCtsPackage treats such a
     * package as a test package.
     */
    private static boolean isIdleState(State.PackageState state) {
        return state != null && state.activeEntry == null && state.idle;
    }

    /**
     * While motion is in progress the open interval is added: total 10000, last start 4000 and
     * millis 6000 give 12000; otherwise the stored total is returned as is.
     */
    public static long getTotalMotion(long millis) {
        if (StateBase.mMotion) {
            return (StateBase.mTotalMotionTime + millis) - StateBase.mLastMotionTime;
        }
        return StateBase.mTotalMotionTime;
    }

    /**
     * Returns null for a null state or an empty service map; otherwise each non-null entry adds
     * "{package}", in the map's iteration order, so a map holding only null values gives "".
     */
    public static String findActiveEntry(State.AppState state) {
        if (state == null || state.serviceMap == null || state.serviceMap.size() == 0) {
            return null;
        }
        String result = "";
        for (Map.Entry<String, StateBase.PackageState> entry : state.serviceMap.entrySet()) {
            StateBase.PackageState st = (State.PackageState) entry.getValue();
            if (st != null) {
                result = result + "{" + st.packageName + "}";
            }
        }
        return result;
    }

    public static void removeProcess(State.ProcessState state) {
        // flagA marks a process as already removed, so a repeated call for the same process does
        // nothing and listeners hear of it once.
        if (state != null && !state.flagA) {
            state.flagA = true;
            // The pid is removed from both the app-level and the package-level pid maps before the
            // listeners run, so listeners see the process already detached.
            state.pkg.appState.pidMap.remove(Integer.valueOf(state.pid));
            state.pkg.pidMap.remove(Integer.valueOf(state.pid));
            // Unlike the sleep listeners, this array is used without a null check and must be set.
            for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                IoRegistry.processListeners[i].onUsageStop(state);
            }
            if (isAndroid9) {
                VLog.v("pem", "only log, receive event: remove process " + state.label + ", pid = " + state.pid + ", uid = " + state.pkg.appState.uid
                        + ", pkg = " + state.pkg.packageName + ", reason = noteLossProc");
            }
        }
    }

    public static Map<String, ConfigProvider.ConfigItem> getAppStatsMap(AppCategoryManager manager, List<String> pkgList) {
        return OverseasHelper.fetchAppInfo(manager, pkgList);
    }

    public static void setHapticFeedback(boolean z) {
        try {
            if (appContext != null) {
                Settings.System.putInt(appContext.getContentResolver(), "haptic_feedback_enabled", z ? 1 : 0);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    public static void setDownBrightness(float f) {
        try {
            if (appContext != null) {
                // Stored as a float setting, unlike the 0/1 integer switches set by the other
                // setters.
                Settings.System.putFloat(appContext.getContentResolver(), "pem_down_brightness_percent", f);
            }
        } catch (Exception e) {
            VLog.e("pem", "Exception: " + e.toString());
        }
    }

    public static void updateMultiWindowPkg(int uid, int windowingMode, String pkgName) {
        // System UI reported in pinned mode is ignored, so it never replaces the recorded pinned
        // package.
        if (windowingMode == 2 && "com.android.systemui".equals(pkgName)) {
            return;
        }
        if (isAndroid9) {
            VLog.i("pem", "updatePkgNameForMultiWindow: windowingMode = " + windowingModeName(windowingMode)
                    + ", pkgName = " + pkgName + ", uid = " + uid);
        }
        // Modes 2 to 5 each fill one State field; any other mode, including fullscreen (1), is
        // only logged.
        switch (windowingMode) {
            case 4:
                State.sPkgNameSecondaryScreen = pkgName;
                break;
            case 3:
                State.sPkgNamePrimaryScreen = pkgName;
                break;
            case 2:
                State.sPkgNamePinned = pkgName;
                break;
            case 5:
                State.sPkgNameFreeForm = pkgName;
                break;
        }
    }

    public static boolean skipFreeformForGame(State.PackageState freeform, State.PackageState game) {
        // True only when the free-form window holds a non-game package while the other package is
        // a game.
        boolean result = isFreeformPackage(freeform)
                && !isGamePackage(freeform)
                && isGamePackage(game);
        if (isAndroid9 && result) {
            VLog.i("pem", "skipFreeformForGame: freeform pkg = " + freeform.packageName
                    + ", game pkg = " + game.packageName);
        }
        return result;
    }

    /**
     * Turns windowing-mode numbers into labels for logging; values outside 0 to 6 become
     * "unknown".
     */
    private static String windowingModeName(int windowingMode) {
        switch (windowingMode) {
            case 0:
                return "undefined";
            case 1:
                return "fullscreen";
            case 2:
                return "pinned";
            case 3:
                return "split_screen_primary";
            case 4:
                return "split_screen_secondary";
            case 5:
                return "freeform";
            case 6:
                return "multi_window";
            default:
                return "unknown";
        }
    }
}
