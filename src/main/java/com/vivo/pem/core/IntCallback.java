/*
 * Single callback that hands one int value to its implementer.
 */
package com.vivo.pem.core;

public interface IntCallback {
    public void onValue(int value);
}
