/*
 * Declares two callbacks, each taking an app state: one for an app moving to the foreground and
 * one for an app moving to the background.
 */
package com.vivo.pem.core;

public interface AppStateListener {
        void onAppForeground(StateBase.AppState app);
        void onAppBackground(StateBase.AppState app);
    }
