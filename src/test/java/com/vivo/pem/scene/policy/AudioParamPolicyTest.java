/*
 * Replaces AudioSystem.setParameters with a shadow that records every key-value string. The test
 * then drives the "audio" policy through PolicyAHost and checks the last string sent. A package
 * tagged audiotype 3 yields vivotype=3 and an untagged package yields vivotype=0. The event with
 * code 8 switches the value to 2 while its value is 1, and back to the app's type when it is 0.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.media.AudioSystem;

import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioSystem;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = AudioParamPolicyTest.AudioHal.class)
public class AudioParamPolicyTest {
    /** The audio HAL's parameter channel: keeps what the app sets. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class AudioHal extends ShadowAudioSystem {
        /**
         * Static and never cleared, so it keeps growing for as long as the class is loaded. The
         * checks read only the last entry.
         */
        static final List<String> params = new ArrayList<>();

        @Implementation
        protected static int setParameters(String keyValuePairs) {
            params.add(keyValuePairs);
            // Reports success to the caller.
            return 0;
        }
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been recorded yet, because the computed
     * index would be -1.
     */
    private static String last() {
        return AudioHal.params.get(AudioHal.params.size() - 1);
    }

    @Test
    public void audioTypeFollowsAppAndPowerSave() throws Exception {
        SceneMonitor2 scene = PolicyAHost.start("audio");
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        assertEquals("vivotype=0", last());

        State.PackageState music = PolicyAHost.pkg(scene, "com.example.music", "audiotype", "3");
        // The current package is updated before the event, so anything that reads CPKG during the
        // event sees the music app.
        State.CPKG = music;
        PolicyAHost.send(scene, 1, 0, music);
        assertEquals("vivotype=3", last());
        PolicyAHost.send(scene, 8, 1, null);
        assertEquals("vivotype=2", last());
        PolicyAHost.send(scene, 8, 0, null);
        assertEquals("vivotype=3", last());

        State.CPKG = PolicyAHost.pkg(scene, "com.example.plain");
        PolicyAHost.send(scene, 1, 0, State.CPKG);
        assertEquals("vivotype=0", last());
    }
}
