/*
 * Checks how PemStateManager finds and links package states. obtainPkgState returns the same
 * object for the same uid and name. A uid of 11001 plus 1000000 with a null name yields a separate
 * state that takes the owner's name and source uid. The same name under another uid moves the
 * existing object into that uid's service map. removePkgState then clears every route back to it.
 */
package com.vivo.pem.core.netpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemStateManagerTest {

    @Test
    public void clonesLinkToTheirOwnerAndSandboxesMoveThePackage() throws Exception {
        PemHost.startApp();
        State.PackageState owner = PemStateManager.obtainPkgState(11001, "com.example.owner", true, null);
        // A repeated call with the same uid and name returns the object created above rather than
        // a new one.
        assertSame(owner, PemStateManager.obtainPkgState(11001, "com.example.owner", true, null));
        assertSame(owner, PemStateManager.getPkgStateByName("com.example.owner"));

        // Uid 1011001 is 11001 plus 1000000; with a null name the state takes the owner's package
        // name, gets srcUid 11001, and the owner's parent field points to it.
        State.PackageState clone = PemStateManager.obtainPkgState(1011001, null, true, null);
        assertEquals("com.example.owner", clone.packageName);
        assertNotSame(owner, clone);
        assertSame(clone, owner.parent);
        assertEquals(11001, clone.appState.srcUid);

        // The same name under uid 11500 returns the original owner object, now held in uid 11500's
        // serviceMap, and that AppState is marked visible.
        State.PackageState moved = PemStateManager.obtainPkgState(11500, "com.example.owner", true, null);
        assertSame(owner, moved);
        assertSame(moved, StateBase.AS.get(11500).serviceMap.get("com.example.owner"));
        assertTrue(StateBase.AS.get(11500).isVisible);

        // One removal of the owner is expected to clear the clone's entry, the old and new uid
        // entries, and the by-name index.
        PemStateManager.removePkgState(owner);
        assertNull(PemStateManager.getPkgState(1011001, "com.example.owner"));
        assertNull(PemStateManager.getPkgState(11001, "com.example.owner"));
        assertNull(StateBase.AS.get(11500).serviceMap.get("com.example.owner"));
        assertNull(PemStateManager.getPkgStateByName("com.example.owner"));
    }
}
