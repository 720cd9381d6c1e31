/*
 * Runnable that runs AiSleepTimeManager's check-and-init step when executed.
 */
package com.vivo.pem.pattern;

class SleepTimeTask implements Runnable {
  @Override
  public void run() {
    AiSleepTimeManager.checkAndInit();
  }
}
