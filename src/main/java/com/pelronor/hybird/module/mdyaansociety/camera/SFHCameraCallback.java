/*
 * Owns a legacy Camera tied to a SurfaceHolder. The constructor opens the saved camera and
 * registers for surface events, but the preview only starts once the surface exists. When the
 * surface is destroyed the camera is released, and when it is created again the camera is reopened
 * with the same id. switchCamera cycles through the ids. The chosen preview size is kept in static
 * fields and the open id in Consts, where other code can read them.
 */
package com.pelronor.hybird.module.mdyaansociety.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.pelronor.hybird.module.mdyaansociety.ui.Consts;

import java.io.IOException;

/**
 * 打开 CameraSetting 选定的摄像头，NV21 预览帧交给回调；预览显示在 SurfaceHolder 上，Surface 销毁时释放摄像头
 */
public class SFHCameraCallback implements SurfaceHolder.Callback {
    //预览帧尺寸
    public static int sPreviewWidth = 640;
    /**
     * Static and overwritten by each openCamera, so every instance shares the last chosen size.
     */
    public static int sPreViewHeight = 480;

    private final SurfaceHolder mHolder;
    private final Context mContext;
    private Camera.PreviewCallback mPreviewCallback;
    private Camera mCamera;
    private int mCameraId;
    private boolean mSurfaceReady;

    public SFHCameraCallback(SurfaceHolder holder, Context context, Camera.PreviewCallback previewCallback) {
        mHolder = holder;
        mContext = context;
        mPreviewCallback = previewCallback;
        holder.addCallback(this);
        openCamera(CameraSetting.getCameraId(context));
    }

    private void openCamera(int cameraId) {
        mCamera = Camera.open(cameraId);
        mCameraId = cameraId;
        Consts.mOpenCameraId = cameraId;
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Picks the size whose pixel area is closest to 640×480. For example, 352×288 (a
            // difference of 205,824) beats 1280×720 (a difference of 614,400). On a tie the
            // earlier size is kept.
            if (best == null || Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
                best = size;
            }
        }
        if (best != null) {
            sPreviewWidth = best.width;
            sPreViewHeight = best.height;
        }
        // If no sizes were listed, the previous static values are applied.
        parameters.setPreviewSize(sPreviewWidth, sPreViewHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // A front camera's preview is mirrored, so its display rotation is inverted; for example,
        // 270 becomes 90.
        mCamera.setDisplayOrientation(isFront() ? (360 - getImageRotation()) % 360 : getImageRotation());
        mCamera.setPreviewCallback(mPreviewCallback);
        // When the camera is reopened after a switch while the surface is live, the preview
        // restarts here; otherwise surfaceCreated starts it.
        if (mSurfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean isFront() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 预览帧需顺时针旋转的角度，旋转后人脸为正
     */
    public int getImageRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // The display rotation is 0 to 3 quarter turns. A front camera with orientation 270 on a
        // display turned 90 gives (270+90)%360 = 0, and a back camera with orientation 90 also
        // gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 换到下一个摄像头，返回其 id
     */
    public int switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 1) {
            releaseCamera();
            // Ids wrap around, so with two cameras id 1 goes back to 0. With one camera nothing
            // changes and the same id is returned.
            openCamera((mCameraId + 1) % count);
        }
        return mCameraId;
    }

    public void setmPreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
        if (mCamera != null) {
            mCamera.setPreviewCallback(previewCallback);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera == null) {
            // The camera was released in surfaceDestroyed. openCamera starts the preview itself
            // because mSurfaceReady is already set.
            openCamera(mCameraId);
        } else {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }
}
