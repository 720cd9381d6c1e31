package com.vivo.pem.core;

/**
 * Receives the app record when an app starts or stops.
 */
public interface AppObserver {
        void onAppStarted(PemConfig.PemAppInfo app);
        void onAppStopped(PemConfig.PemAppInfo app);
    }
