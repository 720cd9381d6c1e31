/*
 * Stand-in for the phone's carrier customisation SDK (com.vivo.vgc), which only the phone's
 * system image has. It holds no customisation, so every lookup answers the caller's default.
 */
package com.vivo.vgc;

public class VgcSdkManager {
    private static final VgcSdkManager INSTANCE = new VgcSdkManager();

    public static VgcSdkManager getInstance() {
        return INSTANCE;
    }

    public boolean getBool(String key, boolean defaultValue) {
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
