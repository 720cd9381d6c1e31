package com.vivo.aisdk.http.convert;

import com.vivo.aisdk.base.AISdkCallback;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns a network response into the caller's result and hands it to the caller's callback.
 */
public abstract class ConvertCallback<P> {
    public abstract AISdkCallback<P> getCallback();

    public abstract void parseNetworkResponse(Response response) throws IOException;
}
