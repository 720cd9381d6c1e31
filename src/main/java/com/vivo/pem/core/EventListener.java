/*
 * Callback receiving an event code with one int and one long argument.
 */
package com.vivo.pem.core;

public interface EventListener {
    void onEvent(int what, int arg1, long arg2);
}
