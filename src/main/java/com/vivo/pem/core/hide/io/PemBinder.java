/*
 * Handles binder notes and queries from the framework, updates the static app, package, screen,
 * battery and window state held in State and StateBase, and passes each change to the listener
 * arrays in IoRegistry or to named monitors in MonitorRegistry. Many notes are per-app reference
 * counts kept in small counters, where listeners fire only on the 0-to-1 and 1-to-0 steps and
 * global totals are clamped at zero. The foreground pairs CSTATE/PSTATE and CPKG/PPKG are
 * rewritten by note(4) and by case 48 of the six-argument noteWhich. Multi-window slots are
 * reassigned only after that, so they see the new current app. When ExtBatteryStats is enabled,
 * selected notes are also posted to its handler. Queries are answered from the same state or
 * delegated to PemService, ExtBatteryStats and the monitors.
 */
package com.vivo.pem.core.hide.io;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import com.vivo.pem.IPemr;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.alarm.CarModeUtils;
import com.vivo.pem.core.alarm.AlarmControl;
import com.vivo.pem.core.alarm.SensorUsageTimer;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.engine.PemBootstrap;
import com.vivo.pem.core.category.ConfigProvider;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.stats.StoredData;
import com.vivo.pem.stats.ExtBatteryStats;

import java.util.Arrays;

import vivo.util.VLog;

/**
 * Binder entry point: receives notes from the framework and dispatches them to the registered listeners.
 */
class PemBinder extends IPemr.Stub {
    /**
     * Owning service. The binder reads and writes its mutable fields lastKey, lastLockUid,
     * lastFingerprintTime and mNewNote. It also delegates config, state reset, package lookup and
     * package switching to the service, so both sides share those fields across calls.
     */
    final PemService service;

    PemBinder(PemService pemService) {
        this.service = pemService;
    }

