package com.vivo.aisdk.http.builder;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public class GetRequestBuilder extends BaseRequestBuilder<GetRequestBuilder> {

  @Override
  protected Request doBuildRequest() {
    Request.Builder builder = new Request.Builder();
    if (mTag != null) {
      builder.tag(mTag);
    }
    if (mHeaders != null) {
      builder.headers(Headers.of(mHeaders));
    }
    // Keys and values are appended as given, without encoding, in map iteration order. For
    // example, {a=1, b=2} gives url?a=1&b=2. A null value is written as "null".
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(mUrl);
    if (mParams != null && !mParams.isEmpty()) {
      urlBuilder.append("?");
      for (String key : mParams.keySet()) {
        urlBuilder.append(key);
        urlBuilder.append("=");
        urlBuilder.append(mParams.get(key));
        urlBuilder.append("&");
      }
      // drop the trailing "&"
      urlBuilder.deleteCharAt(urlBuilder.length() - 1);
    }
    String realUrl = urlBuilder.toString();
    builder.url(realUrl);
    Request request = builder.build();
    return request;
  }

}
