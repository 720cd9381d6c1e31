/*
 * Shows the front flashlight warning as a short toast through the application context;
 * FlashStateReceiver posts it when the torch runs hot.
 */
package com.vivo.pem.scene.policy;

import android.content.Context;
import android.widget.Toast;

import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;

class ToastRunnable2 implements Runnable
{

    final FlashStateReceiver owner;

    ToastRunnable2(FlashStateReceiver owner2)
    {
        owner = owner2;
    }

    @Override
    public void run()
    {
        Context context = PemCore.appContext;
        Toast.makeText(context, context.getString(R.string.front_flashlight_warning), Toast.LENGTH_SHORT).show();
    }
}
