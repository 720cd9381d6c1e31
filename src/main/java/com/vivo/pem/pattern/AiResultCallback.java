package com.vivo.pem.pattern;

import com.vivo.aisdk.AISdkApiCallback;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class AiResultCallback implements AISdkApiCallback {

    final AiNotifyScheduler controller;

    AiResultCallback(AiNotifyScheduler controller) {
        this.controller = controller;
    }

    @Override
    public void onAiResult(int result, String type, int reason, ApiStat reserve, Object... stats) {
        if (PemCore.isAndroid9) {
            VLog.d("PEM_PTM",
                    "AINotify init callback run MAGIC_ZERO");
        }
        // All result arguments are ignored. Every callback schedules the same MagicTask 5 seconds
        // later on the controller's handler.
        controller.handler.postDelayed(controller.new MagicTask(158), 5000L);
    }

}
