/*
 * Handles the "cancel_click" broadcast, which the ongoing eco notification's cancel button sends,
 * by writing -1 to the "power_save_type_performance" system setting.
 */
package com.vivo.pem.eco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

class CancelClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cancel_click".equals(intent.getAction()))
			Settings.System.putInt(PemCore.appContext.getContentResolver(), "power_save_type_performance", -1);
	}
}
