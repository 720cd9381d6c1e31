/*
 * Writes one debug line before a call proceeds and one after its response arrives, both ending in
 * the url.
 */
package com.vivo.aisdk.http.interceptor;

import com.vivo.aisdk.support.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call's method, url and response code under the caller's tag.
 */
public final class LogInterceptor implements Interceptor {

    /**
     * Prefixed to every message; LogUtils still logs them under its fixed SDK tag.
     */
    private final String tag;

    public LogInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtils.d(tag, request.method() + " " + request.url());
        // If the chain throws IOException, the exception propagates and the response line is not
        // logged.
        Response response = chain.proceed(request);
        LogUtils.d(tag, "response code = " + response.code() + " " + request.url());
        return response;
    }
}
