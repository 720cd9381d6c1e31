/*
 * Tracks per-app power use and turns it into freeze, kill-list, doze-whitelist and broadcast
 * actions, all run from one message handler. PowerMonitor implements many listener interfaces, and
 * the shown code does its work in MessageHandler, where each integer message code selects one
 * step. Most steps read or change shared flags such as enabled, enabled2 and lastCheckTime, or the
 * per-app State.StateRecord entries in PemConfig.AS. There are two alarm cycles: when BATTERY is
 * set and VS_VERSION is not, messages 0 or 6 arm code 9527 and message 1 re-arms it; otherwise
 * message 9 snapshots every app's counters, arms 9528, and message 10 re-arms it. Maps such as
 * appStates2, alarmFlags and autoStartMap gather pending changes that later messages pass on to
 * doze-whitelist calls or to FrozenMonitor.
 */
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
 * Besides ConfigParser, the class takes callbacks from every listener interface listed here, and
 * the nested MessageHandler runs the work they lead to on one looper. The nested value classes
 * hold configuration and per-app and per-uid statistics.
 */
public final class PowerMonitor extends ConfigParser
        implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener, AppStateListener, PackageStateListener,
                   AppListener, AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
                   StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
                   PriorityListener, PackageEventListener {
    
    /**
     * Handles one step per message code and keeps each step on the looper given to the
     * constructor. Steps read and write the outer instance's fields directly. Unlisted codes, such
     * as 3, 8, 19 and 46, go to default and are ignored.
     */
    final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            // In the framework Handler(Looper, Callback, boolean) constructor, a third argument of
            // true makes every message asynchronous, so a sync barrier on the looper does not hold
            // these messages back. No Callback is set, so all dispatch goes through handleMessage.
            super(looper, null, true);
        }
        
        @Override
        public void handleMessage(Message msg) {
            boolean has = false;
            switch (msg.what) {
                // Startup path: after init(), the battery configuration (BATTERY set, VS_VERSION
                // clear) uses break to reach the battery-stats block after the switch. Every other
                // configuration starts the snapshot cycle with message 9.
                case 0:
                    PowerMonitor.this.init();
                    if (PemConfig.BATTERY && !State.VS_VERSION) {
                        break;
                    }
                    PowerMonitor.this.handler.sendEmptyMessage(9);
                    return;
                case 1:
                    // Re-arms the 9527 alarm only while both enable flags are set and
                    // evaluateUids() returns true. If any of these fails, the cycle stops until
                    // message 0 or 6 starts it again.
                    if (PemConfig.BATTERY && PowerMonitor.this.enabled && PowerMonitor.this.enabled2 && PowerMonitor.this.evaluateUids()) {
                        PowerMonitor.this.scheduleAlarm(9527);
                        return;
                    }
                    return;
                case 2:
                    // Passes a fixed key/value parameter string to the audio HAL through
                    // AudioSystem.setParameters. Nothing is read back.
                    AudioSystem.setParameters("setuid=0");
                    return;
                case 4:
                    // Stops the 9527 cycle. enabled2 is cleared first so that a message 1 or 10
                    // still in the queue returns without re-arming. Both alarm types (3 and 2) for
                    // code 9527 are then cancelled. If monitoring is still enabled, message 9
                    // restarts after 10 seconds (10000 ms).
                    PowerMonitor.this.enabled2 = false;
                    
                    if (PowerMonitor.this.enabled) {
                        PowerMonitor.this.handler.sendEmptyMessageDelayed(9, 10000L);
                    }
                    AlarmFacade.cancelAlarm(3, 9527, PowerMonitor.this);
                    AlarmFacade.cancelAlarm(2, 9527, PowerMonitor.this);
                    return;
                case 5:
                    // Same teardown as message 4, but for code 9528. The restart goes through
                    // message 6, which falls through to the battery-stats block after the switch.
                    PowerMonitor.this.enabled2 = false;
                    
                    if (PowerMonitor.this.enabled) {
                        PowerMonitor.this.handler.sendEmptyMessageDelayed(6, 10000L);
                    }
                    AlarmFacade.cancelAlarm(3, 9528, PowerMonitor.this);
                    AlarmFacade.cancelAlarm(2, 9528, PowerMonitor.this);
                    return;
                case 6:
                    // Uses break rather than return so that control reaches the shared
                    // battery-stats block after the switch.
                    break;
                case 7:
                    // With the screen off, this step only clears enabledFlag and leaves any
                    // pending check time alone.
                    if (!PemConfig.SCREEN) {
                        PowerMonitor.this.enabledFlag = false;
                        return;
                    }
                    // lastCheckTime stays at -1 unless a check time is pending, so the alarm is
                    // moved only when there is a real time to move it to.
                    if (PowerMonitor.this.lastCheckTime > 0) {
                        // Picks the alarm code of the active cycle. For example, with BATTERY true
                        // and VS_VERSION false, has stays false, so the code is 9527 and queued
                        // message 1 is removed. In the other configuration it is 9528 with message
                        // 10.
                        int code = 9528;
                        if (!PemConfig.BATTERY || State.VS_VERSION) {
                            has = true;
                        }
                        if (!has) {
                            code = 9527;
                        }
                        AlarmFacade.cancelAlarm(3, code, PowerMonitor.this);
                        PowerMonitor.this.handler.removeMessages(has ? 10 : 1);
                        // The type-3 alarm is swapped for a type-2 alarm at the same absolute
                        // time. Resetting lastCheckTime to -1 afterwards keeps a later message 7
                        // from rescheduling it again.
                        AlarmFacade.setAbsoluteAlarm(2, PowerMonitor.this.lastCheckTime, code, PowerMonitor.this);
                        PowerMonitor.this.lastCheckTime = -1;
                        return;
                    }
                    return;
                case 9:
                    // Runs the snapshot only in the non-battery or VS_VERSION configuration, and
                    // only while monitoring is enabled. The kill-task scheduling and wake-lock
                    // release further down run in every case.
                    if ((!PemConfig.BATTERY || State.VS_VERSION) && PowerMonitor.this.enabled) {
                        if (!PemConfig.SCREEN && PemConfig.BATTERY) {
                            // Holds the CPU awake for at most 300000 ms (five minutes) while the
                            // snapshot loop runs, but only when the screen is off and BATTERY is
                            // set. The lock is released at the end of this case.
                            PowerMonitor.this.wakeLock.acquire(300000L);
                        }
                        PowerMonitor.this.updatePowerTiming();
                        
                        // Resets every known app's per-cycle baseline so that later deltas are
                        // measured from this moment. Null slots in PemConfig.AS are skipped.
                        for (PemConfig.PemAppInfo client : PemConfig.AS.values()) {
                            if (client == null) {
                                continue;
                            } else {
                                State.StateRecord s = (State.StateRecord) client;
                                PowerMonitor.this.onAppBackground(s);
                                s.powerInfo.record.stats.netCount = 0;
                                // The byte baseline is the uid's total received plus transmitted
                                // bytes from TrafficStats, so later traffic is found by
                                // subtraction. netCount restarts at 0.
                                s.powerInfo.record.stats.bytes = TrafficStats.getUidRxBytes(s.uid) + TrafficStats.getUidTxBytes(s.uid);
                                // Foreground and background times are each read against a fresh
                                // uptimeMillis() value, taken separately for each call.
                                s.powerInfo.record.stats.fgTime = PowerMonitor.this.getFgTime(s, SystemClock.uptimeMillis());
                                s.powerInfo.record.stats.bgTime = PowerMonitor.this.getBgTime(s, SystemClock.uptimeMillis());
                                // Copies the running totals into the start fields so that
                                // per-cycle differences can be taken later. deltaCount restarts at
                                // 0.
                                s.powerInfo.record.startCount = s.totalCount;
                                s.powerInfo.record.startTime = s.totalTime;
                                s.powerInfo.record.startBytes = s.totalBytes;
                                s.powerInfo.record.startPower = s.totalPower;
                                s.powerInfo.record.deltaCount = 0;
                            }
                        }
                        // The cycle is marked as armed before its alarm is scheduled, so message
                        // 10 will continue it. screenOn records the screen state at the moment of
                        // the snapshot.
                        PowerMonitor.this.enabled2 = true;
                        PowerMonitor.this.screenOn = PemConfig.SCREEN;
                        if (PemConfig.MEDIA_VOLUME > 0) {
                            has = true;
                        }
                        // has is still false here, so mediaVolumeOn is true only when MEDIA_VOLUME
                        // is positive. For example, a volume of 0 gives false.
                        PowerMonitor.this.mediaVolumeOn = has;
                        PowerMonitor powerMonitor = PowerMonitor.this;
                        // netToggled starts as the inverse of idleFlag for the new cycle.
                        powerMonitor.netToggled = !powerMonitor.idleFlag;
                        PowerMonitor.this.scheduleAlarm(9528);
                    }
                    // Queues the background kill task (message 34) two minutes (120000 ms) later,
                    // whether or not the snapshot ran.
                    PowerMonitor.this.handler.sendEmptyMessageDelayed(34, 120000L);
                    // The isHeld check avoids releasing a lock that is not held. That happens when
                    // the acquire branch above was skipped or when the five-minute timeout has
                    // already run out.
                    if (PowerMonitor.this.wakeLock.isHeld()) {
                        PowerMonitor.this.wakeLock.release();
                        return;
                    }
                    return;
                case 10:
                    // The counterpart of message 1 for the 9528 cycle. It reports alarm-using apps
                    // and re-arms the alarm only outside the battery-only configuration and while
                    // both enable flags are set.
                    if ((PemConfig.BATTERY && !State.VS_VERSION) || !PowerMonitor.this.enabled || !PowerMonitor.this.enabled2) {
                        return;
                    }
                    PowerMonitor.this.reportAlarmApps();
                    PowerMonitor.this.scheduleAlarm(9528);
                    return;
                case 11: {
                    if (!PowerMonitor.this.enabled) {
                        return;
                    }
                    // The record arrives in msg.obj. arg1 equal to -1 turns off the layer-count
                    // test below, which leaves only the elapsed-time test.
                    State.StateRecord s = (State.StateRecord) msg.obj;
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "black layer:" + (int) s.layerCounts[4] + " time:" + (SystemClock.elapsedRealtime() - s.stateTime) + "  args:" + msg.arg1
                                + " " + msg.arg2);
                    }
                    // The app counts as stopped when layer slot 4 is empty (unless arg1 is -1), or
                    // when at least powerFloorValue ms have passed since stateTime. For example, a
                    // stateTime 5000 ms ago with a floor of 3000 stops the app whatever its layer
                    // count.
                    if ((s.layerCounts[4] <= 0 && msg.arg1 != -1) || SystemClock.elapsedRealtime() - s.stateTime >= PowerMonitor.this.config.powerFloorValue) {
                        PowerMonitor.this.onAppStopped(s);
                        return;
                    }
                    return;
                }
                case 12: {
                    Intent i = new Intent("action.vivo.pem.wallpaper");
                    i.putExtra("uid", PemConfig.WALL_UID);
                    // Sent to all users, but only receivers holding
                    // android.permission.BATTERY_STATS get it. The wallpaper uid comes from
                    // PemConfig.WALL_UID as it is at send time.
                    PemCore.appContext.sendBroadcastAsUser(i, UserHandle.ALL, "android.permission.BATTERY_STATS");
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "sendBroadcast uid = " + PemConfig.WALL_UID + ", action = action.vivo.pem.wallpaper");
                    }
                    return;
                }
                case 13: {
                    // Broadcasts the uid and package name of the record in msg.obj, under the same
                    // BATTERY_STATS receiver permission as message 12.
                    PemConfig.PemAppInfo s = (State.StateRecord) msg.obj;
                    Intent intent = new Intent("action.vivo.pem.activity");
                    intent.putExtra("uid", s.uid);
                    intent.putExtra("name", s.packageName);
                    PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "android.permission.BATTERY_STATS");
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "sendBroadcast uid = " + s.uid + ", name = " + s.packageName
                                + ", action = action.vivo.pem.activity");
                    }
                    return;
                }
                case 14:
                    PowerMonitor.this.handleAudioCheck(msg);
                    return;
                case 15: {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // Calendar field 11 is HOUR_OF_DAY. Background CPU power is cleared only when
                    // the handler runs during hour 0 (midnight to 00:59). At any other hour the
                    // step only re-arms the daily alarm.
                    has = calendar.get(11) == 0;
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "MSG_CBGP, clear background power, toClear = " + has);
                    }
                    if (has) {
                        // Sets cpuPower to 0.0 for every non-null app. No other counter is
                        // touched.
                        for (PemConfig.PemAppInfo client2 : PemConfig.AS.values()) {
                            if (client2 == null) {
                                continue;
                            } else {
                                ((State.StateRecord) client2).powerInfo.record.stats.cpuPower = 0.0;
                            }
                        }
                    }
                    // Re-arms daily alarm 9529 every time, so the cycle continues whether or not
                    // this run cleared anything.
                    AlarmFacade.setDailyAlarm(true, 9529, PowerMonitor.this, 0);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "setCbgAlarm for next");
                        return;
                    }
                    return;
                }
                case 16:
                    // Re-arms daily alarm 9529 without clearing anything.
                    AlarmFacade.setDailyAlarm(true, 9529, PowerMonitor.this, 0);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "setCbgAlarm for time change");
                        return;
                    }
                    return;
                case 17: {
                    int function = msg.arg1;
                    // arg1 selects the action and arg2 carries its value. Any arg1 other than 1 or
                    // 2 is ignored.
                    if (function == 1) {
                        // The sysfs write runs only when dmServiceProxy exists. It is built as
                        // arg2 followed by a shell redirect and run through runShell with the echo
                        // prefix. Any exception is logged and the step ends.
                        if (PemCore.dmServiceProxy != null) {
                            try {
                                String cmd = msg.arg2 + " > /sys/class/power_supply/battery/low_chg_temp_thre";
                                PemCore.dmServiceProxy.runShell(PemUtils2.echoPrefix + cmd);
                                if (PemCore.isAndroid9) {
                                    VLog.v("PowerMonitor", "set low charge temperature, cmd = echo " + cmd);
                                    return;
                                }
                                return;
                            } catch (Exception e) {
                                VLog.e("PowerMonitor", "set low charge temperature error:", e);
                                return;
                            }
                        }
                        return;
                    } else if (function == 2) {
                        // arg2 is passed to connectRms unchanged.
                        PowerMonitor.this.connectRms(msg.arg2);
                        return;
                    } else {
                        return;
                    }
                }
                case 18: {
                    String pkgName = (String) msg.obj;
                    // A null package name in msg.obj is ignored.
                    if (pkgName == null) {
                        return;
                    }
                    PowerMonitor.this.handlePackageMessage(pkgName);
                    return;
                }
                case 20: {
                    State.PkgState ps = (State.PkgState) msg.obj;
                    // The input-method package is unfrozen with the uid of its app state, or with
                    // uid 0 when no app state is attached.
                    if (ps != null) {
                        PemConfig.PemAppInfo appInfo = ps.appState;
                        int appUid;
                        if (appInfo != null) {
                            appUid = appInfo.uid;
                        } else {
                            appUid = 0;
                        }
                        FrozenMonitor.getInstance().unfreezeApp(ps.packageName, appUid);
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "input method has changed, we need unfreeze the currently used input method: " + ps.packageName);
                            return;
                        }
                    }
                    return;
                }
                case 21:
                    // Only arg2 == 1 counts as true; every other value passes false.
                    FrozenMonitor.getInstance().updateState(msg.arg2 == 1);
                    return;
                case 22: {
                    Object obj = msg.obj;
                    if (obj == null) {
                        return;
                    }
                    State.StateRecord record = (State.StateRecord) obj;
                    // Apps on the customized whitelist are skipped, because their doze state is
                    // managed by messages 32 and 23. arg2 of 1 adds and 0 removes; any other value
                    // does nothing.
                    if (!record.customizedWhite) {
                        if (msg.arg2 == 1) {
                            PowerMonitor.this.addDozeWhitelist(record.packageName);
                            return;
                        }
                        if (msg.arg2 == 0) {
                            PowerMonitor.this.removeDozeWhitelist(record.packageName);
                            return;
                        }
                    }
                    return;
                }
                case 23:
                    if (PowerMonitor.this.appStates2 == null) {
                        return;
                    }
                    // Applies each pending doze change once: true adds the package to the doze
                    // whitelist and false removes it. Because the map is keyed by package, only
                    // the last value written for a package counts.
                    for (Map.Entry<String, Boolean> entry2 : PowerMonitor.this.appStates2.entrySet()) {
                        if (entry2.getValue().booleanValue()) {
                            PowerMonitor.this.addDozeWhitelist(entry2.getKey());
                        } else {
                            PowerMonitor.this.removeDozeWhitelist(entry2.getKey());
                        }
                    }
                    // The map is cleared once every entry has been applied, so the next message 23
                    // applies only changes recorded after this one.
                    PowerMonitor.this.appStates2.clear();
                    return;
                case 24: {
                    State.StateRecord powerRecord2 = (State.StateRecord) msg.obj;
                    // Releases the app through notifyFrozenPackage only when it holds wake locks
                    // and either has a release count or holds no network.
                    if (powerRecord2 != null && powerRecord2.wakeLockCount > 0
                            && (powerRecord2.powerInfo.record.releaseCount > 0 || powerRecord2.netHold <= 0)) {
                        PowerMonitor.this.notifyFrozenPackage(powerRecord2.packageName, powerRecord2.uid);
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "will release the wakelock acquire by: " + powerRecord2.packageName + ", wakeLockCnt: " + powerRecord2.wakeLockCount + ",netHold = " + powerRecord2.netHold);
                        }
                    } else if (powerRecord2 != null && PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "note wakelock acquire by: " + powerRecord2.packageName + ", but current hold net:" + powerRecord2.netHold + " ,or no wakecnt: " + powerRecord2.wakeLockCount);
                    }
                    // The record is marked as noted whenever it is non-null, whichever branch
                    // above ran.
                    if (powerRecord2 != null) {
                        powerRecord2.wakeLockNoted = true;
                    }
                    return;
                }
                case 25:
                    // Goes over pendingStates and notifies each non-null app that holds wake locks
                    // but no network hold. Unlike message 24, releaseCount is not checked here,
                    // and wakeLockNoted is not set.
                    for (State.StateRecord powerRecord : PowerMonitor.this.pendingStates) {
                        if (!(powerRecord == null || powerRecord.wakeLockCount <= 0 || powerRecord.netHold > 0)) {
                            PowerMonitor.this.notifyFrozenPackage(powerRecord.packageName, powerRecord.uid);
                            if (PemCore.isAndroid9) {
                                VLog.d("PowerMonitor", "gms net changed, will release wakelock acquired by: " + powerRecord.packageName);
                            }
                        }
                    }
                    return;
                case 26: {
                    StringBuilder sb = new StringBuilder();
                    // Takes one timestamp so that every entry is judged by isValid against the
                    // same instant. sb collects isValid's text, which is logged once after the
                    // loop.
                    Long now = SystemClock.elapsedRealtime();
                    List<AppStats> killList = (ArrayList<AppStats>) msg.obj;
                    List<AppStats> frozenKillList = new ArrayList<>();
                    // A null list ends the step before anything is broadcast.
                    if (killList == null) {
                        return;
                    }
                    for (AppStats stats : killList) {
                        // arg1 == 1 adds every entry without any checks. Otherwise an entry is
                        // kept only if its frozenStatus is negative, isValid accepts it and
                        // notKill is false.
                        if (msg.arg1 != 1) {
                            State.StateRecord state = stats.state;
                            if (state.frozenStatus >= 0 || !PowerMonitor.this.isValid(state, stats, now.longValue(), sb) || stats.notKill) {
                                continue;
                            }
                        }
                        // Each kept app has its frozenFailCount increased by one, so repeated
                        // failures add up across runs.
                        frozenKillList.add(stats);
                        stats.state.frozenFailCount++;
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "add frozen failed app to kill list: " + stats.state.packageName + ", status: " + stats.state.frozenStatus + ", notKill? " + stats.notKill);
                        }
                    }
                    if (PemCore.isAndroid9) {
                        PemUtils2.instance2.printLog(sb, "PowerMonitor");
                    }
                    // The same list is broadcast with mode 1 when BATTERY is set and mode 2
                    // otherwise.
                    if (PemConfig.BATTERY) {
                        PowerMonitor.this.sendPowerBroadcast(frozenKillList, 1, "action.vivo.powercontrol");
                        return;
                    } else {
                        PowerMonitor.this.sendPowerBroadcast(frozenKillList, 2, "action.vivo.powercontrol");
                        return;
                    }
                }
                case 27: {
                    List<String> list = new ArrayList<>();
                    Map<String, Boolean> tmpMap = new HashMap<>();
                    
                    // The map's own monitor is held while it is read and rebuilt. Only keys whose
                    // value is true go into the list, and the map is then left with just those
                    // true entries.
                    synchronized (PowerMonitor.this.alarmFlags) {
                        for (Map.Entry<String, Boolean> entry : PowerMonitor.this.alarmFlags.entrySet()) {
                            if (entry != null && entry.getValue() == true) {
                                list.add(entry.getKey());
                                tmpMap.put(entry.getKey(), true);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "update service caller add : " + entry.getKey());
                                }
                            }
                        }
                        PowerMonitor.this.alarmFlags.clear();
                        PowerMonitor.this.alarmFlags.putAll(tmpMap);
                    }
                    // The FrozenMonitor call runs outside the lock, using the list copied under
                    // it.
                    FrozenMonitor.getInstance().updateServiceCallers(list);
                    return;
                }
                case 28: {
                    List<String> calledServices = new ArrayList<>();
                    Map<String, Boolean> tmpMap2 = new HashMap<>();
                    
                    // Same compaction as message 27, applied to autoStartMap: keys with value true
                    // are collected, entries with value false are dropped, and the list goes to
                    // updateCalledServices.
                    synchronized (PowerMonitor.this.autoStartMap) {
                        for (Map.Entry<String, Boolean> entry : PowerMonitor.this.autoStartMap.entrySet()) {
                            if (entry != null && entry.getValue() == true) {
                                calledServices.add(entry.getKey());
                                tmpMap2.put(entry.getKey(), true);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "update called service add : " + entry.getKey());
                                }
                            }
                        }
                        PowerMonitor.this.autoStartMap.clear();
                        PowerMonitor.this.autoStartMap.putAll(tmpMap2);
                    }
                    FrozenMonitor.getInstance().updateCalledServices(calledServices);
                    return;
                }
                case 29:
                    // The package name comes in msg.obj, with no null check in this step.
                    PowerMonitor.this.removeDozeWhitelist((String) msg.obj);
                    return;
                case 30:
                    PowerMonitor.this.addDozeWhitelist((String) msg.obj);
                    return;
                case 31:
                    // Puts a new DoubleValue object in slot 4 instead of changing the old one. Any
                    // code still holding the previous object keeps seeing the old factor.
                    PowerConfig.powerFactors[4] = new DoubleValue(PowerMonitor.this.config.flashForcePower);
                    if (PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "change the ffpower to " + PowerMonitor.this.config.flashForcePower);
                        return;
                    }
                    return;
                case 32:
                    try {
                        String ret = "MSG_UPDATE_CUSTOMIZED_WHITELIST";
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", ret + " , clear old List");
                        }
                        String pkgName;
                        Class<?> DevicePolicyManager_Class;
                        int i2;
                        // Before the new list is loaded, every package on the previous list has
                        // its whitelisted, audioFrozen and customizedWhite flags cleared, and a
                        // false entry is queued in appStates2. This step is skipped while
                        // customWhitelist is null, for example on the first run.
                        if (PowerMonitor.this.customWhitelist != null) {
                            for (i2 = 0; i2 < PowerMonitor.this.customWhitelist.size(); i2++) {
                                pkgName = (String) PowerMonitor.this.customWhitelist.get(i2);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "pkg[" + i2 + "] = " + pkgName);
                                }
                                State.PkgState state = PemUtils2.findAppState(pkgName);
                                if (state != null) {
                                    state.appState.powerInfo.record.whitelisted = false;
                                    state.appState.powerInfo.record.audioFrozen = false;
                                    state.appState.customizedWhite = false;
                                    PowerMonitor.this.appStates2.put(state.appState.packageName, false);
                                    if (PemCore.isAndroid9) {
                                        VLog.d("PowerMonitor", "Reset CustomizedWhite ,pkgName = " + pkgName);
                                    }
                                }
                            }
                        }
                        // DevicePolicyManager API is reached through reflection
                        DevicePolicyManager_Class = Class.forName("android.app.admin.DevicePolicyManager");
                        // Looks up getRestrictionInfoList(ComponentName, int). If the class,
                        // method or field is not found, the exception is caught below, and the
                        // previous list's flags stay cleared.
                        Method method = DevicePolicyManager_Class.getMethod("getRestrictionInfoList", new Class[]{ComponentName.class, int.class});
                        // The field is static, so Field.get ignores the object it is given. The
                        // int it holds selects which restriction list is fetched.
                        int id = (Integer) DevicePolicyManager_Class.getField("VIVO_RESTRICTION_LIST_APP_PERSISTENT_APP").get(DevicePolicyManager_Class);
                        if (PemCore.isAndroid9) {
                             VLog.d("PowerMonitor", "id = " + id);
                        }
                        // Called with a null ComponentName and the id read above. The result
                        // replaces customWhitelist and becomes the list cleared on the next run.
                        PowerMonitor.this.customWhitelist = (List) method.invoke(PemUtils2.devicePolicyManager, new Object[]{null, id});
                
                        // A null result leaves no app marked, and the false entries queued above
                        // still stand.
                        if (PowerMonitor.this.customWhitelist == null){
                            VLog.d("PowerMonitor", "mList = null");       
                        }
                            
                        else {
                            for (i2 = 0; i2 < PowerMonitor.this.customWhitelist.size(); i2++) {
                                pkgName = (String) PowerMonitor.this.customWhitelist.get(i2);
                                if (PemCore.isAndroid9) {
                                    VLog.d("PowerMonitor", "pkg[" + i2 + "] = " + pkgName);
                                }
                                State.PkgState state = PemUtils2.findAppState(pkgName);
                                if (state != null) {
                                    // Packages on the new list are marked with all three flags and
                                    // queued as true in appStates2. A package on both lists
                                    // therefore ends up true, because this put comes after the
                                    // reset's false.
                                    state.appState.powerInfo.record.whitelisted = true;
                                    state.appState.powerInfo.record.audioFrozen = true;
                                    state.appState.customizedWhite = true;
                                    PowerMonitor.this.appStates2.put(state.appState.packageName, true);
                                    if (PemCore.isAndroid9) {
                                        VLog.d("PowerMonitor", "set CustomizedWhite ,pkgName = " + pkgName);
                                    }
                                }
                            }
                        }
                        
                        // With quick freezing enabled, the frozen blacklist is reported again
                        // (message 35). Message 23 then applies the queued doze-whitelist changes.
                        if (PowerMonitor.this.config.quickFrozenEnabled) {
                            PowerMonitor.this.handler.sendEmptyMessage(35);
                        }
                        PowerMonitor.this.handler.sendEmptyMessage(23);
                        return;
                        
                    } catch (Exception e2) {
                        // On failure, message 23 is not sent from this run, so the entries already
                        // queued wait for a later message 23.
                        if (PemCore.isAndroid9) {
                            VLog.d("PowerMonitor", "UPDATE_CUSTOMIZED_WHITELIST fail " + e2);
                        }
                        e2.printStackTrace();
                        return;
                    }
                case 33: {
                    PemConfig.PemAppInfo pi = (State.StateRecord) msg.obj;
                    // Unfreezes the record's package and uid right away, without checking its
                    // current frozen state.
                    FrozenMonitor.getInstance().unfreezeApp(pi.packageName, pi.uid);
                    if (PemCore.isAndroid9) {
                        VLog.d("PowerMonitor", "MSG_APP_BINDERFULL need to unfreeze app for full binder " + pi.packageName + ", uid = " + pi.uid);
                        return;
                    }
                    return;
                }
                case 34:
                    // post() queues the task behind messages already due on this looper. A null
                    // uid list is passed to processKillTask.
                    PowerMonitor.this.handler.post(PowerMonitor.this.new AppKillTask(null));
                    return;
                case 35:
                    PowerMonitor.this.reportFrozenBlackList();
                    return;
                case 36:
                    // The restore is reported as failed (false), but only while quick freezing is
                    // enabled.
                    if (PowerMonitor.this.config.quickFrozenEnabled) {
                        if (PemCore.isAndroid9) {
                            VLog.i("PowerMonitor", "MSG_NOTIFY_QUICK_FROZEN_RESTORE, time out!");
                        }
                        FrozenMonitor.getInstance().notifyQuickFrozenRestore(false);
                        return;
                    }
                    return;
                case 37: {
                    if (!PowerMonitor.this.config.quickFrozenEnabled) {
                        return;
                    }
                    
                    String pkg = (String) msg.obj;
                    // Marks the package as false in the blacklist map while holding the map's
                    // monitor, then queues message 35 on this handler so that the changed list is
                    // reported.
                    synchronized (PowerMonitor.this.frozenBlackMap) {
                        if (PemCore.isAndroid9) {
                            VLog.i("PowerMonitor", "MSG_FROZEN_BLACK_LIST_TIMEOUT, pkgName = " + pkg);
                        }
                        PowerMonitor.this.frozenBlackMap.put(pkg, false);
                        sendEmptyMessage(35);
                    }
                    return;
                }
                case 38:
                    PowerMonitor.this.reportUncheckedLists();
                    return;
                case 39:
                    FrozenMonitor.setFrozenBlacklist(PowerMonitor.this.config.frozenBlacklist);
                    return;
                case 40:
                    PowerMonitor.this.reportUnfreezePeriodList();
                    return;
                case 41:
                    PowerMonitor.this.collectNoNotiDownloadApps();
                    return;
                case 42:
                    PowerMonitor.this.recollectDownloadThresholds();
                    return;
                case 43:
                    PowerMonitor.this.reportDownloadThresholds();
                    return;
                case 44:
                    // Force-stops only when FrozenMonitor agrees for this package and arg1. The
                    // same pair is passed to both calls.
                    if (FrozenMonitor.getInstance().shouldForceStop((String) msg.obj, msg.arg1)) {
                        ForceStopUtils.forceStopPackage((String) msg.obj, msg.arg1);
                        return;
                    }
                    return;
                case 45:
                    // Collects the blacklist only when SCREEN_ON_TIME is more than 60000 ms after
                    // SCREEN_OFF_TIME. For example, on at 200000 and off at 100000 gives 100000,
                    // so it collects.
                    if (PemConfig.SCREEN_ON_TIME - PemConfig.SCREEN_OFF_TIME > 60000L) {
                        PowerMonitor.this.collectBlackList();
                        return;
                    }
                    return;
                case 47:
                    // Runs the static kill routine, which does not depend on any field of this
                    // handler's message.
                    PowerMonitor.killBackgroundApps();
                    return;
                case 48:
                    PowerMonitor.this.collectKillAfterFrozenApps();
                    return;
                case 49:
                    PowerMonitor.this.collectAudioFocusApps();
                    return;
                case 50:
                    PowerMonitor.this.collectAudioFocusAppsLater();
                    return;
                case 51:
                    PowerMonitor.this.refreshAppLists();
                    return;
                default:
                    return;
            }
            // reached from messages 0 and 6
            if (PemConfig.BATTERY && PowerMonitor.this.enabled && PowerMonitor.this.updateBatteryStats()) {
                PowerMonitor.this.enabled2 = true;
                PowerMonitor.this.scheduleAlarm(9527);
            }
        }
    }
    
    
    /**
     * Fixed when the class loads. The first package name is used when system property
     * sys.sps.version is positive; otherwise the second. An unset property reads as 0.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    public PowerConfig config = new PowerConfig();

    /**
     * The customized whitelist from the last successful message 32, kept so the next run can clear
     * its entries. It stays null until then.
     */
    private List<String> customWhitelist;
    
    /**
     * Pending doze-whitelist changes keyed by package, where true means add and false means
     * remove. Message 32 fills it and message 23 drains it.
     */
    private Map<String, Boolean> appStates2 = new HashMap<>();
    
    private Map<String, Boolean> frozenFlags = new HashMap<>();

    /**
     * Service-caller flags. Message 27 compacts this map under its own monitor and hands the true
     * keys to FrozenMonitor.
     */
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    
    /**
     * Frozen-blacklist state per package. Message 37 sets an entry to false under the map's
     * monitor.
     */
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    private Map<String, Boolean> audioWhiteMap = new HashMap<>();

    /**
     * Called-service flags. Message 28 compacts this map under its own monitor, the same way
     * message 27 does for alarmFlags.
     */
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
    /**
     * Master gate checked by messages 1, 4, 5, 9, 10 and 11 and by the battery-stats block after
     * the switch.
     */
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    /**
     * True while an alarm cycle is armed. It is set by message 9 and the battery-stats block,
     * cleared by messages 4 and 5, and required by messages 1 and 10.
     */
    private boolean enabled2 = false;
    /**
     * Starts true. Message 7 clears it when the screen is off.
     */
    private boolean enabledFlag = true;
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    private boolean netToggled = false;
    private double drainRate;
    /**
     * Pending absolute alarm time. -1 means none is pending; message 7 uses it and then resets it
     * to -1.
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
    /**
     * Apps that message 25 checks again for wake locks and network holds.
     */
    private List<State.StateRecord> pendingStates = new ArrayList<>();
    /**
     * Acquired with a five-minute timeout during the message 9 snapshot and released at the end of
     * that message.
     */
    private PowerManager.WakeLock wakeLock;
    private SettingsObserver settingsObserver;
    MessageHandler handler;
    
    
    /**
     * Runs a kill pass for an optional uid list (null when posted by message 34). It passes both
     * the list and itself to processKillTask.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;
        
        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }
        
        @Override
        public void run() {
            PowerMonitor.this.processKillTask(uids, this);
        }
    }
    
    /**
     * Recomputes sleep-whitelist power on each change it observes. The callback is delivered on
     * the handler given to the constructor.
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
    
    /**
     * One sample: a value together with two time fields.
     */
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
    
    /**
     * Per-app statistics tied to one State.StateRecord. Message 26 reads state and notKill from it
     * and passes it to isValid when building the kill list.
     */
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
        /**
         * cpuPower starts at 0.0 and gpsKill at 0. The boolean flags start false, so a new entry
         * is not protected by notKill.
         */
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
    
    /**
     * Mutable holder for one factor. Message 31 replaces the whole holder in
     * PowerConfig.powerFactors instead of changing its value.
     */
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
        
        /**
         * The summary shows the count and both thresholds but leaves out cpuIdleEnabled.
         */
        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + this.cpuIdleCnt + ",mCpuIdleTrd: " + this.cpuIdleThreshold + ",mCpuIdleCntTrd: " + this.cpuIdleCntTrd + "\n";
        }
    }
    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000L;
        /**
         * Every new KillPolicy points to the same shared PowerConfig.defaultUidStats object until
         * killLevel is reassigned, so changing it through one policy affects all of them.
         */
        public UidStats killLevel = PowerConfig.defaultUidStats;
        public boolean killEnabled = false;
    }
    /**
     * Defaults: level 3, mode 1, and -1.0 for both power limits.
     */
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1.0d;
        public double maxPower2 = -1.0d;
        String pkgName = null;
        String label = null;
    }
    
    /**
     * POWER_FACTOR is a static, non-final field shared by all instances. The -1.0 limits are the
     * default values set here.
     */
    public static class AppPowerLimit {
        public static double POWER_FACTOR = 0.028d;
        public int flags = 0;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public AppConfig appConfig = null;
    }
    
    /**
     * Per-uid counters and flags. The int-taking constructor leaves every other field at its
     * declared default of 0.
     */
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
         * Copies the uid, alarm count, all byte flags and flags. count and timeStamp are not
         * copied, so a copy starts with both at 0.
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
