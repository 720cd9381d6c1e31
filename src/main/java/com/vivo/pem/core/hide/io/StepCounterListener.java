/*
 * Decides from the step counter whether the user is running. Each reading is timestamped in the
 * observer. Once at least STEP_INTERVAL_TIME has passed since stepRegisterTime, the steps taken
 * are compared with a rate of STEP_PER_MINUTE. A running result sets stepRunning, tells the pid
 * listeners and restarts two delayed handler messages, and the window then restarts from the
 * current reading.
 */
package com.vivo.pem.core.hide.io;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PidListener;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class StepCounterListener implements SensorEventListener {
    final PemStateObserver observer;
    private int STEP_INTERVAL_TIME;
    private int STEP_PER_MINUTE;

    StepCounterListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
        this.STEP_INTERVAL_TIME = 120000;
        this.STEP_PER_MINUTE = 45;
    }

    public void onSensorChanged(SensorEvent event) {
        StateBase.STEP_COUNTER = (int) event.values[0];
        this.observer.stepLastTime = SystemClock.elapsedRealtime();
        if (PemCore.isAndroid9) {
            VLog.v("pem", "mStepCounterListener  mCurrStpCterUpTime: " + this.observer.stepLastTime + " State.STEP_COUNTER: " + StateBase.STEP_COUNTER + ", mLastStpCterUpTime: " + this.observer.stepRegisterTime);
        }
        // While stepRegisterTime is 0, nothing is checked or rebased, so this listener alone never
        // starts the first window.
        if (this.observer.stepLastTime - this.observer.stepRegisterTime >= ((long) this.STEP_INTERVAL_TIME) && this.observer.stepRegisterTime != 0) {
            // Running when the step rate since the last check exceeds STEP_PER_MINUTE
            if (((long) Math.abs(StateBase.STEP_COUNTER - this.observer.stepCountBase)) > (((this.observer.stepLastTime - this.observer.stepRegisterTime) * ((long) this.STEP_PER_MINUTE)) / 1000) / 60) {
                PemStateObserver.stepRunning = true;
                for (PidListener stepCounterChanged : IoRegistry.pidListeners) {
                    // Listeners receive the base from the window start, before it is replaced
                    // below.
                    stepCounterChanged.onPid(this.observer.stepCountBase);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteStepCounter arg = " + StateBase.STEP_COUNTER + " mLastStpCterUpTime: " + this.observer.stepRegisterTime + ", now Running");
                }
                if (!(PemStateObserver.instance == null || PemStateObserver.instance.handler == null)) {
                    // Removing before sending keeps one pending message of each code, pushed out
                    // to 540000 ms (4 × 120000 + 60000) from now.
                    PemStateObserver.instance.handler.removeMessages(2);
                    PemStateObserver.instance.handler.removeMessages(3);
                    PemStateObserver.instance.handler.sendMessageDelayed(this.observer.handler.obtainMessage(2, 0, 0, null), (long) (this.STEP_INTERVAL_TIME * 4 + 60000));
                    PemStateObserver.instance.handler.sendMessageDelayed(this.observer.handler.obtainMessage(3, 0, 0, null), (long) (this.STEP_INTERVAL_TIME * 4 + 60000));
                }
            }
            this.observer.stepCountBase = StateBase.STEP_COUNTER;
            this.observer.stepRegisterTime = this.observer.stepLastTime;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
