/*
 * Declares two callbacks, each taking an app state: one for an app that started and one for an app
 * that stopped.
 */
package com.vivo.pem.core;

public interface AppObserver {
        void onAppStarted(StateBase.AppState app);
        void onAppStopped(StateBase.AppState app);
    }
