/*
 * Declares two callbacks: a reset with no arguments, and a mode change that passes an integer
 * mode.
 */
package com.vivo.pem.core;

public interface LifecycleCallback {
        void onReset();
        void onModeChanged(int mode);
    }
