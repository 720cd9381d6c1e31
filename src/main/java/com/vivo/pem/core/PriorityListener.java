/*
 * Callback receiving a single int priority value.
 */
package com.vivo.pem.core;

public interface PriorityListener {
    void onPriority(int priority);
}
