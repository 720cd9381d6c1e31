/*
 * Callback receiving a usage event: package, type, uid, pid and time.
 */
package com.vivo.pem.core;

public interface UsageListener {
    void onUsage(String pkgName, int type, int uid, int pid, long time);
}
