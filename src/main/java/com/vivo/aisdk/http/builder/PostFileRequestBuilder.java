/*
 * Builds a POST request whose body is the whole content of one file, sent to the set URL with the
 * builder's media type, tag and headers.
 */
package com.vivo.aisdk.http.builder;

import com.vivo.aisdk.exception.IllegalUseException;

import java.io.File;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileRequestBuilder extends BaseRequestBuilder<PostFileRequestBuilder> {

  protected File mFile;

  @Override
  protected Request doBuildRequest() {
    Request.Builder builder = new Request.Builder();
    if (mFile == null) {
      throw new IllegalUseException("should invoke file() first");
    }

    if (mTag != null) {
      builder.tag(mTag);
    }
    if (mHeaders != null) {
      builder.headers(Headers.of(mHeaders));
    }

    // This is null only when mediaType(null) was called after file(); the default is then written
    // back to the field.
    if (mMediaType == null) {
      mMediaType = MediaType.parse("application/octet-stream");
    }
    RequestBody requestBody = RequestBody.create(mMediaType, mFile);

    builder.url(mUrl);
    builder.post(requestBody);
    Request request = builder.build();
    return request;
  }

  /**
   * Resets the media type to application/octet-stream, so mediaType() only takes effect when
   * called after file().
   */
  public PostFileRequestBuilder file(File file) {
    mFile = file;
    mMediaType = MediaType.parse("application/octet-stream");
    return this;
  }

  public PostFileRequestBuilder mediaType(MediaType mediaType) {
    mMediaType = mediaType;
    return this;
  }
}
