/*
 * Callback interface that hands one String to its implementer through onString.
 */
package com.vivo.pem.core;

public interface StringListener {
    void onString(String string);
}
