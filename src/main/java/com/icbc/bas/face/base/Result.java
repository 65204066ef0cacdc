/*
 * Carries the outcome of one liveness check, either the image and video paths of a success or an
 * error code, and delivers it back to the detection activity through a weak reference. Calling
 * success or fail forwards to the activity's finishCheck and then clears the reference, so later
 * calls on the same Result do nothing. The error-code constructor also makes sure the shared
 * error-message table is initialised before getErrorMessage reads it.
 */
package com.icbc.bas.face.base;

import android.os.Bundle;

import com.icbc.bas.face.acitivity.BASFaceBaseActivity;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.LOG;

import java.lang.ref.WeakReference;

/**
 * 活体检测结果，包含截图、录像路径或错误码，并负责将结果交回检测界面
 */
public class Result {

    /**
     * 返回数据
     */
    public static final String USER_RESULT_DATA = "user_result_data";

    /**
     * 截屏临时存储路径
     */
    public static final String BAS_RESULT_IMAGE_PATH = "result_image_path";

    /**
     * 录像数据
     */
    public static final String BAS_RESULT_VIDEO_DATA = "result_video_data";

    /**
     * 实体结果为成功
     */
    public static final String BAS_RESULT_SUCCESS = "bas_result_success";
    /**
     * 错误消息
     */
    public static final String BAS_RESULT_ERROR_MESSAGE = "bas_result_error_message";
    /**
     * 错误码
     */
    public static final String BAS_RESULT_ERROR_CODE = "bas_result_error_code";

    /**
     * Activity的引用，采用弱引用，防止内存泄露
     */
    private WeakReference<BASFaceBaseActivity> mActivityReference;

    /**
     * 截屏的输出路径
     */
    private String mImagePath;

    /**
     * 录像的输出路径
     */
    private String mVideoPath;

    /**
     * 错误码
     */
    private int mErrorCode;

    /**
     * Used for a successful capture; the error code stays 0.
     */
    public Result(WeakReference<BASFaceBaseActivity> reference, String imagePath, String videoPath) {
        mActivityReference = reference;
        mImagePath = imagePath;
        mVideoPath = videoPath;
    }

    public Result(WeakReference<BASFaceBaseActivity> reference, int errorCode) {
        mActivityReference = reference;
        mErrorCode = errorCode;

        // The message table is initialised only if it reports not being ready, using whatever
        // activity the reference holds at this moment, which may be null.
        if (!LiveCheckError.isInit()) {
            LiveCheckError.init(reference.get());
        }
    }

    /**
     * 得到截图路径
     *
     * @return 截图路径
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * 得到录像路径
     *
     * @return 录像路径
     */
    public String getVedioPath() {
        return mVideoPath;
    }

    /**
     * 获取错误消息
     *
     * @return 错误描述信息
     */
    public String getErrorMessage() {
        // The text comes from the shared table, which only the error-code constructor initialises.
        return LiveCheckError.getErrorMessage(mErrorCode);
    }

    /**
     * 获取当前的错误码
     *
     * @return 当前的错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 表示本次活体检测成功
     */
    public void success() {
        success(null);
    }

    /**
     * 表示本次活体检测成功
     *
     * @param data 需要返回给调用者的附加数据，可为null
     */
    public void success(Bundle data) {
        invokeFinishCheck(true, data);
    }

    /**
     * 表示本次活体检测失败
     */
    public void fail() {
        fail(null);
    }

    /**
     * 表示本次活体检测失败
     */
    public void fail(Bundle data) {
        invokeFinishCheck(false, data);
    }

    /**
     * 将根据结果返回至调用者
     *
     * @param success true: 活体检测成功，否则表示失败
     */
    private void invokeFinishCheck(boolean success, Bundle data) {
        if (mActivityReference != null) {
            BASFaceBaseActivity activity = mActivityReference.get();
            if (activity != null) {
                LOG.d("Result => finishCheck.");
                activity.finishCheck(success, data);
            }
            // Cleared even when the activity is already gone, so each Result delivers at most one
            // outcome.
            mActivityReference.clear();
        }
    }
}
