package com.vivo.pem.core;

/**
 * Only holds the nested index callback interface.
 */
public interface CallbackHolder {
    interface IndexCallback {
        void onIndex(int index);
    }
}
