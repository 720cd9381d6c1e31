/*
 * Keeps a static map of monitors keyed by tag; addMonitor stores a monitor and registers it with
 * ItemRegistry only the first time its tag appears.
 */
package com.vivo.pem.core.engine;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.hide.io.ItemRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vivo.util.VLog;

public abstract class MonitorRegistry {

    public static Map<String, BaseMonitor> monitors = new ConcurrentHashMap<>();

    public static void addMonitor(BaseMonitor monitor) {
        // Monitors with a null tag are ignored, since a null key cannot go into a
        // ConcurrentHashMap.
        if (monitor != null && monitor.getTag() != null) {
            // A later monitor with an already used tag is dropped, so the first one stays in the
            // map and in ItemRegistry.
            if (monitors.get(monitor.getTag()) == null) {
                monitors.put(monitor.getTag(), monitor);
                ItemRegistry.register(monitor);

                if (PemCore.isAndroid9)
                    VLog.v("pem", "Monitor add "+monitor.getTag());
            }
        }
    }
}
