/*
 * Callback told when a package state is added or removed.
 */
package com.vivo.pem.core;

public interface PackageListener {
    void  onPackageAdded(StateBase.PackageState pkg);

    void onPackageRemoved(StateBase.PackageState pkg);

}
