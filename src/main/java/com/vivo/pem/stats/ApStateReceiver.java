package com.vivo.pem.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

/**
 * Hotspot (Wi-Fi AP) state changes for ExtBatteryStats, which registers it while its stats run.
 * The owner keeps no hotspot counter, so the new state is only logged.
 */
public class ApStateReceiver extends BroadcastReceiver {
    private final ExtBatteryStats owner;

    public ApStateReceiver(ExtBatteryStats owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra("wifi_state", -1);
        if (PemCore.isAndroid9) {
            VLog.d("ExtBatteryStats", "wifi ap state = " + state + ", stats enabled = " + owner.enabled);
        }
    }
}
