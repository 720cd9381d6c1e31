/*
 * Callback receiving a single int value.
 */
package com.vivo.pem.core;

public interface ValueListener {
    void onValue2(int value);
}
