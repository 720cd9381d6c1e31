/*
 * Declares a single callback that receives the new on or off state of a toggle.
 */
package com.vivo.pem.core;

public interface FlagCallback {
        void onToggle(boolean enabled);
    }
