/*
 * Stand-in for the platform's com.android.internal.os.BatteryStatsImpl, which the android-all 15
 * jar no longer holds (it moved to com.android.server.power.stats and lost its parcel CREATOR).
 * Only the type and its CREATOR are used here. The parcelled statistics stream comes from the
 * phone's vendor battery stats service, which this host lacks, so a parcel cannot be turned into
 * statistics: createFromParcel fails the way an unreadable stream does, and the caller's own error
 * path (PemCore.getBatteryStats returns null) takes over.
 */
package com.android.internal.os;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class BatteryStatsImpl extends BatteryStats {
    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
        @Override
        public BatteryStatsImpl createFromParcel(Parcel in) {
            throw new UnsupportedOperationException("no parcelled battery stats on this host");
        }

        @Override
        public BatteryStatsImpl[] newArray(int size) {
            return new BatteryStatsImpl[size];
        }
    };
}
