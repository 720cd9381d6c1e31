/*
 * Runnable that empties the owning collector's standbyItems list on whatever thread runs it.
 */
package com.vivo.pem.battery;

final class ClearScreenListTask implements Runnable {
    final BatteryUsageCollector owner;

    ClearScreenListTask(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    @Override
    public final void run() {
        this.owner.standbyItems.clear();
    }
}
