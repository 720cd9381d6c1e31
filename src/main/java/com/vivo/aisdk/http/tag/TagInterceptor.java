package com.vivo.aisdk.http.tag;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Added to calls that carry a tag; the tag itself rides on the request, which passes on as it is.
 */
public final class TagInterceptor implements Interceptor {

    private static final TagInterceptor INSTANCE = new TagInterceptor();

    private TagInterceptor() {
    }

    public static TagInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
