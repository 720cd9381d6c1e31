/*
 * Plain stand-in for the phone's root shell daemon client (vivo_daemon.service), which only the
 * phone's system image has. It keeps the commands it is given, in order, and runs none of them
 * on this machine: every command is answered as done (0, or an empty result).
 */
package com.vivo.services.daemon;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class VivoDmServiceProxy {
    private final List<String> commands = new ArrayList<>();

    public static VivoDmServiceProxy asInterface(IBinder binder) {
        return binder == null ? null : new VivoDmServiceProxy();
    }

    public synchronized int runShell(String cmd) {
        commands.add(cmd);
        return 0;
    }

    public synchronized String runShellWithResult(String cmd) {
        commands.add(cmd);
        return "";
    }

    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }
}
