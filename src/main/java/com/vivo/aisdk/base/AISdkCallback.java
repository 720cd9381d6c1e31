package com.vivo.aisdk.base;

/**
 * Result of an asynchronous SDK call.
 */
public interface AISdkCallback<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
