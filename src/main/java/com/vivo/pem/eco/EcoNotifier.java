/*
 * Posts two eco-mode notifications, both on the high-importance channel. showNotification posts a
 * short-lived one that opens the power-saving activity. If the screen is unlocked, a
 * NotificationCanceler on the main looper removes it after dismissDelayMs. If the screen is
 * locked, a UserPresentReceiver is registered instead. setOngoingNotification shows or cancels a
 * persistent notification under the fixed id 74018. Each show registers cancelReceiver so the
 * notification's Cancel button can reach CancelClickReceiver. The NotificationManager for the
 * ongoing notification is cached in a static field on first use.
 */
package com.vivo.pem.eco;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;

public class EcoNotifier {
    /**
     * A single shared receiver instance, registered each time the ongoing notification is shown.
     */
    private static BroadcastReceiver cancelReceiver = new CancelClickReceiver();
    private static NotificationManager notificationManager;
    /**
     * Read when the cancel runnable is posted, so a change affects only notifications shown
     * afterwards.
     */
    public static int dismissDelayMs = 5000;
    /**
     * Shared with NotificationCanceler, which reads it when it runs rather than when it is
     * created.
     */
    public static int notificationId = 2100;

    public static void showNotification(Context context) {
        createChannel(context, "notification_channel_high");
        // The lock state is read before posting because it decides how the notification is later
        // removed.
        boolean locked = ((KeyguardManager)context.getSystemService("keyguard")).isKeyguardLocked();
        // An empty text is passed here only because the next line overwrites it with the longer
        // message.
        Notification.Builder nb = buildNotification(context, context.getString(R.string.pem_ecoNotification),  "","notification_channel_high");
        nb.setContentText(context.getString(R.string.pem_ecoNotificationMore));
        Notification notification = nb.build();
        NotificationManager nm =  (NotificationManager)context.getSystemService("notification");
        nm.notify(notificationId, notification);

        // Unlocked: the notification is removed on a timer, 5000 ms with the default
        // dismissDelayMs.
        if (!locked) {
            (new Handler(Looper.getMainLooper())).postDelayed(new NotificationCanceler(nm), (long)dismissDelayMs);
        }  else {
            IntentFilter filter = new IntentFilter("android.intent.action.USER_PRESENT");
            // Registered on the application context, so the registration does not depend on the
            // lifetime of the context passed in.
            context.getApplicationContext().registerReceiver(new UserPresentReceiver(), filter);
        }
    }

    /**
     * Called on every show; re-creating an existing channel id is accepted by the platform. Only
     * the id "notification_channel_high" gets IMPORTANCE_HIGH, and every other id gets the default
     * importance.
     */
    private static void createChannel(Context context, String channelID) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT; // 默认通道的重要程度
        if ("notification_channel_high".equals(channelID)) {
            importance = NotificationManager.IMPORTANCE_HIGH;// 高重要程度的通道（IMPORTANCE_HIGH显示悬浮提醒，其它通道不显示悬浮）

        }
        NotificationChannel channel = new NotificationChannel(channelID, channelID, importance);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        notificationManager.createNotificationChannel(channel);// 创建通知通道

    }

    private static Notification.Builder buildNotification(Context context, String title, String text, String channelId) {
        Intent intent = new Intent("com.iqoo.powersaving.PowerSavingManagerActivity.search");
        intent.setPackage("com.iqoo.powersaving");
        intent.setFlags(67108864);
        // The drawable resource id serves only as a request code. PendingIntents whose intents
        // have different actions stay distinct even though they share this code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.drawable.pem_eco_mode_icon, intent, PemCore.sdkVersion >= 31 ? 167772160 : 134217728);
        Notification.Builder builder = (new Notification.Builder(context)).setTicker(context.getString(R.string.pem_ecoConfirmMsg)).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.pem_eco_mode_notifier).setChannelId(channelId).setAutoCancel(true).setContentIntent(pendingIntent);
        Bundle extras = new Bundle();
        // Passes the large icon's resource id under a vendor extra key that the builder itself
        // does not use.
        extras.putInt("vivo.summaryIconRes", R.drawable.pem_eco_mode_icon);
        builder.setExtras(extras);
        return builder;
    }

    /**
     * Cancels only the given id; it does not unregister any receiver or stop a pending timer.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager)context.getSystemService("notification");
        nm.cancel(id);
    }

    /**
     * The channel and the cached manager are set up only on the first call. Later calls reuse the
     * same manager and skip channel creation.
     */
    public static void setOngoingNotification(boolean show, Context context) {
        if (notificationManager == null) {
            createChannel(context, "notification_channel_high");
            notificationManager = (NotificationManager)context.getSystemService("notification");
        }

        if (show) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cancel_click");
            // From SDK 33 the overload that takes a receiver flags argument is used for this
            // non-system broadcast.
            if (PemCore.sdkVersion >= 33) {
                context.registerReceiver(cancelReceiver, filter, 4);
            } else {
                context.registerReceiver(cancelReceiver, filter);
            }
            Intent intent = new Intent("cancel_click");
            // Limiting the intent to this package means only this app's registered receiver gets
            // the cancel broadcast.
            intent.setPackage(context.getPackageName());
            int flag = 134217728;
            if (PemCore.sdkVersion >= 31) {
                flag = 167772160;
            }

            // The cancel broadcast and the content intent below share the same flag value and
            // request code.
            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, R.drawable.pem_eco_mode_icon, intent, flag);
            Intent bIntent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            bIntent.addFlags(874512384);
            PendingIntent pbIntent = PendingIntent.getActivity(context, R.drawable.pem_eco_mode_icon, bIntent, flag);
            Bundle extras = new Bundle();
            extras.putInt("vivo.summaryIconRes", R.drawable.pem_eco_mode_icon);
            // Asks the system UI, through a vendor extra key, to show this notification expanded.
            extras.putBoolean("custom_always_expand", true);
            // Ongoing and high priority, so the user cannot swipe it away. The Cancel action fires
            // the cancel broadcast, and tapping the body opens developer settings.
            Notification notification = (new NotificationCompat.Builder(context, "notification_channel_high")).setContentTitle(context.getString(R.string.pem_disableBootAnimNtfyTitle)).setContentText(context.getString(R.string.pem_in_eco_mode)).setWhen(System.currentTimeMillis()).addAction(R.drawable.pem_eco_mode_icon, context.getString(R.string.cancel), pendingIntentCancel).setSmallIcon(R.drawable.pem_eco_mode_notifier).setOngoing(true).setPriority(2).setVisibility(1).setExtras(extras).setContentIntent(pbIntent).build();
            // A fixed id, so repeated calls with show=true replace the notification instead of
            // stacking copies.
            notificationManager.notify(74018, notification);
        } else {
            notificationManager.cancel(74018);
        }

    }
}
