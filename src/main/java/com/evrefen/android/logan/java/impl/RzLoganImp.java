/*
 * Bridges the logger API to a native library that is loaded when the class initializes. The
 * constructor fills in a device id if it is missing, then stores the handle from initNative in
 * ptr. log, uploadAllAsync and release pass that handle back to native code. Native error codes
 * are reported by printing a LoganException stack trace, never by throwing, so callers only learn
 * results through the upload callback. Once release runs, ptr is 0 and every later call returns
 * early.
 */
package com.evrefen.android.logan.java.impl;

import android.content.Context;
import android.text.TextUtils;

import com.evrefen.android.logan.java.api.ErrorCode;
import com.evrefen.android.logan.java.api.ErrorCode.Native_Error;
import com.evrefen.android.logan.java.api.LoganException;
import com.evrefen.android.logan.java.api.RzLogan;
import com.evrefen.android.logan.java.api.RzLoganConfig;
import com.evrefen.android.logan.java.callback.UploadCallback;
import com.evrefen.android.logan.java.utils.AndroidUniqueIdUtils;
import com.evrefen.android.logan.java.utils.LogUtil;

/**
 * Wraps a native logger handle. A ptr of 0 means not initialized or already released, and every
 * method checks it before calling native code.
 */
class RzLoganImp implements RzLogan {
    private static final String TAG = RzLoganImp.class.getSimpleName();

    protected long ptr = 0L;

    public RzLoganImp(Context context, RzLoganConfig rzLoganConfig) {
        LogUtil.e(TAG, " rzLoganConfig: " + rzLoganConfig);
        if (TextUtils.isEmpty(rzLoganConfig.getDeviceId())) {
            // The device id is written into the caller's config before initNative, so native code
            // receives it.
            rzLoganConfig.setDeviceId(AndroidUniqueIdUtils.getDeviceUniqueId(context));
        }
        // If native init returns 0, the object stays in the uninitialized state that every method
        // checks.
        ptr = initNative(rzLoganConfig);
        LogUtil.e(TAG, "initNative result: ptr " + ptr);
    }

    @Override
    public void release() {
        if (ptr == 0) {
            new LoganException(ErrorCode.ERR_NOT_INITIALIZED, "LoganSDK native not initialized").printStackTrace();
            return;
        }

        int releaseCode = releaseNative(ptr);
        if (releaseCode == Native_Error.NO_NATIVE_INITIAL) {
            new LoganException(ErrorCode.ERR_NOT_INITIALIZED, "LoganSDK native not initialized").printStackTrace();
        }
        // Cleared even when native release reports -10001, so later calls stop at the ptr check.
        ptr = 0L;
    }

    @Override
    public void log(String log) {
        if (ptr == 0) {
            new LoganException(ErrorCode.ERR_NOT_INITIALIZED, "LoganSDK native not initialized").printStackTrace();
            return;
        }

        // The native result is a long and is cast to int only to build the exception. Codes other
        // than the three checked below pass silently.
        long logCode = nativeLog(ptr, log);
        if (logCode == Native_Error.NO_NATIVE_INITIAL) {
            new LoganException(ErrorCode.ERR_NOT_INITIALIZED, "LoganSDK native not initialized").printStackTrace();
        } else if (logCode == Native_Error.LOG_LENGTH_TOO_LONG) {
            new LoganException((int) logCode, "log length cannot bigger than logFileMaxSize").printStackTrace();
        } else if (logCode == Native_Error.NATIVE_RELEASED) {
            new LoganException((int) logCode, "LoganSdk has released!").printStackTrace();
        }

    }

    @Override
    public void uploadAllAsync(UploadCallback callback) {
        if (ptr == 0) {
            new LoganException(ErrorCode.ERR_NOT_INITIALIZED, "LoganSDK native not initialized").printStackTrace();
            return;
        }

        // The lambda wraps the caller's callback. Native code invokes it with a result code
        // whenever the upload attempt finishes.
        nativeUploadAllAsync(ptr, (resultCode -> {

            if (resultCode == Native_Error.NATIVE_RELEASED) {
                // released SDK: the callback is not notified
                new LoganException(resultCode, "LoganSdk has released!").printStackTrace();
                return;
            } else if (resultCode == Native_Error.UPLOAD_NO_FILE) {
                new LoganException(resultCode, "LoganSdk has no file to upload!").printStackTrace();
            } else if (resultCode == Native_Error.IN_UPLOADING) {
                new LoganException(resultCode, "LoganSdk has in uploading, please call it later!").printStackTrace();
            } else if (resultCode == Native_Error.UPLOAD_OVERTIME) {
                new LoganException(resultCode, "LoganSdk upload overtime").printStackTrace();
            }

            // No-file, in-uploading, overtime, success and any other code except NATIVE_RELEASED
            // all reach the caller.
            callback.resultCallback(resultCode);
        }));

    }

    private native int releaseNative(long ptr);

    private native long initNative(RzLoganConfig rzLoganConfig);

    private native long nativeLog(long ptr, String log);

    private native void nativeUploadAllAsync(long ptr, UploadCallback callback);

    static {
        // The library loads once, when the class is initialized, so it is in place before any
        // native method can run.
        System.loadLibrary("logan-android-sdk");
    }
}
