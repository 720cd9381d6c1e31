/*
 * Starts and stops the core in the system-uid process of the system user. start waits for
 * PemUtils2.isPemActive, retrying every three seconds up to five times, and claims the run through
 * setVersion's reflective calls on batteryStatsService. It then starts PemService, ConfigManager
 * and PemStateObserver and sets feature flags from the reported stats version. stop either saves
 * state and tears down, clearing initializing, or signals and exits the process. writeState and
 * readState move extended stats and IoRegistry sessions through a parcel behind a marker int.
 */
package com.vivo.pem.core.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.UserHandle;

import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.ConfigManager;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.netpolicy.ReflectUtils;
import com.vivo.pem.core.stats.StoredData;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.hide.io.PemService;
import com.vivo.pem.core.hide.io.PemStateObserver;
import com.vivo.pem.stats.ExtBatteryStats;

import java.util.Map;

import vivo.util.VLog;

public class PemBootstrap extends MonitorRegistry {

    /**
     * Set by setVersion once it allows a start, and cleared by stop(0) or by a refused setVersion;
     * while set, later setVersion calls return false.
     */
    public static boolean initializing;
    /**
     * Counts retry runs and is never reset, so over the life of the process at most five retried
     * starts happen.
     */
    public static int retryCount;

    public static void start(int reason) {
        int myUid = android.os.Process.myUid();
        int currentUserId = UserHandle.getUserId(myUid);
        VLog.e("pem", "to START reasion = " + reason + " curUid: "
                + myUid + " userId: " + currentUserId);
        // Only uid 1000 in the system user does anything; other callers just log.
        if (myUid == 1000 && currentUserId == UserHandle.USER_SYSTEM) {
            if (!PemUtils2.isPemActive()) {
                // StartRetryTask calls start again with reason 2 after 3 seconds.
                PemCore.getHandler().postDelayed(new StartRetryTask(), 3000);
                return;
            }
            if (!setVersion(reason)) {
                return;
            }
            Context context;
            context = PemCore.appContext;
            context.startService(new Intent(context, PemService.class));
            ConfigManager.createInstance();
            PemStateObserver.start();
            try {
                // ask the stats service for its version
                int result = (Integer) ReflectUtils.invokeMethod(PemCore.batteryStatsService,
                        PemCore.getNetworkStateMethod, 10001, 0, 0);

                // E.g. a result of 10005 sets only VS_VERSION, while 10010 or more also sets
                // statusFlag.
                if (result >= 10000) {
                    State.VS_VERSION = true;
                }
                if (result >= 10010) {
                    PemStateManager.statusFlag = true;
                }
                if (PemCore.isAndroid9)
                    VLog.d("pem", "pem init get vivostats version: " + result
                            + ",  State.VS_VERSION: " + State.VS_VERSION);
            } catch (Exception e) {
                VLog.e("pem", "Unable to notePem:", e);
            }
        }
    }

    /**
     * Decides whether this process may run. Reason 1 always proceeds. Otherwise a negative result
     * proceeds, a zero result proceeds only within 60 s of boot (e.g. 0 at 90 s is refused), and a
     * positive result proceeds only if the follow-up 1652 call does not throw. A null return or an
     * exception refuses, and a refusal clears initializing so a later attempt can try again.
     */
    public static synchronized boolean setVersion(int reason) {
        if (initializing) {
            return false;
        }
        initializing = true;
        boolean goOn = false;
        try {
            Object ret = ReflectUtils.invokeMethod(PemCore.batteryStatsService, PemCore.getNetworkStateMethod,
                    10003, 1651, PemCore.versionCode);
            if (ret != null) {
                int result = (Integer) ret;
                long curTime = SystemClock.elapsedRealtime();
                if (PemCore.isAndroid9)
                    VLog.v("pem", "set version, result = " + result
                            + ", VERSION_CODE = " + PemCore.versionCode
                            + ", reasion = " + reason + ", curTime = " + curTime);
                if (reason == 1) {
                    goOn = true;
                } else if (result < 0
                        || (result == 0 && curTime < 60000)) {
                    goOn = true;
                } else if (result > 0) {
                    try {
                        ReflectUtils.invokeMethod(PemCore.batteryStatsService,
                                PemCore.getNetworkStateMethod,
                                10003, 1652, 0);
                        if (PemCore.isAndroid9)
                            VLog.v("pem", "init ok to replace pem!");
                        goOn = true;
                    } catch (Exception e) {
                        VLog.e("pem", "Unable to notePem:", e);
                    }
                }
            }
            if (!goOn) {
                if (PemCore.isAndroid9)
                    VLog.e("pem", "will not to run!");
            }
        } catch (Exception e) {
            VLog.e("pem", "Unable to set version:", e);
        }
        if (!goOn) {
            initializing = false;
        }
        return goOn;
    }

    /**
     * Reason 0 saves StoredData, stops ExtBatteryStats if enabled, stops all configs and
     * unregisters receivers. Reason 1 makes one more reflective call, sleeps 500 ms, then calls
     * System.exit(0). Any other reason does nothing.
     */
    public static synchronized void stop(int reason, boolean restart) {
        if (reason == 0) {
            if (PemCore.isAndroid9)
                VLog.e("pem", "Core to stop, VERSION_CODE = " + PemCore.versionCode);
            StoredData.save();
            if (ExtBatteryStats.enabled) {
                ExtBatteryStats.instance.stop();
            }
            ConfigManager.stopAll();
            PemStateObserver.unregisterDynamicReceivers();
            initializing = false;
        } else if (reason == 1) {
            try {
                ReflectUtils.invokeMethod(PemCore.batteryStatsService, PemCore.getNetworkStateMethod,
                        10003, 1653, 0);
                Thread.sleep(500);
            } catch (Exception e) {
                VLog.e("pem", "ARGS_RECONNECT, Unable to notePem:", e);
            }
            System.exit(0);
            if (restart) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Layout: the marker int, then extended stats if enabled, then for each IoRegistry session an
     * int from getParcelSize followed by its data. Uptime is read once, so every entry gets the
     * same value.
     */
    public static void writeState(Parcel out) {
        long uptime = SystemClock.elapsedRealtime();
        // marks the start of the extended stats block
        out.writeInt(1449750273);

        if (ExtBatteryStats.enabled)
            ExtBatteryStats.instance.writeStats(out, uptime);

        for (Map.Entry<Integer, ParcelableData> entry : IoRegistry.sessions.entrySet()) {
            ParcelableData parcel = entry.getValue();
            out.writeInt(parcel.getParcelSize());
            parcel.writeToParcel(out, uptime);
        }
    }

    public static void readState(Parcel in) {
        // An empty parcel or a wrong marker leaves all state untouched.
        if (in.dataAvail() > 0) {
            int magic = in.readInt();
            if (magic == 1449750273) {

                if (ExtBatteryStats.enabled)
                    ExtBatteryStats.instance.readStats(in);

                // Each loop reads an int and uses it as an IoRegistry.sessions key; an int with no
                // matching session consumes only those four bytes.
                for (; in.dataAvail() > 0; ) {
                    int i = in.readInt();
                    ParcelableData p = IoRegistry.sessions.get(i);
                    if (p != null) {
                        p.readFromParcel(in);
                    }
                }
            }
        }
    }

    private static final class StartRetryTask implements Runnable {
        @Override
        public void run() {
            // Incremented before the check, so retries one to five call start(2) and the sixth
            // stops.
            retryCount++;
            if (retryCount > 5) {
                return;
            }
            start(2);
        }
    }
}
