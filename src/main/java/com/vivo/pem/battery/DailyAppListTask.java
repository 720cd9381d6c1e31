/*
 * Uploads the owner's usingItems as daily_app_list with a last argument of 0. It then clears the
 * list and zeroes the static cycleCount, which the hourly app upload passes in and then updates.
 */
package com.vivo.pem.battery;

final class DailyAppListTask implements Runnable {
    final BatteryUsageCollector owner;

    DailyAppListTask(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    @Override
    public final void run() {
        BatteryUsageCollector batteryUsageCollector = this.owner;
        batteryUsageCollector.uploadSplitData("A31|10027", "daily_app_list", batteryUsageCollector.usingItems, 0);
        this.owner.usingItems.clear();
        BatteryUsageCollector.cycleCount = 0;
    }
}
