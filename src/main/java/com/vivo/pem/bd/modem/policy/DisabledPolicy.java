/*
 * Policy that does nothing: start and dispatch both return false, and neither of them reads its
 * arguments or changes any state.
 */
package com.vivo.pem.bd.modem.policy;

/* 
 *
 * If the Modem Policy is disable.
 * 
 *
 */ 
public class DisabledPolicy extends BasePolicy {

    public DisabledPolicy(String name) {
        super(name);
    }

    @Override
    public boolean start(int cmd, Object param) {
        return false; 
    }

    @Override
    public boolean dispatch(int type, int deltaTime, Object param) { 
        return false;
    }

}
