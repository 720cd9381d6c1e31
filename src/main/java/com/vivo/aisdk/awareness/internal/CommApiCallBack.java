package com.vivo.aisdk.awareness.internal;

/**
 * Receives the events of a subscription. Callbacks are told apart by identity.
 */
public abstract class CommApiCallBack<T> {
    public abstract void onCallBack(T result);
}
