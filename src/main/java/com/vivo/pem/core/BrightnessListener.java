package com.vivo.pem.core;

/**
 * Told the new screen brightness (StateBase.BRIGHTNESS).
 */
public interface BrightnessListener {
    void onBrightnessChanged(int brightness);
}
