/*
 * Defines the contract for a freeze state: enter and exit hooks, message handling, a type number
 * and an entry time.
 */
package com.vivo.pem.scene.policy.freeze;

import android.os.Message;

public interface FreezeState {

    public void enter();

    public void exit();

    public boolean processMessage(Message msg);

    public int getType();

    public long getEnterTime();
}
