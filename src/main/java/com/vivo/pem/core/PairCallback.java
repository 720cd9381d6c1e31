/*
 * Declares a single callback that receives two integers as one pair.
 */
package com.vivo.pem.core;

public interface PairCallback {
        void onPair(int first, int second);
    }
