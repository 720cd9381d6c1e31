/*
 * Computes the battery voltage divided by a 4400 mV limit, reading the voltage from the sticky
 * battery-changed intent. getInstance lazily creates a single shared instance.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

/**
 * Battery voltage as a level against the high-voltage limit: above 1.0 means high voltage.
 * The voltage comes from the sticky battery broadcast.
 */
public final class VoltageMonitor {
    private static final String TAG = "HV";
    private static final double HIGH_VOLTAGE_MV = 4400.0;
    private static VoltageMonitor sInstance;

    public static synchronized VoltageMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new VoltageMonitor();
        }
        return sInstance;
    }

    public double getLevel() {
        Intent battery = PemCore.appContext == null ? null
                : PemCore.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int voltage = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // Example: 4200 mV gives about 0.95 and 4620 mV gives 1.05. With no context or no sticky
        // intent the voltage is 0, so the level is 0.
        double level = voltage / HIGH_VOLTAGE_MV;
        if (PemCore.isAndroid9) VLog.v(TAG, "voltage = " + voltage + ", level = " + level);
        return level;
    }
}
