package com.vivo.pem.battery;

import android.content.Intent;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeCallback;

/**
 * Monitor "bd" (battery data): while it runs, a BatteryUsageCollector gathers the per-interval
 * usage items. It hands the collector the app switches (1), screen off (2) and on (3) and battery
 * changes (4), and the daily "com.vivo.pem.bd" broadcast uploads the day's data. Its global config
 * attribute "upload" switches the hourly upload.
 */
public class BdPolicy extends BaseMonitor implements TimeCallback, DeviceStateListener, BroadcastListener {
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
    public void onTime(long time) {
        send(1);
    }

    @Override
    public void noteScreenState() {
        send(StateBase.SCREEN ? 3 : 2);
    }

    @Override
    public void noteBatteryState() {
        send(4);
    }

    @Override
    public String[] getBroadcastActions(int param) {
        return new String[]{"com.vivo.pem.bd"};
    }

    @Override
    public void noteBroadcast(String action, Intent data) {
        if (collector != null) {
            collector.uploadDataByDay();
        }
    }

    private void send(int what) {
        if (collector != null && BatteryUsageCollector.collectHandler != null) {
            BatteryUsageCollector.collectHandler.sendEmptyMessage(what);
        }
    }

    @Override
    public String getTag() {
        return "bd";
    }

    @Override
    public int parserGlobalConfig(String op, String config, boolean canWrite) {
        if ("upload".equals(op)) {
            BatteryUsageCollector.enabled = Integer.parseInt(config) > 0;
        }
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
