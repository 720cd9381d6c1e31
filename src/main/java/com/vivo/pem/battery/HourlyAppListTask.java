/*
 * Uploads the owner's usingItems as hourly_app_list, passing the static cycleCount. It then stores
 * the list's current size back into cycleCount for the next hourly run.
 */
package com.vivo.pem.battery;

final class HourlyAppListTask implements Runnable {
    final HourlyUploadTask parent;

    HourlyAppListTask(HourlyUploadTask param) {
        this.parent = param;
    }

    @Override
    public final void run() {
        // Reached through parent.owner, so this works on the same collector as the
        // HourlyUploadTask that submitted it.
        BatteryUsageCollector batteryUsageCollector = this.parent.owner;
        batteryUsageCollector.uploadSplitData("A31|10030", "hourly_app_list", batteryUsageCollector.usingItems, BatteryUsageCollector.cycleCount);
        BatteryUsageCollector.cycleCount = this.parent.owner.usingItems.size();
    }
}
