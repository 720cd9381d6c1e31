/*
 * Hourly tick. When both the static enabled flag and the owner's collectingData are set, it
 * submits the hourly app and standby uploads to the owner's executor. It always reschedules
 * owner.periodicTask one hour later on collectHandler.
 */
package com.vivo.pem.battery;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

final class HourlyUploadTask implements Runnable {
    final BatteryUsageCollector owner;

    HourlyUploadTask(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    @Override
    public final void run() {
        BatteryUsageCollector.logDebug("sCollectVipData" + BatteryUsageCollector.enabled);
        if (BatteryUsageCollector.enabled) {
            if (owner.collectingData) {
                if (PemCore.isAndroid9) {
                    VLog.d("PemBatteryUsage", "upload data by hour");
                }
                // Submitting to a shut-down executor would throw RejectedExecutionException, so
                // this checks first and only logs in that case.
                if (!owner.executor.isShutdown()) {
                    owner.executor.submit(new HourlyAppListTask(this));
                    owner.executor.submit(new HourlyStandbyListTask(this));
                } else {
                    VLog.e("PemBatteryUsage", "upload by hour, executor service has shutdown");
                }
            }
        }
        // Sits outside both checks, so the hourly cycle keeps running while collection is off or
        // the executor is down.
        BatteryUsageCollector.collectHandler.postDelayed(owner.periodicTask, 3600000L);
    }
}
