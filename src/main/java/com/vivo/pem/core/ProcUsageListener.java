/*
 * Callback that reports process usage with an integer type code.
 */
package com.vivo.pem.core;

public interface ProcUsageListener {
    public void onProcUsage(State.ProcessState procState, int type);
}
