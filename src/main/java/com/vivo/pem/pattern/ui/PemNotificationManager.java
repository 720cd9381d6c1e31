/*
 * Posts the high standby drain notification under one fixed id, so each send replaces the one
 * before it. A click receiver is registered on the first send. sendNotification builds the text
 * from the three reason flags, posts the notification and records the flags as bits. A tap
 * broadcasts the click action back to ClickReceiver, which records the click and opens
 * ExceptionDetailActivity in a new task.
 */
package com.vivo.pem.pattern.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vivo.pem.R;
import com.vivo.pem.battery.VcodeSdkUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.power.ui.ExceptionDetailActivity;

import vivo.util.VLog;

/**
 * The high standby drain notification of PowerConsumption. Its reasons are background apps
 * (frozen), a weak signal (netWeak) and a plain drain report (feedback); a tap opens the
 * exception screen.
 */
public final class PemNotificationManager {
    private static final String TAG = "PEM_PTM";
    private static final String channelId = "notification_channel_high";
    private static final String clickAction = "com.vivo.pem.action.HIGH_POWER_CLICK";
    public static final int notificationId = 2101;
    /**
     * getInstance stores the application context when there is one, so a short-lived context
     * passed in is not held by the singleton.
     */
    private static PemNotificationManager instance;
    private final Context context;
    private final NotificationManager manager;
    /**
     * Set before registering so that later sends skip registration; this class never unregisters
     * the receiver.
     */
    private boolean receiverRegistered = false;

    private PemNotificationManager(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized PemNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new PemNotificationManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void sendNotification(boolean frozen, boolean netWeak, boolean feedback, int levelDrop) {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(clickAction);
            // On SDK 33 and above, the registerReceiver overload that takes a flags argument is
            // used.
            if (PemCore.sdkVersion >= 33) {
                context.registerReceiver(new ClickReceiver(), filter, 4);
            } else {
                context.registerReceiver(new ClickReceiver(), filter);
            }
        }
        // Runs on every send. Creating a channel whose id already exists does not add a second
        // channel.
        manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_HIGH));
        // Reasons are joined by newlines, and a separator is added only once the text is
        // non-empty. Example: frozen and feedback give two lines with no leading newline; all
        // three flags false give empty text.
        StringBuilder text = new StringBuilder();
        if (frozen) {
            text.append(context.getString(R.string.pem_power_notify_frozen));
        }
        if (netWeak) {
            text.append(text.length() > 0 ? "\n" : "").append(context.getString(R.string.pem_power_notify_net));
        }
        if (feedback) {
            text.append(text.length() > 0 ? "\n" : "").append(context.getString(R.string.pem_power_notify_feedback));
        }
        Intent intent = new Intent(clickAction);
        // Setting the package keeps the click broadcast inside this app, where ClickReceiver
        // listens for it.
        intent.setPackage(context.getPackageName());
        // notificationId doubles as the request code, and the flags value depends on whether the
        // SDK is 31 or above.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PemCore.sdkVersion >= 31 ? 167772160 : 134217728);
        Notification notification = new Notification.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.pem_power_notify_title, levelDrop))
                .setContentText(text.toString())
                .setStyle(new Notification.BigTextStyle().bigText(text.toString()))
                .setSmallIcon(R.drawable.power_exception_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        manager.notify(notificationId, notification);
        // Bits are frozen 1, netWeak 2 and feedback 4; for example, netWeak plus feedback records
        // 6.
        VcodeSdkUtils.noteNotificationData((frozen ? 1 : 0) | (netWeak ? 2 : 0) | (feedback ? 4 : 0));
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "sendNotification frozen = " + frozen + ", netWeak = " + netWeak
                    + ", feedback = " + feedback + ", level = " + levelDrop);
        }
    }

    private final class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!clickAction.equals(intent.getAction())) {
                return;
            }
            VcodeSdkUtils.noteClickNotificationData();
            Intent detail = new Intent(context, ExceptionDetailActivity.class);
            // Needed because the activity is started from a non-activity context.
            detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detail);
        }
    }
}
