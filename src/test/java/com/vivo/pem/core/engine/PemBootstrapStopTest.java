package com.vivo.pem.core.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Process;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.hide.io.PackageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemBootstrapStopTest {

    @Test
    public void stopTearsDownAndOnlyTheSystemUidMayStartAgain() throws Exception {
        Application app = PemHost.startApp();

        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "powermonitor", -1));
        // Stopping sets the powermonitor setting back to 0, clears the initializing flag and
        // unregisters PackageReceiver.
        PemBootstrap.stop(0, false);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "powermonitor", -1));
        assertFalse(PemBootstrap.initializing);
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof PackageReceiver);
        }

        // The note count before the restart attempts, so any new note can be found by its index.
        int notes = PemHost.batteryStats.getNotes().size();
        // Under an app uid, start must not send the handshake, so the note count stays the same.
        ShadowProcess.setUid(10050);
        PemBootstrap.start(0);
        assertEquals(notes, PemHost.batteryStats.getNotes().size());

        ShadowProcess.setUid(Process.SYSTEM_UID);
        // Under the system uid, start runs again, and its first new note is the same handshake
        // that PemBootstrapTest finds first after a normal start.
        PemBootstrap.start(1);
        assertArrayEquals(new long[]{10003, 1651, PemCore.versionCode}, PemHost.batteryStats.getNotes().get(notes));
    }
}
