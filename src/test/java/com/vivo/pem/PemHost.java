package com.vivo.pem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.android.internal.app.PemBatteryStats;
import com.vivo.pem.core.PemCore;
import com.vivo.services.daemon.VivoDmServiceProxy;

import android.app.ActivityManager;

import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.util.List;

/**
 * The host's part of a phone for the app under Robolectric: the system uid, the app's own
 * running process, and the framework handles that PemStateManager.initPemEnvironment only fills
 * when they are null (the battery stats service with the PEM extension, and the root daemon).
 */
public final class PemHost {

    public static PemBatteryStats.Service batteryStats;

    private PemHost() {
    }

    public static void prepare() throws Exception {
        ShadowProcess.setUid(Process.SYSTEM_UID);
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("com.vivo.pem",
                Process.myPid(), new String[]{"com.vivo.pem"});
        self.uid = Process.SYSTEM_UID;
        List<ActivityManager.RunningAppProcessInfo> processes =
                ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
        processes.clear();
        processes.add(self);
        batteryStats = new PemBatteryStats.Service();
        PemCore.batteryStatsBinder = batteryStats;
        PemCore.batteryStatsService = batteryStats.service;
        PemCore.getNetworkStateMethod = PemBatteryStats.class.getMethod("notePem", int.class, int.class, int.class);
        PemCore.setPemFlagMethod = PemBatteryStats.class.getMethod("notePemLong", int.class, int.class, long.class);
        PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(new Binder());
    }

    /**
     * A binder as another process sees it: calls go through transact, so asInterface gives the
     * interface's Proxy and the service's Stub unparcels them.
     */
    public static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }

            @Override
            public void dump(FileDescriptor fd, String[] args) {
            }
        };
    }
}
