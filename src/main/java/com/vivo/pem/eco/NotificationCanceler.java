/*
 * Runnable posted by EcoNotifier that cancels the notification whose id is
 * EcoNotifier.notificationId at the moment it runs.
 */
package com.vivo.pem.eco;

import android.app.NotificationManager;

class NotificationCanceler implements Runnable {
    final NotificationManager manager;

    NotificationCanceler(NotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.cancel(EcoNotifier.notificationId);
    }
}
