/*
 * Recomputes State.NAV_STATE on every virtual sensor event. It is true only when the event's first
 * value truncates to a positive int, LIGHT_LUX is at least 3500 and T_CAMERA is 0, so a value of
 * 0.7 gives false.
 */
package com.vivo.pem.scene.dialog;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class NaviSensorListener implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
        VLog.d("NaviUtils", "onSensorChanged , value  = " + (int) event.values[0]);
        State.NAV_STATE = ((int) event.values[0] > 0 && StateBase.LIGHT_LUX >= 3500) && StateBase.T_CAMERA == 0;
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
