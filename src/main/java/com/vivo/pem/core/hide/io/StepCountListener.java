/*
 * Stores each step-count reading in StateBase.mStepCount and seeds mLastStepCount once.
 */
package com.vivo.pem.core.hide.io;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class StepCountListener implements SensorEventListener {
    final PemStateObserver observer;

    StepCountListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
    }

    public void onSensorChanged(SensorEvent event) {
        StateBase.mStepCount = (int) event.values[0];
        // Zero means unseeded, so only the first reading sets it, one above the count: a first
        // reading of 500 gives 501, and later readings leave it alone.
        if (StateBase.mLastStepCount == 0) {
            StateBase.mLastStepCount = StateBase.mStepCount + 1;
        }
        if (PemCore.isAndroid9) {
            VLog.i("pem", "onSensorChanged: State.mStepCount = " + StateBase.mStepCount + ", State.mLastStepCount = " + StateBase.mLastStepCount);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
