package com.vivo.pem.core;

/**
 * Notified with the app record when an app is added or removed.
 */
public interface AppListener {
        void onAppAdded(PemConfig.PemAppInfo app);
        void onAppRemoved(PemConfig.PemAppInfo app);
    }
