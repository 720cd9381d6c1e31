package com.vivo.pem.core;

/**
 * Declares a single callback that receives an integer tick.
 */
public interface TimerCallback {
        void onTick(int tick);
    }
