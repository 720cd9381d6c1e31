/*
 * Builds OkHttp requests and runs them, holding the settings common to the request kinds: URL,
 * params, headers, tag, timeouts, cookie jar and log tag. Subclasses fill these through chained
 * setters and supply doBuildRequest(), which turns them into a Request. Each of the four run
 * methods first calls buildRequest() to check the URL and build the request. It then calls
 * newCall() to derive a per-call client from the shared AIHttpClient, and runs the call either
 * asynchronously with a callback or on the calling thread. In the callback paths, network
 * IOExceptions are mapped by handleIOException() to numeric codes from 12001 to 12008.
 */
package com.vivo.aisdk.http.builder;

import android.text.TextUtils;

import com.vivo.aisdk.base.AISdkCallback;
import com.vivo.aisdk.exception.AISdkInnerException;
import com.vivo.aisdk.exception.IllegalUseException;
import com.vivo.aisdk.exception.ServerErrorException;
import com.vivo.aisdk.http.AIHttpClient;
import com.vivo.aisdk.http.interceptor.CommonInterceptor;
import com.vivo.aisdk.http.interceptor.LogInterceptor;
import com.vivo.aisdk.http.tag.TagInterceptor;
import com.vivo.aisdk.http.convert.ConvertCallback;
import com.vivo.aisdk.http.convert.IConverter;
import com.vivo.aisdk.support.LogUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * T is the concrete subclass type; each setter casts this to T so chained calls keep the
 * subclass's own setters available, which holds only when a subclass passes itself as T, as the
 * builders here do.
 */
public abstract class BaseRequestBuilder<T extends BaseRequestBuilder> {

    protected static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8"); // 文本格式类型

    protected static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8"); // JSON格式类型

    protected String mUrl;

    protected Map<String, String> mParams;

    protected Map<String, String> mHeaders;

    /**
     * Set on the Request by subclasses and, when non-null, also makes newCall() add the
     * TagInterceptor.
     */
    protected Object mTag;

    private CookieJar mCookieJar;

    private LogInterceptor mLogInterceptor;

    /**
     * Read by the body-building subclasses, which may write a default into it during
     * doBuildRequest(); that default then stays for later builds.
     */
    protected MediaType mMediaType;

    protected String mContent;

    /**
     * Timeouts are in milliseconds; zero or negative keeps the shared client's value, see
     * newCall().
     */
    protected long mReadTimeout;

    protected long mWriteTimeout;

    protected long mConnectTimeout;

    /**
     * Called first by every run method, so a missing URL throws IllegalUseException on the
     * caller's thread before any client or call is created, and subclasses can rely on mUrl being
     * non-null.
     */
    private Request buildRequest() {
        if (mUrl == null) {
            throw new IllegalUseException("should invoke url(@NotNull) before buildRequest()");
        }
        return doBuildRequest();
    }

    protected abstract Request doBuildRequest();


    public T url(String url) {
        mUrl = url;
        return (T) this;
    }

    public T params(Map<String, String> params) {
        mParams = params;
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        mHeaders = headers;
        return (T) this;
    }

    public T tag(Object tag) {
        mTag = tag;
        return (T) this;
    }

