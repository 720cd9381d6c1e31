/*
 * Callback receiving a single process id.
 */
package com.vivo.pem.core;

public interface PidListener {
    void onPid(int pid);
}
