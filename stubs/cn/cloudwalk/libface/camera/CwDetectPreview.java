/*
 * Stand-in of the face liveness SDK's camera preview (cn.cloudwalk, not served): a view that opens the camera
 * whose id it is given, shows its preview and hands each preview frame (NV21) on.
 */
package cn.cloudwalk.libface.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

public class CwDetectPreview extends SurfaceView implements Camera.PreviewCallback {
    public interface CWPreviewCallback {
        void onCWPreviewFrame(byte[] data, int width, int height, int rotation, int format, int mirror);
    }

    private Camera mCamera;
    private int mCaremaId;
    private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean mPreviewing;
    private CWPreviewCallback mPreviewCallback;
    private Delegate mDelegate;

    public CwDetectPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCWPreviewCallback(CWPreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    /** 1 is the front camera, 0 the back one. */
    public void setCaremaId(int caremaId) {
        mCaremaId = caremaId;
    }

    /** Opens the camera and starts its preview; a camera that cannot be opened is reported to the delegate. */
    public void cwStartCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCaremaId);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException | IOException e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mDelegate != null) {
                mDelegate.onOpenCameraError();
            }
            return;
        }
        showCameraPreview();
    }

    public void cwStopCamera() {
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean getPreviewing() {
        return mPreviewing;
    }

    public void stopCameraPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    public void showCameraPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CWPreviewCallback callback = mPreviewCallback;
        if (callback == null || !mPreviewing) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        boolean front = mCaremaId == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A camera's frames lie sideways on a phone held upright.
        int rotation = mScreenOrientation == Configuration.ORIENTATION_PORTRAIT ? (front ? 270 : 90) : 0;
        callback.onCWPreviewFrame(data, size.width, size.height, rotation, ImageFormat.NV21, front ? 1 : 0);
    }
}
