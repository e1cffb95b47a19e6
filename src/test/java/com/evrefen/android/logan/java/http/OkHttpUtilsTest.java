/*
 * The tests check OkHttpUtils against a MockWebServer started fresh for each test, posting a
 * temporary file that holds one record. The async post reports either the body or a failure. The
 * sync post returns a status code after up to three tries.
 */
package com.evrefen.android.logan.java.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpUtils http = new OkHttpUtils();
    private File file;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start();
        url = "http://logs.example.test:" + server.getPort() + "/logan";
        file = File.createTempFile("logan", ".log");
        Files.write(file.toPath(), "record\n".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        file.delete();
    }

    @Test
    public void postFileAsyncReportsTheBodyOrTheStatus() throws Exception {
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The callback puts either outcome into one queue, so poll returns whichever came and the
        // casts below show which kind it was.
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                results.add(response);
            }

            @Override
            public void onFail(Exception e) {
                results.add(e);
            }
        };
        server.enqueue(new MockResponse().setBody("stored"));
        http.postFileAsync(url, file, callback);
        assertEquals("stored", results.poll(10, TimeUnit.SECONDS));
        // The request body is the file's bytes, unchanged.
        assertEquals("record\n", server.takeRequest().getBody().readUtf8());

        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        http.postFileAsync(url, file, callback);
        // A non-2xx answer comes back through onFail as a RuntimeException whose message is the
        // status code.
        RuntimeException failure = (RuntimeException) results.poll(10, TimeUnit.SECONDS);
        assertEquals("404", failure.getMessage());
    }

    @Test
    public void postFileSyncRetriesUpToThreeTimes() {
        server.enqueue(new MockResponse());
        assertEquals(0, http.postFileSync(url, file.getPath(), 100));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        // A 500 and then a 200 raise the request count from 1 to 3, counting the failed try and
        // its retry, and the result is still 0.
        assertEquals(0, http.postFileSync(url, file.getPath(), 100));
        assertEquals(3, server.getRequestCount());

        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        // Three 500s use up all three tries, which brings the count to 6, and the last status,
        // 500, is returned in place of 0.
        assertEquals(500, http.postFileSync(url, file.getPath(), 100));
        assertEquals(6, server.getRequestCount());
    }
}
