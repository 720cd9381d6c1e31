/*
 * Measures how long a sensor has been active. Callers keep activeCount, totalTime and
 * lastUpdateTime up to date. While activeCount is positive, each TimeSource method adds the
 * still-running span from lastUpdateTime up to the given time: adjust returns the running total,
 * and toLocal returns how much it has grown since the previous toLocal call.
 */
package com.vivo.pem.core.alarm;

import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.netpolicy.PemStateManager;

public class SensorUsageTimer implements TimeSource {

    public long lastUpdateTime;

    public final String sensorName;

    public int activeCount = 0;
    public long totalTime = 0;
    public long lastTotalTime = 0;

    /**
     * The name comes from the sensor type that PemStateManager.sensorTypes maps for bit, or from
     * the bit itself when no mapping exists.
     */
    public SensorUsageTimer(int bit) {
        Integer sensorType = PemStateManager.sensorTypes.get(bit);
        if (sensorType == null) {
            sensorName = "senser_uk" + bit;
        } else {
            sensorName = "senser_" + sensorType;
        }

    }

    @Override
    public long adjust(long time) {
        if (activeCount > 0 && time > lastUpdateTime) {
            return totalTime + (time - lastUpdateTime);
        }
        return totalTime;

    }

    @Override
    public long toLocal(long time) {
        // Example: lastTotalTime 100, totalTime 150, active since 900, time 1000 gives a new total
        // of 250 and a returned 150.
        long localTime = lastTotalTime;
        lastTotalTime = totalTime;
        if (activeCount > 0 && time > lastUpdateTime) {
            lastTotalTime += time - lastUpdateTime;
        }
        
        return lastTotalTime - localTime;
    }

    @Override
    public String name() {
        return sensorName;
    }

    @Override
    public boolean isEnabled() {
        return activeCount > 0;
    }
}
