/*
 * Shows a notification when a super power save intent carries an exit reason, and removes it
 * later. onSuperPowerSaveReceived builds a pending intent for a power-saving activity, shows the
 * notification and sets notifyShown. While the device is unlocked, it also schedules a delayed
 * cancel. Every path shares the static notifyShown and handler fields. scheduleCancel posts one of
 * two cancel tasks on that handler, and each task cancels notification 1007 only when the keyguard
 * is not locked.
 */
package com.vivo.pem.scene;

import static com.vivo.pem.core.PemCore.appContext;
import static com.vivo.pem.core.PemCore.isAndroid9;
import static com.vivo.pem.core.PemCore.sdkVersion;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;

import vivo.util.VLog;

public final class SceneMonitor {
    /**
     * Set by each onSuperPowerSaveReceived call, or created lazily in scheduleCancel on the
     * calling thread's looper.
     */
    public static Handler handler;
    public static boolean notifyShown;
    public static String SUPER_POWER_SAVE_ACTION = "intent.action.super_power_save_send";

    private static final class DelayedCancelTask implements Runnable {
        @Override
        public void run() {
            KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService("keyguard");
            // A cancel that fires while the screen is locked is dropped, and the notification
            // stays until a later cancel.
            if (keyguardManager != null && !keyguardManager.isKeyguardLocked() && notifyShown) {
                notifyShown = false;
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
                if (notificationManager != null) {
                    notificationManager.cancel(1007);
                }
            }
        }
    }

    private static final class ImmediateCancelTask implements Runnable {
        @Override
        public void run() {
            // Unlike the delayed task, this task clears notifyShown only when a
            // NotificationManager is available.
            if (notifyShown) {
                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService("keyguard");
                if (keyguardManager != null && !keyguardManager.isKeyguardLocked()) {
                    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
                    if (notificationManager != null) {
                        notifyShown = false;
                        notificationManager.cancel(1007);
                    }
                }
            }
        }
    }

    public static void cancelNotificationNow() {
        if (notifyShown) {
            scheduleCancel(0, true);
        }
    }

    public static void onSuperPowerSaveReceived(Handler handler, Intent intent) {
        SceneMonitor.handler = handler;
        // -1289 stands in for a missing extra. Such intents are ignored, but they have already
        // replaced the stored handler.
        int intExtra = intent.getIntExtra("sps_exit_reason", -1289);
        if (intExtra == -1289) {
            return;
        }
        if (isAndroid9) {
            VLog.v("SceneMonitor", "Receiver super_power_save_send, reason = " + intExtra);
        }
        int i = 2131099732;
        int requestCode = 2131099743;
        // Platform version 3.0 and later use a second pair of ids for the notification and the
        // request code.
        if (PemUtils2.getPlatformVersion() >= 3.0f) {
            i = 2131099733;
            requestCode = 2131099744;
        }
        Intent intent2 = new Intent();
        intent2.setClassName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity");
        intent2.setFlags(335544320);
        // On SDK 31 and later, one more flag bit is ORed into the pending intent flags.
        int i2 = sdkVersion >= 31 ? 33554432 | 134217728 : 134217728;
        PendingIntent activity = PendingIntent.getActivity(appContext, requestCode, intent2, i2);
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
        PemUtils.showNotification(notificationManager, i, activity);
        notifyShown = true;
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService("keyguard");
        // A null KeyguardManager counts as unlocked, so the cancel is still scheduled 5000 ms
        // later.
        if (keyguardManager == null || !keyguardManager.isKeyguardLocked()) {
            scheduleCancel(5000, false);
        }
    }

    /**
     * Does nothing unless notifyShown is set. With z true the cancel is posted at once and j is
     * ignored.
     */
    public static void scheduleCancel(long j, boolean z) {
        if (notifyShown) {
            if (handler == null) {
                handler = new Handler();
            }
            if (z) {
                handler.post(new ImmediateCancelTask());
            } else {
                handler.postDelayed(new DelayedCancelTask(), j);
            }
        }
    }
}
