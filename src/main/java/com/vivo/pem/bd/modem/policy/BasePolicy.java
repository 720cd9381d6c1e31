/*
 * Abstract modem usage policy that holds its name and logs it on creation; subclasses implement
 * start and dispatch, each returning a boolean.
 */
package com.vivo.pem.bd.modem.policy;

import vivo.util.VLog;

/* 
 *
 * Base class of the modem usage policies.
 * 
 *
 */ 
public abstract class BasePolicy {
    public String policyName;

    public BasePolicy(String name) {
        VLog.v("ModemUsage", "new "+name+" Policy");
        policyName = name;
    }

    public abstract boolean start(int cmd, Object param);

    public abstract boolean dispatch(int type, int deltaTime, Object param);
}
