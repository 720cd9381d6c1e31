/*
 * Routes each wake or sleep AI callback by its ability id: one id goes to the wake handler and any
 * other non-empty id to the sleep handler. The id and whether that handler reported an update are
 * then passed to onAbilityResult.
 */
package com.vivo.pem.pattern;

import android.text.TextUtils;

import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class WakeSleepCallback extends CommApiCallBack<ResponseResult> {
  @Override
  public void onCallBack(ResponseResult responseResult) {
    boolean bool;
    String str = AiSleepTimeManager.parseAbilityId(responseResult);
    if (!TextUtils.isEmpty(str)) {
      if ("0011-1_3_1".equals(str)) {
        bool = AiSleepTimeManager.handleWakeResult(responseResult);
      } else {
        bool = AiSleepTimeManager.handleSleepResult(responseResult);
      } 
    } else {
      // A null or empty id still reaches onAbilityResult, with the update flag false.
      bool = false;
    } 
    if (PemCore.pemEnabled) {
      String str1 = "AiSleepTimeManger";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("wake or sleep callback, isUpdate=");
      stringBuilder.append(bool);
      stringBuilder.append(", abilityId=");
      stringBuilder.append(str);
      VLog.d(str1, stringBuilder.toString());
    } 
    AiSleepTimeManager.onAbilityResult(str, bool);
  }
}
