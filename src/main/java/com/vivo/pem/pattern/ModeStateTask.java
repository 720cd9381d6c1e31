/*
 * Runnable that makes its MagicRunnable's owner report mode status, then sets a daily alarm for
 * that owner through AlarmFacade with fixed arguments.
 */
package com.vivo.pem.pattern;

import com.vivo.pem.core.alarm.AlarmFacade;

class ModeStateTask implements Runnable {
    final ModeStateControl.MagicRunnable runnable;
    ModeStateTask(ModeStateControl.MagicRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void run() {
        // 上报模式使用状态
        runnable.owner.reportModeStatus();

        AlarmFacade.setDailyAlarm(false,
                5931, runnable.owner, 0);
    }
}
