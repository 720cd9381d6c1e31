/*
 * Declares a single callback that receives an integer event code.
 */
package com.vivo.pem.core;

public interface EventCallback {
        void onEvent(int event);
    }
