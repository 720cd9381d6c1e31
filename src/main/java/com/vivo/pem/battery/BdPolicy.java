package com.vivo.pem.battery;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.StateBase;

/**
 * Monitor "bd" (battery data): while it runs, a BatteryUsageCollector gathers the per-interval
 * usage items. It has no config attributes of its own.
 */
public class BdPolicy extends BaseMonitor {
    private BatteryUsageCollector collector;

    @Override
    public void noteUpdateConfig(boolean logger, int flag) {
    }

    @Override
    public void start() {
        if (collector == null) {
            collector = new BatteryUsageCollector();
        }
    }

    @Override
    public void stop() {
        if (collector != null) {
            collector.stop();
            collector = null;
        }
    }

    @Override
    public String getTag() {
        return "bd";
    }

    @Override
    public int parserGlobalConfig(String op, String config, boolean canWrite) {
        return 0;
    }

    @Override
    public int parserConfigBase(String packageName, String config, PemBase.NamedRecord record, boolean canWrite) {
        return 0;
    }

    @Override
    public int parserConfigBase(String packageName, String config, StateBase.PackageState pkg, boolean canWrite) {
        return 0;
    }
}
