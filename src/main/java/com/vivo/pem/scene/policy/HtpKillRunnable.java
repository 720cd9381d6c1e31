/*
 * Force-stops running app processes whose high-temperature kill threshold has been reached. run
 * walks the running process list and maps each uid to its tracked AppState, limited to the uids in
 * apps when a list is given. It resolves placeholder package names and stops eligible apps. While
 * the navigation state is set, it spares apps marked nvWhite.
 */
package com.vivo.pem.scene.policy;

import android.app.ActivityManager;
import android.text.TextUtils;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.ForceStopUtils;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.List;

import vivo.util.VLog;

class HtpKillRunnable implements Runnable
{
	/**
	 * uids to consider; null means every tracked running process.
	 */
	final List apps;

	HtpKillRunnable(List list)
	{
		apps = list;
	}

	@Override
    public void run()
	{
		String pkgName;
		State.AppState r;
		List<ActivityManager.RunningAppProcessInfo> rapps;
		int uid;
		rapps = PemCore.activityManager.getRunningAppProcesses();
		if (rapps == null) return;
		for (ActivityManager.RunningAppProcessInfo e : rapps)
		{
			uid = e.uid;
			r = (State.AppState) StateBase.AS.get(uid);
			if (r == null) continue;
			if (apps != null && !apps.contains(uid)) continue;

			pkgName = r.packageName;
			// A name starting with unknow is replaced by the first package registered for the uid,
			// and kept as is when none is found.
			if (pkgName != null && pkgName.startsWith("unknow"))
			{
				if (HighTemperaturePolicy.packageManager == null) HighTemperaturePolicy.packageManager = PemCore.appContext.getPackageManager();
				String[] packageNames = HighTemperaturePolicy.packageManager.getPackagesForUid(r.uid);
				if (packageNames != null && packageNames.length > 0)
				{
					pkgName = packageNames[0];
                    if(PemCore.isAndroid9) VLog.v("PEM_HTP", "HTPM modify unknow pkg to " + pkgName);
				}
				else
					if(PemCore.isAndroid9) VLog.v("PEM_HTP", "packageNames = null or lenght = 0,HTPM really unknow " + pkgName);
			}

			// filter system app
			if ((r.uid >= 10000) && !TextUtils.isEmpty(pkgName) && r.stateFlags[4] <= 0)
			{
				if(PemCore.isAndroid9) VLog.v("PEM_HTP", "uid:" + uid + "  pkgName:" + pkgName + " level:" + r.ptary.processRecordState.sceneState.htpLevel + " killProcTemp:" + r.ptary.processRecordState.sceneState.htpTemp);

				// Example: htpTemp 45 with thermalTemp 47 and htpLevel 1 is stopped, while
				// thermalTemp 44 or htpLevel 3 keeps it running.
				SceneMonitor2.SceneConfig2 config = r.ptary.processRecordState.sceneState;
				// Eligible only below htpLevel 3 and once thermalTemp has reached killProcTemp.
				if (config.htpLevel < 3 && config.htpTemp <= PemCore.thermalTemp)
				{
					// While NAV_STATE is set, only apps without nvWhite are stopped, and continue
					// moves to the next process either way.
					if (State.NAV_STATE)
					{
						if (!config.nvWhite)
						{
							VLog.v("PEM_HTP", "Real kill " + pkgName);
							ForceStopUtils.forceStopPackage(pkgName, uid);
						}
						continue;
					}
					else
					{

						VLog.v("PEM_HTP", "Real kill " + pkgName);
						ForceStopUtils.forceStopPackage(pkgName, uid);
					}
				}
			}
		}
	}

}
