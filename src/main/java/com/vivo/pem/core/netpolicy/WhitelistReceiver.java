/*
 * Broadcast receiver that asks the owning NotificationUtils object to reload its app configuration
 * when it receives the one load-whitelist action it checks.
 */
package com.vivo.pem.core.netpolicy;

import static com.vivo.pem.core.PemCore.isAndroid9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vivo.util.VLog;

class WhitelistReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationUtils";
    final NotificationUtils service;

    WhitelistReceiver(NotificationUtils service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (isAndroid9) {
            VLog.d(TAG, "action: " + action);
        }

        // Any other action is ignored, and a null action simply fails the equals check.
        if ("com.android.action.loadwhitelisttodatabase".equals(action)) {
            service.loadAppConfig();
        }
    }
}
