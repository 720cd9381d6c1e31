/*
 * Callback interface through which an implementer is told whether sleep mode is now on or off.
 */
package com.vivo.pem.core;

public interface SleepModeListener {
    void noteSleepModeState(boolean inSleepMode);
}
