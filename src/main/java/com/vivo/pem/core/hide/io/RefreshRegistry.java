package com.vivo.pem.core.hide.io;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.Refreshable2;

import java.util.Arrays;

/**
 * Running monitors that refresh themselves on each posted notification (see NotificationUtils).
 */
public class RefreshRegistry {
    public static Refreshable2[] refreshables = new Refreshable2[0];

    public static void reset() {
        refreshables = new Refreshable2[0];
    }

    /**
     * Appends a started monitor that implements Refreshable2; others are ignored.
     */
    public static void register(BaseMonitor monitor) {
        if (monitor instanceof Refreshable2) {
            Refreshable2[] grown = Arrays.copyOf(refreshables, refreshables.length + 1);
            grown[refreshables.length] = (Refreshable2) monitor;
            refreshables = grown;
        }
    }
}
