/*
 * Stores the chosen camera id in private SharedPreferences and reads it back, falling back to the
 * first front-facing camera.
 */
package com.pelronor.hybird.module.mdyaansociety.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * 保存所选摄像头；未选过时用前置摄像头(没有则用 0 号)
 */
public class CameraSetting {
    private static final String PREFS = "society_camera";
    private static final String KEY_CAMERA_ID = "camera_id";

    public static int getCameraId(Context context) {
        // While nothing is stored, the default is computed again on every read and is not written
        // back.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CAMERA_ID, frontCameraId());
    }

    public static void setCameraId(Context context, int cameraId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_CAMERA_ID, cameraId).apply();
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front camera, or no camera at all, 0 is returned.
        return 0;
    }
}
