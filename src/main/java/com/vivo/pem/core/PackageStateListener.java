/*
 * Callback told when an app state is added or removed.
 */
package com.vivo.pem.core;

public interface PackageStateListener {
    void onAppAdded2(StateBase.AppState appState);

    void onAppRemoved2(StateBase.AppState appState);
}
