/*
 * Declares a single callback that receives a changed float value.
 */
package com.vivo.pem.core;

public interface FloatCallback {
        void onFloatChanged(float value);
    }
