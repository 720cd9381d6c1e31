/*
 * Follows motion readings: each event sets StateBase.mMotion, adds time to mTotalMotionTime on
 * still readings, stamps mLastMotionTime and forwards the raw value to every
 * IoRegistry.floatCallbacks entry.
 */
package com.vivo.pem.core.hide.io;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.vivo.pem.core.FloatCallback;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class MotionSensorListener implements SensorEventListener {
    final PemStateObserver observer;

    MotionSensorListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
    }

    public void onSensorChanged(SensorEvent event) {
        // Events with no values are ignored entirely, so neither the timestamps nor the callbacks
        // see them.
        if (event.values != null && event.values.length >= 1) {
            long currentTime = SystemClock.elapsedRealtime();
            if (event.values[0] > 1.0F) {
                StateBase.mMotion = true;
            } else {
                StateBase.mMotion = false;
                // Adds the gap since the previous event of either kind: a motion event at 1000 ms
                // followed by a still one at 4000 ms adds 3000.
                StateBase.mTotalMotionTime += currentTime - StateBase.mLastMotionTime;
            }
            StateBase.mLastMotionTime = currentTime;
            if (PemCore.isAndroid9) {
                VLog.v("pem", "motion event value = " + event.values[0] + ", mMotion = " + StateBase.mMotion + ", mTotalMotionTime = " + StateBase.mTotalMotionTime);
            }
            for (FloatCallback onFloatChanged : IoRegistry.floatCallbacks) {
                onFloatChanged.onFloatChanged(event.values[0]);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
