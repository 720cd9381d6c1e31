/*
 * Builds a POST whose body is a single string, sent with a chosen media type that defaults to
 * plain UTF-8 text.
 */
package com.vivo.aisdk.http.builder;

import com.vivo.aisdk.exception.IllegalUseException;
import com.vivo.aisdk.support.LogUtils;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringRequestBuilder extends BaseRequestBuilder<PostStringRequestBuilder> {

    public PostStringRequestBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    /**
     * Sets both the content and the JSON type; whichever of this and mediaType() runs last decides
     * the type, while content() keeps the type already set.
     */
    public PostStringRequestBuilder jsonString(String jsonString) {
        mMediaType = MEDIA_TYPE_JSON;
        mContent = jsonString;
        return this;
    }

    public PostStringRequestBuilder content(String str) {
        mContent = str;
        return this;
    }

    @Override
    protected Request doBuildRequest() {
        // Content is required, though an empty string passes; the whole content is also written to
        // the debug log below.
        if (mContent == null) {
            throw new IllegalUseException("PostStringRequestBuilder content should not be null");
        }

        if (mMediaType == null) {
            mMediaType = MEDIA_TYPE_PLAIN;
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (mTag != null) {
            requestBuilder.tag(mTag);
        }
        if (mHeaders != null) {
            requestBuilder.headers(Headers.of(mHeaders));
        }


        LogUtils.d("MediaType = " + mMediaType + ", mContent = " + mContent);
        RequestBody requestBody = RequestBody.create(mMediaType, mContent);
        requestBuilder.url(mUrl);
        requestBuilder.post(requestBody);
        return requestBuilder.build();
    }

}
