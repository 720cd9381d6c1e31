/*
 * Declares a single callback that receives a long time value.
 */
package com.vivo.pem.core;

public interface TimeCallback {
        void onTime(long time);
    }
