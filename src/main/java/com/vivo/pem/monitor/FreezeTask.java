/*
 * When the PowerMonitor's currentIndex is positive, reports resource state 99 for that index, then
 * always clears PowerMonitor.debugMode.
 */
package com.vivo.pem.monitor;

class FreezeTask implements Runnable {
    final PowerMonitor target;

    FreezeTask(PowerMonitor powerMonitor) {
        target = powerMonitor;
    }

    @Override
    public void run() {
        if (target.currentIndex > 0) {
            target.noteVivoResourceState(target.currentIndex, 99, 0, 0);
        }
        PowerMonitor.debugMode = false;
    }
}
