/*
 * Converts each passive location fix's speed from m/s to km/h and keeps the virtual sensor
 * listener registered only while the speed is above 40 km/h. For example, 12 m/s gives 43.2 km/h
 * and registers the listener, while 11 m/s gives 39.6 km/h and unregisters it.
 */
package com.vivo.pem.scene.dialog;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import vivo.util.VLog;

class NaviLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        float speed = location.getSpeed() * 3.6f;
        VLog.d("NaviUtils", "speed  = " + speed + " km/h");
        if (speed > 40) {
            if ((NaviUtils.sensorManager != null) && !NaviUtils.sensorRegistered) {
                NaviUtils.registerVirtualSensor();
            }
        } else {
            NaviUtils.speedLow = false;
            if (NaviUtils.sensorRegistered) {
                NaviUtils.unregisterVirtualSensor();
            }
        }
    }

    @Override public void onProviderDisabled(String provider) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
}
