/*
 * Watches passive location updates and, through NaviLocationListener, registers or unregisters
 * NaviSensorListener on a virtual sensor depending on speed. init must run first, because both
 * register methods use the sensor manager and sensor it stores. The registered flag mirrors the
 * listener's state and prevents a duplicate registration on every location fix.
 */
package com.vivo.pem.scene.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import vivo.util.VLog;

public class NaviUtils {
    public static boolean speedLow;
    static SensorManager sensorManager;
    static boolean sensorRegistered;
    static Sensor virtualSensor;
    private static final SensorEventListener sensorListener = new NaviSensorListener();

    @SuppressLint("MissingPermission")
    public static void init() {
        VLog.d("NaviUtils", "init------------------ ");
        sensorManager = (SensorManager) PemCore.appContext.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) PemCore.appContext.getSystemService(Context.LOCATION_SERVICE);
        virtualSensor = sensorManager.getDefaultSensor(66579);
        // The passive provider delivers only fixes that other requesters trigger, and the zero
        // time and distance limits pass every such fix on.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, new NaviLocationListener());
    }


    static void registerVirtualSensor() {
        boolean res = sensorManager.registerListener(sensorListener, virtualSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // The flag stays false when registration fails, so the next fast fix tries again.
        if (res) sensorRegistered = true;
        VLog.d("NaviUtils", "registerVirtualSensor, result =  " + res);
    }

    static void unregisterVirtualSensor() {
        sensorManager.unregisterListener(sensorListener);
        // Cleared so a stale navigation state does not outlive the sensor listener.
        State.NAV_STATE = false;
        sensorRegistered = false;
        VLog.d("NaviUtils", "unRegisterVirtualSensor");
    }
}
