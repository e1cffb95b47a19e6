/*
 * These tests check RzLoganConfig.Builder and RzLoganFactory.createRzLoganInstance under
 * Robolectric. They cover the builder's defaults and the refusal of bad arguments with code -5002.
 * They also check that a valid config gives a native RzLoganImp with a device id filled in, and
 * that a missing upload address turns uploading off. Each instance uses its own random directory
 * under the app's files path.
 */
package com.evrefen.android.logan.java.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evrefen.android.logan.java.api.LoganException;
import com.evrefen.android.logan.java.api.RzLogan;
import com.evrefen.android.logan.java.api.RzLoganConfig;
import com.evrefen.android.logan.java.utils.AndroidUniqueIdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RzLoganFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String dir = "/data/user/0/com.evrefen.android.logan/files/logan-" + UUID.randomUUID();

    /**
     * This config is one the factory accepts. Each refused case below changes one setting of it,
     * so that one change is what gets it refused.
     */
    private RzLoganConfig.Builder valid() {
        return new RzLoganConfig.Builder().setFileDir(dir).setUploadAddress("https://logs.example.test/logan");
    }

    @Test
    public void builderGivesDefaultsAndBuildCopiesThem() {
        RzLoganConfig.Builder builder = new RzLoganConfig.Builder();
        RzLoganConfig config = builder.build();
        // The builder is changed after build, so the asserts show that the config kept the values
        // it had when it was built.
        builder.setEncrypt(true).setFileDir(dir);
        assertFalse(config.isEncrypt());
        assertTrue(config.isUpload());
        assertTrue(config.isDeleteAfterUpload());
        // The default interval, 60000 ms, is also the smallest one the factory accepts.
        assertEquals(60000, config.getUploadInternal());
        assertEquals("", config.getUploadAddress());
        assertEquals("", config.getFileDir());
        assertEquals(5242880, config.getFileMaxSize());
        assertEquals("", config.getDeviceId());
    }

    @Test
    public void invalidArgumentsAreRejectedWithMinus5002() {
        // Each limit is tested one step outside its range. Sizes 1023 and 5242881 and intervals
        // 59999 and 86400001 are refused, while 1024 and 86400000 pass in the valid-config test.
        // An empty dir, a /sdcard dir, a loopback address and an address with a query are refused
        // too.
        RzLoganConfig[] configs = {
                null,
                valid().setFileDir("").build(),
                valid().setFileDir("/sdcard/logan").build(),
                valid().setUploadAddress("http://127.0.0.1/logan").build(),
                valid().setUploadAddress("https://logs.example.test/logan?x=1").build(),
                valid().setFileMaxSize(1023).build(),
                valid().setFileMaxSize(5242881).build(),
                valid().setUploadInternal(59999).build(),
                valid().setUploadInternal(86400001).build(),
        };
        // A null context is refused even when the config is valid.
        assertRejected(null, valid().build());
        for (RzLoganConfig config : configs) {
            assertRejected(context, config);
        }
    }

    private void assertRejected(Context context, RzLoganConfig config) {
        try {
            RzLoganFactory.createRzLoganInstance(context, config);
            fail("accepted " + config);
        } catch (IllegalArgumentException e) {
            // The error code travels in the LoganException that is the cause of the
            // IllegalArgumentException.
            assertEquals(-5002, ((LoganException) e.getCause()).getErrorCode());
        }
    }

    @Test
    public void validConfigGivesANativeLoggerWithTheDeviceId() {
        RzLoganConfig config = valid().setFileMaxSize(1024).setUploadInternal(86400000).build();
        RzLogan logan = RzLoganFactory.createRzLoganInstance(context, config);
        assertTrue(logan instanceof RzLoganImp);
        // ptr is the handle of the native logger, so a nonzero value shows that the native logger
        // was created.
        assertTrue(((RzLoganImp) logan).ptr != 0);
        assertTrue(new File(dir).isDirectory());
        // The config had no device id, so the factory wrote one into this same config object, and
        // it matches what AndroidUniqueIdUtils returns.
        assertFalse(config.getDeviceId().isEmpty());
        assertEquals(config.getDeviceId(), AndroidUniqueIdUtils.getDeviceUniqueId(context));
        logan.release();
        new File(dir).delete();
    }

    @Test
    public void missingUploadAddressTurnsUploadOff() {
        for (String address : new String[]{null, ""}) {
            RzLoganConfig config = valid().setUploadAddress(address).build();
            RzLogan logan = RzLoganFactory.createRzLoganInstance(context, config);
            // For both a null and an empty address, the factory turns isUpload off on the caller's
            // own config object.
            assertFalse(config.isUpload());
            logan.release();
        }
        // Both loggers shared dir, so the directory is removed once, after the loop.
        new File(dir).delete();
    }
}
