package com.icbc.bas.face.defines;

import android.content.Context;

import com.icbc.bas.face.base.Result;

/**
 * 活体检测回调：检测通过后由调用者决定结果，通过 result.success() 或 result.fail() 交回检测界面
 */
public interface ILiveCheckCallback {
    /**
     * @param context 检测界面
     * @param result  本次检测的结果（截图、录像路径）
     * @return 是否已处理
     */
    boolean onCaptureSuccess(Context context, Result result);
}
