/*
 * Every test gets a fresh MockWebServer and, because JUnit makes a new instance for each test, its
 * own random directory. config fixes the device id as device-1 and points uploads at the server.
 * upload turns uploadAllAsync into a blocking call through the shared results queue, and
 * storedLines reads the stored records back. tearDown deletes whatever files a test left behind.
 */
package com.evrefen.android.logan.java.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrefen.android.logan.java.api.RzLogan;
import com.evrefen.android.logan.java.api.RzLoganConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Logging, encryption, uploads and release, through the factory as an app calls it, or RzLoganImp
 * for short intervals. */
@RunWith(RobolectricTestRunner.class)
public class RzLoganImpTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final File dir = new File("/data/user/0/com.evrefen.android.logan/files/logan-" + UUID.randomUUID());

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        File[] files = dir.listFiles();
        // listFiles gives null when the directory was never created, so that case is treated as an
        // empty directory.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        dir.delete();
    }

    private RzLoganConfig.Builder config() {
        // A fixed device id makes both the upload path and the encryption key known in advance.
        return new RzLoganConfig.Builder().setFileDir(dir.getPath()).setDeviceId("device-1")
                .setUploadAddress("http://logs.example.test:" + server.getPort() + "/logan");
    }

    private RzLogan create(RzLoganConfig.Builder builder) {
        return RzLoganFactory.createRzLoganInstance(RuntimeEnvironment.getApplication(), builder.build());
    }

    private int upload(RzLogan logan) throws InterruptedException {
        logan.uploadAllAsync(results::add);
        // If no result comes within 20 s, poll gives null and unboxing it to int throws, which
        // fails the test.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private String[] storedLines() throws Exception {
        File[] files = dir.listFiles();
        // The files are sorted by name so that their contents are joined in a fixed order.
        Arrays.sort(files);
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // split drops the trailing empty string, so "kept\n" gives {"kept"}.
        return text.toString().split("\n");
    }

    @Test
    public void uploadAllSendsEveryRecordAndDeletesTheFiles() throws Exception {
        server.enqueue(new MockResponse());
        RzLogan logan = create(config());
        logan.log("first");
        logan.log("second");
        logan.log("third");
        assertEquals(0, upload(logan));
        RecordedRequest request = server.takeRequest();
        // The device id is sent as the deviceId query parameter of the upload address.
        assertEquals("/logan?deviceId=device-1", request.getPath());
        assertEquals("first\nsecond\nthird\n", request.getBody().readUtf8());
        // deleteAfterUpload is on by default, so the uploaded file is gone.
        assertEquals(0, dir.listFiles().length);
        // With no files left, a second upload reports -1001 and sends no request.
        assertEquals(-1001, upload(logan));
        logan.release();
    }

    @Test
    public void filesStayWithoutDeleteAfterUploadOrAfterAFailedUpload() throws Exception {
        server.enqueue(new MockResponse());
        RzLogan keeping = create(config().setDeleteAfterUpload(false));
        keeping.log("kept");
        assertEquals(0, upload(keeping));
        assertArrayEquals(new String[]{"kept"}, storedLines());
        keeping.release();

        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        // This second logger works on the same directory and finds the file kept from above. All
        // three tries get 500, so the upload reports 500 and the file stays.
        RzLogan failing = create(config());
        assertEquals(500, upload(failing));
        assertArrayEquals(new String[]{"kept"}, storedLines());
        failing.release();
    }

    @Test
    public void recordsRollOverAtFileMaxSizeAndTooLongOnesAreDropped() throws Exception {
        RzLogan logan = create(config().setFileMaxSize(1024));
        char[] big = new char[1025];
        Arrays.fill(big, 'x');
        // 1025 chars are more than the 1024-byte file limit, so the record is dropped and no file
        // is created.
        logan.log(new String(big));
        assertEquals(0, dir.listFiles().length);
        StringBuilder expected = new StringBuilder();
        // Each record is 399 chars plus a newline, 400 bytes. Two fit in 1024 bytes (800), but a
        // third would make 1200, so the five records fill files of 2, 2 and 1, which is three
        // files and three upload requests.
        char[] line = new char[399];
        for (int i = 0; i < 5; i++) {
            Arrays.fill(line, (char) ('a' + i));
            logan.log(new String(line));
            expected.append(line).append('\n');
        }
        File[] files = dir.listFiles();
        assertEquals(3, files.length);
        for (File file : files) {
            assertTrue(file.length() <= 1024);
        }
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        assertEquals(0, upload(logan));
        StringBuilder received = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            received.append(server.takeRequest().getBody().readUtf8());
        }
        assertEquals(expected.toString(), received.toString());
        logan.release();
    }

    @Test
    public void encryptedLinesDecryptWithTheDeviceIdsMd5() throws Exception {
        RzLogan logan = create(config().setEncrypt(true));
        logan.log("secret one");
        logan.log("secret two");
        String[] lines = storedLines();
        assertEquals(2, lines.length);
        // The key is the 16-byte MD5 of the device id. Each stored line is Base64 of a 16-byte IV
        // followed by the AES-CBC ciphertext.
        byte[] key = MessageDigest.getInstance("MD5").digest("device-1".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 2; i++) {
            byte[] data = Base64.getDecoder().decode(lines[i]);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            assertEquals(i == 0 ? "secret one" : "secret two",
                    new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
        }
        logan.release();
    }

    @Test
    public void aSecondUploadWhileOneRunsIsRefused() throws Exception {
        // The 500 ms delay keeps the first upload running while the second one is started.
        server.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS));
        RzLogan logan = create(config());
        logan.log("record");
        logan.uploadAllAsync(results::add);
        // The refused second upload reports -4000 at once, ahead of the first upload, which
        // reports 0 after the delay.
        assertEquals(-4000, upload(logan));
        assertEquals(0, (int) results.poll(20, TimeUnit.SECONDS));
        logan.release();
    }

    @Test
    public void aRoundThatOutlastsTheIntervalStops() throws Exception {
        server.enqueue(new MockResponse().setHeadersDelay(1500, TimeUnit.MILLISECONDS));
        // The logger is built directly because the factory refuses an interval below 60000 ms.
        RzLogan logan = new RzLoganImp(RuntimeEnvironment.getApplication(),
                config().setUpload(false).setUploadInternal(1000).setFileMaxSize(1024).build());
        // Each record is 801 bytes, and two do not fit in 1024, so there are two files. The first
        // file's answer takes 1500 ms, longer than the 1000 ms interval, so the round stops with
        // -3002 after one request and leaves one file.
        logan.log(new String(new char[800]).replace('\0', 'a'));
        logan.log(new String(new char[800]).replace('\0', 'b'));
        assertEquals(-3002, upload(logan));
        assertEquals(1, server.getRequestCount());
        assertEquals(1, dir.listFiles().length);
        logan.release();
    }

    @Test
    public void periodicUploadSendsRecordsByItself() throws Exception {
        server.enqueue(new MockResponse());
        RzLogan logan = new RzLoganImp(RuntimeEnvironment.getApplication(),
                config().setUploadInternal(300).build());
        logan.log("periodic");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("periodic\n", request.getBody().readUtf8());
        // Deletion follows the response, so the test waits up to 250 × 20 ms = 5 s for the
        // directory to empty.
        for (int i = 0; i < 250 && dir.listFiles().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, dir.listFiles().length);
        logan.release();
    }

    @Test
    public void releaseEndsLoggingAndTheRunningRound() throws Exception {
        server.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS));
        RzLogan logan = create(config());
        logan.log("before");
        logan.uploadAllAsync(results::add);
        // Waiting for the request to arrive makes release happen while the round is still running.
        server.takeRequest(10, TimeUnit.SECONDS);
        logan.release();
        // A round ended by release reports no result, so nothing arrives within 2 s.
        assertNull(results.poll(2, TimeUnit.SECONDS));
        logan.log("after");
        // A log call after release writes no file.
        assertEquals(0, dir.listFiles().length);
    }
}
