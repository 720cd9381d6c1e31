/*
 * Handles the torch-state broadcast by sampling the flash temperature into HighTemperaturePolicy's
 * static fields. It then either posts a warning toast through the owning policy's handler or
 * resets that policy's camera value to 0.
 */
package com.vivo.pem.scene.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.alarm.TemperatureMonitor;

import vivo.util.VLog;

class FlashStateReceiver extends BroadcastReceiver
{

    final HighTemperaturePolicy owner;

    FlashStateReceiver(HighTemperaturePolicy b)
    {
        super();
        owner = b;
    }

    @Override
    public void onReceive(Context contxt, Intent intent)
    {
        String action = intent.getAction();
        // Any other action is ignored.
        if("FlashIntents.FLASHSTATE_TORCH".equals(action))
        {
            HighTemperaturePolicy.sCurrentFlashTemp = TemperatureMonitor.readLightTemp(SystemClock.elapsedRealtime());
            if(PemCore.isAndroid9) VLog.v("PEM_HTP", "mFrontFlashLightStateBroadcastReceiver, sCurrentFrontFlashTemp: " + HighTemperaturePolicy.sCurrentFlashTemp);
            // Only a reading strictly above the threshold warns. An equal or lower reading clears
            // a nonzero camera value: a reading equal to the threshold with sLastCameraValue 2
            // calls setCameraValue(0).
            if(HighTemperaturePolicy.sCurrentFlashTemp > HighTemperaturePolicy.sFrontLightLowTempThreshold)
            {
                owner.mainHandler.post(new ToastRunnable2(this));
            }else if(HighTemperaturePolicy.sLastCameraValue != 0)
            {
                owner.setCameraValue(0);
            }
        }
    }
}
