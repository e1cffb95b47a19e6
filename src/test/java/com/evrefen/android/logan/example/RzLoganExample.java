/*
 * The example builds a config from system properties and has the factory create the logger. It
 * logs every line of the records file, starts one upload and waits up to 60 s for its code. It
 * then releases the logger and deletes the logger's directory.
 */
package com.evrefen.android.logan.example;

import com.evrefen.android.logan.java.api.LoganException;
import com.evrefen.android.logan.java.api.RzLogan;
import com.evrefen.android.logan.java.api.RzLoganConfig;
import com.evrefen.android.logan.java.impl.RzLoganFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with RzLogan, run on Robolectric: logs each line of -Dlogan.records, uploads
 * them to -Dlogan.upload and prints the upload's result code. Start it with -Dtest=RzLoganExample.
 */
@RunWith(RobolectricTestRunner.class)
public class RzLoganExample {

    @Test
    public void run() throws Exception {
        // A fresh random directory for each run keeps files left by earlier runs out of this
        // upload.
        File dir = new File("/data/user/0/com.evrefen.android.logan.example/files/logan-" + UUID.randomUUID());
        RzLoganConfig config = new RzLoganConfig.Builder()
                .setFileDir(dir.getPath())
                .setUploadAddress(System.getProperty("logan.upload", "http://logs.example.test:8080/logan"))
                .setEncrypt(Boolean.getBoolean("logan.encrypt"))
                .build();
        RzLogan logan;
        try {
            logan = RzLoganFactory.createRzLoganInstance(RuntimeEnvironment.getApplication(), config);
        } catch (IllegalArgumentException e) {
            // The factory reports a refused config as an IllegalArgumentException whose cause is a
            // LoganException carrying the error code.
            LoganException cause = (LoganException) e.getCause();
            System.out.println("refused: " + cause.getErrorCode() + " " + cause.getMessage());
            return;
        }
        for (String record : Files.readAllLines(Paths.get(System.getProperty("logan.records", "records.txt")))) {
            logan.log(record);
        }
        LinkedBlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        logan.uploadAllAsync(result::add);
        // poll gives null if no result arrives within 60 s, so "upload result: null" means the
        // upload timed out.
        System.out.println("upload result: " + result.poll(60, TimeUnit.SECONDS));
        // The logger is released before its files are deleted, so it is no longer writing to them.
        logan.release();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }
}
