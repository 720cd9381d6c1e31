/*
 * Callback interface that hands one int value to its implementer through onInt.
 */
package com.vivo.pem.core;

public interface IntListener {
    void onInt(int value);
}
