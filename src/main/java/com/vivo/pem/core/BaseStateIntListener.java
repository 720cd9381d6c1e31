/*
 * Callback pair for a package entering or exiting an integer-coded state.
 */
package com.vivo.pem.core;

public interface BaseStateIntListener {
    public void onIntStateEnter(State.PackageState pkgState, int state, int arg0);

    public void onIntStateExit(State.PackageState pkgState, int state, int arg0);
}
