/*
 * Reacts to the AI service connection. On disconnect it marks the wake and sleep listener
 * unregistered, re-registers at most five times per hourly window, and sets a flag so that the
 * next connect registers once more.
 */
package com.vivo.pem.pattern;

import android.os.SystemClock;

import com.vivo.aisdk.awareness.ipc.IPCConnListener;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class ServiceConnListener implements IPCConnListener {
  @Override
  public void onServiceConnected(String serviceName) {
    if (PemCore.pemEnabled) {
      String str = "AiSleepTimeManger";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("onServiceConnected s=");
      stringBuilder.append(serviceName);
      stringBuilder.append(", mTriggerOnce=");
      stringBuilder.append(AiSleepTimeManager.enabled);
      VLog.d(str, stringBuilder.toString());
    } 
    // enabled is a one-shot flag set by a disconnect retry; it is cleared before registering, so
    // each reconnection registers only once.
    if (AiSleepTimeManager.enabled) {
      AiSleepTimeManager.enabled = false;
      AiSleepTimeManager.registerWakeSleepListener();
    } 
  }

  @Override
  public void onServiceDisconnected(String serviceName) {
    if (PemCore.pemEnabled) {
      String str = "AiSleepTimeManger";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("onServiceDisconnected s=");
      stringBuilder.append(serviceName);
      VLog.d(str, stringBuilder.toString());
    } 
    AiSleepTimeManager.wakeSleepRegistered = false;
    long l = SystemClock.elapsedRealtime();
    // The retry budget resets once 3,600,000 ms of elapsed realtime, which keeps counting through
    // deep sleep, have passed since the window began; five disconnects within ten minutes use it
    // up until that hour ends.
    if (l - AiSleepTimeManager.lastRegisterTime >= 3600000L) {
      AiSleepTimeManager.lastRegisterTime = l;
      AiSleepTimeManager.retryCount = 0;
    } 
    if (AiSleepTimeManager.retryCount < 5) {
      AiSleepTimeManager.registerWakeSleepListener();
      AiSleepTimeManager.retryCount++;
      AiSleepTimeManager.enabled = true;
    } 
  }
}
