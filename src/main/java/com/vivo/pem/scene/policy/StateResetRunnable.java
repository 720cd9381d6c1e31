/*
 * Resets the camera value to 1 through the outer HighTemperaturePolicy, skipping the call when
 * HighTemperaturePolicy.sLastCameraValue already holds 1.
 */
package com.vivo.pem.scene.policy;

class StateResetRunnable implements Runnable {

    final HighTemperaturePolicy.PolicyHandler outer;

    StateResetRunnable(HighTemperaturePolicy.PolicyHandler outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (HighTemperaturePolicy.sLastCameraValue != 1) {
            this.outer.outer.setCameraValue(1);
        }
    }
}
