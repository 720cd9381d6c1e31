/*
 * Handles the SDK's results for AiAbilityManager: records readiness, obtains the awareness frame
 * on the first success and forwards each result to every registered callback.
 */
package com.vivo.pem.pattern.ai;

import com.vivo.aisdk.AISdkApiCallback;
import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class AiResultCallback implements AISdkApiCallback {
    final AiAbilityManager owner;

    AiResultCallback(AiAbilityManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAiResult(int respCode, String message, int respType, ApiStat apiStat, Object... args) {
        if (PemCore.isAndroid9) {
            VLog.d("AiAbilityManager", "resultCode=" + respCode + ", message=" + message + ", resultType=" + respType);
        }
        // ready follows the latest code, so a later non-200 result clears it while frame stays
        // set.
        this.owner.ready = respCode == 200;
        // The frame is fetched and the connection listener attached only once.
        if (this.owner.frame == null && owner.ready) {
            this.owner.frame = (AwarenessFrame) AISdkManager.useAwareness();
            this.owner.frame.addIpcConnListener(this.owner.connListener);
        }
        for (AISdkApiCallback callback : owner.callbacks) {
            callback.onAiResult(respCode, message, respType, apiStat, args);
        }
    }
}
