/*
 * Stand-in for the phone's vendor RMS dispatcher service (com.vivo.rms.dispatcher.RmsService in
 * com.vivo.abe / com.vivo.sps), a server that is not part of this app. It is the binder the
 * monitor's RMS link talks to: it accepts the two one-way transactions the monitor sends,
 * 1 (uid, what, state, time) resource state and 6 (uid, time) freeze state, and keeps the
 * latest values per uid. A host binds it under the vendor component name.
 */
package com.vivo.rms.dispatcher;

import android.os.Binder;
import android.os.Parcel;
import android.util.SparseArray;

public class RmsService extends Binder {
    public final SparseArray<long[]> resourceStates = new SparseArray<>();
    public final SparseArray<Long> freezeStates = new SparseArray<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            int uid = data.readInt();
            int what = data.readInt();
            int state = data.readInt();
            long time = data.readLong();
            synchronized (this) {
                resourceStates.put(uid, new long[]{what, state, time});
            }
            return true;
        } else if (code == 6) {
            int uid = data.readInt();
            long time = data.readLong();
            synchronized (this) {
                freezeStates.put(uid, time);
            }
            return true;
        }
        return false;
    }
}
