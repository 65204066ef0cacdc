/*
 * Pending listeners wait in a static SparseArray keyed by a request code that rises from 0x300
 * with each system request. The hosting activity must pass results to onRequestPermissionsResult,
 * which removes the listener and calls exactly one of its two methods.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请：已授予的直接回调，其余交给系统申请，结果经 onRequestPermissionsResult 回来
 */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    private static final SparseArray<OnPermissionListener> listeners = new SparseArray<>();
    /**
     * Each system request gets its own code, so overlapping requests do not overwrite each other's
     * listeners.
     */
    private static int nextRequestCode = 0x300;

    public static void requestPermissions(Activity activity, String[] permissions, OnPermissionListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // This also holds for an empty permissions array: the listener is granted at once without
        // asking.
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        listeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionListener listener = listeners.get(requestCode);
        // Codes not issued here, or already answered, are ignored.
        if (listener == null) return;
        // Removed before calling out, so each request is answered once.
        listeners.remove(requestCode);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing result entry counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An empty result, as when the request is interrupted, counts as a denial with an empty
        // list.
        if (denied.isEmpty() && permissions.length > 0) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }
}
