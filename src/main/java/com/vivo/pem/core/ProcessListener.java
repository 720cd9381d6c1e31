/*
 * Callback receiving a uid together with a process name.
 */
package com.vivo.pem.core;

public interface ProcessListener {
    void onProcess(int uid, String processName);
}
