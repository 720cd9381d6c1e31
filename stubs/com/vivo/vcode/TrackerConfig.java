/*
 * Stand-in for the phone maker's usage-tracker SDK set-up (com.vivo.vcode.TrackerConfig), which is
 * not published. init records the application the tracker reports for.
 */
package com.vivo.vcode;

import android.app.Application;

public final class TrackerConfig {
    static Application application;
    static boolean debug;

    private TrackerConfig() {
    }

    public static void init(Application app, boolean isDebug) {
        application = app;
        debug = isDebug;
    }
}
