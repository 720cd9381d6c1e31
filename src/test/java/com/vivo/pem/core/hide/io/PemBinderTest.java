/*
 * Drives float-window events through the bound IPemr interface and checks State.floatWinList and
 * the app's counters: a window hidden 150 ms before the later note(8, 1, 0) call leaves the app
 * locked, and the removal event clears both the lock and the list entry.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemBinderTest {

    @Test
    public void floatWindowHiddenJustBeforeScreenOffStaysLockedUntilRemoved() throws Exception {
        IPemr pemr = PemHost.bind(PemHost.startApp());
        pemr.note(8, 2, 0);
        pemr.noteWhich(31, 2038, 11201, 77, "com.example.bubble");
        // This is the same event with another first argument, and the test expects no floatWinList
        // entry for 11202, so only the 2038 value is tracked.
        pemr.noteWhich(31, 1234, 11202, 78, "com.example.notfloat");
        State.AppState bubble = State.floatWinList.get(11201);
        assertEquals(1, bubble.floatWinCount);
        assertNull(State.floatWinList.get(11202));

        pemr.noteWhich(33, 2038, 11201, 77, "com.example.bubble");
        assertEquals(1, bubble.floatWinShown);
        // A show is also counted on the package state that serviceMap holds under the package
        // name.
        assertEquals(1, ((State.PackageState) bubble.serviceMap.get("com.example.bubble")).pkgFloatShown);
        pemr.noteWhich(34, 2038, 11201, 77, "com.example.bubble");
        assertEquals(0, bubble.floatWinShown);
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        pemr.note(8, 1, 0);
        assertTrue(bubble.lockFloatWindow);

        pemr.noteWhich(32, 2038, 11201, 77, "com.example.bubble");
        assertFalse(bubble.lockFloatWindow);
        assertNull(State.floatWinList.get(11201));
        // Removing the app from floatWinList leaves the same AppState object in StateBase.AS.
        assertSame(bubble, StateBase.AS.get(11201));
    }
}
