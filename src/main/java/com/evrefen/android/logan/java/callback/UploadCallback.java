/*
 * Receives the integer outcome of an asynchronous upload of all logs.
 */
package com.evrefen.android.logan.java.callback;

public interface UploadCallback {

    void resultCallback(int result);
}
