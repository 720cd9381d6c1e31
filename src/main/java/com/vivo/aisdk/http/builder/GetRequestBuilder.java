package com.vivo.aisdk.http.builder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
    // Keys are appended as given and values URL-encoded as UTF-8, in map iteration order. For
    // example, {a=1, b=2} gives url?a=1&b=2. A null value is written as "null".
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(mUrl);
    if (mParams != null && !mParams.isEmpty()) {
      urlBuilder.append("?");
      for (String key : mParams.keySet()) {
        urlBuilder.append(key);
        urlBuilder.append("=");
        urlBuilder.append(encodeValue(mParams.get(key)));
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

  private static String encodeValue(Object value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return String.valueOf(value);
    }
  }

}
