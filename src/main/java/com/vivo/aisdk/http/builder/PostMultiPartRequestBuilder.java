/*
 * Builds a multipart/form-data POST from a map of named values, turning each value into form parts
 * by its runtime type, then adds the builder's tag, headers and URL.
 */
package com.vivo.aisdk.http.builder;

import java.io.File;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostMultiPartRequestBuilder extends BaseRequestBuilder<PostMultiPartRequestBuilder> {

    /**
     * Values may be String, File, byte[] or String[]; any other type, including null, adds no
     * part.
     */
    protected Map<String, Object> mMultiParams;

    public PostMultiPartRequestBuilder multiParams(Map<String, Object> multiParams) {
        mMultiParams = multiParams;
        return this;
    }

    @Override
    protected Request doBuildRequest() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        if (mMultiParams != null) {
            // Parts follow the map's iteration order. A File part uses the file's name and an
            // image/jpeg type; a byte[] part is named image.jpg with the same type; a String[]
            // adds one plain field per element under the same key, so {"ids": ["a","b"]} gives two
            // ids fields.
            for (Map.Entry<String, Object> entry : mMultiParams.entrySet()) {
                Object object = entry.getValue();
                if (object instanceof String) {
                    multipartBuilder.addFormDataPart(entry.getKey(), (String) object);
                } else if (object instanceof File) {
                    File file = (File) object;
                    multipartBuilder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
                } else if (object instanceof byte[]) {
                    multipartBuilder.addFormDataPart(entry.getKey(), "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), (byte[]) object));
                } else if (object instanceof String[]) {
                    String[] fileNames = ((String[]) object);
                    for (int i = 0; i < fileNames.length; ++i) {
                        multipartBuilder.addFormDataPart(entry.getKey(), fileNames[i]);
                    }
                }
            }
        }


        RequestBody requestBody = multipartBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        if (mTag != null) {
            requestBuilder.tag(mTag);
        }
        if (mHeaders != null) {
            requestBuilder.headers(Headers.of(mHeaders));
        }
        requestBuilder.url(mUrl);
        requestBuilder.post(requestBody);
        return requestBuilder.build();
    }

}
