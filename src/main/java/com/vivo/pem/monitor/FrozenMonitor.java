/*
 * Drives app freezing in two ways: through hidden ActivityManager and DisplayManager methods
 * reached by reflection, and through FrozenManager for per-package freeze, unfreeze and
 * frozen-state queries. Each reflective Method is resolved once and cached in a field. The central
 * path is forceFreezePackages. It groups records by package and passes them through a chain of
 * checks tied to the freeze version. Each package is then either frozen now or handed back to the
 * caller once it has waited past a time threshold. The version is set by updateFrozenVersion from
 * which hidden methods initMethods found in the constructor, and the remaining public methods push
 * package lists and enable flags to the system, most of them packed into a Bundle for
 * setPackageList.
 */
package com.vivo.pem.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.alarm.FrozenManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * 冻结控制类
 */
 public class FrozenMonitor {
    private static final String TAG = "FrozenMonitor";
    /**
     * Starts at 2.0 and is changed only by updateFrozenVersion; a value of 1.0 or lower switches
     * on the extra filtering in forceFreezePackages.
     */
    private double mFrozenVersion = 2.0;  //记录当前使用的冻结版本

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FrozenMonitor instance;

    /**
     * Reflective handles, each looked up on first use and reused afterwards; a handle whose lookup
     * threw stays null and is looked up again on the next call.
     */
    private Method methodForceFreezePackage;
    private Method methodForceFreezeSimple;
    private Method methodSetCallerWhiteList;
    private Method methodSetBeCalledWhiteList;
    private Method methodIsFrozenEnable;
    private Method methodSetQuickFrozenEnable;
    private Method methodHasVirtualDisplay;
    private Method methodSetFrozenPkgBlacklist;
    private Method methodSetFrozenPkgWhitelist;
    private Method methodNotifyQuickFrozenPause;
    private Method methodSetPackageList;

    private ActivityManager activityManager;
    private PackageManager packageManager;
    private DisplayManager displayManager;
    /**
     * 140,000 ms: a held-back package is returned once curTime - switchTime exceeds this, and the
     * slower filters in forceFreezePackages wait twice this, 280,000 ms.
     */
    private static final long FROZEN_TIME_THRESHOLD = 120 * 1000 + 20 * 1000;  // 超过120s无事件，进行冻结判断 + 20s冗余
    private boolean frozenEnabled = false;
    /**
     * elapsedRealtime of the last statistics event; starting at 0 means the first
     * forceFreezePackages call sends one as soon as the device has been up longer than
     * reportInterval.
     */
    private long lastReportTime = 0;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms.
     */
    private long reportInterval = 12 * 60 * 60 * 1000; //定义上报间隔为12h

    /**
     * Static so that the static isFreezeFgAppSupported can read it; written only by
     * setScreenOffFrozenEnable.
     */
    private static boolean screenOffFrozenEnable = true;  //记录开放的模块是否开启

    private FrozenMonitor() {
        // Only the activity service is fetched here; the package and display managers are fetched
        // lazily on first use.
        activityManager =  (ActivityManager)PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Must run in the constructor so that updateFrozenVersion can later tell which hidden
        // methods exist.
        initMethods();
    }

    /**
     * Returns the same object on every later call, so the cached Method handles, mFrozenVersion
     * and lastReportTime persist between calls.
     */
    public static FrozenMonitor getInstance() {
        if (instance == null) {
            instance = new FrozenMonitor();
        }
        return instance;
    }

    /**
     * Performs the freeze itself through FrozenManager and returns its result: with multi-user
     * support it passes the uid and a flag of -1, otherwise only the package name.
     */
    private boolean isFrozenCheckAllowed(String pkg, int uid) {
        FrozenManager frozemManager =  FrozenManager.getInstance();
        if (frozemManager.supportsFreezeMultiUser()) {
            return frozemManager.freezePackageWithFlagAsUser(pkg, -1, uid);
        } else {
            return frozemManager.freezePackage(pkg);
        }
    }

    /**
     * 返回值：
     * true: 支持前台应用的冻结
     * false: 不支持前台应用的冻结
     * 息屏冻结关闭时不支持，否则由系统属性决定
     */
    private static Boolean supportFreezeFgApp;
    /**
     * The screen-off switch is checked on every call, but the system property is read once and
     * cached; while the switch is off the property is never read.
     */
    public static final boolean isFreezeFgAppSupported() {
        if (!screenOffFrozenEnable) {
            return false;
        }
        if(supportFreezeFgApp == null) {
            supportFreezeFgApp = SystemProperties.getBoolean("persist.vivo.support.freeze_fgapp", false);
        }
        return supportFreezeFgApp;
    }

    /**
     * Resolves only the two handles whose presence updateFrozenVersion tests; a failed lookup is
     * logged and leaves the field null, which lowers the version chosen later.
     */
    private void initMethods() {  //为了可以使用到@hide的方法
        if (methodSetQuickFrozenEnable == null) {
            try {
                Class concrete = ActivityManager.class;
                methodSetQuickFrozenEnable = concrete.getMethod("setQuickFrozenEnable", boolean.class, long.class);
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "get method success, setQuickFrozenEnable.");
                }
            } catch (Exception e) {
                VLog.e(TAG, "get method failed, setQuickFrozenEnable " + e.getMessage());
            }
        }

        if (methodIsFrozenEnable == null) {
            try {
                Class concrete = ActivityManager.class;
                methodIsFrozenEnable = concrete.getMethod("isFrozenEnable");
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "get method success, isFrozenEnable.");
                }
            } catch (Exception e) {
                VLog.e(TAG, "get method failed, isFrozenEnable " + e.getMessage());
            }
        }
    }

    /**
     * Returns the records handed back to the caller, each with forceFreezeCount incremented;
     * records of packages frozen successfully here are not in it. For grouped packages every
     * decision uses the state of the package's first record only.
     */
    public List<PowerMonitor.AppStats> forceFreezePackages(List<PowerMonitor.AppStats> apps) {

        // At version 1.0 or below, the GPS, special-sensor and audio filters apply, and any
        // positive frozenBlackLevel counts as black; versions 2.0 and 3.0 skip these.
        boolean needFilter = (mFrozenVersion <= 1.0);  // 根据冻结版本决定是否需要对应用进行筛选工作
        List<PowerMonitor.AppStats> freezeList = new ArrayList();
        long curTime = SystemClock.elapsedRealtime();

        if (PemCore.isAndroid9) VLog.v(TAG, "start forceFreezePackages curTime = " + curTime + ", needFilter = " + needFilter);

        // 按包名合并记录
        Map<String, List<PowerMonitor.AppStats>> newFreezeList = new HashMap();
        // Collects every record that reaches the freeze attempt, whether the freeze succeeds or
        // not; it is passed on only when needFilter is false.
        List<PowerMonitor.AppStats> allSleepRecords = new ArrayList<>();
        for (PowerMonitor.AppStats record : apps) {
            int uid = record.state.uid;
            String pkg = record.state.packageName;
            // A name starting with unknow is replaced by the first package the uid owns; the
            // replacement serves only as the grouping key, and record.state.packageName keeps its
            // old value.
            if (pkg != null && pkg.startsWith("unknow")) {
                if (packageManager == null) {
                    packageManager = PemCore.appContext.getPackageManager();
                }
                String pkgs[] = packageManager.getPackagesForUid(record.state.uid);
                if (pkgs != null && pkgs.length > 0) {
                    // Just try first returned package.
                    pkg = pkgs[0];
                    if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage modify unknow pkg to " + pkg);
                } else {
                    if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage really unknow " + pkg);
                }
            }
            // Uids below FIRST_APPLICATION_UID, empty names, and records with stateFlags[4] set
            // while foreground freezing is unsupported are not grouped. They are returned at once
            // unless FrozenManager already reports the package frozen.
            if (uid < Process.FIRST_APPLICATION_UID || TextUtils.isEmpty(pkg) || ((!isFreezeFgAppSupported()) && record.state.stateFlags[4] > 0)) {
                if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage is fore !" + pkg);
                if (!isFrozenBlocked(pkg, uid)) {   //overall black package
                    freezeList.add(record);
                }
            } else {
                // Grouping by package lets one decision cover all records of that package.
                if (newFreezeList.containsKey(pkg)) {
                    newFreezeList.get(pkg).add(record);
                } else {
                    List<PowerMonitor.AppStats> list = new ArrayList();
                    list.add(record);
                    newFreezeList.put(pkg, list);
                }
            }
        }

        for (String pkg : newFreezeList.keySet()) {
            List<PowerMonitor.AppStats> list = newFreezeList.get(pkg);
            if (list == null || list.size() <= 0) {
                continue;
            }
            PowerMonitor.AppStats appStat = list.get(0);
            int uid = appStat.state.uid;

            // When PemCore.logEnabled is false an already-frozen package is skipped here; when it
            // is true the package falls through to the finer check below.
            if (!PemCore.logEnabled && isFrozenBlocked(pkg, uid)) { //黑名单里的包，直接过滤不处理
                if (PemCore.isAndroid9) VLog.v(TAG, "no need to freeze " + pkg);
                continue;  //这里是只对单个pkg进行处理
            }
            State.AppState r = appStat.state;
            // An already-frozen package is skipped unless it uses a special sensor, wakes the
            // network often, or has stateFlags[1] or stateFlags[3] set; in those cases it
            // continues through the filters.
            if (!r.dr.levelRule.usingSpecial && !r.netWakeFrequent && (r.stateFlags[1] <= 0) && (r.stateFlags[3] <= 0) &&
                    (isFrozenBlocked(pkg, r.uid))) {
                continue;
            }

            int frozenBlack = appStat.state.dr.levelRule.frozenBlackLevel;
            // Example: level 2 matches under version 2.0 but not under 3.0, and level 3 always
            // matches. A matching package is never frozen here and is returned only once its
            // switchTime is more than 140,000 ms old.
            if (frozenBlack == 3 || ((needFilter && (frozenBlack > 0)) ||
                    ((appStat.state.dr.levelRule.frozenBlackLevel == 2) && (mFrozenVersion <= 2.0)))) {  //已经在黑名单中的黑名单应用，需要过滤掉
                if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                    freezeList.addAll(list);
                }
                if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage is black !" + pkg + ", mIsFrozenBlack= " + appStat.state.dr.levelRule.frozenBlackLevel);
            } else if (appStat.state.uid == State.GAMEHANGUID) {
                freezeList.addAll(list);
            } else {
                // Each filter below follows one pattern: the package is not frozen in this call,
                // is returned only after its wait, and continue moves on to the next package.
                // Example: switchTime 1,000,000 and curTime 1,200,000 give a 200,000 ms gap, short
                // of the doubled 280,000 ms wait, so nothing is returned yet.
                if (needFilter && appStat.state.stateFlags[3] > 0) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen using gps!" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                if (needFilter && appStat.state.dr.levelRule.usingSpecial) {
                    //正在使用特殊传感器时延迟冻结
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen using special senser!" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                if (needFilter && appStat.state.stateFlags[1] > 0) {
                    //有音频使用时延迟冻结
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen using audio, pkg = " + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                // Unlike the three filters above, this one applies whatever the freeze version.
                if (appStat.state.netWakeFrequent) {
                    //频繁网络唤醒时延迟冻结
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen netWake frequently, pkg = " + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                // Matches the wallpaper uid or the uid of the current input method app.
                if (appStat.state.uid == StateBase.WALL_UID || appStat.state.uid == State.INPUT_METHOD_APP.uid) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen using wallpaper or input method, pkg = " + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                // Any floating window count, floating view count or the hasFloatWindow flag holds
                // the package back.
                if (!(appStat.state.floatWinCount <= 0 && !appStat.state.hasFloatWindow && appStat.state.floatViewCount <= 0)) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen hold floatWindow, pkg = " + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD * 2) {
                        freezeList.addAll(list);
                    }
                    continue;
                }

                // May be null when serviceMap has no entry for the package; the special-flag check
                // runs only without cgroup freeze support, and the system check further down tests
                // for null itself.
                State.PackageState pkgState = (State.PackageState) appStat.state.serviceMap.get(pkg);
                if (!PemUtils2.supportCgroupFreeze && PowerMonitor.isSpecialFlagged(pkgState)) {
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage filter by app type !" + pkg + ", switchTime= " + appStat.state.switchTime);
                    continue;
                }
                //没有启动界面的应用，延迟冻结
                if (!hasLaunchActivity(pkg)) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage don't have launch activity !" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    continue;
                }

                if (pkgState != null && pkgState.isSystem) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen system flag!" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                // Uids above 1000000 are held back only when FrozenManager cannot freeze per user.
                if (appStat.state.uid > 1000000 && !FrozenManager.getInstance().supportsFreezeMultiUser()) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "don't allow frozen clone app!" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
                if (hasVirtualDisplay(pkg)) {
                    if (PemCore.isAndroid9) VLog.v(TAG, "forceFreezePackage hasVirtualDisplay!" + pkg + ", switchTime= " + appStat.state.switchTime);
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    continue;
                }

                // Added before the freeze call, so a package whose freeze fails still appears in
                // this list.
                allSleepRecords.addAll(list);

                // Any frozenState other than 1 is reset to -1 once a package reaches the freeze
                // attempt.
                if (appStat.state.frozenState != 1) {
                    appStat.state.frozenState = -1;
                }
                // On success the record is marked 2 and frozenCount grows by one; on failure the
                // package falls back to the 140,000 ms wait like the filters above.
                if (isFrozenCheckAllowed(pkg, appStat.state.uid)) {
                    //冻结
                    State.AppState record = appStat.state;
                    record.frozenCount++;
                    record.frozenState = 2;  //2表示冻结状态
                } else {
                    if (curTime - appStat.state.switchTime > FROZEN_TIME_THRESHOLD) {
                        freezeList.addAll(list);
                    }
                    continue;
                }
            }
        }

        // Only for versions above 1.0 are the attempted records handed to the monitor registered
        // as power, with code 125; when no such monitor is registered nothing is sent.
        if (!needFilter) {
            BaseMonitor pm = MonitorRegistry.monitors.get("power");
            if (pm != null) {
                pm.doWhich(125, 0, allSleepRecords);
            }
        }

        // Counts every returned record, including those added directly in the first loop.
        for (PowerMonitor.AppStats stat : freezeList) {
            stat.state.forceFreezeCount++;
        }
        // Sends at most one statistics event per reportInterval, carrying the previous and current
        // report times; lastReportTime moves only when the event is sent.
        if (curTime - lastReportTime > reportInterval) {
            PemUtils2.sendEvent(11, 0, null, lastReportTime, curTime);
            if (PemCore.isAndroid9) VLog.v(TAG, "send frozenData to BDL!");
            lastReportTime = curTime;
        }
        return freezeList;
    }

    /**
     * A null or empty list returns without calling the system. Otherwise the list is passed with
     * its size and two zero arguments, and a failure is logged only when PemCore.isAndroid9 is
     * set.
     */
    public void setFrozenWhitelist(List<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        try {
            if (methodSetFrozenPkgWhitelist == null) {
                methodSetFrozenPkgWhitelist = ActivityManager.class.getMethod("setFrozenPkgWhitelist", List.class, int.class, int.class, int.class);
            }
            if (methodSetFrozenPkgWhitelist == null) {
                return;
            }
            boolean success = (boolean)methodSetFrozenPkgWhitelist.invoke(activityManager,  list, list.size(), 0, 0);
            if (PemCore.isAndroid9) VLog.v(TAG, "mSetFrozenPkgWhitelist size = " + list.size() + ", result: " + success);
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.v(TAG, "mSetFrozenPkgWhitelist set failed reason: " + e.toString());
        }

    }

    /**
     * Each list setter of this form wraps its packages under the key list and passes the Bundle to
     * setPackageList under its own type name.
     */
    public void setNoNotiDownloadList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("no_noti_download", param);
    }

    public void setPowerConnectedList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("power_connected", param);
    }

    public void setRequestAudioFocusList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("request_audio_focus", param);
    }

    /**
     * Reports whether FrozenManager sees the package as currently frozen, checked per uid when
     * multi-user freezing is supported.
     */
    public boolean isFrozenBlocked(String pkg, int uid) {
        FrozenManager frozenManager = FrozenManager.getInstance();
        if (frozenManager.supportsFreezeMultiUser()) {
            return frozenManager.isFrozenPackageAsUser(pkg, uid);
        } else {
            return frozenManager.isFrozenPackage(pkg);
        }
    }

    /**
     * Stores the switch in Settings.Global as 1 or 0 as well as in the static field; turning it
     * off makes isFreezeFgAppSupported return false from then on.
     */
    public static void setScreenOffFrozenEnable(boolean enabled) {
        Settings.Global.putInt(PemCore.appContext.getContentResolver(), "screen_off_frozen_enable", enabled ? 1 : 0);
        screenOffFrozenEnable = enabled;
    }


    /**
     * 开启/关闭 vmr 冻结
     * @param enable
     */
    public void setEnableVmr(boolean enable) {
        // Shares the reflective forceFreezePackage call with setEnable, passing a null package so
        // that the flag alone carries the mode: MAX_VALUE - 2 enables and MAX_VALUE - 3 disables.
        // The returned int is not used.
        try {
            int flag;
            if (enable) {
                flag = Integer.MAX_VALUE - 2;  //和冻结控制保持一致模式
            } else {
                flag = Integer.MAX_VALUE - 3;
            }
            if (methodForceFreezePackage == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodForceFreezePackage = concrete.getMethod("forceFreezePackage", String.class, long.class, long.class, int.class);
            }
            if (methodForceFreezePackage == null) {
                return;
            }
            int result = (int) methodForceFreezePackage.invoke(activityManager, null, 0, 0, flag);
            if (PemCore.isAndroid9) VLog.v(TAG, "set enable vmr= " + enable);
        } catch (Exception e) {
            VLog.e(TAG, "setEnableVmr failed, don't support frozenVmr function !");
            e.printStackTrace();
        }
    }

    /**
     * Same call shape as setFrozenWhitelist: a null or empty list is ignored, and the list goes
     * out with its size and two zero arguments.
     */
    public void setFrozenBlacklist(List<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        try {
            if (methodSetFrozenPkgBlacklist == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodSetFrozenPkgBlacklist = concrete.getMethod("setFrozenPkgBlacklist", List.class, int.class, int.class, int.class);
            }
            if (methodSetFrozenPkgBlacklist == null) {
                return;
            }
            boolean result = (boolean)methodSetFrozenPkgBlacklist.invoke(activityManager, list, list.size(), 0, 0);
            if (PemCore.isAndroid9) VLog.v(TAG, "setFrozenPkgBlacklist size = " + list.size() + ", result: " + result);
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.v(TAG, "setFrozenPkgBlacklist set failed reason: " + e.toString());
        }
    }

    /**
     * MAX_VALUE enables and MAX_VALUE - 1 disables, the two flags just above those of
     * setEnableVmr; frozenEnabled changes only if the invoke returns without throwing.
     */
    public void setEnable(boolean enable) {
        try {
            int flag;
            if (enable) {
                flag = Integer.MAX_VALUE;
            } else {
                flag = Integer.MAX_VALUE - 1;
            }
            if (methodForceFreezePackage == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodForceFreezePackage = concrete.getMethod("forceFreezePackage", String.class, long.class, long.class, int.class);
            }
            if (methodForceFreezePackage == null) {
                return;
            }
            int result = (int) methodForceFreezePackage.invoke(activityManager, null, 0, 0, flag);
            if (PemCore.isAndroid9) VLog.v(TAG, "setEnable enable = " + enable);
            frozenEnabled = enable;
        } catch (Exception e) {
            VLog.e(TAG, "setEnable failed, don't support frozen function ! ");
            e.printStackTrace();
        }
    }

    public void setNavigationList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("navigation", param);
    }

    public void setIgnoreBlackList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("ignore_black", param);
    }

    /**
     * Returns an empty list when the input method service or its list is unavailable; null entries
     * and empty package names are dropped.
     */
    private static ArrayList<String> getInputMethodPackages() {
        ArrayList<String> list = new ArrayList<>();
        InputMethodManager imm = PemCore.appContext.getSystemService(InputMethodManager.class);
        if (imm == null) {
            return list;
        }
        List<InputMethodInfo> allImi = imm.getInputMethodList();
        if (allImi == null) {
            return list;
        }
        for (InputMethodInfo input : allImi) {
            if (input == null) {
                continue;
            }
            String pkg = input.getPackageName();
            if (!TextUtils.isEmpty(pkg)) {
                list.add(pkg);
            }
        }
        return list;
    }

    /**
     * Only checks that the one-argument forceFreezePackage exists and never invokes it; once
     * found, the handle is cached and later calls return true at once.
     */
    public boolean isFrozenSupported() {
        try {
            if (methodForceFreezeSimple == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodForceFreezeSimple = concrete.getMethod("forceFreezePackage", String.class);
            }
            return true;
        } catch (Exception e) {
            VLog.e(TAG, "frozen don't support!");
            return false;
        }
    }

    public void setDownloadList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("download", param);
    }

    /**
     * Any failure here is swallowed without a log line.
     */
    public void setBeCalledWhiteList(List<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        try {
            if (methodSetBeCalledWhiteList == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodSetBeCalledWhiteList = concrete.getMethod("setBeCalledWhiteList", List.class);
            }
            if (methodSetBeCalledWhiteList == null) {
                return;
            }
            boolean result = (boolean)methodSetBeCalledWhiteList.invoke(activityManager, list);
            if (PemCore.isAndroid9) VLog.v(TAG, "setBeCalledWhiteList size = " + list.size() + ", result: " + result);
        } catch (Exception e) {
        }

    }

    /**
     * Like setBeCalledWhiteList, ignores null or empty lists and swallows failures silently.
     */
    public void setCallerWhiteList(List<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        try {
            if (methodSetCallerWhiteList == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodSetCallerWhiteList = concrete.getMethod("setCallerWhiteList", List.class);
            }
            if (methodSetCallerWhiteList == null) {
                return;
            }
            boolean result = (boolean)methodSetCallerWhiteList.invoke(activityManager, list);
            if (PemCore.isAndroid9) VLog.v(TAG, "setCallerWhiteList size = " + list.size() + ", result: " + result);
        } catch (Exception e) {
        }

    }

    /**
     * Any lookup or invocation failure yields false, so the package is then not held back by the
     * virtual display filter in forceFreezePackages.
     */
    private boolean hasVirtualDisplay(String pkg) {
        boolean hasVirtualDisplay = false;
        if (pkg == null) {
            return false;
        }
        try {
            if (displayManager == null) {
                displayManager = (DisplayManager) PemCore.appContext.getSystemService(Context.DISPLAY_SERVICE);
            }
            if (methodHasVirtualDisplay == null) {
                methodHasVirtualDisplay = DisplayManager.class.getDeclaredMethod("hasVirtualDisplay", String.class);
            }
            if (methodHasVirtualDisplay != null) {
                hasVirtualDisplay = (boolean) methodHasVirtualDisplay.invoke(displayManager, pkg);
            }
            return hasVirtualDisplay;
        } catch (Exception e) {
            return hasVirtualDisplay;
        }
    }

    /**
     * Copies pklist before appending the input method packages, so the caller's list is left
     * unchanged; an input method already in pklist appears twice.
     */
    public void setBinderProxyList(ArrayList<String> pklist) {
        ArrayList<String> tmp = new ArrayList<>(pklist);  //附加所有输入法的包名
        tmp.addAll(getInputMethodPackages());
        Bundle param = new Bundle();
        param.putStringArrayList("list", tmp);
        setPackageList("binder_proxy", param);
    }

    /**
     * Each map entry becomes a double array stored under its package name next to the list key.
     * Entries with an empty name or a null or empty array are skipped, and a null map sends only
     * the list.
     */
    public void setUnfreezePeriod(ArrayList<String> list, Map<String, double[]> map) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list", list);

        // from map to bundle
        if (map != null) {
            for (Map.Entry<String, double[]> entry : map.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String pkg = entry.getKey();
                double[] time = entry.getValue();
                if ((TextUtils.isEmpty(pkg) || time == null) || time.length == 0) {
                    continue;
                }
                bundle.putDoubleArray(pkg, entry.getValue());
            }
        }

        setPackageList("unfreeze_period", bundle);
    }

    public void setAudioList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("audio", param);
    }

    /**
     * Same packing as setUnfreezePeriod, but each package maps to a single Double and only null
     * values are skipped.
     */
    public void setKillAfterFrozen(ArrayList<String> list, Map<String, Double> map) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list", list);

        // from map to bundle
        if (map != null) {
            for (Map.Entry<String, Double> entry : map.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String pkg = entry.getKey();
                Double time = entry.getValue();
                if (TextUtils.isEmpty(pkg) || time == null) {
                    continue;
                }
                bundle.putDouble(pkg, time);
            }
        }

        setPackageList("kill_after_frozen", bundle);
    }

    /**
     * Returns false when the package is not currently frozen; otherwise it unfreezes the package,
     * per uid when supported, and returns that result, so a call changes state.
     */
    public boolean isFrozenPermitted(String pkg, int uid) {
        if (!isFrozenBlocked(pkg, uid)) {
            return false;
        }
        FrozenManager frozenManager = FrozenManager.getInstance();
        boolean unfreezeResult;
        if(frozenManager.supportsFreezeMultiUser()){
            unfreezeResult=frozenManager.unfreezePackageAsUser(pkg, uid);
        }else{
            unfreezeResult = frozenManager.unfreezePackage(pkg);
        }
        return unfreezeResult;
    }

    /**
     * True when the package has a launcher intent; the package manager fetched here is shared with
     * the unknow-name lookup in forceFreezePackages.
     */
    private boolean hasLaunchActivity(String pkg) {
        if (packageManager == null) {
            packageManager = PemCore.appContext.getPackageManager();
        }
        Intent mResolveIntent = packageManager.getLaunchIntentForPackage(pkg);
        return mResolveIntent != null;
    }

    /**
     * Enables or disables quick freezing with the threshold thd; the boolean result is logged
     * nowhere, and failures print a stack trace.
     */
    public void setQuickFrozenEnable(boolean enable, long thd) {
        try {
            if (methodSetQuickFrozenEnable == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodSetQuickFrozenEnable = concrete.getMethod("setQuickFrozenEnable", boolean.class, long.class);
            }
            if (methodSetQuickFrozenEnable == null) {
                return;
            }
            boolean result = (boolean) methodSetQuickFrozenEnable.invoke(activityManager, enable, thd);
            if (PemCore.isAndroid9) VLog.v(TAG, "setQuickFrozenEnable enable = " + enable + ", thd: " + thd);
        } catch (Exception e) {
            VLog.e(TAG, "setQuickFrozenEnable failed, don't support frozen function ! ");
            e.printStackTrace();
        }
    }

    /**
     * The argument matters only when setQuickFrozenEnable was found: 3 gives 3.0 and any other
     * value 2.0. Without that method the version is 2.0 if isFrozenEnable exists, else 1.0, which
     * turns on filtering in forceFreezePackages.
     */
    public void updateFrozenVersion(int frozenVersion) {
        if (methodSetQuickFrozenEnable != null) {
            mFrozenVersion = (frozenVersion == 3) ? 3.0 : 2.0;
        } else if (methodIsFrozenEnable != null) {
            mFrozenVersion = 2.0;
        } else {
            mFrozenVersion = 1.0;
        }
        if (PemCore.isAndroid9) VLog.i(TAG, "updateFrozenVersion, mFrozenVersion = " + mFrozenVersion + ", frozenEnable = " + frozenVersion);
    }

    public double getFrozenVersion() {
        return mFrozenVersion;
    }

    /**
     * doPause true is logged as disabling quick freezing and false as enabling it; failures are
     * logged only when PemCore.isAndroid9 is set.
     */
    public void notifyQuickFrozenPause(boolean doPause) {
        try {
            if (methodNotifyQuickFrozenPause == null) {
                Class concrete = Class.forName("android.app.ActivityManager");
                methodNotifyQuickFrozenPause = concrete.getMethod("notifyQuickFrozenPause", boolean.class);
            }
            if (methodNotifyQuickFrozenPause == null) {
                return;
            }
            methodNotifyQuickFrozenPause.invoke(activityManager, doPause);
            if (PemCore.isAndroid9) VLog.v(TAG, "notifyQuickFrozenPause quick frozen will " + (doPause ? "disable" : "enable"));
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.v(TAG, "notifyQuickFrozenPause set failed reason: " + e.toString());
        }
    }

    public void setAlarmAppList(ArrayList<String> pklist) {
        Bundle param = new Bundle();
        param.putStringArrayList("list", pklist);
        setPackageList("alarm_app", param);
    }

    /**
     * Each map entry with a non-empty name and a non-empty int array is stored under its package
     * name beside the list key, and the rest are skipped.
     */
    public void setDownloadThreshold(ArrayList<String> list, Map<String, int[]> map) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list", list);

        // from map to bundle
        for (Map.Entry<String, int[]> entry : map.entrySet()) {
            if (entry == null) {
                continue;
            }
            String pkg = entry.getKey();
            int[] threshold = entry.getValue();
            if ((TextUtils.isEmpty(pkg) || threshold == null) || threshold.length == 0) {
                continue;
            }
            bundle.putIntArray(pkg, entry.getValue());
        }

        setPackageList("download_threshold", bundle);
    }

    /**
     * Common sink for the Bundle-based setters: it resolves the declared setPackageList(String,
     * Bundle) once and then invokes it with the type name and bundle. Errors are logged only when
     * PemCore.isAndroid9 is set, and are otherwise ignored.
     */
    private void setPackageList(String listType, Bundle list){
        try {
            if (methodSetPackageList == null) {
                methodSetPackageList = ActivityManager.class.getDeclaredMethod("setPackageList", String.class, Bundle.class);
            }

            if (methodSetPackageList != null) {
                methodSetPackageList.invoke(activityManager, listType, list);
                if (PemCore.isAndroid9) VLog.v(TAG, "setPackageList, type = " + listType);
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.e(TAG, "setPackageList, " + e.getMessage());
        }
    }

}
