/*
 * Shows the face check screen from bas_face_activity and closes it when finishCheck runs, adding
 * success extras to the prepared result intent first.
 */
package com.icbc.bas.face.acitivity;

import android.os.Bundle;

import com.icbc.bas.face.R;
import com.icbc.bas.face.base.Result;

/**
 * 活体检测界面：全屏显示摄像头预览，结果经 setResult 交回启动者
 */
public class BASFaceActivity extends BASFaceBaseActivity {

    @Override
    protected void setRootLayout() {
        setContentView(R.layout.bas_face_activity);
    }

    /**
     * 成功时在已生成的结果中写入 bas_result_success 及调用者的附加数据；失败时结果已由 onMotionError 写好
     */
    @Override
    public void finishCheck(boolean isSuccess, Bundle data) {
        if (isSuccess) {
            mResultIntent.putExtra(Result.BAS_RESULT_SUCCESS, true);
            if (data != null) {
                mResultIntent.putExtra(Result.USER_RESULT_DATA, data);
            }
            setResult(RESULT_OK, mResultIntent);
        }
        // finish runs in both cases; only the success branch calls setResult here.
        finish();
    }
}
