/*
 * Stand-in for the phone's SurfaceFlinger service (service name "SurfaceFlinger", interface
 * android.ui.ISurfaceComposer), a native server that is not part of this app, with the vendor
 * frame-rate transactions the scene policies send it: 9999 (long rate) dynamic fps limit, 9997
 * fps report / frame drop monitoring, 9996 fps calculation, 60000 auto 60-to-30 switch and 60001
 * input event. It checks each call's interface token and keeps the codes it is sent and the
 * rates of the dynamic fps limits.
 */
package android.ui;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class SurfaceFlinger extends Binder {
    public final List<Integer> codes = new ArrayList<>();
    public final List<Long> dfps = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("android.ui.ISurfaceComposer");
        codes.add(code);
        if (code == 9999) {
            dfps.add(data.readLong());
        }
        return true;
    }
}
