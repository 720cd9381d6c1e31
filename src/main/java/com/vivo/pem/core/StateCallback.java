/*
 * Declares two callbacks that receive an integer state: one when the state is entered and one when
 * it is exited.
 */
package com.vivo.pem.core;

public interface StateCallback {
        void onStateEnter(int state);
        void onStateExit(int state);
    }
