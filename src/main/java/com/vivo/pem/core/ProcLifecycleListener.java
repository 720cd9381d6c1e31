/*
 * Callbacks that receive the pid of a process that starts or stops.
 */
package com.vivo.pem.core;

public interface ProcLifecycleListener {
    void onProcStart(int pid);
    void onProcStop(int pid);
}
