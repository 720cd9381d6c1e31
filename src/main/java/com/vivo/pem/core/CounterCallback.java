/*
 * Declares two callbacks that receive an integer count: one when the count is set and one when it
 * is cleared.
 */
package com.vivo.pem.core;

public interface CounterCallback {
        void onCountSet(int count);
        void onCountCleared(int count);
    }
