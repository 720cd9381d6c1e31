/*
 * Callback that receives a finished list of process CPU statistics.
 */
package com.vivo.pem.core;

import com.vivo.pem.core.alarm.ProcCpuTracker;

import java.util.ArrayList;

public interface ListCallback {
    public void onListReady(ArrayList<ProcCpuTracker.Stats> statsList);
}
