/*
 * Counts how many times a scene restore has been entered and not yet exited. Entries are not
 * counted while StateBase.SCREEN is set.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public class CountPolicy extends SceneRestore {

    public CountPolicy(String name) {
        super(name);
    }

    @Override
    public void enter() {
        // enter is not counted while StateBase.SCREEN is set.
        if (StateBase.SCREEN) return;
        refCount++;
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", name + " increase count = " + refCount);
        }
    }

    @Override
    public void exit() {
        // An exit without a matching enter leaves the count at zero instead of going negative.
        if (refCount > 0) {
            refCount--;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", name + " reduce count = " + refCount);
            }
        }
    }
}
