/*
 * Negative integer error codes. Native_Error holds codes from -1001 down to -10001. The top-level
 * -5001 to -5008 group includes the values that OkHttpUtils.handleHttpException returns when an
 * upload throws.
 */
package com.evrefen.android.logan.java.api;

public interface ErrorCode {

    interface Native_Error {

        int  NO_NATIVE_INITIAL      = -10001;
        int  UPLOAD_NO_FILE         = -1001;
        int  NATIVE_RELEASED        = -1004;
        int  LOG_LENGTH_TOO_LONG    = -1005;
        int  UPLOAD_OVERTIME        = -3002;
        int  IN_UPLOADING           = -4000;

    }
    int ERR_NOT_INITIALIZED     = -5001;
    int ERR_INVALID_ARGUMENT    = -5002;
    int DNS_RESOLVE_FAIL        = -5003;
    int CONNECT_TIMEOUT         = -5004;
    int SSL_VERIFICATION_FAILED = -5005;
    int RECEIVE_TIMEOUT         = -5006;
    int SEND_TIMEOUT            = -5007;
    int CODE_ERROR              = -5008;



}
