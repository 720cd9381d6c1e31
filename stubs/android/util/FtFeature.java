/*
 * Stand-in for the phone maker's framework feature table (android.util.FtFeature), absent from
 * stock Android. A feature counts as supported when the system property of its name is true.
 */
package android.util;

import android.os.SystemProperties;

public final class FtFeature {
    private FtFeature() {
    }

    public static boolean isFeatureSupport(String name) {
        return SystemProperties.getBoolean(name, false);
    }
}
