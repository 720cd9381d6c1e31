/*
 * Callback receiving a pair of ints: a code and one argument.
 */
package com.vivo.pem.core;

public interface IntPairListener {
    void onIntPair(int what, int arg1);
}
