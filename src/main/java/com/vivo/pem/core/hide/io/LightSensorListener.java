/*
 * Keeps ambient light in StateBase.LIGHT_LUX on each reading, and notifies every
 * IoRegistry.grantCallbacks entry only when lux moves more than luxThreshold away from the last
 * value passed on.
 */
package com.vivo.pem.core.hide.io;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class LightSensorListener implements SensorEventListener {
    final PemStateObserver observer;
    private int lastLux;
    public int luxThreshold;

    LightSensorListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
        // Starting at -1000 makes any first reading of 0 lux or more differ by over 100, so it is
        // always passed on.
        this.lastLux = -1000;
        this.luxThreshold = 100;
    }

    public void onSensorChanged(SensorEvent event) {
        StateBase.LIGHT_LUX = (int) event.values[0];
        // Changes of exactly luxThreshold or less are dropped: with lastLux 200, a reading of 300
        // is ignored and 301 is sent.
        if (StateBase.LIGHT_LUX - this.lastLux > this.luxThreshold || this.lastLux - StateBase.LIGHT_LUX > this.luxThreshold) {
            this.lastLux = StateBase.LIGHT_LUX;
            int i = 0;
            while (i < IoRegistry.grantCallbacks.length) {
                IoRegistry.grantCallbacks[i].onGranted(this.lastLux);
                i++;
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "noteLightLux arg = " + StateBase.LIGHT_LUX);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
