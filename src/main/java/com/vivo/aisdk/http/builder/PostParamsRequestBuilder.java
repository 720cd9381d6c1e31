/*
 * Builds a POST with a form-encoded body made from the string params, plus the builder's tag and
 * headers.
 */
package com.vivo.aisdk.http.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;

public class PostParamsRequestBuilder extends BaseRequestBuilder<PostParamsRequestBuilder> {

    @Override
    protected Request doBuildRequest() {

        Request.Builder requestBuilder = new Request.Builder();
        if (mTag != null) {
            requestBuilder.tag(mTag);
        }
        if (mHeaders != null) {
            requestBuilder.headers(Headers.of(mHeaders));
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (mParams != null && !mParams.isEmpty()) {
            // Entries with a null key or value are skipped; with no params the form body is empty,
            // and the POST is still sent with no fields.
            for (String key : mParams.keySet()) {
                if (key != null && mParams.get(key) != null) {
                    builder.add(key, mParams.get(key));
                }
            }
        }

        FormBody formBody = builder.build();
        requestBuilder.url(mUrl);
        requestBuilder.post(formBody);

        return requestBuilder.build();
    }

}
