/*
 * Requests and releases display refresh-rate settings from the system service registered as "rms",
 * using raw Binder transactions. The public static methods first check isSupported, which asks the
 * service once through createRefreshRateScene and caches the answer, then delegate to RmsBinder.
 * RmsBinder packs the arguments into a Parcel in the order the service reads them.
 * acquireRefreshRate tags each request with a process-wide increasing id, which the caller later
 * passes to releaseRefreshRate together with this process's pid.
 */
package com.vivo.pem.scene.policy;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.ServiceManager;
import android.util.Log;

public class RefreshRateManager {

    /**
     * The pid is sent with every acquire and release so that the service can match a release to
     * its request.
     */
    private static final int myPid = Process.myPid();
    private static final Object lock = new Object();
    /**
     * The first id handed out is 1, so ids of 0 or less are never issued.
     */
    private static long requestId = 0;

    public static long acquireRefreshRate(
            String packageName, String reason, int requestRefreshRate, int priority,
            int minRefreshRate, int maxRefreshRate, int expireTime, boolean hasSpecificAnimation,
            int animationDuration) {
        // Returns -1 when the service is unsupported; the same value signals a failed transaction.
        if (!isSupported()) {
            return -1;
        }
        return RmsBinder.acquireRefreshRate(
                nextRequestId(),
                packageName,
                reason,
                requestRefreshRate,
                priority,
                minRefreshRate,
                myPid,
                maxRefreshRate,
                expireTime,
                hasSpecificAnimation,
                animationDuration
        );
    }

    private static long nextRequestId() {
        synchronized (lock) {
            return ++requestId;
        }
    }

    public static boolean releaseRefreshRate(long requestId) {
        // Ids of 0 or less, including the -1 failure value, return true without contacting the
        // service.
        if (requestId <= 0) {
            return true;
        }
        if (!isSupported()) {
            return false;
        }
        return RmsBinder.releaseRefreshRate(myPid, requestId);
    }

    // -1 until the service has been queried, then 1 (supported) or 0
    private static int supported = -1;
    public static boolean isSupported() {
        // The first answer is cached, including 0 when the service is missing, so later calls do
        // not query the service again.
        if (supported == -1) {
            supported = RmsBinder.createRefreshRateScene() ? 1 : 0;
        }
        return supported == 1;
    }

    public static void setFeatureEnabled(boolean enabled) {
        if (!isSupported()) {
            return;
        }

        // The flag is sent as the string "true" or "false" under key_feature_enabled.
        String tag = "key_refresh_rate_adjuster_settings";
        Bundle bundle = new Bundle();
        String key = "key_feature_enabled";
        bundle.putString(key, String.valueOf(enabled));
        RmsBinder.setBundle(tag, bundle);
    }

    private static class RmsBinder {
        private static final int CREATE_REFRESH_RATE_SCENE = 26;
        private static final int RELEASE_REFRESH_RATE = 24;
        private static final int ACQUIRE_REFRESH_RATE = 23;
        private static final int SET_BUNDLE_CODE = 6;
        private static IBinder binder;
        /**
         * Looks the service up lazily with double-checked locking; if checkService finds nothing,
         * binder stays null and the next call tries again.
         */
        private static IBinder getBinder() {
            if (binder != null) {
                return binder;
            }

            synchronized (RmsBinder.class) {
                if (binder == null) {
                    binder = ServiceManager.checkService("rms");
                }
            }
            return binder;
        }

        public static long acquireRefreshRate(
                long requestId,
                String pkgName,
                String reason,
                int requestRefreshRate,
                int priority,
                int minRate,
                int pid,
                int maxRate,
                int expectToBeReleasedAt,
                boolean enableRRS,
                int maxDuration) {
            if (getBinder() == null) {
                return -1;
            }
            // The call is one-way, so success only means the transaction was sent; the caller's
            // requestId is returned, or -1 if an exception was thrown.
            Parcel data = Parcel.obtain();
            try {
                data.writeLong(requestId);
                data.writeString(pkgName);
                data.writeString(reason);
                data.writeInt(requestRefreshRate);
                data.writeInt(priority);
                data.writeInt(minRate);
                // Fields must stay in this order to match the service's reading; pid sits between
                // minRate and maxRate.
                data.writeInt(pid);
                data.writeInt(maxRate);
                data.writeInt(expectToBeReleasedAt);
                data.writeInt(enableRRS ? 1 : 0);
                data.writeInt(maxDuration);
                binder.transact(ACQUIRE_REFRESH_RATE, data, null, Binder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e("RmsManager", "acquireRefreshRate failed: " + e);
                return -1;
            } finally {
                data.recycle();
            }
            return requestId;
        }

        public static boolean releaseRefreshRate(int pid, long requestId) {
            if (getBinder() == null) {
                return false;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInt(pid);
                data.writeLong(requestId);
                binder.transact(RELEASE_REFRESH_RATE, data, null, Binder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e("RmsManager", "releaseRefreshRate failed: " + e);
                return false;
            } finally {
                data.recycle();
            }
            return true;
        }

        public static boolean createRefreshRateScene() {
            if (getBinder() == null) {
                return false;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Synchronous call whose reply holds an exception header and then a float; only a
                // positive float counts as supported.
                if (!binder.transact(CREATE_REFRESH_RATE_SCENE, data, reply, 0)) {
                    return false;
                }
                reply.readException();
                float result = reply.readFloat();
                if (result > 0.0f) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("RmsManager", "createRefreshRateScene failed: " + e);
                return false;
            } finally {
                data.recycle();
                reply.recycle();
            }
            return false;
        }

        public static boolean setBundle(String tag, Bundle bundle) {
            if (getBinder() == null) {
                return false;
            }
            int result = 0;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeString(tag);
                bundle.writeToParcel(data, 0);
                // result stays 0 after any exception, so the method then returns false.
                binder.transact(SET_BUNDLE_CODE, data, reply, 0);
                reply.readException();
                result = reply.readInt();
            } catch (Exception e) {
                Log.e("RmsManager", "setBundle", e);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result == 1;
        }
    }
}
