/*
 * Sends package add and remove broadcasts through the running app and checks PemStateManager's
 * package states: a removal takes effect only after a delay, and an add that arrives within that
 * delay keeps the existing state object.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PackageReceiverTest {

    /**
     * Builds a package broadcast with a package: URI as its data and the uid in EXTRA_UID.
     */
    private static Intent change(String action, String pkg, int uid) {
        return new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, uid);
    }

    @Test
    public void addedTrackedRemovedAfterFiveSecondsUnlessReAdded() throws Exception {
        Application app = PemHost.startApp();

        app.sendBroadcast(change(Intent.ACTION_PACKAGE_ADDED, "com.example.added", 10301));
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_ADDED, "com.example.updated", 10302));
        PemHost.idle();
        // Kept so the last assertion can check that the re-add reuses this same object instead of
        // creating a new one.
        State.PackageState updated = PemStateManager.getPkgState(10302, "com.example.updated");
        assertNotNull(PemStateManager.getPkgState(10301, "com.example.added"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_REMOVED, "com.example.added", 10301));
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_REMOVED, "com.example.updated", 10302));
        PemHost.idle();
        // The updated package is added again one second after its removal, inside the delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.sendBroadcast(change(Intent.ACTION_PACKAGE_ADDED, "com.example.updated", 10302));
        PemHost.idle();
        // One second after its removal the added package still has state, so the removal has not
        // run yet.
        assertNotNull(PemStateManager.getPkgState(10301, "com.example.added"));

        // Six seconds after the removals, past the five-second delay, the added package is dropped
        // while the re-added one keeps its original state object.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        PemHost.idle();
        assertNull(PemStateManager.getPkgState(10301, "com.example.added"));
        assertSame(updated, PemStateManager.getPkgState(10302, "com.example.updated"));
    }
}
