package com.vivo.pem.core.report;

import com.vivo.pem.core.State;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

/**
 * Collects the packages the scene monitor reports and writes them to the log on flush.
 */
public final class SceneReporter {
    private static final List<String> pending = new ArrayList<>();

    public static synchronized void report(State.PackageState pkg) {
        if (pkg != null) {
            pending.add(pkg.packageName);
        }
    }

    public static synchronized void flush() {
        if (!pending.isEmpty()) {
            VLog.d("SceneReporter", "scenes: " + pending);
            pending.clear();
        }
    }
}
