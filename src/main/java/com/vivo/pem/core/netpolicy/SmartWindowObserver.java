/*
 * Settings observer that keeps the owning NotificationUtils object's appConfigMap in step with a
 * system setting of the form name:flag. On each change it reads the setting and records whether
 * the flag is exactly "1".
 */
package com.vivo.pem.core.netpolicy;

import static com.vivo.pem.core.PemCore.isAndroid9;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import vivo.util.VLog;

class SmartWindowObserver extends ContentObserver {
    private static final String TAG = "NotificationUtils";
    final NotificationUtils service;

    SmartWindowObserver(NotificationUtils service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            String getConfig = Settings.System.getString(service.context.getContentResolver(),
                    "com.vivo.smartmultiwindow.appconfig");
            if (isAndroid9) {
                VLog.d(TAG, "mSmartMultiWindowConfigObserver, config change = " + getConfig);
            }
            // For example, "pkg:1" stores true for pkg, "pkg:0" stores false, and a value with no
            // colon is ignored. A null setting throws here and is only logged.
            final String[] getConfigParams = getConfig.split(":");
            if (service.appConfigMap != null && getConfigParams.length > 1) {
                service.appConfigMap.put(getConfigParams[0], ("1".equals(getConfigParams[1]) ? true : false));
            }
        } catch (Exception e) {
            VLog.e(TAG, "mSmartMultiWindowConfigObserver Exception: " + e);
        }
    }
}
