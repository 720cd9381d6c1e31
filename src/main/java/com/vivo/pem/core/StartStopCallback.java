/*
 * Declares a pair of no-argument calls, one for starting and one for stopping.
 */
package com.vivo.pem.core;

public interface StartStopCallback {
        void start2();
        void stop2();
    }
