/*
 * Callback told of a package change together with its pid pair.
 */
package com.vivo.pem.core;

public interface PackageChangeListener {
    void onPackageChanged(StateBase.PackageState pkg, StateBase.PidPair pair);
}
