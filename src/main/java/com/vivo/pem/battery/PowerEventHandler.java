/*
 * Handles power messages on the given Looper and turns them into usage records on the owning
 * collector. Message codes 0 to 4 cover a start snapshot, an app switch, screen off, screen on and
 * a charge snapshot; other codes do nothing. Screen off clears the static initialized flag and
 * screen on sets it, and app-switch records are taken only while that flag and collectingData are
 * both set. Fresh BatteryStats are fetched only after enough time since the last relevant event.
 * Otherwise null goes to collectData with a false flag and the stored baselines stay as they were.
 */
package com.vivo.pem.battery;

import android.os.BatteryStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import java.util.HashMap;

final class PowerEventHandler extends Handler {
    /**
     * Collector whose lists, baselines and wakeup maps are read and written by every case.
     */
    final BatteryUsageCollector owner;

    PowerEventHandler(BatteryUsageCollector batteryUsageCollector, Looper looper) {
        super(looper);
        this.owner = batteryUsageCollector;
    }

    @Override
    public final void handleMessage(Message message) {
        // A fresh BatteryStats is fetched only when more than longIntervalMs has passed since
        // lastScreenOffTime. Otherwise null is passed on.
        boolean z2 = System.currentTimeMillis() - this.owner.lastScreenOffTime > BatteryUsageCollector.longIntervalMs;
        switch (message.what) {
            case 0: {
                this.owner.snapshotStartState();
                break;
            }
            case 1: {
                // Switches into or out of the permission controller are dropped entirely,
                // including the baseline update further down.
                if ("com.android.permissioncontroller".equals(StateBase.mStateBase.getCPKG().packageName) || "com.android.permissioncontroller".equals(StateBase.mStateBase.getPPKG().packageName)) {
                    BatteryUsageCollector.logDebug("com.android.permissioncontroller, break");
                    break;
                }
                long sinceLastAppEvent = System.currentTimeMillis() - this.owner.lastAppEventTime;
                // Stats are fetched only past shortIntervalMs; z5 tells collectData whether
                // batteryStats is fresh or null.
                boolean z5 = sinceLastAppEvent > BatteryUsageCollector.shortIntervalMs;
                // The check is strict: exactly 1000 ms since lastAppEventTime counts as too soon,
                // so the switch is logged as invalid and not recorded.
                boolean z6 = sinceLastAppEvent > 1000L;
                BatteryStats batteryStats = z5 ? PemCore.getBatteryStats() : null;
                // Adds a TYPE_APP_OUT entry to usingItems; this is skipped between screen off and
                // the next screen on, while initialized is false.
                if (this.owner.collectingData && BatteryUsageCollector.initialized) {
                    if (z6) {
                        BatteryUsageCollector batteryUsageCollector = this.owner;
                        batteryUsageCollector.collectData(UsageItem.EventType.TYPE_APP_OUT, batteryUsageCollector.usingItems, batteryStats, z5, false, null);
                    } else {
                        BatteryUsageCollector.logDebug("invalid app switch");
                    }
                } else {
                    BatteryUsageCollector.logDebug("notePkgSwitch mCollectData: false");
                }
                if (z5) {
                    this.owner.baselineStats = batteryStats;
                    // The baseline time is kept in microseconds, so an elapsedRealtime of 5000 ms
                    // is stored as 5000000.
                    this.owner.statsStartRealtime = SystemClock.elapsedRealtime() * 1000L;
                    break;
                }
                break;
            }
            case 2: {
                // Cleared first so that app switches arriving after screen off are no longer
                // recorded.
                BatteryUsageCollector.initialized = false;
                BatteryUsageCollector.readSubsystemUsage(BatteryUsageCollector.apmReqInfoPath);
                BatteryStats batteryStats = z2 ? PemCore.getBatteryStats() : null;
                BatteryUsageCollector.logDebug("screen off ,collect screen on data");
                BatteryUsageCollector batteryUsageCollector = this.owner;
                batteryUsageCollector.collectData(UsageItem.EventType.TYPE_SCREEN_ON, batteryUsageCollector.usingItems, batteryStats, z2, false, null);
                BatteryUsageCollector batteryUsageCollector2 = this.owner;
                // The same stats feed both the usingItems entry and the standbyItems entry; the
                // fifth argument is true only for the standby one.
                batteryUsageCollector2.collectData(UsageItem.EventType.TYPE_SCREEN_ON, batteryUsageCollector2.standbyItems, batteryStats, z2, true, null);
                // Without fresh stats, the previous kernel baseline and its time stay in place.
                if (batteryStats != null) {
                    this.owner.baselineKernelStats = batteryStats;
                    this.owner.lastStatsRealtime = SystemClock.elapsedRealtime() * 1000L;
                }
                // Rebuilt on each screen off from count2 per package in StateBase.AS; a repeated
                // package name keeps the last count.
                this.owner.netWakeupByPem.clear();
                for (StateBase.AppState appState : StateBase.AS.values()) {
                    this.owner.netWakeupByPem.put(appState.packageName, appState.count2);
                }
                // Cleared even when no stats were fetched, which leaves it empty until a later
                // screen off gets fresh stats.
                this.owner.netWakeupByPackage.clear();
                if (batteryStats != null) {
                    SparseArray<? extends BatteryStats.Uid> uidStats = batteryStats.getUidStats();

                    int uidNum = uidStats.size();
                    int ux;
                    for (ux = 0; ux < uidNum; ux++) {
                        BatteryStats.Uid uid = uidStats.valueAt(ux);
                        // Mobile and Wi-Fi radio AP wakeups are summed per uid using the owner's
                        // statsType, so 3 and 4 give 7.
                        long apWakeups = uid.getMobileRadioApWakeupCount(this.owner.statsType) + uid.getWifiRadioApWakeupCount(this.owner.statsType);
                        String packageName = PemCore.appContext.getPackageManager().getNameForUid(uid.getUid());
                        // Uids with no wakeups are left out, and two uids resolving to the same
                        // name keep the later count.
                        if (apWakeups > 0) {
                            this.owner.netWakeupByPackage.put(packageName, apWakeups);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Set before collecting so that app switches are recorded again from here on.
                BatteryUsageCollector.initialized = true;
                BatteryStats batteryStats = z2 ? PemCore.getBatteryStats() : null;
                BatteryUsageCollector.logDebug("screen on ,collect screen off data");
                BatteryUsageCollector batteryUsageCollector = this.owner;
                // The screen-off period goes into appItems, with a fresh empty map as the last
                // argument.
                batteryUsageCollector.collectData(UsageItem.EventType.TYPE_SCREEN_OFF, batteryUsageCollector.appItems, batteryStats, z2, false, new HashMap<>());
                if (batteryStats != null) {
                    this.owner.baselineKernelStats = batteryStats;
                    this.owner.lastStatsRealtime = SystemClock.elapsedRealtime() * 1000L;
                    break;
                }
                break;
            }
            case 4: {
                // The snapshot is queued here, not uploaded; its argument is the negation of
                // StateBase.BATTERY.
                this.owner.pendingChargeEvents.add(this.owner.createChargeSnapshot(!StateBase.BATTERY));
                break;
            }
        }

    }
}
