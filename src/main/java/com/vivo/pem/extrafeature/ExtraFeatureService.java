package com.vivo.pem.extrafeature;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

/**
 * Monitor "gms": the extra GMS features. doWhich 115 comes from PowerMonitor once it runs with
 * GMS enabled; doWhich 11 (binder note 10003, arg1 1098) passes the pid whose
 * alarms the framework is to intercept.
 */
public class ExtraFeatureService extends BaseMonitor {
    @Override
    public void noteUpdateConfig(boolean logger, int flag) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public String getTag() {
        return "gms";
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

    @Override
    public boolean doWhich(int which, Object arg1, Object arg2) {
        switch (which) {
            case 11:
                return PemCore.setInterceptGms((Integer) arg1);
            case 115:
                // PowerMonitor announcing itself: nothing is kept.
                return true;
            default:
                return false;
        }
    }

    /**
     * Per-package record held by every PolicyRecord.
     */
    public static class RecoverTime {
    }

    /**
     * Per-app record held by every PolicyState.
     */
    public static class StateFlag {
    }
}
