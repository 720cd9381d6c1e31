/*
 * A SceneRestore whose enter and exit do nothing, so applying it changes no state.
 */
package com.vivo.pem.scene.policy;

public class NoopPolicy extends SceneRestore {
    public NoopPolicy(final String s) {
        super(s);
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }
}
