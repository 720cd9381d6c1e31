/*
 * Static helpers that write and read the vivo_max_hbm_limit system setting for the calling user,
 * logging any exception instead of throwing it.
 */
package com.vivo.pem.scene.policy;

import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public class HbmUtils
{

	public static void setLimit(int limit)
	{
		try
		{
			Settings.System.putInt(PemCore.appContext.getContentResolver(), "vivo_max_hbm_limit", limit);
			VLog.d("HbmUtils", "set hbm to " + limit);
		}
		catch (Exception e)
		{
			VLog.e("HbmUtils", "set hbm error:", e);
		}
	}

	public static int getLimit()
	{
		// Stays -1 when the setting is absent or the read fails.
		int curr = -1;
		try
		{
			curr = Settings.System.getInt(PemCore.appContext.getContentResolver(), "vivo_max_hbm_limit", -1);
		}
		catch (Exception e)
		{
			VLog.e("HbmUtils", "get hbm error:", e);
		}
		return curr;
	}

}
