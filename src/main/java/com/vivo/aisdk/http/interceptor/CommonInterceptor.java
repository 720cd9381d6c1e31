package com.vivo.aisdk.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor every SDK call goes through; it passes the request on as it is.
 */
public final class CommonInterceptor implements Interceptor {

    private static final CommonInterceptor INSTANCE = new CommonInterceptor();

    private CommonInterceptor() {
    }

    public static CommonInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
