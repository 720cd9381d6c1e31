/*
 * Uploads the owner's appItems as hourly_standby_list, passing the static lastCycleCount. It then
 * stores the list's current size back into lastCycleCount for the next hourly run.
 */
package com.vivo.pem.battery;

final class HourlyStandbyListTask implements Runnable {
    final HourlyUploadTask parent;

    HourlyStandbyListTask(HourlyUploadTask param) {
        this.parent = param;
    }

    @Override
    public final void run() {
        BatteryUsageCollector batteryUsageCollector = this.parent.owner;
        batteryUsageCollector.uploadSplitData("A31|10029", "hourly_standby_list", batteryUsageCollector.appItems, BatteryUsageCollector.lastCycleCount);
        BatteryUsageCollector.lastCycleCount = this.parent.owner.appItems.size();
    }
}
