/*
 * Callback interface with one method that takes no arguments.
 */
package com.pelronor.hybird.md.engine.bridge;

/**
 * 权限已全部授予
 */
public interface IPermission {
    void onPermissionGranted();
}
