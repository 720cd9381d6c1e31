/*
 * Static helpers that connect PemCore's shared state to platform APIs: per-pid writes, CPU times,
 * NR state tracking, standby settings, exact alarms and notifications. Most of them read
 * PemCore.appContext, so it must be set before they run. updateNrState writes PemCore's NR fields
 * and adds up time spent in state 3 across calls.
 */
package com.vivo.pem.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.system.Os;
import android.telephony.CellIdentity;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import com.android.internal.os.BatteryStatsImpl;
import com.vivo.pem.R;
import com.vivo.pem.core.alarm.ProcCpuTracker;

import java.io.FileDescriptor;

import vivo.util.VLog;

public class PemUtils {
    public static boolean hideLockName;

    public static void clearStats(BatteryStatsImpl batteryStatsImpl, int which) {
    }

    /**
     * Writes the pid as decimal text to ProcCpuTracker.ioctlFd and returns the Os.write count: pid
     * 1234 becomes the four bytes "1234" and the method returns 4. Returns 0 when the descriptor
     * is null or the write throws.
     */
    public static long getPidCpu(int pid) {
        FileDescriptor fd = ProcCpuTracker.ioctlFd;
        long result = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(pid);
        sb.append("");
        String value = sb.toString();
        if (fd != null) {
            // The pid is written to the descriptor; the result is the number of bytes written.
            try {
                result = 0 + Os.write(fd, value.getBytes(), 0, value.getBytes().length);
            } catch (Exception e) {
                VLog.e("pem", "sdk 29 getPidCpu err = " + e);
            }
        } else {
            VLog.e("pem", "sdk 29 getPidCpu err: invalid fd");
        }
        return result;
    }

    /**
     * Returns a context whose files live in device-protected storage, which can be read before the
     * user first unlocks the device.
     */
    public static Context getProtectedContext() {
        return PemCore.appContext.createDeviceProtectedStorageContext();
    }

    /**
     * Returns null when the service state holds no registration info for the requested domain and
     * transport pair.
     */
    public static CellIdentity getCellIdentity(ServiceState serviceState) {
        NetworkRegistrationInfo networkRegistrationInfo = serviceState.getNetworkRegistrationInfo(2, 1);
        if (networkRegistrationInfo != null) {
            return networkRegistrationInfo.getCellIdentity();
        }
        return null;
    }

    /**
     * The result is in microseconds, as given by getSystemCpuTimeUs; which selects the stats
     * window. getUserCpuTime below works the same way for user time.
     */
    public static long getSystemCpuTime(BatteryStats.Uid uid, int which) {
        return uid.getSystemCpuTimeUs(which);
    }

    public static long getUserCpuTime(BatteryStats.Uid uid, int which) {
        return uid.getUserCpuTimeUs(which);
    }

    /**
     * Writes 1 to both global settings and logs the boolean each putInt returns. If the first
     * write throws, the second is skipped and the error is logged. The isAndroid9 check below only
     * adds a log line.
     */
    public static void initStandbySettings() {
        try {
            StringBuilder builder = new StringBuilder("initAppStandbySettings, setOK = ");
            builder.append(Settings.Global.putInt(PemCore.appContext.getContentResolver(), "app_standby_enabled", 1));
            builder.append(", setAdatptive = ");
            builder.append(Settings.Global.putInt(PemCore.appContext.getContentResolver(), "adaptive_battery_management_enabled", 1));
            VLog.v("pem", builder.toString());
        } catch (Exception e) {
            VLog.e("pem", "initAppStandbySettings init, setOK error:", e);
        }
        if (PemCore.isAndroid9) {
            VLog.v("pem", "Condition init for android 9.0");
        }
    }

    /**
     * Delegates to setExactAndAllowWhileIdle, which lets the alarm fire even while the device is
     * idle in Doze.
     */
    public static void scheduleExactAlarm(int type, long triggerAtMillis, PendingIntent pendingIntent, AlarmManager alarmManager) {
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
    }

    public static void showNotification(NotificationManager notificationManager, int iconRes, PendingIntent pendingIntent) {
        Notification.Builder builder;
        String string = PemCore.appContext.getString(R.string.app_name);
        Bundle bundle = new Bundle();
        bundle.putInt("vivo.summaryIconRes", iconRes);
        NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", string, 3);
        notificationChannel.enableLights(true);
        notificationManager.createNotificationChannel(notificationChannel);
        // Any earlier notification with id 1007 is removed before the same id is posted again
        // below. setAutoCancel(false) keeps the new one in place after a tap.
        notificationManager.cancel(1007);
        builder = new Notification.Builder(PemCore.appContext).setTicker(PemCore.appContext.getString(R.string.restrict_background__tip)).setContentTitle(PemCore.appContext.getString(R.string.restrict_background_title)).setSmallIcon(R.drawable.ic_launcher_settings).setExtras(bundle).setContentIntent(pendingIntent).setChannelId("my_channel_01").setAutoCancel(false);
        notificationManager.notify(1007, builder.build());
    }

    /**
     * Acts only when the reading differs from PemCore.nrState. Example: with nrStartTime 1000 and
     * state 3 stored, a reading of 2 at elapsedRealtime 5000 adds 4000 to nrTotalTime and resets
     * nrStartTime to 5000. Moving into state 3 only sets nrStartTime, and a change between two
     * other states updates nrState alone.
     */
    public static void updateNrState(ServiceState serviceState) {
        int nrState = serviceState.getNrState();
        boolean z = PemCore.nr5gActive;
        if (nrState != PemCore.nrState) {
            PemCore.nrState = nrState;
            PemCore.nr5gActive = PemCore.nrState == 3;
            if (z != PemCore.nr5gActive) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (z) {
                    PemCore.nrTotalTime += elapsedRealtime - PemCore.nrStartTime;
                }
                PemCore.nrStartTime = elapsedRealtime;
            }
            VLog.d("pem", "SDK29 now NR state  " + PemCore.nrState + ", NR_START_TIME = " + PemCore.nrStartTime + ", NR_TOTAL_TIME = " + PemCore.nrTotalTime + ", NR_5G = " + PemCore.nr5gActive);
        }
    }

    /**
     * Registers the channel only when a manager is passed. The builder is returned in any case,
     * with only extras and the small icon set; nothing is posted here.
     */
    public static NotificationCompat.Builder createPemNotification(NotificationManager notificationManager, Context context, PendingIntent pendingIntent) {
        NotificationChannel notificationChannel = new NotificationChannel("PemNotificationManager", "PemNotificationManager", 4);
        notificationChannel.setBypassDnd(true);
        notificationChannel.canBypassDnd();
        notificationChannel.setLockscreenVisibility(-1);
        notificationChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PemNotificationManager");
        Bundle bundle = new Bundle();
        bundle.putInt("vivo.summaryIconRes", R.drawable.ic_launcher);
        builder.setExtras(bundle);
        builder.setSmallIcon(R.drawable.ic_launcher_gou);
        return builder;
    }
}
