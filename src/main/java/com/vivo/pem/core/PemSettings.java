package com.vivo.pem.core;

/**
 * Settings read by the config manager. appTypeDisabled turns off the app category (type) lookups;
 * they run while it stays false.
 */
public final class PemSettings {
    public static boolean appTypeDisabled = false;
}
