package com.vivo.pem.eco;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Registered while the eco notification was shown on the lock screen: once the user unlocks, the
 * notification is removed after dismissDelayMs, as on the unlocked path, and the receiver
 * unregisters itself.
 */
class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.USER_PRESENT".equals(intent.getAction())) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService("notification");
        (new Handler(Looper.getMainLooper())).postDelayed(new NotificationCanceler(nm), (long) EcoNotifier.dismissDelayMs);
        context.getApplicationContext().unregisterReceiver(this);
    }
}
