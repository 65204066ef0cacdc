/*
 * Sends each message to logcat at info level under MDLogger plus tag, ignoring type and level.
 */
package com.pelronor;

import android.util.Log;

/**
 * 页面日志输出
 */
public class Logger {
    public static final String TAG = "MDLogger";

    public static void log(String tag, int type, String msg, int level) {
        Log.i(TAG + tag, msg);
    }
}
