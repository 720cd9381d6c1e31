/*
 * Records whether the cover is closed into State.mLeatherIsClose, overwriting it on each sensor
 * reading.
 */
package com.vivo.pem.core.hide.io;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import vivo.util.VLog;

class ProximitySensorListener implements SensorEventListener {
    final PemStateObserver observer;

    ProximitySensorListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
    }

    public void onSensorChanged(SensorEvent event) {
        boolean z;
        // A zero reading means the cover is closed
        if (event.values[0] == 0.0F) {
            z = true;
        } else {
            z = false;
        }
        State.mLeatherIsClose = z;
        if (PemCore.isAndroid9) {
            VLog.i("pem", "onSensorChanged: State.mLeatherIsClose = " + State.mLeatherIsClose);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
