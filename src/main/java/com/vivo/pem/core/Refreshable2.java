/*
 * Declares a single no-argument refresh call.
 */
package com.vivo.pem.core;

public interface Refreshable2 {
        void refresh();
    }
