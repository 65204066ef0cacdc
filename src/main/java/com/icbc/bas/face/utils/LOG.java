/*
 * Wraps android.util.Log with a fixed tag and one process-wide threshold. Each method writes only
 * when its own level is at or above LOG_LEVEL. So the default DEBUG (3) lets everything through,
 * and NONE (8), above ERROR (6), silences all output.
 */
package com.icbc.bas.face.utils;

import android.util.Log;

/**
 * Logger.
 */

public class LOG {
    /**
     * No log.
     */
    public static final int NONE = 8;
    /**
     * Error log.
     */
    public static final int ERROR = 6;
    /**
     * Warn log.
     */
    public static final int WARN = 5;
    /**
     * Info log.
     */
    public static final int INFO = 4;
    /**
     * Debug log.
     */
    public static final int DEBUG = 3;
    /**
     * Shared by all callers and changed only through setLogLevel, which does no range check.
     */
    private static int LOG_LEVEL = DEBUG;
    private static final String tag = "F-BAS";

    /**
     * The confirmation is written through Log.d directly, so it appears even when the new level
     * hides debug output.
     */
    public static void setLogLevel(int level) {
        LOG_LEVEL = level;
        Log.d(tag, String.format("LogLevel: %d.", level));
    }

    public static void d(String msg){
        if(DEBUG >= LOG_LEVEL) {
            Log.d(tag,msg);
        }
    }
    public static void d(String msg, Throwable th) {
        if(DEBUG >= LOG_LEVEL) {
            Log.d(tag,msg,th);
        }
    }
    public static void i(String msg,Throwable th) {
        if(INFO >= LOG_LEVEL) {
            Log.i(tag,msg,th);
        }
    }
    public static void w(Throwable th) {
        if(WARN >= LOG_LEVEL) {
            Log.w(tag,th);
        }
    }

    public static void w(String msg,Throwable th) {
        if(WARN >= LOG_LEVEL) {
            Log.w(tag,msg,th);
        }
    }
    public static void e(String msg,Throwable th) {
        if(ERROR >= LOG_LEVEL) {
            Log.e(tag,msg,th);
        }
    }
    /**
     * The format is applied only after the level check passes, so filtered calls skip the
     * formatting. A call with a Throwable as its second argument resolves to the Throwable
     * overload instead.
     */
    public static void d(String format, Object... args) {
        if(DEBUG >= LOG_LEVEL) {
            String msg = String.format(format, args);
            Log.d(tag,msg);
        }
    }
    public static void i(String format, Object... args) {
        if(INFO >= LOG_LEVEL) {
            String msg = String.format(format, args);
            Log.i(tag,msg);
        }
    }
    public static void w(String format, Object... args) {
        if(WARN >= LOG_LEVEL) {
            String msg = String.format(format, args);
            Log.w(tag,msg);
        }
    }
    public static void e(String format, Object... args) {
        if(ERROR >= LOG_LEVEL) {
            String msg = String.format(format, args);
            Log.e(tag,msg);
        }
    }
}
