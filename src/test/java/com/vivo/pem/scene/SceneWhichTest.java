/*
 * Tests two timed behaviours reached through IPemr. A 304 note raises StateBase.FINGER_PRINT,
 * which falls back to 0 after 5 s. A raw binder transaction pauses the enabled game_perf policy,
 * which re-enables itself 15 s later.
 */
package com.vivo.pem.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.policy.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneWhichTest {

    @Test
    public void fingerprintTimesOutAndPausedPolicyResumesBySelf() throws Exception {
        SceneMonitor2 scene = SceneMonitor2Test.startScene();
        IPemr pemr = PemHost.bind((Application) PemCore.appContext);
        pemr.note(18, 1, 304);
        SceneMonitor2Test.idle();
        assertEquals(1, StateBase.FINGER_PRINT);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SceneMonitor2Test.idle();
        // Five seconds are enough for FINGER_PRINT to reset without a further note.
        assertEquals(0, StateBase.FINGER_PRINT);

        pemr.note(4, 10050, 1);
        scene.parserConfigBase("policy", "game_perf", State.CPKG, true);
        pemr.note(4, 1000, 1);
        pemr.note(4, 10050, 1);
        SceneMonitor2Test.idle();
        Policy game = Policy.getByName("game_perf");
        assertTrue(game.enabled);
        // The transaction is built by hand: interface token, 133, 0, the current package name and
        // the policy name, sent with code 7. The fields must follow the order the stub reads them,
        // and a wrong token makes the stub reject the call.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(133);
        data.writeInt(0);
        data.writeString(State.CPKG.packageName);
        data.writeString("game_perf");
        pemr.asBinder().transact(7, data, reply, 0);
        SceneMonitor2Test.idle();
        // The pause takes effect only after the scene looper runs.
        assertFalse(game.enabled);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        SceneMonitor2Test.idle();
        // Fifteen seconds later the policy is enabled again with no further call.
        assertTrue(game.enabled);
    }
}
