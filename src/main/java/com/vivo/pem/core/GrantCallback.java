/*
 * Declares a single callback that receives the integer of a granted permission.
 */
package com.vivo.pem.core;

public interface GrantCallback {
        void onGranted(int permission);
    }
