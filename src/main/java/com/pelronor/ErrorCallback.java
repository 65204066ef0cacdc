/*
 * Callback that receives exceptions passed to a registered error handler.
 */
package com.pelronor;

/**
 * 处理异常
 */
public interface ErrorCallback {
    void onError(Exception e);
}
