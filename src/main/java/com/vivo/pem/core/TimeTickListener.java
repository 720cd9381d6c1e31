/*
 * Callback fired with a time value on each tick.
 */
package com.vivo.pem.core;

public interface TimeTickListener {
    public void onTick(long time);
}
