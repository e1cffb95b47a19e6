/*
 * Static wrappers pair each message with a level constant and pass it to Log, whose body is empty.
 * As a result, every call does nothing, and isDebug and TAG are never read.
 */
package com.evrefen.android.logan.java.utils;

public class LogUtil {

    private static final boolean isDebug = false;
    private static final String TAG = "logan-android";

    /**
     * Level codes start at 0x11. Of these, the wrappers only ever pass D, I, W and E.
     */
    public static final int V = 0x11;
    public static final int D = 0x12;
    public static final int I = 0x13;
    public static final int W = 0x14;
    public static final int E = 0x15;
    public static final int A = 0x16;
    public static final int JSON = 0x17;

    public LogUtil() {
    }



    public static void d(String tag, String msg) {
        Log(D, tag, msg);
    }
    public static void i(String tag, String msg) {
        Log(I, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log(W, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log(E, tag, msg);
    }

    // logging is disabled in this build
    private static void Log(int type, String tag, String msg) {
    }


}
