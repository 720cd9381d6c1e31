/*
 * Declares three callbacks that receive a package name when the package is added, removed or
 * changed.
 */
package com.vivo.pem.core;

public interface PackageCallback {
        void onPackageAdded(String pkg);
        void onPackageRemoved(String pkg);
        void onPackageChanged(String pkg);
    }
