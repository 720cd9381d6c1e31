/*
 * Checks that NaviUtils reacts to speed and light during the high-temperature policy. A
 * passive-provider fix at 15 m/s makes NaviUtils report a registered sensor listener. A reading of
 * 1 from the added sensor under 4000 lux then sets State.NAV_STATE. A slower 10 m/s fix must clear
 * NAV_STATE and the registered flag, and leave no listener on that sensor.
 */
package com.vivo.pem.scene.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NaviUtilsTest {

    /**
     * Builds a location that carries only a speed, because speed is the only thing these checks
     * vary.
     */
    private static Location fix(float metresPerSecond) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setSpeed(metresPerSecond);
        return location;
    }

    @Test
    public void fastDrivingInBrightLightIsNavigation() throws Exception {
        com.vivo.pem.scene.SceneMonitor2 scene = SceneMonitor2Test.startScene();
        Application app = (Application) PemCore.appContext;
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The sensor is added to the shadow manager before the policy starts, so it already exists
        // when a listener is registered on it.
        Sensor navi = ShadowSensor.newInstance(66579);
        shadowOf(sensors).addSensor(navi);
        DialogUtilsTest.startHighTemperaturePolicy(scene);
        LocationManager locations = app.getSystemService(LocationManager.class);

        shadowOf(locations).simulateLocation(fix(15f));
        // Idling runs the queued location handling before the registration flag is read.
        SceneMonitor2Test.idle();
        assertTrue(NaviUtils.sensorRegistered);
        // The lux value is set before the sensor event, so the event arrives while the light reads
        // 4000.
        StateBase.LIGHT_LUX = 4000;
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(navi).setValues(new float[] {1f}).build(), navi);
        assertTrue(State.NAV_STATE);

        shadowOf(locations).simulateLocation(fix(10f));
        SceneMonitor2Test.idle();
        assertFalse(State.NAV_STATE);
        assertFalse(NaviUtils.sensorRegistered);
        // Any listener still on the manager that is attached to the sensor fails the test. With no
        // listeners left, the loop passes at once.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            assertFalse(shadowOf(sensors).hasListener(listener, navi));
        }
    }
}
