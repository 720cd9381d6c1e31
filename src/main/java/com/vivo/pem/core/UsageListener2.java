/*
 * Callback pair marking the start and stop of usage by a process.
 */
package com.vivo.pem.core;

public interface UsageListener2 {
    public void onUsageStart(State.ProcessState ps);
    public void onUsageStop(State.ProcessState ps);
}
