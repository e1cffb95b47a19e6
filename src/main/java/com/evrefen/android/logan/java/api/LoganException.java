/*
 * Checked exception that carries an integer error code, such as an ErrorCode constant, and a
 * message. The message is kept in its own field, so getMessage and toString report that field and
 * nothing is passed up to Exception.
 */
package com.evrefen.android.logan.java.api;

import androidx.annotation.Nullable;

public class LoganException extends Exception {

    private int errorCode;
    private String message;

    public LoganException(int errorCode, String msg) {
        this.errorCode = errorCode;
        this.message = msg;
    }

    @Override
    public String toString() {
        return "LoganException{" +
                "errorCode=" + errorCode +
                ", message='" + message + '\'' +
                '}';
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public String getMessage() {
        return message;
    }

}
