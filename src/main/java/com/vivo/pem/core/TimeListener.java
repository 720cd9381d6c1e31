/*
 * Callback receiving a single long time value.
 */
package com.vivo.pem.core;

public interface TimeListener {
    void onTime2(long time);
}
