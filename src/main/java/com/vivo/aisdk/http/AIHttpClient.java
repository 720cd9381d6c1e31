package com.vivo.aisdk.http;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client the request builders derive their calls from.
 */
public final class AIHttpClient {

    private static final AIHttpClient INSTANCE = new AIHttpClient();

    private final OkHttpClient okHttpClient = new OkHttpClient();

    private AIHttpClient() {
    }

    public static AIHttpClient getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
