/*
 * Declares two callbacks, each taking an app state: one for an app that was added and one for an
 * app that was removed.
 */
package com.vivo.pem.core;

public interface AppListener {
        void onAppAdded(StateBase.AppState app);
        void onAppRemoved(StateBase.AppState app);
    }
