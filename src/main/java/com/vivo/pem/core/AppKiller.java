/*
 * Checks whether an app is a Google one from its package name alone. If it is, it sends a kill
 * shell command through PemCore.dmServiceProxy for each pid in the app's pidMap and logs each
 * attempt.
 */
package com.vivo.pem.core;

import android.app.Activity;
import android.view.View;

import java.util.Map;

import vivo.util.VLog;

public class AppKiller {
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Returns false for a null name or a name that fails all three tests. Otherwise it returns
     * true, even when pidMap is empty or every kill fails. The first test matches anywhere in the
     * name and the other two only at its start, so "com.android.chromecast" also passes.
     */
    public static boolean killGoogleProcesses(State.AppState as, String tag) {
        String pkgName = as.packageName;
        if (pkgName != null) {
            if (!pkgName.contains("com.google.android") && !pkgName.startsWith("com.android.vending") && !pkgName.startsWith("com.android.chrome")) {
                return false;
            }
        } else {
            return false;
        }
		
        Map<Integer, StateBase.PidRecord> map = as.pidMap;
        if (map != null && map.size() != 0) {
            for (Map.Entry<Integer, StateBase.PidRecord> entry : map.entrySet()) {
                StateBase.PidRecord pr = entry.getValue();
                if (pr != null) {
                    int pid = pr.pid;
                    try {
                        // No separator is added between killCommand and the pid, so killCommand
                        // must supply its own. Each failure is caught on its own, so the remaining
                        // pids are still tried.
                        String cmd = PemCore.killCommand + pid;
                        PemCore.dmServiceProxy.runShell(cmd);
                        VLog.d(tag, "kill packageName = " + pkgName + ", pid = " + pid);
                    } catch (Exception e) {
                        VLog.e(tag, "kill error for " + pkgName, e);
                    }
                }
            }
        }
		
        return true;
    }

    public static void bindClickListener(Activity activity, View.OnClickListener listener) {

    }

}
