/*
 * Starts the core engine only in the system-uid process of user 0: there it calls super.onCreate,
 * stores itself as PemCore.appContext and runs PemBootstrap.start(0). Any other process only logs
 * its uid and user id.
 */
package com.vivo.pem.core.hide.io;

import android.app.Application;
import android.os.Process;
import android.os.UserHandle;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.engine.PemBootstrap;

import vivo.util.VLog;

public class PemApplication extends Application {
    @Override
    public void onCreate() {
        int uid = Process.myUid();
        int userId = UserHandle.getUserId(uid);
        VLog.e("pem", "PemApplication onCreate curUid: " + uid + " userId: " + userId);
        if (uid == Process.SYSTEM_UID && userId == 0) {
            super.onCreate();
            PemCore.appContext = this;
            PemBootstrap.start(0);
            VLog.v("pem", "PemApplication run, curVerison = " + PemCore.versionCode);
        }
    }
}
