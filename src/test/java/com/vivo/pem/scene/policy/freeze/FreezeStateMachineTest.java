/*
 * Runs the pack policy's freeze state machine inside a started scene monitor, with alarms firing
 * as the clock moves. Notes, the policy's own timing constants and a high temperature step it from
 * state type 1 to 2 to 3. While it is in 3, the test checks the queue of pending package events,
 * then one note returns it to 1 with the queue emptied.
 */
package com.vivo.pem.scene.policy.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Xml;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FreezeStateMachineTest {

    /** Moves the clock on and lets alarms, broadcasts and the scene thread hand work to each other. */
    private static void pass(Duration d) {
        ShadowSystemClock.advanceBy(d);
        for (int i = 0; i < 3; i++) {
            SceneMonitor2Test.idle();
        }
    }

    @Test
    public void packPolicyFreezesIdleAppsOnItsAlarmsAndUnfreezesOnBattery() throws Exception {
        // Lets scheduled alarms fire as ShadowSystemClock moves, which the policy's timed steps
        // need.
        ShadowAlarmManager.setAutoSchedule(true);
        SceneMonitor2 scene = SceneMonitor2Test.startScene();
        Application app = (Application) PemCore.appContext;
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Registers a sensor of this type so that a lookup of it finds one.
        Sensor amd = ShadowSensor.newInstance(33171006);
        shadowOf(sensors).addSensor(amd);
        // Uid 10060's package is the one later found in the pending events.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.idle"))
                .putExtra(Intent.EXTRA_UID, 10060));
        XmlPullParser ply = Xml.newPullParser();
        ply.setInput(new StringReader("<device><policy name=\"pack\" type=\"pack\" ver=\"2\"/><arg enable=\"1\"/></device>"));
        scene.onParsed(ply, true, true);
        scene.parserGlobalConfig("pack", "1", true);
        scene.noteUpdateConfig(true, 1);
        // After three minutes of alarms the machine stands in type 1.
        pass(Duration.ofMinutes(3));
        FreezeStateMachine machine = FreezeStateMachine.getInstance(null);
        assertEquals(1, machine.getCurrentState().getType());

        IPemr pemr = PemHost.bind(app);
        pemr.note(9, 1, 50);
        pemr.note(8, 2, 0);
        pemr.note(8, 0, 0);
        SceneMonitor2Test.idle();
        // The waits use PackPolicy's constants, so the test follows any change to them.
        pass(Duration.ofMillis(PackPolicy.gameNoInputTime));
        pass(Duration.ofMillis(PackPolicy.staticTime));
        assertEquals(2, machine.getCurrentState().getType());

        // Every priority listener is called by hand with the new temperature instead of waiting
        // for a reading.
        PemCore.thermalTemp = PackPolicy.highTempLevel2;
        for (int i = 0; i < IoRegistry.priorityListeners.length; i++) {
            IoRegistry.priorityListeners[i].onPriority(PemCore.thermalTemp);
        }
        SceneMonitor2Test.idle();
        pass(Duration.ofMillis(PackPolicy.staticTime));
        assertEquals(3, machine.getCurrentState().getType());
        // In type 3 the idle package sits in the pending events.
        assertEquals(1, machine.pendingEvents.size());
        assertEquals("com.example.idle", machine.pendingEvents.get(0).packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late"))
                .putExtra(Intent.EXTRA_UID, 10061));
        SceneMonitor2Test.idle();
        // noteWhich 1 for the late uid appends its event after the idle one; noteWhich 2 with the
        // same arguments removes it again.
        pemr.noteWhich(1, 7001, 10061, "com.example.late");
        SceneMonitor2Test.idle();
        assertEquals("com.example.late", machine.pendingEvents.get(1).packageName);
        pemr.noteWhich(2, 7001, 10061, "com.example.late");
        SceneMonitor2Test.idle();
        assertEquals(1, machine.pendingEvents.size());

        // Sending note 9 with 0 after the earlier 1 brings the machine back to type 1 and empties
        // the pending events.
        pemr.note(9, 0, 50);
        SceneMonitor2Test.idle();
        assertEquals(1, machine.getCurrentState().getType());
        assertTrue(machine.pendingEvents.isEmpty());
    }
}
