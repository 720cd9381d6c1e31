package com.vivo.pem.core.monitor.traffic;

import android.net.TrafficStats;

/**
 * Samples the device's mobile traffic counters, so network policies can compare bytes between
 * two samples.
 */
public final class TrafficMonitor {
    private static TrafficMonitor instance;
    public static long mobileRxBytes = 0;
    public static long mobileTxBytes = 0;
    public static long lastMobileRxBytes = 0;
    public static long lastMobileTxBytes = 0;

    public static synchronized TrafficMonitor getInstance() {
        if (instance == null) {
            instance = new TrafficMonitor();
        }
        return instance;
    }

    public static synchronized void sampleAll() {
        lastMobileRxBytes = mobileRxBytes;
        lastMobileTxBytes = mobileTxBytes;
        mobileRxBytes = TrafficStats.getMobileRxBytes();
        mobileTxBytes = TrafficStats.getMobileTxBytes();
    }

    public synchronized void reset() {
        mobileRxBytes = 0;
        mobileTxBytes = 0;
        lastMobileRxBytes = 0;
        lastMobileTxBytes = 0;
    }
}
