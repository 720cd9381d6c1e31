package com.vivo.pem.core;

/**
 * Holds the nested index callback interface and the listener and SLA calls that take it.
 */
public interface CallbackHolder {
    interface IndexCallback {
        void onIndex(int index);
    }

    void addListener(IndexCallback listener);

    void removeListener(IndexCallback listener);

    void enableSla(boolean enable);
}
