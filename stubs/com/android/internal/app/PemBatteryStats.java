/*
 * Stand-in for the phone framework's PEM extension of the battery stats service, which a stock
 * framework lacks: IBatteryStats with notePem, notePemLong and getStatisticsStream. Service is a
 * plain binder service for it. It keeps every note it is given, answers the start handshake as a
 * phone with no other PEM running does (10003/1651: -1, go on), reports the framework's PEM
 * version for 10001 (10010), answers 0 to other notes, and serves raw transaction 15 (notePem)
 * the same way. It has no battery statistics to stream.
 */
package com.android.internal.app;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public interface PemBatteryStats extends IBatteryStats {
    int notePem(int which, int arg1, int arg2);

    void notePemLong(int which, int arg1, long arg2);

    ParcelFileDescriptor getStatisticsStream(boolean forceUpdate);

    final class Service extends Binder {
        public static final int FRAMEWORK_PEM_VERSION = 10010;
        private static final String DESCRIPTOR = "com.android.internal.app.IBatteryStats";
        private final List<long[]> notes = new ArrayList<>();
        public final PemBatteryStats service;

        public Service() {
            service = (PemBatteryStats) Proxy.newProxyInstance(PemBatteryStats.class.getClassLoader(),
                    new Class<?>[]{PemBatteryStats.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "notePem":
                                return note((Integer) args[0], (Integer) args[1], (Integer) args[2]);
                            case "notePemLong":
                                note((Integer) args[0], (Integer) args[1], (Long) args[2]);
                                return null;
                            case "asBinder":
                                return this;
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "toString":
                                return "PemBatteryStats";
                            default:
                                return null;
                        }
                    });
            attachInterface(service, DESCRIPTOR);
        }

        synchronized int note(int which, int arg1, long arg2) {
            notes.add(new long[]{which, arg1, arg2});
            if (which == 10003 && arg1 == 1651) {
                return -1;
            }
            return which == 10001 ? FRAMEWORK_PEM_VERSION : 0;
        }

        public synchronized List<long[]> getNotes() {
            return new ArrayList<>(notes);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 15) {
                return false;
            }
            data.enforceInterface(DESCRIPTOR);
            int which = data.readInt();
            int arg1 = data.readInt();
            int arg2 = data.readInt();
            int result = note(which, arg1, arg2);
            if (reply != null) {
                reply.writeNoException();
                reply.writeInt(result);
            }
            return true;
        }
    }
}
