/*
 * When the AI SDK reports a result, reloads the cached predicted times into the initialized flag
 * and registers the wake and sleep listener.
 */
package com.vivo.pem.pattern;

import com.vivo.aisdk.AISdkApiCallback;
import com.vivo.aisdk.model.ApiStat;

class AiResultCallback2 implements AISdkApiCallback {
  @Override
  public void onAiResult(int resultCode, String realApiName, int retCode, ApiStat apiStat, Object... data) {
    AiSleepTimeManager.initialized = AiSleepTimeManager.loadCachedPredictTimes();
    AiSleepTimeManager.registerWakeSleepListener();
  }
}
