/*
 * Holds one process-wide ErrorCallback.
 */
package com.pelronor;

public class ErrorHandlerRegistry {
    private static volatile ErrorCallback handler;

    /**
     * 注册自定义异常回调
     */
    public static void setHandler(ErrorCallback callback) {
        // Double-checked locking keeps the first non-null callback and ignores later calls;
        // passing null leaves the handler unset.
        if (handler == null) {
            synchronized (ErrorHandlerRegistry.class) {
                if (handler == null) {
                    handler = callback;
                }
            }
        }
    }

    public static ErrorCallback getHandler() {
        return handler;
    }
}