    public T readTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
        return (T) this;
    }


    public T writeTimeout(long writeTimeout) {
        mWriteTimeout = writeTimeout;
        return (T) this;
    }

    public T connectTimeout(long connectTimeout) {
        mConnectTimeout = connectTimeout;
        return (T) this;
    }

    public T cookieJar(CookieJar cookieJar) {
        mCookieJar = cookieJar;
        return (T) this;
    }

    /**
     * Each call replaces the previous log interceptor, so only the last tag is used.
     */
    public T addLogTAG(String tag) {
        mLogInterceptor = new LogInterceptor(tag);
        return (T) this;
    }

    protected Call newCall(Request request) {
        OkHttpClient baseHttpClient = AIHttpClient.getInstance().getOkHttpClient();
        // newBuilder() starts from the shared client's configuration and interceptors, and
        // building it yields a separate client, so the overrides below leave the shared client
        // unchanged.
        OkHttpClient.Builder resultBuilder = baseHttpClient.newBuilder();

        // timeouts below 10 seconds are raised to 10 seconds
        long connectTimeout = mConnectTimeout;
        // Example: 3000 becomes 10000, 15000 stays 15000, and 0 skips the override entirely; read
        // and write timeouts below follow the same rule.
        if (connectTimeout > 0) {
            if (connectTimeout < 10 * 1000) connectTimeout = 10 * 1000;
            resultBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }

        long readTimeout = mReadTimeout;
        if (readTimeout > 0) {
            if (readTimeout < 10 * 1000) readTimeout = 10 * 1000;
            resultBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }

        long writeTimeout = mWriteTimeout;
        if (writeTimeout > 0) {
            if (writeTimeout < 10 * 1000) writeTimeout = 10 * 1000;
            resultBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        }


        // Application interceptors run in the order added, after any the shared client already
        // has: log first, then the common one, then the tag one.
        if (mLogInterceptor != null) {
            resultBuilder.addInterceptor(mLogInterceptor);
        }


        if (mCookieJar != null) {
            resultBuilder.cookieJar(mCookieJar);
        }

        resultBuilder.addInterceptor(CommonInterceptor.getInstance());

        if (mTag != null) {
            resultBuilder.addInterceptor(TagInterceptor.getInstance());
        }
        // 关闭失败重连机制
        resultBuilder.retryOnConnectionFailure(false);
        OkHttpClient resultClient = resultBuilder.build();
        return resultClient.newCall(request);
    }

    /**
     * The callback may be null, in which case results are dropped. On success the Response goes to
     * onSuccess as is; this method neither reads nor closes it. Both callbacks run on OkHttp's
     * dispatcher thread, not the caller's.
     */
    public void enqueue(final AISdkCallback<Response> callback) {
        Call call = newCall(buildRequest());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e("Http error：" + e);
                ServerErrorException se = BaseRequestBuilder.this.handleIOException(e);
                if (callback != null) {
                    if (se == null) {
                        callback.onError(12001, "http error onFailed, " + e.getMessage());
                    } else {
                        callback.onError(se.getCode(), se.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    /**
     * convertCallback and its getCallback() are dereferenced without a null check, so both must be
     * non-null; on success, all handling of the Response is left to parseNetworkResponse.
     */
    public <P> void enqueue(final ConvertCallback<P> convertCallback) {
        Call call = newCall(buildRequest());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e("Http error: " + e);
                ServerErrorException se = BaseRequestBuilder.this.handleIOException(e);
                if (se == null) {
                    convertCallback.getCallback().onError(12001
                            , "http error onFailed");
                } else {
                    convertCallback.getCallback().onError(se.getCode(), se.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                convertCallback.parseNetworkResponse(response);
            }
        });
    }

    /**
     * Blocks the calling thread. An IOException is only logged and null is returned, so callers
     * must check for null and close any Response they get.
     */
    public Response execute() {
        Call call = newCall(buildRequest());
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            LogUtils.e("http call execute error:  " + e);
        }
        return response;
    }

    /**
     * Unlike execute(), an IOException from the call propagates, and the raw Response goes
     * straight to the converter, which is left to read and close it.
     */
    public <P> P execute(IConverter<P> converter) throws IOException, ServerErrorException, AISdkInnerException {
        Call call = newCall(buildRequest());
        Response response = call.execute();
        return converter.convert(response);
    }

    /**
     * Prefers the cause's message when it is non-empty, else the exception's own. Example: an
     * UnknownHostException caused by a TimeoutException gives code 12002 with "dns timeout, " plus
     * the cause's message; a null e gives 12001.
     */
    private ServerErrorException handleIOException(IOException e) {
        ServerErrorException convertErrorVar = null;
        if (e != null) {
            Throwable throwable = e.getCause();
            String message;
            if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                message = throwable.getMessage();
            } else {
                message = e.getMessage();
            }
            LogUtils.e("http error onfailed, message:  " + message);
            if (e instanceof UnknownHostException) {
                if (throwable instanceof TimeoutException) {
                    convertErrorVar =
                            new ServerErrorException(12002,
                                    "dns timeout, " + message);
                } else {
                    convertErrorVar =
                            new ServerErrorException(12003,
                                    "dns error, " + message);
                }
            } else if (e instanceof ProtocolException) {
                convertErrorVar =
                        new ServerErrorException(12004,
                                "ProtocolException, " + message);
            } else if (e instanceof SSLException) {
                convertErrorVar =
                        new ServerErrorException(12005,
                                "SSLException," + message);
            } else if (e instanceof ConnectException) {
                convertErrorVar =
                        new ServerErrorException(12006,
                                "ConnectException, " + message);
            } else if (e instanceof SocketTimeoutException) {
                convertErrorVar =
                        new ServerErrorException(12008,
                                "SocketTimeoutException, " + message);
            } else if (e instanceof SocketException) {
                // ConnectException is a subclass of SocketException, so it must stay tested above
                // this branch; otherwise a refused connection would get 12007 instead of 12006.
                convertErrorVar =
                        new ServerErrorException(12007,
                                "SocketException, " + message);
            } else {
                convertErrorVar =
                        new ServerErrorException(12001
                                , "http error onFailed, " + message);
            }
        } else {
            convertErrorVar =
                    new ServerErrorException(12001,
                            "http error onFailed");
        }
        return convertErrorVar;
    }
}
