/*
 * Calls PemReceiver.onReceive directly with one action after another and checks the state each one
 * reaches: media volume, a listener registered in IoRegistry, the debug-log switch, float-window
 * locks on user present, and the boot-completed restart. The cases share static state, such as
 * MEDIA_VOLUME staying 9, so their order matters.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.SystemClock;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.AlarmControl;
import com.vivo.pem.core.engine.PemBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemReceiverTest {

    /**
     * Builds a volume-change broadcast that carries the stream type and the new value.
     */
    private static Intent volume(int stream, int value) {
        return new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value);
    }

    @Test
    public void actionsReachStateListenersAndStart() throws Exception {
        Application app = PemHost.startApp();
        PemReceiver receiver = new PemReceiver();
        // Each of the four PEM alarm actions must have AlarmControl as its first receiver in
        // IoRegistry.
        for (String alarm : new String[]{"PEM_RTC", "PEM_RTC_WAKEUP", "PEM_ELAPSED_REALTIME", "PEM_ELAPSED_REALTIME_WAKEUP"}) {
            assertTrue(IoRegistry.receiversByAction.get("com.vivo.pem." + alarm).receivers[0] instanceof AlarmControl);
        }

        receiver.onReceive(app, volume(3, 9));
        // The stream 5 change does not touch MEDIA_VOLUME, so only the earlier stream 3 change to
        // 9 sticks.
        receiver.onReceive(app, volume(5, 2));
        assertEquals(9, StateBase.MEDIA_VOLUME);
        final List<Intent> heard = new ArrayList<>();
        IoRegistry.registerBroadcast(new BroadcastListener() {
            public String[] getBroadcastActions(int param) {
                return new String[]{"android.media.VOLUME_CHANGED_ACTION"};
            }

            public void noteBroadcast(String action, Intent data) {
                heard.add(data);
            }
        });
        // With a listener registered for the action, the change to 4 reaches the listener and
        // MEDIA_VOLUME stays 9.
        receiver.onReceive(app, volume(3, 4));
        assertEquals(1, heard.size());
        assertEquals(9, StateBase.MEDIA_VOLUME);

        receiver.onReceive(app, new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "on"));
        assertTrue(PemCore.isAndroid9 && PemProvider.debugLogEnabled);
        receiver.onReceive(app, new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "off"));
        // Turning the log off clears both flags and also clears pemEnabled.
        assertFalse(PemCore.isAndroid9 || PemProvider.debugLogEnabled || PemCore.pemEnabled);

        State.AppState floating = State.obtainAppState(10077, "com.example.video", false);
        floating.lockFloatWindow = true;
        floating.isVisible = true;
        State.floatWinList.put(10077, floating);
        // User present unlocks a float-window app in floatWinList without changing its visibility.
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(floating.lockFloatWindow);
        assertTrue(floating.isVisible);
        floating.lockFloatWindow = true;
        // The lock is set again, and the same action is delivered through PemStateObserver's
        // dynamic receivers registered with the app, which must clear it too.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.broadcastReceiver;
            if (r instanceof PemStateObserver.DynamicBroadcastReceiver) {
                r.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
            }
        }
        assertFalse(floating.lockFloatWindow);

        // Notes recorded before boot completes are skipped, so only the ones the boot broadcast
        // adds are searched.
        int notes = PemHost.batteryStats.getNotes().size();
        // Cleared so that the final assertion shows boot completion set it again.
        PemBootstrap.initializing = false;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot time is taken from the clock at delivery, which the 90 s advance moved forward.
        assertEquals(SystemClock.elapsedRealtime(), PemUtils2.bootTime);
        // The stats poll on its own thread may note 30002 in between.
        String restart = Arrays.toString(new long[]{10003, 1651, PemCore.versionCode});
        List<long[]> added = PemHost.batteryStats.getNotes().subList(notes, PemHost.batteryStats.getNotes().size());
        // Notes are compared through Arrays.toString because long arrays have no value equality.
        assertTrue(added.stream().anyMatch(note -> restart.equals(Arrays.toString(note))));
        assertTrue(PemBootstrap.initializing);
    }
}
