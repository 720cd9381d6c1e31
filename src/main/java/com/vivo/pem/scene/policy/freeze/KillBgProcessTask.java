/*
 * Force-stops running app processes on a background thread started by
 * FreezeStateMachine.killBgProcess. Each running process is mapped through its uid to an AppState
 * in StateBase.AS and passes a chain of skips before ForceStopUtils.forceStopPackage is called.
 * Those skips cover busy apps in force mode, exempt uids, system uids, packages with no name, two
 * flag checks and packages that are already frozen.
 */
package com.vivo.pem.scene.policy.freeze;

import android.app.ActivityManager;
import android.text.TextUtils;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.ForceStopUtils;

import java.util.List;

import vivo.util.VLog;

class KillBgProcessTask implements Runnable {
    /**
     * Gives access to the machine's freezer, its lazily created packageManager and isExemptUid.
     */
    final FreezeStateMachine stateMachine;
    /**
     * When true, apps whose stateFlags[1] is above zero are left running, the same test
     * freezeProcesses(true) uses.
     */
    final boolean forceMode;

    KillBgProcessTask(FreezeStateMachine stateMachine, boolean forceMode) {
        this.stateMachine = stateMachine;
        this.forceMode = forceMode;
    }

    @Override
    public void run() {
        // Relies on killBgProcess having set PemCore.activityManager before starting this task.
        List<ActivityManager.RunningAppProcessInfo> runningApps =
                PemCore.activityManager.getRunningAppProcesses();
        if (runningApps != null) {
            State.AppState appState = null;
            for (ActivityManager.RunningAppProcessInfo appProcess : runningApps) {
                int uid = appProcess.uid;
                // Processes whose uid has no AppState are skipped. Several processes sharing a uid
                // each go through the checks separately.
                appState = (State.AppState)StateBase.AS.get(uid);
                if (appState == null)
                    continue;

                if (forceMode && appState.stateFlags[1] > 0)
                    continue;

                // skip wallpaper and input method apps
                if (stateMachine.isExemptUid(appState))
                    continue;

                String packageName = appState.packageName;

                // resolve "unknow" package names through the package manager
                if (packageName != null && packageName.startsWith("unknow")) {
                    if (stateMachine.packageManager == null) {
                        stateMachine.packageManager = PemCore.appContext.getPackageManager();
                    }
                    // The first of the uid's package names is used. If none come back, the
                    // original name is kept and goes on through the remaining checks.
                    String[] packageNames = stateMachine.packageManager.getPackagesForUid(uid);
                    if(packageNames != null && packageNames.length > 0) {
                        packageName = packageNames[0];
                        if (PemCore.isAndroid9) {
                            VLog.v("Pack_Def_SM", "modify unknow pkg to " + packageName);
                        }
                    } else {
                        if (PemCore.isAndroid9) {
                            VLog.v("Pack_Def_SM", "packageNames = null or lenght = 0,HTPM really unknow " + packageName);
                        }
                    }
                }

                // only application uids with a package name
                if (uid < 10000 || TextUtils.isEmpty(packageName))
                    continue;

                // Apps whose stateFlags[4] is above zero are not killed.
                if (appState.stateFlags[4] > 0)
                    continue;

                if (PemCore.isAndroid9) {
                    VLog.v("Pack_Def_SM", "uid:" + uid + "  pkgName:" + packageName
                            + " level:" + appState.ptary.processRecordState.sceneState.packFlags);
                }
                // Bit 4 of the app's packFlags, read through appState.ptary, excludes the app.
                if ((appState.ptary.processRecordState.sceneState.packFlags & 4) == 4)
                    continue;

                // skip already frozen packages
                if (stateMachine.freezer.isFrozenPackage(packageName)) {
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_Def_SM", packageName + " is already freeze, so we should not kill it");
                    }
                    continue;
                }

                VLog.v("Pack_Def_SM", "Real kill " + packageName);
                // Stops the package by name and uid.
                ForceStopUtils.forceStopPackage(packageName, uid);
            }
        }
    }
}
