/*
 * Checks the HTTP request builders over real sockets. One test posts a JSON body with a custom
 * header to a MockWebServer, then checks both what the server recorded and the body handed back
 * through a ConvertCallback. The other aims a GET at a local port with nothing listening and
 * expects error code 12006. Both wait on a CountDownLatch because enqueue completes on another
 * thread.
 */
package com.vivo.aisdk.http;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.aisdk.base.AISdkCallback;
import com.vivo.aisdk.http.builder.GetRequestBuilder;
import com.vivo.aisdk.http.builder.PostStringRequestBuilder;
import com.vivo.aisdk.http.convert.ConvertCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestBuilderTest {

    @Test
    public void postedJsonReachesServerAndAnswerComesBackThroughConverter() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The response is queued before start so that the first request the server receives
            // gets it.
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            server.start();
            final String[] converted = new String[1];
            final CountDownLatch done = new CountDownLatch(1);
            new PostStringRequestBuilder().url(server.url("/ability").toString())
                    .headers(Collections.singletonMap("X-App", "pem"))
                    .jsonString("{\"q\":2}")
                    .enqueue(new ConvertCallback<String>() {
                        @Override
                        public AISdkCallback<String> getCallback() {
                            return new AISdkCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    converted[0] = result;
                                    done.countDown();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    done.countDown();
                                }
                            };
                        }

                        @Override
                        public void parseNetworkResponse(Response response) throws IOException {
                            getCallback().onSuccess(response.body().string());
                        }
                    });
            // await returns false on timeout, turning a hung request into a failure; onError also
            // counts down, so an error shows up as a null converted value.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals("{\"ok\":1}", converted[0]);
            // The request has already arrived by now, so takeRequest returns it without waiting.
            RecordedRequest recorded = server.takeRequest();
            assertEquals("POST", recorded.getMethod());
            assertEquals("pem", recorded.getHeader("X-App"));
            // startsWith lets a charset follow the media type, e.g. application/json;
            // charset=utf-8.
            assertTrue(recorded.getHeader("Content-Type").startsWith("application/json"));
            assertEquals("{\"q\":2}", recorded.getBody().readUtf8());
        }
    }

    @Test
    public void refusedConnectionIsReportedAsConnectError() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port
        // with no listener, so the later connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final int[] code = {0};
        final CountDownLatch done = new CountDownLatch(1);
        new GetRequestBuilder().url("http://127.0.0.1:" + port + "/").enqueue(new AISdkCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                done.countDown();
            }

            @Override
            public void onError(int errorCode, String msg) {
                code[0] = errorCode;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(12006, code[0]);
    }
}
