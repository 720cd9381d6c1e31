/*
 * Uploads the owner's appItems as daily_standby_list with a last argument of 0. It then clears the
 * list and zeroes the static lastCycleCount, which the hourly standby upload passes in and then
 * updates.
 */
package com.vivo.pem.battery;

final class DailyStandbyListTask implements Runnable {
    final BatteryUsageCollector owner;

    DailyStandbyListTask(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    @Override
    public final void run() {
        BatteryUsageCollector batteryUsageCollector = this.owner;
        batteryUsageCollector.uploadSplitData("A31|10026", "daily_standby_list", batteryUsageCollector.appItems, 0);
        this.owner.appItems.clear();
        BatteryUsageCollector.lastCycleCount = 0;
    }
}