    /**
     * Moves the current app and package into the focused or the other window slot of the multi-window state.
     */
    private void updateMultiWindow(int stackId) {
        // Stack id 5 is treated as 2 on SDK levels above 27, so it takes the branch that fills the
        // ANOTHER and ANOH_PKG slots below. On lower levels, id 5 matches neither branch and
        // leaves every slot unchanged.
        if (stackId == 5 && PemCore.sdkVersion > 27) {
            stackId = 2;
        }
        // Ids 2 and 3 move the current app and package into ANOTHER and ANOH_PKG; ids 1 and 4 move
        // them into FOCUSED and MAIN_PKG. Bit 1 (value 2) of stateFlags[4], and of
        // PackageState.level, marks a slot holder. If the current app already held the opposite
        // slot, the slots swap; otherwise the displaced holder only loses bit 1. Example:
        // FOCUSED=A, ANOTHER=B, CSTATE=A, id 3. FOCUSED becomes B, and ANOTHER becomes A with bit
        // 1 set.
        if (stackId == 2 || stackId == 3) {
            if (State.ANOTHER != State.CSTATE) {
                if (State.ANOTHER != null) {
                    // The current app sat in FOCUSED, so the old ANOTHER takes over FOCUSED
                    // instead of losing its flag, and both slots stay filled after the swap.
                    if (State.CSTATE == State.FOCUSED) {
                        State.FOCUSED = State.ANOTHER;
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "doMultiWindow   noteActivityV7 State.FOCUSED.uid = " + State.FOCUSED.uid);
                        }
                    } else {
                        // Masking with 0xfd clears only bit 1, so the resumed bit 0 set by note(4)
                        // survives on the displaced app.
                        State.ANOTHER.stateFlags[4] &= 0xfd;
                    }
                }
                State.ANOTHER = State.CSTATE;
                State.ANOTHER.stateFlags[4] |= 2;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "doMultiWindow   noteActivityV7 State.ANOTHER.uid = " + State.ANOTHER.uid);
                }
            }
            // Package slots are compared separately from app slots. CPKG can change without a uid
            // change (case 48 of the six-argument noteWhich), so the two pairs can move
            // independently.
            if (State.ANOH_PKG != State.CPKG) {
                if (State.ANOH_PKG != null) {
                    if (State.CPKG == State.MAIN_PKG) {
                        State.MAIN_PKG = State.ANOH_PKG;
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "doMultiWindow    noteActivityV7 State.MAIN_PKG = " + State.MAIN_PKG.packageName);
                        }
                    } else {
                        State.ANOH_PKG.level &= 0xfd;
                    }
                }
                State.ANOH_PKG = State.CPKG;
                StateBase.PackageState packageState = State.ANOH_PKG;
                packageState.level = (byte) (2 | packageState.level);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "doMultiWindow   noteActivityV7 State.ANOH_PKG = " + State.ANOH_PKG.packageName);
                }
            }
        } else if (stackId == 1 || stackId == 4) {
            // Mirror of the branch above for FOCUSED and MAIN_PKG. When the current app was in
            // ANOTHER, the old FOCUSED moves there; otherwise the old holder only loses bit 1.
            if (State.FOCUSED != State.CSTATE) {
                if (State.FOCUSED != null) {
                    if (State.CSTATE == State.ANOTHER) {
                        State.ANOTHER = State.FOCUSED;
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "doMultiWindow   noteActivityV7 State.ANOTHER.uid = " + State.ANOTHER.uid);
                        }
                    } else {
                        State.FOCUSED.stateFlags[4] &= 0xfd;
                    }
                }
                State.FOCUSED = State.CSTATE;
                State.FOCUSED.stateFlags[4] |= 2;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "doMultiWindow   noteActivityV7 State.FOCUSED.uid = " + State.FOCUSED.uid);
                }
            }
            if (State.MAIN_PKG != State.CPKG) {
                if (State.MAIN_PKG != null) {
                    if (State.CPKG == State.ANOH_PKG) {
                        State.ANOH_PKG = State.MAIN_PKG;
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "doMultiWindow   noteActivityV7 State.ANOH_PKG = " + State.ANOH_PKG.packageName);
                        }
                    } else {
                        State.MAIN_PKG.level &= 0xfd;
                    }
                }
                State.MAIN_PKG = State.CPKG;
                StateBase.PackageState packageState = State.MAIN_PKG;
                packageState.level = (byte) (2 | packageState.level);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "doMultiWindow   noteActivityV7 State.MAIN_PKG = " + State.MAIN_PKG.packageName);
                }
            }
        }
    }

    /**
     * Returns false only when the uid has an AppState whose permCode is 0 or equals perm. An
     * unknown uid, a negative permCode, or a different positive permCode returns true. Example:
     * permCode 5 with perm 5 gives false and with perm 7 gives true; permCode 0 gives false for
     * any perm; permCode -1 gives true for any perm.
     */
    @Override
    public boolean checkUidPermission(int uid, int perm) {
        State.AppState as = (State.AppState) StateBase.AS.get(uid);
        if (as != null) {
            int permCode = as.permCode;
            if (permCode >= 0) {
                if (permCode > 0 && permCode != perm) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "checkUidPermission fail will return, uid = " + uid + ", code = " + perm);
                    }
                    return true;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "checkUidPermission sucess, uid = " + uid + ", code = " + perm);
                }
                return false;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("pem", "checkUidPermission fail will return, uid = " + uid);
        }
        return true;
    }

    /**
     * The uid's wake time comes straight from ExtBatteryStats; nothing in State or StateBase is
     * read here.
     */
    @Override
    public long getApTime(int uid) throws RemoteException {
        return ExtBatteryStats.getWakeTime(uid);
    }

    /**
     * The uid's app types are written into reply by TypeUtils, which defines the parcel layout.
     */
    @Override
    public void getAppType(int uid, Parcel reply) throws RemoteException {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "getAppType, uid = " + uid);
        }
        TypeUtils.writeAppTypes(uid, reply);
    }

    /**
     * Sends request 4 to the power monitor, which reads data and writes reply. The method returns
     * false in every case, even when no power monitor is registered and reply is left untouched.
     */
    @Override
    public boolean getBgPower(Parcel data, Parcel reply) throws RemoteException {
        BaseMonitor mon = MonitorRegistry.monitors.get("power");
        if (mon != null) {
            mon.doWhich(4, data, reply);
        }
        return false;
    }

    /**
     * Both the filling of config and the boolean result come from PemService.configStateNote; this
     * method only logs the version first.
     */
    @Override
    public boolean getConfig(int[] config) throws RemoteException {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "getConfig(), curVersion = " + PemCore.versionCode);
        }
        return this.service.configStateNote(config);
    }

    /**
     * reqCode -123 asks the service for an all-state snapshot, which uses only bidsum[0] and does
     * not pass appRam. Any other code asks ExtBatteryStats to fill per-uid stats into all five
     * arrays.
     */
    @Override
    public boolean getDisplayList(int reqCode, int[] bidsum, long[] hourMin, long[] min, double[] powerMin,
            double[] appRam) throws RemoteException {
        if (reqCode == -123) {
            return this.service.getAllState(bidsum[0], hourMin, min, powerMin);
        }
        return ExtBatteryStats.fillUidStats(reqCode, bidsum, hourMin, min, powerMin, appRam);
    }

    /**
     * Routes a query by which. Most cases pick a monitor and return its doWhich result, and a few
     * answer directly. When the chosen monitor is not registered, the result is false, except for
     * 131. Unknown which values write 0 into data and return false.
     */
    @Override
    public boolean getList(int which, Parcel data, Parcel reply) throws RemoteException {
        boolean result = false;
        BaseMonitor mon;
        switch (which) {
            case 1:
            case 3:
                mon = MonitorRegistry.monitors.get("ddc");
                break;
            case 2:
                return PemService.getUidState(data, reply);
            case 101:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "getList which = 101, INPUT_WINDOW = " + StateBase.INPUT_WINDOW);
                }
                // Case 101 writes the number of open input windows into data, or -1 when none is
                // open, and returns true without touching reply. The count is kept by the show and
                // hide notes for type 2011.
                int count = StateBase.INPUT_WINDOW;
                if (count > 0) {
                    data.writeInt(count);
                } else {
                    data.writeInt(-1);
                }
                return true;
            case 102:
            case 106:
                mon = MonitorRegistry.monitors.get("power");
                break;
            case 108:
                return PemStateManager.replyIsGame(data, reply);
            case 109:
                return PemStateManager.writeGameList(data, reply);
            case 112:
                mon = MonitorRegistry.monitors.get("ddc");
                break;
            case 120:
            case 121:
                mon = MonitorRegistry.monitors.get("ddc");
                break;
            case 122:
            case 123:
                mon = MonitorRegistry.monitors.get("ddc");
                break;
            case 124:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "getList which = 124, WHICH_GAMEMODE_NOTIFY_PEM_STATE = " + StateBase.INPUT_WINDOW);
                }
                mon = MonitorRegistry.monitors.get("scene");
                break;
            case 130:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "WHICH_GAMEMODE_GAMEHANG ");
                }
                mon = MonitorRegistry.monitors.get("process_controller");
                break;
            case 131:
                // asks ddc first, then the scene monitor answers if it is present
                mon = MonitorRegistry.monitors.get("ddc");
                if (mon != null) {
                    // result keeps the ddc answer, so it is returned when no scene monitor is
                    // registered. When a scene monitor exists, its answer replaces the ddc one.
                    result = mon.doWhich(which, data, reply);
                }
                mon = MonitorRegistry.monitors.get("scene");
                break;
            case 132:
            case 133:
                mon = MonitorRegistry.monitors.get("scene");
                break;
            default:
                data.writeInt(0);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "getList but which = " + which + ", can not support!");
                }
                return false;
        }
        if (mon != null) {
            return mon.doWhich(which, data, reply);
        }
        return result;
    }

    /**
     * Dispatches int-pair notes by which. After the switch, every which below 10 is also posted to
     * the ExtBatteryStats handler with the same arguments when it is enabled, including notes that
     * ended early with break.
     */
    @Override
    public void note(int which, int arg1, int arg2) throws RemoteException {
        switch (which) {
            case 2:
                // A repeated brightness value returns here, which also skips the ExtBatteryStats
                // forward at the end of the method. Any other early exit in this switch uses break
                // and still forwards.
                if (StateBase.BRIGHTNESS == arg1) {
                    return;
                }
                StateBase.BRIGHTNESS = arg1;
                for (int i = 0; i < IoRegistry.brightnessListeners.length; i++) {
                    IoRegistry.brightnessListeners[i].onBrightnessChanged(arg1);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteBrightness = " + arg1);
                }
                break;
            case 4: {
                // Case 4 switches to uid arg1; callers in this class pass the previous current uid
                // as arg2. The old current app becomes PSTATE. With mNewNote set, only its resumed
                // bit 0 is cleared so multi-window bit 1 survives; otherwise its whole flag byte
                // is zeroed.
                long time = SystemClock.elapsedRealtime();
                State.AppState cur = State.CSTATE;
                if (cur != null) {
                    State.PSTATE = cur;
                    if (this.service.mNewNote) {
                        State.PSTATE.stateFlags[4] &= 0xfe;
                    } else {
                        State.PSTATE.stateFlags[4] = 0;
                    }
                    State.PSTATE.switchTime = time;
                }
                // A uid with no state gets one created. Uids above 1000000 first get a package
                // state through obtainPkgState with a null name; then the app state is obtained.
                State.CSTATE = (State.AppState) StateBase.AS.get(arg1);
                if (State.CSTATE == null) {
                    if (arg1 > 1000000) {
                        PemStateManager.obtainPkgState(arg1, null, true, null);
                    }
                    State.CSTATE = PemStateManager.obtainAppState(arg1, null, false);
                }
                // C_ACTIVITY must already hold the new activity name. noteActivity and
                // noteActivityV5 set it before calling this case, so the new current app receives
                // the right name.
                State.CSTATE.activity = StateBase.C_ACTIVITY;
                StateBase.AppState as = State.CSTATE;
                as.stateFlags[4] |= 1;
                as.switchTime = time;
                // Network control is released on the previous app before it is applied to the new
                // one, using the same NetControl pair as the float-window notes.
                NetControl.releaseApp(State.PSTATE);
                NetControl.blockApp(State.CSTATE);
                State.AppState newState = State.CSTATE;
                // ptary is resolved through the service when still null, because CPKG is taken
                // from it two lines below and would otherwise be null.
                if (newState.ptary == null) {
                    this.service.getCurPkg(newState);
                }
                State.PPKG = State.PSTATE.ptary;
                State.CPKG = State.CSTATE.ptary;
                // totalTime holds the moment a package came to the front, and lastTime accumulates
                // its time in front. Example: PPKG.totalTime is 1000 and the switch happens at
                // 4000, so PPKG.lastTime grows by 3000. Both packages then restart from 4000. A
                // totalTime of 0 adds nothing.
                StateBase.PackageState pss = State.PPKG;
                pss.level &= 0xfe;
                long resumeTime = pss.totalTime;
                if (resumeTime > 0L) {
                    pss.lastTime += time - resumeTime;
                }
                StateBase.PackageState lastPkg = State.PPKG;
                State.CPKG.totalTime = time;
                lastPkg.totalTime = time;
                // patternCounter.endTime is stored in wall-clock milliseconds, unlike the
                // elapsed-realtime switch times set above.
                State.PSTATE.dr.patternCounter.endTime = System.currentTimeMillis();
                State.CPKG.level |= 1;
                // With a nonzero COOL_LOAD, set by noteActivityV5 or by case 48 of the
                // six-argument noteWhich, the new package's accumulated front time is copied into
                // totalTimeLast.
                if (StateBase.COOL_LOAD > 0) {
                    StateBase.PackageState curPkg = State.CPKG;
                    curPkg.totalTimeLast = curPkg.lastTime;
                }
                // Resume listeners run before package-switch listeners, and both receive the same
                // timestamp taken at the start of the case.
                for (int i = 0; i < IoRegistry.resumeListeners.length; i++) {
                    IoRegistry.resumeListeners[i].onTick(time);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteAppResumed uid = " + State.CSTATE.uid + ", lastUid = " + State.PSTATE.uid);
                }
                for (int i = 0; i < IoRegistry.pkgSwitchListeners.length; i++) {
                    IoRegistry.pkgSwitchListeners[i].onTime(time);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "notePkgSwitch pkg = " + State.CPKG.packageName + ", uid = " + arg1 + ", last pkg = "
                            + State.PPKG.packageName + ", CPKG.frontTime = " + State.CPKG.lastTime);
                }
                break;
            }
            case 5:
                // The paused uid is only recorded here. The multi-window exit paths of cases 40
                // and 45 compare the slot holders against it to decide which app to replay as
                // current.
                StateBase.PAUSED_UID = arg1;
                for (int i = 0; i < IoRegistry.pauseListeners.length; i++) {
                    IoRegistry.pauseListeners[i].dispatch();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteAppPaused uid = " + arg1);
                }
                break;
            case 6:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWriteData");
                }
                StoredData.save();
                break;
            case 7:
                for (int i = 0; i < IoRegistry.shutdownListeners.length; i++) {
                    IoRegistry.shutdownListeners[i].refresh();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteShutdown");
                }
                break;
            case 8:
                // arg1 2 means screen on, and any other value means off. A repeat of the current
                // screen state breaks before any listener runs, but the ExtBatteryStats forward at
                // the end still happens.
                if (arg1 == 2) {
                    if (StateBase.SCREEN) {
                        break;
                    }
                    StateBase.SCREEN = true;
                    // On screen on, the lock uid is parked in lastLockUid and reset to -1, so the
                    // next screen-off branch can restore it when no real interaction took place.
                    this.service.lastLockUid = StateBase.LOCK_UID;
                    StateBase.LOCK_UID = -1;
                    StateBase.SCREEN_ON_TIME = SystemClock.elapsedRealtime();
                } else {
                    if (!StateBase.SCREEN) {
                        break;
                    }
                    StateBase.SCREEN = false;
                    State.SCREEN_LOCK = true;
                    StateBase.SCREEN_OFF_TIME = SystemClock.elapsedRealtime();
                    // SCREEN_TIME accumulates screen-on time. Example: on at 1000 and off at 61000
                    // adds 60000 ms.
                    StateBase.SCREEN_TIME += StateBase.SCREEN_OFF_TIME - StateBase.SCREEN_ON_TIME;
                    // lastKey stays at -10 after each screen off until case 17 stores a key, so a
                    // value above -2 means input arrived since then. A fingerprint key within 1500
                    // ms before screen off restores the previous lock uid; otherwise the current
                    // app's uid is taken. Example: fingerprint at 10000 and off at 11200 give a
                    // gap of 1200 ms, so LOCK_UID goes back to lastLockUid.
                    if (this.service.lastKey > -2) {
                        if (StateBase.SCREEN_OFF_TIME - this.service.lastFingerprintTime < 1500L) {
                            StateBase.LOCK_UID = this.service.lastLockUid;
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "incorrect fingerprint ");
                            }
                        } else {
                            StateBase.LOCK_UID = State.CSTATE.uid;
                        }
                    } else {
                        StateBase.LOCK_UID = this.service.lastLockUid;
                        if (PemCore.isAndroid9) {
                            VLog.d("pem", "lastKey<0 value is " + this.service.lastKey);
                        }
                    }
                    this.service.lastKey = -10;
                    // On SDK 26 and up, each app in floatWinList is checked at screen off. An app
                    // with a shown window, or one hidden just before screen off, gets
                    // lockFloatWindow set; lockFloatWindow is cleared only when the app's window
                    // count drops to 0.
                    if (PemCore.sdkVersion >= 26) {
                        for (int i = 0; i < State.floatWinList.size(); i++) {
                            State.AppState as = State.floatWinList.valueAt(i);
                            if (as != null) {
                                long hideTime = as.floatWinHideTime;
                                // a float window hidden just before the screen went off counts as still shown
                                boolean hideByScreenOff;
                                // Example: a window hidden at 5000 with screen off at 5150 gives a
                                // 150 ms gap under 200, so it counts as shown. A hide time of 0
                                // means no hide was recorded since the last removal.
                                if (hideTime != 0L && StateBase.SCREEN_OFF_TIME - hideTime < 200L) {
                                    hideByScreenOff = true;
                                } else {
                                    hideByScreenOff = false;
                                }
                                if (as.floatWinShown > 0 || hideByScreenOff) {
                                    as.lockFloatWindow = true;
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.d("pem", "isHideByScreenOff = " + hideByScreenOff + ", SCREEN_OFF_TIME = "
                                            + StateBase.SCREEN_OFF_TIME + ", floatWinHideTime = " + as.floatWinHideTime
                                            + ", lockFloatWindow = " + as.lockFloatWindow);
                                }
                            }
                        }
                    }
                }
                // These calls run for both on and off transitions, after SCREEN, LOCK_UID and the
                // float-window locks are final.
                AlarmControl.refreshIfScreenOff();
                for (int i = 0; i < IoRegistry.deviceStateListeners.length; i++) {
                    IoRegistry.deviceStateListeners[i].noteScreenState();
                }
                PemStateObserver.notifyLightSensorState();
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteScreenState ScreenOn = " + StateBase.SCREEN + ", LockUid = "
                            + StateBase.LOCK_UID + ", arg = " + arg1);
                }
                break;
            case 9:
                // BATTERY is true when arg1 is 0. An unchanged value breaks at once and skips the
                // level update of case 10. A change notifies device-state listeners and then falls
                // into case 10.
                if (StateBase.BATTERY == (arg1 == 0)) {
                    break;
                }
                StateBase.BATTERY = arg1 == 0;
                for (int i = 0; i < IoRegistry.deviceStateListeners.length; i++) {
                    IoRegistry.deviceStateListeners[i].noteBatteryState();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteBatteryState onBattery = " + StateBase.BATTERY);
                }
                // fall through: the battery level is updated as well
            case 10:
                // Case 10 re-derives BATTERY from arg1 and notifies level listeners only when arg2
                // differs from the stored level. The replay from case 10002 passes the stored
                // level, so it never triggers a level refresh.
                StateBase.BATTERY = arg1 == 0;
                if (StateBase.BATTERY_LEVEL != arg2) {
                    StateBase.BATTERY_LEVEL = arg2;
                    for (int i = 0; i < IoRegistry.batteryLevelListeners.length; i++) {
                        IoRegistry.batteryLevelListeners[i].refresh2();
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteBatteryState onBattery = " + StateBase.BATTERY + ", level = "
                            + StateBase.BATTERY_LEVEL);
                }
                break;
            case 11: {
                // GPS holders per app are counted in stateFlags[3], and the number of apps holding
                // GPS is counted in T_GPS. A positive arg1 adds that many holders, and the app has
                // just started when the counter now equals arg1. Example: counter 0 with arg1 1
                // gives 1, so T_GPS grows and the start time is stamped; a second arg1 1 gives 2
                // and nothing else happens.
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[3] += arg1;
                    if (states[3] == arg1) {
                        StateBase.T_GPS += 1L;
                        as.gpsStartTime = SystemClock.uptimeMillis();
                        for (int i = 0; i < IoRegistry.gpsListeners.length; i++) {
                            IoRegistry.gpsListeners[i].onAppAdded(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteGpsLocked " + arg2 + " start ");
                        }
                    }
                    break;
                }
                // arg1 of 0 or below releases one holder whatever its value, and a release on a
                // zero counter is ignored. At zero, the held span in uptime is added to gpsTime,
                // and the start time is cleared so a stale start is not counted twice.
                byte[] states = as.stateFlags;
                if (states[3] > 0) {
                    states[3]--;
                    if (states[3] == 0) {
                        StateBase.T_GPS -= 1L;
                        // The clamp keeps the global count at 0 or above when releases outnumber
                        // starts across apps.
                        if (StateBase.T_GPS < 0L) {
                            StateBase.T_GPS = 0L;
                        }
                        long uptime = SystemClock.uptimeMillis();
                        long startTime = as.gpsStartTime;
                        if (uptime > startTime) {
                            as.gpsTime += uptime - startTime;
                        }
                        as.gpsStartTime = 0L;
                        for (int i = 0; i < IoRegistry.gpsListeners.length; i++) {
                            IoRegistry.gpsListeners[i].onAppRemoved(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteGpsLocked " + arg2 + " stop");
                        }
                    }
                }
                break;
            }
            case 12: {
                // arg1 of 1000 or more is passed to resetAppState(1) instead of being counted, and
                // no listener in this case runs.
                if (arg1 >= 1000) {
                    this.service.resetAppState(1);
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                // Audio holders per app live in stateFlags[1]. The 0-to-1 step raises T_AUDIO,
                // stamps hbr2t with elapsed time, and notifies audio listeners before the MUSIC
                // rule below.
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[1] += arg1;
                    if (states[1] == arg1) {
                        StateBase.T_AUDIO += 1L;
                        as.hbr2t = SystemClock.elapsedRealtime();
                        for (int i = 0; i < IoRegistry.audioListeners.length; i++) {
                            IoRegistry.audioListeners[i].onAppAdded2(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteAudioLocked " + arg2 + " start ");
                        }
                        // MUSIC counts apps at uid 10000 or above whose package config has an
                        // order other than 1000. Music listeners start only on its 0 to 1
                        // step. A missing package or config leaves MUSIC unchanged.
                        if (as.uid >= 10000) {
                            StateBase.PackageState curPkg = as.ptary;
                            if (curPkg != null) {
                                ConfigProvider.ConfigItem config = curPkg.source;
                                if (config != null && config.order != 1000 && StateBase.MUSIC++ == 0) {
                                    State.MUSIC_APP = as;
                                    for (int i = 0; i < IoRegistry.musicListeners.length; i++) {
                                        IoRegistry.musicListeners[i].start2();
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem", "noteMusicStart");
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // On release, at zero the span since hbr2t is added to audioTime, and spans under
                // 1000 ms also raise shortAudioCount. audioCount counts every completed play.
                // Example: start at 20000 and stop at 20600 add 600 ms and count one short play.
                byte[] states = as.stateFlags;
                if (states[1] > 0) {
                    states[1]--;
                    if (states[1] == 0) {
                        StateBase.T_AUDIO -= 1L;
                        if (StateBase.T_AUDIO < 0L) {
                            StateBase.T_AUDIO = 0L;
                        }
                        long currTs = SystemClock.elapsedRealtime();
                        if (currTs - as.hbr2t < 1000L) {
                            as.shortAudioCount++;
                        }
                        as.audioTime += currTs - as.hbr2t;
                        as.hbr2t = currTs;
                        as.audioCount++;
                        for (int i = 0; i < IoRegistry.audioListeners.length; i++) {
                            IoRegistry.audioListeners[i].onAppRemoved2(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "less1SAudioCnt " + as.shortAudioCount + " audioCntTotal = " + as.audioCount);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteAudioLocked " + arg2 + " stop, totalAudioTime = " + as.audioTime);
                        }
                        // On stop, the MUSIC count follows the same package and config filter as
                        // on start. Only the 1-to-0 step stops music listeners, and MUSIC_APP then
                        // points to the app that stopped.
                        if (as.uid >= 10000) {
                            StateBase.PackageState curPkg = as.ptary;
                            if (curPkg != null) {
                                ConfigProvider.ConfigItem config = curPkg.source;
                                if (config != null && config.order != 1000) {
                                    int music = StateBase.MUSIC;
                                    if (music > 0) {
                                        StateBase.MUSIC = music - 1;
                                        if (music == 1) {
                                            State.MUSIC_APP = as;
                                            for (int i = 0; i < IoRegistry.musicListeners.length; i++) {
                                                IoRegistry.musicListeners[i].stop2();
                                            }
                                            if (PemCore.isAndroid9) {
                                                VLog.v("pem", "noteMusicStop");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 15: {
                // resetAppState(2) takes arg1 of 1000 or more. Otherwise media holders are counted
                // in stateFlags[2] with T_MEDIA as the total, and media listeners get
                // onAppForeground on the 0-to-1 step and onAppBackground on the 1-to-0 step.
                if (arg1 >= 1000) {
                    this.service.resetAppState(2);
                    break;
                }
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[2] += arg1;
                    if (states[2] == arg1) {
                        StateBase.T_MEDIA += 1L;
                        for (int i = 0; i < IoRegistry.mediaListeners.length; i++) {
                            IoRegistry.mediaListeners[i].onAppForeground(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteMediaLocked " + arg2 + " start ");
                        }
                    }
                    break;
                }
                byte[] states = as.stateFlags;
                if (states[2] > 0) {
                    states[2]--;
                    if (states[2] == 0) {
                        StateBase.T_MEDIA -= 1L;
                        if (StateBase.T_MEDIA < 0L) {
                            StateBase.T_MEDIA = 0L;
                        }
                        for (int i = 0; i < IoRegistry.mediaListeners.length; i++) {
                            IoRegistry.mediaListeners[i].onAppBackground(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteMediaLocked " + arg2 + " stop");
                        }
                    }
                }
                break;
            }
            case 16: {
                // Recording holders live in stateFlags[0] and T_RECORD, using the same counting as
                // GPS. recordListeners are notified on the 0-to-1 step and again on the 1-to-0
                // step.
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[0] += arg1;
                    if (states[0] == arg1) {
                        StateBase.T_RECORD += 1L;
                        as.recordStartTime = SystemClock.uptimeMillis();
                        for (int i = 0; i < IoRegistry.recordListeners.length; i++) {
                            IoRegistry.recordListeners[i].onAppStopped(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteRecordLocked " + arg2 + " start ");
                        }
                    }
                    break;
                }
                byte[] states = as.stateFlags;
                if (states[0] > 0) {
                    states[0]--;
                    if (states[0] == 0) {
                        StateBase.T_RECORD -= 1L;
                        if (StateBase.T_RECORD < 0L) {
                            StateBase.T_RECORD = 0L;
                        }
                        long uptime = SystemClock.uptimeMillis();
                        long startTime = as.recordStartTime;
                        if (uptime > startTime) {
                            as.recordTime += uptime - startTime;
                        }
                        // Here the start time is set to the stop moment, not to 0 as in the GPS
                        // case.
                        as.recordStartTime = uptime;
                        for (int i = 0; i < IoRegistry.recordListeners.length; i++) {
                            IoRegistry.recordListeners[i].onAppStarted(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteRecordLocked " + arg2 + " stop");
                        }
                    }
                }
                break;
            }
            case 17:
                // While the screen is off, key codes 82, 4, 24 and 25 are dropped without updating
                // input time or lastKey, so they cannot affect the screen-off lock logic of case
                // 8.
                if (!StateBase.SCREEN && (arg1 == 82 || arg1 == 4 || arg1 == 24 || arg1 == 25)) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "ignore input, SCREEN = " + StateBase.SCREEN + ", key = " + arg1);
                    }
                    break;
                }
                StateBase.mLastInputTime = SystemClock.elapsedRealtime();
                StateBase.mLastInputTimeUptime = SystemClock.uptimeMillis();
                // Key 304 also stamps lastFingerprintTime, which the screen-off branch of case 8
                // compares against with its 1500 ms window.
                if (arg1 == 304) {
                    this.service.lastFingerprintTime = StateBase.mLastInputTime;
                }
                this.service.lastKey = arg1;
                for (int i = 0; i < IoRegistry.inputListeners.length; i++) {
                    IoRegistry.inputListeners[i].onCountSet(this.service.lastKey);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pemm", "input noteKey key = " + this.service.lastKey + ", mLastInputTime = "
                            + StateBase.mLastInputTime);
                }
                break;
            case 18:
                // arg2 304 sends the pair to the scene monitor as request 113 and skips the
                // wallpaper update. Any other arg2 records arg1 as WALL_UID and notifies wallpaper
                // listeners.
                if (arg2 == 304) {
                    BaseMonitor mon = MonitorRegistry.monitors.get("scene");
                    if (mon != null) {
                        mon.doWhich(113, arg1, arg2);
                    }
                    break;
                }
                StateBase.WALL_UID = arg1;
                for (int i = 0; i < IoRegistry.wallpaperListeners.length; i++) {
                    IoRegistry.wallpaperListeners[i].onLevelChanged(arg1);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWallpaperUid uid = " + arg1);
                }
                break;
            case 19:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteSendActivityUid, arg1 = " + arg1 + ", arg2 = " + arg2);
                }
                // Only arg1 above 1000 reaches the power monitor as request 17; smaller values are
                // only logged.
                if (arg1 > 1000) {
                    BaseMonitor mon = MonitorRegistry.monitors.get("power");
                    if (mon != null) {
                        mon.doWhich(17, arg1, arg2);
                    }
                }
                break;
            case 20: {
                // Forwarded to the power monitor as request 18 only when arg1 is 1 or 2 and arg2
                // is at least 10000.
                if (arg1 != 1 && arg1 != 2 || arg2 <= 9999) {
                    break;
                }
                BaseMonitor mon = MonitorRegistry.monitors.get("power");
                if (mon != null) {
                    mon.doWhich(18, arg1, arg2);
                }
                break;
            }
            case 21:
                for (int i = 0; i < IoRegistry.frameListeners.length; i++) {
                    // Only the current value arg2 reaches frame listeners; arg1 is only logged.
                    IoRegistry.frameListeners[i].onValue2(arg2);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pemm", "noteFPS prefps = " + arg1 + ", curfps = " + arg2);
                }
                break;
            case 22:
                for (int i = 0; i < IoRegistry.skipFrameListeners.length; i++) {
                    IoRegistry.skipFrameListeners[i].onTick(arg1);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pemm", "noteSkipFrames skip = " + arg1);
                }
                break;
            case 23:
                // Touch updates both input timestamps like a key, but leaves lastKey unchanged, so
                // it has no effect on the lock uid chosen at screen off.
                StateBase.mLastInputTime = SystemClock.elapsedRealtime();
                StateBase.mLastInputTimeUptime = SystemClock.uptimeMillis();
                for (int i = 0; i < IoRegistry.inputListeners.length; i++) {
                    IoRegistry.inputListeners[i].onCountCleared(arg1);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pemm", "input noteTouch type = " + arg1);
                }
                break;
            case 24: {
                BaseMonitor mon = MonitorRegistry.monitors.get("scene");
                if (mon != null) {
                    mon.doWhich(105, arg1, arg2);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "MSG_FRAME_TIME uid = " + arg1 + ", tfps = " + arg2);
                }
                break;
            }
            case 25: {
                // Each sensor handle arg1 gets a SensorUsageTimer in the app's ts map, and both
                // the map and the timer are created on first use. activeCount counts overlapping
                // starts, and only the 0-to-1 step stamps lastUpdateTime.
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (as.ts == null) {
                    as.ts = new SparseArray<>();
                }
                SensorUsageTimer timer = (SensorUsageTimer) as.ts.get(arg1);
                if (timer == null) {
                    timer = new SensorUsageTimer(arg1);
                    as.ts.put(arg1, timer);
                }
                if (timer.activeCount++ == 0) {
                    timer.lastUpdateTime = SystemClock.elapsedRealtime();
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", timer.name() + " MSG_SENER_START uid = " + arg2 + ", handle = " + arg1);
                    }
                }
                break;
            }
            case 26: {
                // Stop never creates state, so a missing app, map or timer is ignored. At the
                // 1-to-0 step the elapsed span is added to totalTime. lastUpdateTime is left as it
                // is and overwritten by the next start.
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    SparseArray<TimeSource> sensors = as.ts;
                    if (sensors != null) {
                        SensorUsageTimer timer = (SensorUsageTimer) sensors.get(arg1);
                        if (timer != null) {
                            int activeCount = timer.activeCount;
                            if (activeCount > 0) {
                                timer.activeCount = activeCount - 1;
                                if (activeCount == 1) {
                                    long now = SystemClock.elapsedRealtime();
                                    long startTime = timer.lastUpdateTime;
                                    if (now > startTime) {
                                        timer.totalTime += now - startTime;
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem", timer.name() + " MSG_SENER_STOP uid = " + arg2 + ", handle = "
                                                + arg1 + ", mTotalTime = " + timer.totalTime);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 28: {
                BaseMonitor mon = MonitorRegistry.monitors.get("ddc");
                if (mon != null) {
                    mon.doWhich(10, arg1, null);
                }
                break;
            }
            case 31: {
                // Adds count only window types 2002, 2003 and 2038, only on SDK 26 and up, and
                // only for apps that already have state. An app enters floatWinList when its
                // floatWinCount reaches 1.
                if (PemCore.sdkVersion < 26 || arg1 != 2002 && arg1 != 2003 && arg1 != 2038) {
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    as.floatWinCount++;
                    if (as.floatWinCount == 1) {
                        State.floatWinList.put(arg2, as);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "note float window added uid = " + arg2 + ", type = " + arg1 + "  count: "
                                + as.floatWinCount);
                    }
                }
                break;
            }
            case 32: {
                if (PemCore.sdkVersion < 26 || arg1 != 2002 && arg1 != 2003 && arg1 != 2038) {
                    break;
                }
                // Removal looks the app up in floatWinList, so apps never added there are ignored.
                // At a count of 0 the app leaves the list and its lock and hide time are cleared.
                // A window still counted as shown is then force-hidden: floatWinShown goes to 0,
                // exit listeners run and network control is released.
                State.AppState as = State.floatWinList.get(arg2);
                if (as != null) {
                    int count = as.floatWinCount;
                    if (count > 0) {
                        as.floatWinCount = count - 1;
                    }
                    if (as.floatWinCount == 0) {
                        as.lockFloatWindow = false;
                        as.floatWinHideTime = 0L;
                        State.floatWinList.remove(arg2);
                        if (as.floatWinShown > 0) {
                            as.floatWinShown = 0;
                            for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                                IoRegistry.floatWindowListeners[i].onStateExit(as, arg1);
                            }
                            NetControl.releaseApp(as);
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "hide floatWindow, uid = " + as.uid + ", because MSG_REMOVE_WIN");
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "note float window removed uid = " + arg2 + ", type = " + arg1 + "  count: "
                                + as.floatWinCount);
                    }
                }
                break;
            }
            case 33: {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note float window show uid = " + arg2 + ", type = " + arg1);
                }
                // Type 2011 only raises INPUT_WINDOW, which getList 101 reports. In this form it
                // never touches float-window counts.
                if (arg1 == 2011) {
                    StateBase.INPUT_WINDOW++;
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "INPUT_WINDOW = " + StateBase.INPUT_WINDOW);
                    }
                    break;
                }
                if (arg1 != 2002 && arg1 != 2003 && arg1 != 2038) {
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                // floatWinShown counts visible windows. The 0-to-1 step notifies enter listeners
                // and applies NetControl.blockApp, the same call note(4) uses for the foreground
                // app.
                as.floatWinShown++;
                if (as.floatWinShown == 1) {
                    for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                        IoRegistry.floatWindowListeners[i].onStateEnter(as, arg1);
                    }
                    NetControl.blockApp(as);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "show floatWindow, uid = " + as.uid);
                    }
                }
                break;
            }
            case 34: {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note float window hide uid = " + arg2 + ", type = " + arg1);
                }
                if (arg1 == 2011) {
                    // The decrement is skipped at 0, so INPUT_WINDOW never goes negative even when
                    // hides outnumber shows.
                    int inputWindow = StateBase.INPUT_WINDOW;
                    if (inputWindow > 0) {
                        StateBase.INPUT_WINDOW = inputWindow - 1;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "INPUT_WINDOW = " + StateBase.INPUT_WINDOW);
                    }
                    break;
                }
                if (arg1 != 2002 && arg1 != 2003 && arg1 != 2038) {
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    // On the 1-to-0 step the hide time is stamped with elapsed time. Case 8 treats
                    // a hide within 200 ms of screen off as still shown.
                    int shown = as.floatWinShown;
                    if (shown > 0) {
                        as.floatWinShown = shown - 1;
                        if (as.floatWinShown == 0) {
                            for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                                IoRegistry.floatWindowListeners[i].onStateExit(as, arg1);
                            }
                            NetControl.releaseApp(as);
                            as.floatWinHideTime = SystemClock.elapsedRealtime();
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "hide floatWindow, uid = " + as.uid + ",at time " + as.floatWinHideTime);
                            }
                        }
                    }
                }
                break;
            }
            case 40:
                // Legacy multi-window note. Entering puts the current app in FOCUSED and the state
                // of uid 1000 in ANOTHER, creating that state if needed, then tells listeners mode
                // 1.
                if (arg1 > 0) {
                    State.FOCUSED = State.CSTATE;
                    State.ANOTHER = (State.AppState) StateBase.AS.get(1000);
                    if (State.ANOTHER == null) {
                        State.ANOTHER = PemStateManager.obtainAppState(1000, null, false);
                    }
                    State.MULTI_SCREEN = true;
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateEnter(1);
                    }
                } else {
                    // Exit zeroes ANOTHER's flag byte, and FOCUSED's as well unless FOCUSED is the
                    // current app. If FOCUSED was the last paused uid and ANOTHER is a different
                    // uid from the current one, ANOTHER is replayed through noteActivityV5 with
                    // cool 0 so it becomes current. Otherwise, if ANOTHER was paused and FOCUSED
                    // is not current, FOCUSED is replayed.
                    State.ANOTHER.stateFlags[4] = 0;
                    if (State.FOCUSED != State.CSTATE) {
                        State.FOCUSED.stateFlags[4] = 0;
                    }
                    State.MULTI_SCREEN = false;
                    if (State.FOCUSED.uid == StateBase.PAUSED_UID) {
                        if (State.ANOTHER.uid != State.CSTATE.uid) {
                            StateBase.AppState as = State.ANOTHER;
                            noteActivityV5(as.uid, 0, as.activity);
                        }
                    } else if (State.ANOTHER.uid == StateBase.PAUSED_UID && State.FOCUSED.uid != State.CSTATE.uid) {
                        StateBase.AppState as = State.FOCUSED;
                        noteActivityV5(as.uid, 0, as.activity);
                    }
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateExit(1);
                    }
                    // The slots are emptied only after the exit listeners run, so onStateExit can
                    // still read them.
                    State.ANOTHER = null;
                    State.FOCUSED = null;
                }
                if (PemCore.isAndroid9) {
                    StateBase.AppState focused = State.FOCUSED;
                    StateBase.AppState another = State.ANOTHER;
                    VLog.v("pem", "note MUTIL_SCREEN enter = " + State.MULTI_SCREEN + ", FOCUSED = "
                            + (focused == null ? -1 : focused.uid) + ", ANOTHER = "
                            + (another != null ? another.uid : -1) + ", CUR = " + State.CSTATE.uid);
                }
                break;
            case 41:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteRecentTaskWindow, show = " + arg1);
                }
                for (int i = 0; i < IoRegistry.recentTaskListeners.length; i++) {
                    IoRegistry.recentTaskListeners[i].onRecentTaskWindow(arg1);
                }
                break;
            case 45:
                // arg1 of 0 or below leaves picture-in-picture, and it does nothing unless both
                // FOCUSED and ANOTHER are set. The exit steps match case 40, with PIP also cleared
                // and listeners told mode 2.
                if (arg1 <= 0) {
                    if (State.FOCUSED == null) {
                        break;
                    }
                    StateBase.AppState another = State.ANOTHER;
                    if (another == null) {
                        break;
                    }
                    another.stateFlags[4] = 0;
                    if (State.FOCUSED != State.CSTATE) {
                        State.FOCUSED.stateFlags[4] = 0;
                    }
                    State.MULTI_SCREEN = false;
                    State.PIP = false;
                    if (State.FOCUSED.uid == StateBase.PAUSED_UID) {
                        if (State.ANOTHER.uid != State.CSTATE.uid) {
                            StateBase.AppState as = State.ANOTHER;
                            noteActivityV5(as.uid, 0, as.activity);
                        }
                    } else if (State.ANOTHER.uid == StateBase.PAUSED_UID && State.FOCUSED.uid != State.CSTATE.uid) {
                        StateBase.AppState as = State.FOCUSED;
                        noteActivityV5(as.uid, 0, as.activity);
                    }
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateExit(2);
                    }
                    State.ANOTHER = null;
                    State.FOCUSED = null;
                } else {
                    // On entering, when the current uid is 1000 the previous app becomes FOCUSED;
                    // otherwise the current app does. ANOTHER stays empty while PIP is on.
                    State.AppState cur = State.CSTATE;
                    if (cur.uid == 1000) {
                        State.FOCUSED = State.PSTATE;
                    } else {
                        State.FOCUSED = cur;
                    }
                    State.ANOTHER = null;
                    State.MULTI_SCREEN = true;
                    State.PIP = true;
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateEnter(2);
                    }
                }
                if (PemCore.isAndroid9) {
                    StateBase.AppState focused = State.FOCUSED;
                    StateBase.AppState another = State.ANOTHER;
                    VLog.v("pem", "PIP enter = " + State.PIP + ", FOCUSED = " + (focused == null ? -1 : focused.uid)
                            + ", ANOTHER = " + (another != null ? another.uid : -1) + ", CUR = " + State.CSTATE.uid);
                }
                break;
            case 10002:
                // Init-state note. arg1 9 replays a battery note with arg2 as its argument and the
                // stored level. arg1 8 replays a screen note, treating arg2 above 0 as on. Those
                // nested calls forward themselves to ExtBatteryStats. The pair is then posted once
                // more, with arg1 as the message code, when initState returns true.
                if (arg1 == 9) {
                    note(9, arg2, StateBase.BATTERY_LEVEL);
                }
                if (arg1 == 8) {
                    note(8, arg2 > 0 ? 2 : 1, arg2 <= 0 ? 2 : 1);
                }
                if (this.service.initState(arg1, arg2) && ExtBatteryStats.enabled) {
                    Handler handler = ExtBatteryStats.handler;
                    handler.sendMessage(handler.obtainMessage(arg1, arg2, 0));
                }
                break;
            case 10003:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteSetGet arg1 = " + arg1 + ", arg2 = " + arg2 + ", curVersion = "
                            + PemCore.versionCode);
                }
                // arg1 1652 calls PemBootstrap.stop with 0, stops the service, then calls
                // PemBootstrap.stop with 1 and a flag from arg2 > 0, in that order. arg1 1098
                // passes arg2 to the gms monitor as request 11. Any other arg1 is only logged.
                if (arg1 == 1652) {
                    PemBootstrap.stop(0, false);
                    this.service.stopSelf();
                    PemBootstrap.stop(1, arg2 > 0);
                } else if (arg1 == 1098) {
                    BaseMonitor mon = MonitorRegistry.monitors.get("gms");
                    if (mon != null) {
                        mon.doWhich(11, arg2, null);
                    }
                }
                break;
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note what = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2);
                }
                break;
        }
        // Message 4 forwarded here carries the new uid and the previous uid. Case 48 of the
        // six-argument noteWhich posts code 4 itself, since it does not go through this method.
        if (ExtBatteryStats.enabled && which < 10) {
            Handler handler = ExtBatteryStats.handler;
            handler.sendMessage(handler.obtainMessage(which, arg1, arg2));
        }
    }

    /**
     * Stores the new activity name, then either switches apps through note(4) when uid differs
     * from the current one, or updates the current app's activity and posts message 14. C_ACTIVITY
     * is set first because case 4 copies it into the new current app. Activity listeners run in
     * both paths with the time taken on entry.
     */
    @Override
    public void noteActivity(int uid, String aVer) throws RemoteException {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "noteActivity uid = " + uid + ", name = " + aVer);
        }
        long time = SystemClock.elapsedRealtime();
        StateBase.P_ACTIVITY = StateBase.C_ACTIVITY;
        StateBase.C_ACTIVITY = aVer;
        StateBase.AppState cur = State.CSTATE;
        int curUid = cur.uid;
        if (uid != curUid) {
            note(4, uid, curUid);
            if (State.MULTI_SCREEN) {
                PemStateObserver.updateMultiScreenState();
            }
        } else {
            cur.activity = aVer;
            if (ExtBatteryStats.enabled) {
                Handler handler = ExtBatteryStats.handler;
                handler.sendMessage(handler.obtainMessage(14, uid, 0));
            }
        }
        for (int i = 0; i < IoRegistry.activityListeners.length; i++) {
            IoRegistry.activityListeners[i].onTime2(time);
        }
    }

    /**
     * Works like noteActivity, with package switching and COOL_LOAD added. COOL_LOAD is stored
     * before note(4) runs, because that case reads it to copy the new package's front time into
     * totalTimeLast.
     */
    @Override
    public void noteActivityV5(int uid, int cool, String aVer) throws RemoteException {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "noteActivityV5 uid = " + uid + ", cool = " + cool + ", Name = " + aVer);
        }
        long time = SystemClock.elapsedRealtime();
        // Cool 2 for the current uid carries a rolled name. The package is looked up by the second
        // piece, and by the third piece when the second finds nothing.
        if (cool == 2 && uid == State.CSTATE.uid) {
            // rolled activity name: "<activity>-pem-<pkg>[-pem-<pkg>]"
            String[] splitStr = aVer.split("-pem-");
            String activity = splitStr[0];
            String pkgName = splitStr[1];
            State.PackageState pkg = PemUtils2.findAppState(pkgName);
            if (pkg == null) {
                pkgName = splitStr[2];
                pkg = PemUtils2.findAppState(pkgName);
            }
            // The rolled package is kept in the current app's serviceMap under pkgName. A new one
            // takes the found package's data through moveRolledPkg and is marked running.
            State.PackageState rollPkg = (State.PackageState) State.CSTATE.serviceMap.get(pkgName);
            if (rollPkg == null) {
                rollPkg = new State.PackageState(State.CSTATE, pkgName);
                State.CSTATE.serviceMap.put(pkgName, rollPkg);
                if (pkg != null) {
                    State.moveRolledPkg(rollPkg, pkg);
                }
                rollPkg.isRunning = true;
            }
            // changeCPKG is called only on a real package change. aVer is then cut to the activity
            // piece, so C_ACTIVITY below holds the plain name.
            if (State.CPKG != rollPkg) {
                this.service.changeCPKG(rollPkg, time, false);
            }
            aVer = activity;
        } else if (State.CPKG.isRunning) {
            State.PackageState curPkg = (State.PackageState) PemCore.findActiveEntry(State.CSTATE);
            if (curPkg != null) {
                this.service.changeCPKG(curPkg, time, uid != State.CSTATE.uid);
            }
        }
        StateBase.P_ACTIVITY = StateBase.C_ACTIVITY;
        StateBase.C_ACTIVITY = aVer;
        StateBase.COOL_LOAD = cool;
        StateBase.AppState cur = State.CSTATE;
        int curUid = cur.uid;
        if (uid != curUid) {
            note(4, uid, curUid);
            if (State.MULTI_SCREEN) {
                PemStateObserver.updateMultiScreenState();
            }
        } else {
            cur.activity = aVer;
            if (ExtBatteryStats.enabled) {
                Handler handler = ExtBatteryStats.handler;
                handler.sendMessage(handler.obtainMessage(14, uid, 0));
            }
        }
        for (int i = 0; i < IoRegistry.activityListeners.length; i++) {
            IoRegistry.activityListeners[i].onTime2(time);
        }
    }

    /**
     * Process notes that carry the owning package. Case 41 registers pid arg1 for uid arg2 under
     * package callerPkg, case 42 removes it, and case 48 becomes an activity note through the
     * six-argument overload.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, String processName, String callerPkg)
            throws RemoteException {
        String name = processName;
        switch (which) {
            case 41: {
                State.PackageState pkg = null;
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    pkg = (State.PackageState) as.serviceMap.get(callerPkg);
                }
                // A package missing from the app's serviceMap is obtained by name, which may also
                // supply the app. If that fails, the note is dropped. as is replaced by the
                // package's owner so the pid lands in the right app.
                if (pkg == null) {
                    pkg = PemStateManager.obtainPkgState(arg2, callerPkg, true, as);
                    if (pkg == null) {
                        return;
                    }
                    as = pkg.appState;
                }
                if (processName == null) {
                    name = "unknow:" + arg1;
                }
                // A known pid is reused. A new process name first stops the old identity for
                // listeners, then relabels the process and refreshes its info. A package change
                // moves the pid between package pidMaps. An unchanged name returns before the
                // start listeners, so repeats never start twice. Example: pid 500 known as "a",
                // noted as "b", gets onUsageStop and then onUsageStart.
                State.ProcessState ps = (State.ProcessState) as.pidMap.get(arg1);
                if (ps == null) {
                    ps = new State.ProcessState(pkg, name, arg1);
                    ps.pending = false;
                    as.pidMap.put(arg1, ps);
                    pkg.pidMap.put(arg1, ps);
                } else {
                    ps.pending = false;
                    boolean sameProcess = ps.label.equals(name);
                    if (!sameProcess) {
                        for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                            IoRegistry.processListeners[i].onUsageStop(ps);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "only log, receive event: remove process " + ps.label + ", pid = " + arg1
                                    + ", uid = " + arg2 + ", because newName = " + name + ", pkg = " + ps.pkg.packageName
                                    + ", newPkg = " + callerPkg);
                        }
                        ps.label = name;
                        ps.info = PemStateManager.getAppCacheForUid(name, ps.pkg.appState.uid);
                    }
                    if (!ps.pkg.packageName.equals(callerPkg)) {
                        ps.pkg.pidMap.remove(Integer.valueOf(arg1));
                        ps.pkg = pkg;
                        ps.pkg.pidMap.put(arg1, ps);
                    }
                    if (sameProcess) {
                        return;
                    }
                }
                for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                    IoRegistry.processListeners[i].onUsageStart(ps);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "add process " + name + ", pid = " + arg1 + ", uid = " + arg2 + ", pkgUid = "
                            + pkg.appState.uid + ", pkg = " + pkg.packageName);
                }
                break;
            }
            case 42: {
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, true);
                }
                if (as != null) {
                    // Removal from the app map decides everything. flagA marks the ProcessState as
                    // gone, the process then leaves its package map, and stop listeners run.
                    // processName is used only in the log here.
                    State.ProcessState ps = (State.ProcessState) as.pidMap.remove(Integer.valueOf(arg1));
                    if (ps != null) {
                        ps.flagA = true;
                        ps.pkg.pidMap.remove(Integer.valueOf(arg1));
                        for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                            IoRegistry.processListeners[i].onUsageStop(ps);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "only log, receive event: remove process " + ps.label + ", pid = " + arg1
                                    + ", uid = " + arg2 + ", pkgUid = " + ps.pkg.appState.uid + ", reason = "
                                    + processName + ", pkg = " + callerPkg);
                        }
                    }
                }
                break;
            }
            case 48:
                // Handled by the six-argument overload as an activity note with cool load 1.
                // There, arg1 is the uid, arg2 the stack id, processName the activity and
                // callerPkg the package.
                noteWhich(which, arg1, arg2, 1, processName, callerPkg);
                break;
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2
                            + ", name = " + processName + ", pkg = " + callerPkg);
                }
                break;
        }
    }

    /**
     * Notes in the older single-string form. Cases 1 and 41 add a process, 2 and 42 remove one, 35
     * parses modem signal data, 43 and 44 count wakelocks, and 46 records VPN state.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, String name) throws RemoteException {
        switch (which) {
            case 1:
            case 41: {
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    if (arg2 > 1000000) {
                        PemStateManager.obtainPkgState(arg2, null, true, as);
                    }
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                // Adds only pids not yet known, and only for apps whose srcUid is below 99000. The
                // process joins the app's ptary, which the service resolves when missing. A known
                // pid is kept unchanged, with no listener call.
                if (!as.pidMap.containsKey(arg1)) {
                    if (as.srcUid < 99000) {
                        String aVer = name;
                        if (name == null) {
                            aVer = "unknow:" + arg1;
                        }
                        if (as.ptary == null) {
                            this.service.getCurPkg(as);
                        }
                        State.ProcessState ps = new State.ProcessState(as.ptary, aVer, arg1);
                        ps.pending = false;
                        as.pidMap.put(arg1, ps);
                        as.ptary.pidMap.put(arg1, ps);
                        for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                            IoRegistry.processListeners[i].onUsageStart(ps);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "add process " + aVer + ", pid = " + arg1 + ", uid = " + arg2);
                        }
                        return;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pemm", "because old note and srcuid > 99000, will igone " + name + ", pid = " + arg1);
                    }
                }
                return;
            }
            case 2:
            case 42: {
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, true);
                }
                // A null result from obtainAppState drops the note. Otherwise removal follows the
                // same steps as case 42 of the five-argument overload.
                if (as == null) {
                    return;
                }
                State.ProcessState ps = (State.ProcessState) as.pidMap.remove(Integer.valueOf(arg1));
                if (ps != null) {
                    ps.flagA = true;
                    ps.pkg.pidMap.remove(Integer.valueOf(arg1));
                    for (int i = 0; i < IoRegistry.processListeners.length; i++) {
                        IoRegistry.processListeners[i].onUsageStop(ps);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "only log, receive event: remove process " + ps.label + ", pid = " + arg1
                                + ", uid = " + arg2 + ", pkgUid = " + ps.pkg.appState.uid + ", pkg = "
                                + ps.pkg.packageName + ", reason = " + name);
                    }
                }
                return;
            }
            case 35:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "MSG_MODEM_SIGNAL_STRENGTH_INFO which = " + which + ", arg1 = " + arg1
                            + ", arg2 = " + arg2 + ", name = " + name);
                }
                if (name != null && !name.equals("")) {
                    try {
                        // format: "...BS:<plmn>:<data>"
                        int start = name.indexOf("BS:");
                        int end;
                        int plmn;
                        // Example: name "BS:12:abcdefghi" has 15 chars, so start is 3, end is 5
                        // and plmn is 12. dataLength is 15-1-5 = 9, and data is read from index 6.
                        // Without "BS:", or without a colon after it, end is -1, so the whole
                        // string becomes data with plmn 0.
                        if (start > -1) {
                            start += 3;
                            end = name.indexOf(":", start);
                            if (end > -1) {
                                plmn = Integer.parseInt(name.substring(start, end));
                            } else {
                                plmn = 0;
                            }
                        } else {
                            end = -1;
                            plmn = 0;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "MSG_MODEM_SIGNAL_STRENGTH_INFO plmn=" + plmn);
                        }
                        int dataLength = name.length() - 1 - end;
                        byte[] bArr = new byte[dataLength];
                        int sub = end + 1;
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "MSG_MODEM_SIGNAL_STRENGTH_INFO dataLength " + dataLength + " subindex " + sub);
                        }
                        for (int i = 0; i < dataLength; i++) {
                            // Each char is narrowed to its low 8 bits, and a resulting 127 is
                            // stored as 0.
                            bArr[i] = (byte) name.charAt(i + sub);
                            if (127 == bArr[i]) {
                                bArr[i] = 0;
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "bytearray " + Arrays.toString(bArr));
                        }
                        // Only data lengths of 1 plus a multiple of 8 (1, 9, 17, ...) are sent as
                        // event 7 with plmn, the text of the byte array and arg1; other lengths
                        // are logged and dropped. A plmn that is not a number throws, and the
                        // catch logs it and returns.
                        if ((dataLength - 1) % 8 == 0) {
                            PemUtils2.sendEvent(7, plmn, Arrays.toString(bArr), arg1, 0L);
                            return;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "dataLength err, do not upload.");
                        }
                        return;
                    } catch (Exception e) {
                        VLog.e("pem", "signal parse err, " + e.toString());
                        return;
                    }
                }
                return;
            case 43: {
                // arg1 is the uid, and negative or unknown uids are ignored. The first holder
                // stamps wakelockStartTime in uptime. An app marked wakeBlack is reported to the
                // power monitor as request 114 on every acquire, not only the first.
                if (arg1 < 0) {
                    return;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg1);
                if (as == null) {
                    return;
                }
                if (as.wakelockCount == 0) {
                    as.wakelockStartTime = SystemClock.uptimeMillis();
                }
                as.wakelockCount++;
                if (as.wakeBlack) {
                    BaseMonitor mon = MonitorRegistry.monitors.get("power");
                    if (mon != null) {
                        mon.doWhich(114, as, as);
                    }
                    if (PemCore.isAndroid9) {
                        // With hideLockName set, the lock name is left out of the log; the return
                        // only skips the second log line.
                        if (PemUtils.hideLockName) {
                            VLog.v("pemm", "note wakeblack acquired:  by uid: " + arg1 + ",count = " + as.wakelockCount);
                            return;
                        }
                        VLog.v("pemm", "note wakeblack acquired: " + name + ", by uid: " + arg1 + ",count = "
                                + as.wakelockCount);
                    }
                }
                return;
            }
            case 44: {
                State.AppState as = (State.AppState) StateBase.AS.get(arg1);
                if (as == null) {
                    return;
                }
                // Release floors the count at 0. Whenever the count is 0 afterwards, the held span
                // is added if a start time is set, and the start time is then cleared. A release
                // without an acquire finds a start of 0 and adds nothing.
                int count = as.wakelockCount;
                if (count > 0) {
                    as.wakelockCount = count - 1;
                }
                if (as.wakelockCount == 0) {
                    long stopTime = SystemClock.uptimeMillis();
                    long startTime = as.wakelockStartTime;
                    if (stopTime > startTime && startTime != 0L) {
                        as.wakeTime += stopTime - startTime;
                    }
                    if (PemCore.isAndroid9) {
                        if (PemUtils.hideLockName) {
                            VLog.v("pemm", "note remove wakelock uid: " + arg1 + ", start time: " + as.wakelockStartTime
                                    + ", stop time: " + stopTime + ",count: " + as.wakelockCount + ", appWakeTime: "
                                    + as.wakeTime);
                        } else {
                            VLog.v("pemm", "note remove wakelock uid: " + arg1 + ", nm: " + name + ", start time: "
                                    + as.wakelockStartTime + ", stop time: " + stopTime + ",count: "
                                    + as.wakelockCount + ", appWakeTime: " + as.wakeTime);
                        }
                    }
                    as.wakelockStartTime = 0L;
                }
                return;
            }
            case 46: {
                if (arg1 < 0) {
                    return;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg1);
                if (as == null) {
                    return;
                }
                // Only arg2 1 turns vpn on. The raw arg2 is passed to the power monitor as request
                // 139, whatever the app state.
                if (arg2 == 1) {
                    as.vpn = true;
                } else {
                    as.vpn = false;
                }
                BaseMonitor mon = MonitorRegistry.monitors.get("power");
                if (mon != null) {
                    mon.doWhich(139, null, arg2);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pemm", "note vpn state changed: " + as.packageName + ", mVpn: " + as.vpn + ", reason: "
                            + name);
                }
                return;
            }
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2
                            + ", name = " + name);
                }
                return;
        }
    }

    /**
     * Called by case 37 of the four-int noteWhich. PemCore.pending is set for every event,
     * including ignored ones. Event 1 stores a reported volume for stream 3, 2 or 4 into MEDIA_,
     * RING_ or ALARM_VOLUME and notifies even if the value is unchanged; other streams are
     * ignored. Events 2 and 3 re-read AudioManager and notify only on a change, and do nothing
     * when no AudioManager is set.
     */
    private void noteVolumeChanged(int event, int streamType, int volume) {
        PemCore.pending = true;
        if (PemCore.isAndroid9) {
            VLog.v("pem", "noteVolumeChanged event = " + event + ", type = " + streamType + ", value = " + volume);
        }
        if (event == 1) {
            if (streamType == 3) {
                StateBase.MEDIA_VOLUME = volume;
            } else if (streamType == 2) {
                StateBase.RING_VOLUME = volume;
            } else if (streamType != 4) {
                return;
            } else {
                StateBase.ALARM_VOLUME = volume;
            }
            for (int i = 0; i < IoRegistry.volumeListeners.length; i++) {
                IoRegistry.volumeListeners[i].onIntPair(streamType, volume);
            }
        } else if (event == 2) {
            if (PemCore.audioManager == null) {
                return;
            }
            // Event 2 acts only when the reported stream differs from stateIndex, which is then
            // updated. The volume of stream 3 is re-read whatever stream was reported.
            if (streamType != PemStateManager.stateIndex) {
                PemStateManager.stateIndex = streamType;
                int volumeStream = PemCore.audioManager.getStreamVolume(3);
                if (volumeStream != StateBase.MEDIA_VOLUME) {
                    StateBase.MEDIA_VOLUME = volumeStream;
                    for (int i = 0; i < IoRegistry.volumeListeners.length; i++) {
                        IoRegistry.volumeListeners[i].onIntPair(3, volumeStream);
                    }
                }
            }
        } else if (event == 3) {
            // Event 3 ignores streamType and always re-reads stream 2 into RING_VOLUME.
            AudioManager audioManager = PemCore.audioManager;
            if (audioManager == null) {
                return;
            }
            int volumeStream = audioManager.getStreamVolume(2);
            if (volumeStream != StateBase.RING_VOLUME) {
                StateBase.RING_VOLUME = volumeStream;
                for (int i = 0; i < IoRegistry.volumeListeners.length; i++) {
                    IoRegistry.volumeListeners[i].onIntPair(2, volumeStream);
                }
            }
        }
    }

    /**
     * Cases 12, 15 and 16 repeat the audio, media and recording counting of note() for callers
     * that send a third int, which these cases ignore. Unlike note(), this method posts nothing to
     * ExtBatteryStats.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, int arg3) throws RemoteException {
        switch (which) {
            case 12: {
                if (arg1 >= 1000) {
                    this.service.resetAppState(1);
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[1] += arg1;
                    if (states[1] == arg1) {
                        StateBase.T_AUDIO += 1L;
                        as.hbr2t = SystemClock.elapsedRealtime();
                        for (int i = 0; i < IoRegistry.audioListeners.length; i++) {
                            IoRegistry.audioListeners[i].onAppAdded2(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteAudioLocked " + arg2 + " start ");
                        }
                        // The MUSIC rule matches note(); here a null ptary returns from the method
                        // instead of only skipping the MUSIC step, and nothing follows either way.
                        if (as.uid >= 10000) {
                            StateBase.PackageState curPkg = as.ptary;
                            if (curPkg == null) {
                                return;
                            }
                            ConfigProvider.ConfigItem config = curPkg.source;
                            if (config != null && config.order != 1000 && StateBase.MUSIC++ == 0) {
                                State.MUSIC_APP = as;
                                for (int i = 0; i < IoRegistry.musicListeners.length; i++) {
                                    IoRegistry.musicListeners[i].start2();
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", "noteMusicStart");
                                }
                            }
                        }
                    }
                } else {
                    byte[] states = as.stateFlags;
                    if (states[1] > 0) {
                        states[1]--;
                        if (states[1] == 0) {
                            StateBase.T_AUDIO -= 1L;
                            if (StateBase.T_AUDIO < 0L) {
                                StateBase.T_AUDIO = 0L;
                            }
                            long currTs = SystemClock.elapsedRealtime();
                            if (currTs - as.hbr2t < 1000L) {
                                as.shortAudioCount++;
                            }
                            as.audioTime += currTs - as.hbr2t;
                            as.hbr2t = currTs;
                            as.audioCount++;
                            for (int i = 0; i < IoRegistry.audioListeners.length; i++) {
                                IoRegistry.audioListeners[i].onAppRemoved2(as);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "less1SAudioCnt " + as.shortAudioCount + " audioCntTotal = "
                                        + as.audioCount);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "noteAudioLocked " + arg2 + " stop, totalAudioTime = " + as.audioTime);
                            }
                            if (as.uid >= 10000) {
                                StateBase.PackageState curPkg = as.ptary;
                                if (curPkg == null) {
                                    return;
                                }
                                ConfigProvider.ConfigItem config = curPkg.source;
                                if (config != null && config.order != 1000) {
                                    int music = StateBase.MUSIC;
                                    if (music > 0) {
                                        StateBase.MUSIC = music - 1;
                                        if (music == 1) {
                                            State.MUSIC_APP = as;
                                            for (int i = 0; i < IoRegistry.musicListeners.length; i++) {
                                                IoRegistry.musicListeners[i].stop2();
                                            }
                                            if (PemCore.isAndroid9) {
                                                VLog.v("pem", "noteMusicStop");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 15: {
                if (arg1 >= 1000) {
                    this.service.resetAppState(2);
                    break;
                }
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[2] += arg1;
                    if (states[2] == arg1) {
                        StateBase.T_MEDIA += 1L;
                        for (int i = 0; i < IoRegistry.mediaListeners.length; i++) {
                            IoRegistry.mediaListeners[i].onAppForeground(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteMediaLocked " + arg2 + " start ");
                        }
                    }
                } else {
                    byte[] states = as.stateFlags;
                    if (states[2] > 0) {
                        states[2]--;
                        if (states[2] == 0) {
                            StateBase.T_MEDIA -= 1L;
                            if (StateBase.T_MEDIA < 0L) {
                                StateBase.T_MEDIA = 0L;
                            }
                            for (int i = 0; i < IoRegistry.mediaListeners.length; i++) {
                                IoRegistry.mediaListeners[i].onAppBackground(as);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "noteMediaLocked " + arg2 + " stop");
                            }
                        }
                    }
                }
                break;
            }
            case 16: {
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as == null) {
                    as = PemStateManager.obtainAppState(arg2, null, false);
                }
                if (arg1 > 0) {
                    byte[] states = as.stateFlags;
                    states[0] += arg1;
                    if (states[0] == arg1) {
                        StateBase.T_RECORD += 1L;
                        as.recordStartTime = SystemClock.uptimeMillis();
                        for (int i = 0; i < IoRegistry.recordListeners.length; i++) {
                            IoRegistry.recordListeners[i].onAppStopped(as);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteRecordLocked " + arg2 + " start ");
                        }
                    }
                } else {
                    byte[] states = as.stateFlags;
                    if (states[0] > 0) {
                        states[0]--;
                        if (states[0] == 0) {
                            StateBase.T_RECORD -= 1L;
                            if (StateBase.T_RECORD < 0L) {
                                StateBase.T_RECORD = 0L;
                            }
                            long uptime = SystemClock.uptimeMillis();
                            long startTime = as.recordStartTime;
                            if (uptime > startTime) {
                                as.recordTime += uptime - startTime;
                            }
                            as.recordStartTime = uptime;
                            for (int i = 0; i < IoRegistry.recordListeners.length; i++) {
                                IoRegistry.recordListeners[i].onAppStarted(as);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "noteRecordLocked " + arg2 + " stop");
                            }
                        }
                    }
                }
                break;
            }
            // Foreground-call count (callFg) for pid arg2 of uid arg3. arg1 1 increments it and
            // notifies 1 on the first call. arg1 0 decrements it and notifies 0 on the last. Any
            // other arg1 resets a positive count to 0 and notifies 0. Unknown uids or pids only
            // log.
            case 36: {
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg3);
                if (as != null) {
                    State.ProcessState ps = (State.ProcessState) as.pidMap.get(arg2);
                    if (ps != null) {
                        if (arg1 == 1) {
                            if (ps.callFg++ == 0) {
                                for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                    IoRegistry.activeServiceListeners[i].onProcUsage(ps, 1);
                                }
                            }
                        } else if (arg1 == 0) {
                            int callFg = ps.callFg;
                            if (callFg > 0) {
                                ps.callFg = callFg - 1;
                                if (callFg == 1) {
                                    for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                        IoRegistry.activeServiceListeners[i].onProcUsage(ps, 0);
                                    }
                                }
                            }
                        } else if (ps.callFg > 0) {
                            ps.callFg = 0;
                            for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                IoRegistry.activeServiceListeners[i].onProcUsage(ps, 0);
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteWhich MSG_ACTIVE_SERVICE find pkg = " + ps.pkg.packageName
                                    + ", for pid = " + ps.pid + ", mCallFg = " + ps.callFg);
                        }
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich MSG_ACTIVE_SERVICE, state = " + arg1 + ", pid = " + arg2 + ", uid = "
                            + arg3);
                }
                break;
            }
            case 37:
                noteVolumeChanged(arg1, arg2, arg3);
                break;
            case 47: {
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    // arg1 above 1 starts and 0 stops; arg1 1 is ignored. stateFlags[5] counts
                    // active videos per app, and listeners get arg3 on the 0-to-1 and 1-to-0
                    // steps. Apps without state are ignored.
                    if (arg1 > 1) {
                        byte[] states = as.stateFlags;
                        states[5]++;
                        if (states[5] == 1) {
                            for (int i = 0; i < IoRegistry.videoStateListeners.length; i++) {
                                IoRegistry.videoStateListeners[i].onStateEnter(as, arg3);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "noteVideoState " + arg2 + " start  " + arg3);
                            }
                        }
                    } else if (arg1 == 0) {
                        byte[] states = as.stateFlags;
                        if (states[5] > 0) {
                            states[5]--;
                            if (states[5] == 0) {
                                for (int i = 0; i < IoRegistry.videoStateListeners.length; i++) {
                                    IoRegistry.videoStateListeners[i].onStateExit(as, arg3);
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", "noteVideoState " + arg2 + " stop");
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 50: {
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    // Frame value arg3 is passed with the app's package name; arg1 is only logged,
                    // and unknown uids are ignored.
                    for (int i = 0; i < IoRegistry.videoFrameListeners.length; i++) {
                        IoRegistry.videoFrameListeners[i].onStringInt(as.packageName, arg3);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "noteVideoFrame state:" + arg1 + ", uid:" + arg2 + ", frame:" + arg3 + ", pkg:"
                                + as.packageName);
                    }
                }
                break;
            }
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2
                            + ", arg3 = " + arg3);
                }
                break;
        }
    }

    /**
     * Float-window notes carrying the package name and pid (arg3). Counts are kept per package in
     * pkgFloatCount and pkgFloatShown, and per app in floatWinCount and floatWinShown. Types 2011
     * and 2007 are accepted here in addition to 2002, 2003 and 2038.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, int arg3, String name) throws RemoteException {
        switch (which) {
            case 31: {
                if (PemCore.sdkVersion < 26
                        || arg1 != 2002 && arg1 != 2003 && arg1 != 2038 && arg1 != 2011 && arg1 != 2007) {
                    break;
                }
                State.PackageState pss = null;
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    pss = (State.PackageState) as.serviceMap.get(name);
                }
                // A package missing from the app's serviceMap is obtained by name, which may also
                // supply the app state. On failure the note is dropped before any count changes.
                if (pss == null) {
                    pss = PemStateManager.obtainPkgState(arg2, name, true, as);
                    if (pss == null) {
                        break;
                    }
                    as = pss.appState;
                }
                pss.pkgFloatCount++;
                as.floatWinCount++;
                if (as.floatWinCount == 1) {
                    State.floatWinList.put(arg2, as);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note float window v7 added uid = " + arg2 + ", type = " + arg1 + "  count: "
                            + as.floatWinCount + ", pkg = " + name + ", pid = " + arg3);
                }
                break;
            }
            case 32: {
                if (PemCore.sdkVersion < 26
                        || arg1 != 2002 && arg1 != 2003 && arg1 != 2038 && arg1 != 2011 && arg1 != 2007) {
                    break;
                }
                State.AppState as = State.floatWinList.get(arg2);
                if (as != null) {
                    State.PackageState pss = (State.PackageState) as.serviceMap.get(name);
                    if (pss != null) {
                        int pkgCount = pss.pkgFloatCount;
                        // pkgFloatCount is decremented inside the condition. Only when it reaches
                        // 0 while the package still counts as shown is the shown count reset and
                        // exit listeners run. Example: count 1 and shown 2 give count 0, shown
                        // forced to 0 and one exit call.
                        if (pkgCount > 0 && (pss.pkgFloatCount = pkgCount - 1) == 0 && pss.pkgFloatShown > 0) {
                            pss.pkgFloatShown = 0;
                            for (int i = 0; i < IoRegistry.pkgFloatWindowListeners.length; i++) {
                                IoRegistry.pkgFloatWindowListeners[i].onIntStateExit(pss, arg1, arg3);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "hide floatWindow because remove win, pkg = " + name);
                            }
                        }
                    }
                    int count = as.floatWinCount;
                    if (count > 0) {
                        as.floatWinCount = count - 1;
                    }
                    if (as.floatWinCount == 0) {
                        as.lockFloatWindow = false;
                        as.floatWinHideTime = 0L;
                        State.floatWinList.remove(arg2);
                        if (as.floatWinShown > 0) {
                            as.floatWinShown = 0;
                            // For type 2011, the forced hide also removes one INPUT_WINDOW, never
                            // going below 0.
                            if (arg1 == 2011) {
                                int inputWindow = StateBase.INPUT_WINDOW;
                                if (inputWindow > 0) {
                                    StateBase.INPUT_WINDOW = inputWindow - 1;
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", "INPUT_WINDOW = " + StateBase.INPUT_WINDOW + ", because MSG_REMOVE_WIN");
                                }
                            }
                            for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                                IoRegistry.floatWindowListeners[i].onStateExit(as, arg1);
                            }
                            NetControl.releaseApp(as);
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "hide floatWindow, uid = " + as.uid + ", because MSG_REMOVE_WIN, pkg = "
                                        + name + ", pid = " + arg3);
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "note float window v7 removed uid = " + arg2 + ", type = " + arg1 + "  count: "
                                + as.floatWinCount + ", pkg = " + name);
                    }
                }
                break;
            }
            case 33: {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note float window v7 show uid = " + arg2 + ", type = " + arg1 + ", pkg = " + name
                            + ", pid = " + arg3);
                }
                // Types 2009 and 2040 only notify system-window listeners with 1 and the package
                // name, and only while the screen is on; no count changes.
                if (arg1 == 2009 || arg1 == 2040) {
                    if (StateBase.SCREEN) {
                        for (int i = 0; i < IoRegistry.systemWindowListeners.length; i++) {
                            IoRegistry.systemWindowListeners[i].onProcess(1, name);
                        }
                    }
                    break;
                }
                // Type 2011 raises INPUT_WINDOW and then, unlike the three-argument note, goes on
                // to the float-window counting below.
                if (arg1 == 2011) {
                    StateBase.INPUT_WINDOW++;
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "INPUT_WINDOW = " + StateBase.INPUT_WINDOW);
                    }
                } else if (arg1 != 2002 && arg1 != 2003 && arg1 != 2007 && arg1 != 2038) {
                    break;
                }
                State.PackageState pss = null;
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    pss = (State.PackageState) as.serviceMap.get(name);
                }
                if (pss == null) {
                    pss = PemStateManager.obtainPkgState(arg2, name, true, as);
                    if (pss == null) {
                        break;
                    }
                    as = pss.appState;
                }
                // Package and app show counts are separate. A second package of the same app
                // showing a window notifies package listeners but not app listeners, and
                // NetControl is applied only on the app's first shown window.
                if (pss.pkgFloatShown++ == 0) {
                    for (int i = 0; i < IoRegistry.pkgFloatWindowListeners.length; i++) {
                        IoRegistry.pkgFloatWindowListeners[i].onIntStateEnter(pss, arg1, arg3);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "show floatWindow, pkg = " + name);
                    }
                }
                if (as.floatWinShown++ == 0) {
                    for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                        IoRegistry.floatWindowListeners[i].onStateEnter(as, arg1);
                    }
                    NetControl.blockApp(as);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "show floatWindow, uid = " + as.uid);
                    }
                }
                break;
            }
            case 34: {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "note float window v7 hide uid = " + arg2 + ", type = " + arg1 + ", pkg = " + name
                            + ", pid = " + arg3);
                }
                // Hides of types 2009 and 2040 notify system-window listeners with 0 whether or
                // not the screen is on.
                if (arg1 == 2009 || arg1 == 2040) {
                    for (int i = 0; i < IoRegistry.systemWindowListeners.length; i++) {
                        IoRegistry.systemWindowListeners[i].onProcess(0, name);
                    }
                    break;
                }
                if (arg1 == 2011) {
                    int inputWindow = StateBase.INPUT_WINDOW;
                    if (inputWindow > 0) {
                        StateBase.INPUT_WINDOW = inputWindow - 1;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "INPUT_WINDOW = " + StateBase.INPUT_WINDOW);
                    }
                } else if (arg1 != 2002 && arg1 != 2003 && arg1 != 2007 && arg1 != 2038) {
                    break;
                }
                State.AppState as = (State.AppState) StateBase.AS.get(arg2);
                if (as != null) {
                    State.PackageState pss = (State.PackageState) as.serviceMap.get(name);
                    if (pss != null) {
                        int pkgShown = pss.pkgFloatShown;
                        if (pkgShown > 0 && (pss.pkgFloatShown = pkgShown - 1) == 0) {
                            for (int i = 0; i < IoRegistry.pkgFloatWindowListeners.length; i++) {
                                IoRegistry.pkgFloatWindowListeners[i].onIntStateExit(pss, arg1, arg3);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "hide floatWindow, pkg = " + name);
                            }
                        }
                    }
                    int shown = as.floatWinShown;
                    // The decrement happens inside the condition. On the 1-to-0 step, exit
                    // listeners run, network control is released, and the hide time is stamped for
                    // the 200 ms screen-off check in note(8).
                    if (shown > 0 && (as.floatWinShown = shown - 1) == 0) {
                        for (int i = 0; i < IoRegistry.floatWindowListeners.length; i++) {
                            IoRegistry.floatWindowListeners[i].onStateExit(as, arg1);
                        }
                        NetControl.releaseApp(as);
                        as.floatWinHideTime = SystemClock.elapsedRealtime();
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "hide floatWindow, uid = " + as.uid + ",at time " + as.floatWinHideTime);
                        }
                    }
                }
                break;
            }
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2
                            + ", arg3 = " + arg3 + ", pkg = " + name);
                }
                break;
        }
    }

    /**
     * Notes with two strings: case 36 counts active services with the caller package, 40 handles
     * split screen, 45 free form, 48 an activity switch with a stack id, and 51 pinned mode.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, int arg3, String name, String callPkg)
            throws RemoteException {
        switch (which) {
            case 36: {
                // The fg value reported on the first start is 2 when the caller package's app has
                // groupCounter.fgCall set, and 1 otherwise. On the last stop it is -1 under the
                // same test, and 0 otherwise. A null callPkg or an unknown package counts as not
                // set.
                int fg = 2;
                StateBase.AppState as = (State.AppState) StateBase.AS.get(arg3);
                State.PackageState pss;
                if (callPkg != null) {
                    pss = PemStateManager.getPkgStateByName(callPkg);
                } else {
                    pss = null;
                }
                if (as != null) {
                    State.ProcessState ps = (State.ProcessState) as.pidMap.get(arg2);
                    if (ps != null) {
                        if (arg1 == 1) {
                            if (pss != null && pss.appState.dr.groupCounter.fgCall) {
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", "noteWhich MSG_ACTIVE_SERVICE perm pkg = " + pss.packageName
                                            + ", for perm " + pss.appState.dr.groupCounter.fgCall);
                                }
                            } else {
                                fg = 1;
                            }
                            if (ps.callFg++ == 0) {
                                for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                    IoRegistry.activeServiceListeners[i].onProcUsage(ps, fg);
                                }
                            }
                        } else if (arg1 == 0) {
                            int stopState = pss != null && pss.appState.dr.groupCounter.fgCall ? -1 : 0;
                            int callFg = ps.callFg;
                            if (callFg > 0) {
                                ps.callFg = callFg - 1;
                                if (callFg == 1) {
                                    for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                        IoRegistry.activeServiceListeners[i].onProcUsage(ps, stopState);
                                    }
                                }
                            }
                        } else if (ps.callFg > 0) {
                            ps.callFg = 0;
                            for (int i = 0; i < IoRegistry.activeServiceListeners.length; i++) {
                                IoRegistry.activeServiceListeners[i].onProcUsage(ps, 0);
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteWhich MSG_ACTIVE_SERVICE find pkg = " + ps.pkg.packageName
                                    + ", for pid = " + ps.pid + ", mCallFg = " + ps.callFg);
                        }
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich MSG_ACTIVE_SERVICE, state = " + arg1 + ", pid = " + arg2 + ", uid = "
                            + arg3 + ", name = " + name + ", callPkg = " + callPkg);
                }
                break;
            }
            case 40:
                // Entering split screen puts the current app and package into ANOTHER and ANOH_PKG
                // with bit 1 set. It also sets mNewNote, so later note(4) switches clear only bit
                // 0 of the previous app.
                if (arg1 > 0) {
                    this.service.mNewNote = true;
                    State.ANOTHER = State.CSTATE;
                    State.CSTATE.stateFlags[4] |= 2;
                    State.ANOH_PKG = State.CPKG;
                    State.CPKG.level |= 2;
                    State.MULTI_SCREEN = true;
                    State.SPLIT_SCREEN_MODE = true;
                    PemUtils2.notifyForegroundChange();
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateEnter(1);
                    }
                } else {
                    // Exit clears bit 1 on every slot holder that is set and notifies listeners
                    // while the slots are still filled. Then it empties all four slots along with
                    // the stored screen package names.
                    State.MULTI_SCREEN = false;
                    State.SPLIT_SCREEN_MODE = false;
                    State.sPkgNameSecondaryScreen = null;
                    State.sPkgNamePrimaryScreen = null;
                    StateBase.AppState another = State.ANOTHER;
                    if (another != null) {
                        another.stateFlags[4] &= 0xfd;
                    }
                    StateBase.AppState focused = State.FOCUSED;
                    if (focused != null) {
                        focused.stateFlags[4] &= 0xfd;
                    }
                    StateBase.PackageState mainPkg = State.MAIN_PKG;
                    if (mainPkg != null) {
                        mainPkg.level &= 0xfd;
                    }
                    StateBase.PackageState anotherPkg = State.ANOH_PKG;
                    if (anotherPkg != null) {
                        anotherPkg.level &= 0xfd;
                    }
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateExit(1);
                    }
                    State.ANOTHER = null;
                    State.FOCUSED = null;
                    State.ANOH_PKG = null;
                    State.MAIN_PKG = null;
                }
                if (PemCore.isAndroid9) {
                    StateBase.AppState focused = State.FOCUSED;
                    StateBase.AppState another = State.ANOTHER;
                    VLog.v("pem", " noteWhich MUTIL_SCREEN enter = " + State.MULTI_SCREEN + ", FOCUSED = "
                            + (focused == null ? -1 : focused.uid) + ", ANOTHER = "
                            + (another == null ? -1 : another.uid) + ", CUR = " + State.CSTATE.uid + ", pkg = "
                            + callPkg);
                }
                break;
            case 45:
                // Entering free form takes the FOCUSED and MAIN_PKG slots instead of the ANOTHER
                // pair. Exit mirrors the split-screen exit, with mode 2 and the free-form package
                // name cleared.
                if (arg1 > 0) {
                    this.service.mNewNote = true;
                    State.FOCUSED = State.CSTATE;
                    State.CSTATE.stateFlags[4] |= 2;
                    State.MAIN_PKG = State.CPKG;
                    State.CPKG.level |= 2;
                    State.MULTI_SCREEN = true;
                    State.FREE_FORM_MODE = true;
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateEnter(2);
                    }
                } else {
                    State.MULTI_SCREEN = false;
                    State.FREE_FORM_MODE = false;
                    State.sPkgNameFreeForm = null;
                    StateBase.AppState another = State.ANOTHER;
                    if (another != null) {
                        another.stateFlags[4] &= 0xfd;
                    }
                    StateBase.AppState focused = State.FOCUSED;
                    if (focused != null) {
                        focused.stateFlags[4] &= 0xfd;
                    }
                    StateBase.PackageState mainPkg = State.MAIN_PKG;
                    if (mainPkg != null) {
                        mainPkg.level &= 0xfd;
                    }
                    StateBase.PackageState anotherPkg = State.ANOH_PKG;
                    if (anotherPkg != null) {
                        anotherPkg.level &= 0xfd;
                    }
                    for (int i = 0; i < IoRegistry.multiWindowListeners.length; i++) {
                        IoRegistry.multiWindowListeners[i].onStateExit(2);
                    }
                    State.ANOTHER = null;
                    State.FOCUSED = null;
                    State.ANOH_PKG = null;
                    State.MAIN_PKG = null;
                }
                if (PemCore.isAndroid9) {
                    StateBase.AppState focused = State.FOCUSED;
                    StateBase.AppState another = State.ANOTHER;
                    VLog.v("pem", "Free form enter = " + State.MULTI_SCREEN + ", FOCUSED = "
                            + (focused == null ? -1 : focused.uid) + ", ANOTHER = "
                            + (another == null ? -1 : another.uid) + ", CUR = " + State.CSTATE.uid + ", pkg = "
                            + callPkg);
                }
                break;
            case 48: {
                // Activity switch: arg1 is the uid, arg2 the stack id, arg3 the cool load, name
                // the activity and callPkg the package. During multi-screen, a note with stack id
                // 1 whose callPkg is a prefix of the fixed launcher package string is dropped
                // before any state changes.
                if (State.MULTI_SCREEN && "com.bbk.launcher2".startsWith(callPkg) && arg2 == 1) {
                    return;
                }
                String activity = name;
                String pkgName = callPkg;
                StateBase.COOL_LOAD = arg3;
                // The previous package and app are captured before any change, so the later checks
                // can tell a uid switch from a package switch.
                State.PackageState lastPkg = State.CPKG;
                StateBase.AppState lastApp = State.CSTATE;
                long time = SystemClock.elapsedRealtime();
                // On a uid change, the previous app keeps every flag bit except bit 0, both apps
                // get the same switch time, and a missing app state is created with callPkg.
                if (arg1 != lastApp.uid) {
                    State.PSTATE = State.CSTATE;
                    State.PSTATE.stateFlags[4] &= 0xfe;
                    State.CSTATE = (State.AppState) StateBase.AS.get(arg1);
                    if (State.CSTATE == null) {
                        State.CSTATE = PemStateManager.obtainAppState(arg1, callPkg, false);
                    }
                    State.CSTATE.stateFlags[4] |= 1;
                    StateBase.AppState prev = State.PSTATE;
                    State.CSTATE.switchTime = time;
                    prev.switchTime = time;
                    State.PSTATE.dr.patternCounter.endTime = System.currentTimeMillis();
                }
                // Stack ids below 10000 take the package straight from callPkg, creating it under
                // the current app if needed. If that fails, the method returns, leaving the uid
                // switch above in place.
                if (arg2 < 10000) {
                    State.CPKG = (State.PackageState) State.CSTATE.serviceMap.get(callPkg);
                    if (State.CPKG == null) {
                        State.CPKG = PemStateManager.obtainPkgState(arg1, callPkg, true, State.CSTATE);
                    }
                    if (State.CPKG == null) {
                        return;
                    }
                } else {
                    // stack ids from 10000 up mark a rolled package: "<a>-pem-<b>"
                    arg2 -= 10000;
                    String[] splitStr = callPkg.split("-pem-");
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "noteActivityV7 enter rolled state, src pkg = " + callPkg + ", uid = " + arg1
                                + ", src name = " + name);
                    }
                    // The package piece is found by first trying the first piece as a known
                    // package name, with the activity then taken from the second piece. Otherwise
                    // the second piece is tried through findAppState, with the activity from the
                    // first piece. If neither matches, CPKG becomes the current app's active entry
                    // and the activity stays the full name.
                    State.PackageState rollPkg = PemStateManager.getPkgStateByName(splitStr[0]);
                    if (rollPkg == null) {
                        rollPkg = PemUtils2.findAppState(splitStr[1]);
                        if (rollPkg == null) {
                            State.CPKG = (State.PackageState) PemCore.findActiveEntry(State.CSTATE);
                            StateBase.PackageState curPkg = State.CPKG;
                            if (curPkg != null) {
                                pkgName = curPkg.packageName;
                            }
                        } else {
                            activity = splitStr[0];
                            pkgName = splitStr[1];
                            State.CPKG = (State.PackageState) State.CSTATE.serviceMap.get(pkgName);
                        }
                    } else {
                        activity = splitStr[1];
                        pkgName = splitStr[0];
                        State.CPKG = (State.PackageState) State.CSTATE.serviceMap.get(pkgName);
                    }
                    // A package not yet in the current app's serviceMap is created and marked
                    // running. It takes the found package's data through moveRolledPkg when one
                    // was found.
                    if (State.CPKG == null) {
                        State.CPKG = new State.PackageState(State.CSTATE, pkgName);
                        State.CSTATE.serviceMap.put(pkgName, State.CPKG);
                        State.PackageState newPkg = State.CPKG;
                        newPkg.isRunning = true;
                        if (rollPkg != null) {
                            State.moveRolledPkg(newPkg, rollPkg);
                        }
                    }
                }
                // C_ACTIVITY and the package's lastActivity get the activity piece. Car-mode
                // handling sees the new CPKG only when it is supported and lastIndex is positive.
                StateBase.P_ACTIVITY = StateBase.C_ACTIVITY;
                StateBase.PackageState curPkg = State.CPKG;
                StateBase.C_ACTIVITY = activity;
                curPkg.lastActivity = activity;
                if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
                    CarModeUtils.onActivityChanged(State.CPKG);
                }
                // Front-time accounting runs as in note(4), but only on a real package change. The
                // new package also becomes its app's ptary. leaveTime on the previous package uses
                // wall-clock time.
                if (lastPkg != State.CPKG) {
                    State.PPKG = lastPkg;
                    StateBase.PackageState pss = State.PPKG;
                    pss.level &= 0xfe;
                    long resumeTime = pss.totalTime;
                    if (resumeTime > 0L) {
                        pss.lastTime += time - resumeTime;
                    }
                    StateBase.PackageState prevPkg = State.PPKG;
                    State.CPKG.totalTime = time;
                    prevPkg.totalTime = time;
                    State.PPKG.leaveTime = System.currentTimeMillis();
                    State.PackageState newPkg = State.CPKG;
                    newPkg.level |= 1;
                    newPkg.appState.ptary = newPkg;
                    if (StateBase.COOL_LOAD > 0) {
                        StateBase.PackageState coolPkg = State.CPKG;
                        coolPkg.totalTimeLast = coolPkg.lastTime;
                    }
                }
                // Multi-window slots are updated after CSTATE and CPKG are final. For rolled names
                // the stack id has already been reduced by 10000. Example: arg2 10003 becomes 3,
                // which places the app in ANOTHER.
                PemUtils2.updateMultiWindowPkg(arg1, arg2, pkgName);
                if (State.MULTI_SCREEN) {
                    updateMultiWindow(arg2);
                }
                // Network handover, resume listeners and ExtBatteryStats message 4 happen only
                // when the uid changed. Package-switch listeners run only when the package
                // changed. Activity listeners and message 14 run on every accepted note.
                if (arg1 != lastApp.uid) {
                    NetControl.releaseApp(State.PSTATE);
                    NetControl.blockApp(State.CSTATE);
                    for (int i = 0; i < IoRegistry.resumeListeners.length; i++) {
                        IoRegistry.resumeListeners[i].onTick(time);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "noteAppResumedV7 uid = " + State.CSTATE.uid + ", lastUid = " + State.PSTATE.uid);
                    }
                    if (ExtBatteryStats.enabled) {
                        Handler handler = ExtBatteryStats.handler;
                        handler.sendMessage(handler.obtainMessage(4, arg1, arg2));
                    }
                }
                if (lastPkg != State.CPKG) {
                    for (int i = 0; i < IoRegistry.pkgSwitchListeners.length; i++) {
                        IoRegistry.pkgSwitchListeners[i].onTime(time);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "notePkgSwitchV7 pkg = " + pkgName + ", uid = " + arg1 + ", last pkg = "
                                + State.PPKG.packageName + ", CPKG.frontTime = " + State.CPKG.lastTime);
                    }
                }
                for (int i = 0; i < IoRegistry.activityListeners.length; i++) {
                    IoRegistry.activityListeners[i].onTime2(time);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteActivityV7 uid = " + arg1 + ", stackId = " + arg2 + ", cool = " + arg3
                            + ", activity = " + activity + ", pkg = " + pkgName);
                }
                if (ExtBatteryStats.enabled) {
                    Handler handler = ExtBatteryStats.handler;
                    handler.sendMessage(handler.obtainMessage(14, arg1, 0));
                }
                return;
            }
            case 51:
                // Pinned mode records callPkg for uid arg3 under stack id 2, and exit clears the
                // pinned package name. arg2 and name are only logged.
                if (arg1 > 0) {
                    State.PINNED_MODE = true;
                    PemUtils2.updateMultiWindowPkg(arg3, 2, callPkg);
                } else {
                    State.PINNED_MODE = false;
                    State.sPkgNamePinned = null;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "android PIP enter = " + (arg1 > 0) + ", taskId = " + arg2 + ", uid = " + arg3
                            + ", pkgName = " + callPkg + ", activity = " + name);
                }
                break;
            default:
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2
                            + ", arg3 = " + arg3 + ", name = " + name + ", pkg = " + callPkg);
                }
                break;
        }
    }

    /**
     * Only which 49 is handled. With a non-null name, arg1 to arg4 go to every video surface
     * listener. A null name is logged as an error, and any other which is ignored without logging.
     */
    @Override
    public void noteWhich(int which, int arg1, int arg2, int arg3, long arg4, String name) throws RemoteException {
        if (which == 49) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "noteWhich which = " + which + ", arg1 = " + arg1 + ", arg2 = " + arg2 + ", arg3 = "
                        + arg3 + ", arg4 = " + arg4 + ", name = " + name);
            }
            if (name != null) {
                for (int i = 0; i < IoRegistry.videoSurfaceListeners.length; i++) {
                    IoRegistry.videoSurfaceListeners[i].onUsage(name, arg1, arg2, arg3, arg4);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteVideoSurfaceChanged :" + name + ", width = " + arg1 + ", height = " + arg2);
                }
                return;
            }
            if (PemCore.isAndroid9) {
                VLog.e("pem", "pkg name is null or systemui, name = " + name);
            }
        }
    }
}
