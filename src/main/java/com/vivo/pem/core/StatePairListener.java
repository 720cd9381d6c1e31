/*
 * Callback that receives an input-method package together with the package it targets.
 */
package com.vivo.pem.core;

public interface StatePairListener {
    void onStateSwap(State.PackageState inputMethod, State.PackageState inputTarget);
}
