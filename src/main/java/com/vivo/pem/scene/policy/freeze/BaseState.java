/*
 * Base state for the freeze state machine: it holds a display name, an integer type and an
 * elapsed-realtime stamp, and logs each lifecycle call when PemCore.isAndroid9 is set. It handles
 * no messages itself. StateMachine calls exit() on the state it moves to, and exit() is where
 * enterTime is stamped.
 */
package com.vivo.pem.scene.policy.freeze;

import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public class BaseState implements FreezeState {
    public long enterTime;
    public String name;
    public int type;

    protected BaseState(String strName, int value) {
        name = strName;
        type = value;
        if (PemCore.isAndroid9) {
            VLog.v("Pack_State", "init : name = " + getStateName() + ", type = " + getType());
        }

    }

    @Override
    public void enter() {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_State", "exit : " + getStateName());
        }
    }

    @Override
    public void exit() {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_State", "enter : " + getStateName());
        }
        enterTime = SystemClock.elapsedRealtime();
    }

    @Override
    public long getEnterTime() {
        return enterTime;
    }

    /**
     * Returns the given name when it is non-null. Otherwise it takes the class name after the last
     * occurrence of character code 36, or the whole name when none occurs, because lastIndexOf
     * then gives -1.
     */
    public String getStateName() {
        if (name != null) {
            return name;
        }
        String name = getClass().getName();
        return name.substring(name.lastIndexOf(36) + 1);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean processMessage(Message msg) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_State", "processMessage : " + msg.what + " , State : " + getStateName());
        }
        return false;
    }
}
