/*
 * A Runnable that re-queries the owning NetControl's NR switch state when run and caches the
 * result on that same instance.
 */
package com.vivo.pem.core.netpolicy;

class RefreshTask implements Runnable {

    final NetControl owner;

    RefreshTask(NetControl controller) {
        owner = controller;
    }

    @Override
    public void run() {
        // refresh the cached query result
        owner.resultNRSwitchState = owner.getNrSwitchState();
    }
}
