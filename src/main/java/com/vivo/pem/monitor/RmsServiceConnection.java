/*
 * Keeps PowerMonitor's link to a bound service up to date. On connect it stores the binder, turns
 * on downloadMonitoring, refreshes app states and, when monitoring is enabled, reports this
 * process's uid with 0. On disconnect it clears the binder and the flag and queues a later attempt
 * through the monitor's handler.
 */
package com.vivo.pem.monitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class RmsServiceConnection implements ServiceConnection {
    final PowerMonitor monitor;

    RmsServiceConnection(PowerMonitor pm) {
        monitor = pm;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "connectRMS onServiceConnected name = " + name.toString() + " service = " + service);
        }
        // The binder is stored before refreshAppStates runs, so anything that method reads from
        // the monitor already sees the connection.
        this.monitor.binder = service;
        this.monitor.downloadMonitoring = true;
        this.monitor.refreshAppStates();
        if (this.monitor.enabled) {
            this.monitor.noteRmsFreezeState(Process.myUid(), 0L);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.monitor.downloadMonitoring = false;
        this.monitor.binder = null;
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "connectRMS onServiceDisconnected name = " + name.toString());
        }
        // retry connecting to the service later
        this.monitor.handler.sendMessageDelayed(this.monitor.handler.obtainMessage(17, 2, 0), 10000);
    }
}
