/*
 * Starts collection by setting the owner's collectingData flag and scheduling the first hourly
 * periodicTask one hour ahead. It then reads subsystem usage from apmReqInfoPath, refreshes
 * network data and starts ModemSupport.
 */
package com.vivo.pem.battery;

final class StartCollectTask implements Runnable {
    final BatteryUsageCollector owner;

    StartCollectTask(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    @Override
    public final void run() {
        // Set first so that the hourly tick and app-switch handling see collection as on.
        this.owner.collectingData = true;

        BatteryUsageCollector.collectHandler.postDelayed(this.owner.periodicTask, 3600000L);

        BatteryUsageCollector.readSubsystemUsage(BatteryUsageCollector.apmReqInfoPath);
        this.owner.updateNetworkData();
        ModemSupport.start();
        BatteryUsageCollector.logDebug("start collect data!");
    }
}
