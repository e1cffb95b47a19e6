/*
 * Logger contract: write a record, upload everything asynchronously, then release.
 */
package com.evrefen.android.logan.java.api;

import com.evrefen.android.logan.java.callback.UploadCallback;

public interface RzLogan {

    void log(String record);

    void uploadAllAsync(UploadCallback callback);

    void release();

}
