/*
 * Callbacks for a package being added, removed or tagged with a named state.
 */
package com.vivo.pem.core;

public interface BaseStateListener {
    public void onPackageAdded(State.PackageState pkgState);

    public void onPackageRemoved(State.PackageState pkgState);

    public void onStateTagged(State.PackageState pkgState, String state);

}
