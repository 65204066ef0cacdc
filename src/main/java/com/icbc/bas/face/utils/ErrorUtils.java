/*
 * Builds an error report with the device model and system version and sends it through the face
 * SDK's HTTP manager, logging whether the request failed or succeeded. Only the camera-preview
 * error gets a code and log text; any other error is sent with only the device fields.
 */
package com.icbc.bas.face.utils;

import cn.cloudwalk.libface.entity.SDKErrorEntity;
import cn.cloudwalk.libface.net.HttpManager;
import cn.cloudwalk.libface.util.DeviceUtils;
import cn.cloudwalk.util.LogUtils;

import com.icbc.bas.face.defines.LiveCheckError;

public class ErrorUtils {

    private static final String apiServer = "";
    private static final String TAG = "ErrorUtils";

    /**
     * For BAS_ERROR_PREVIEW_ERROR (1013) the entity gets code "1013" and Chinese text meaning
     * camera open failed; other values leave code and log unset.
     */
    public static SDKErrorEntity getSDKErrorEntity(int error) {
        SDKErrorEntity sdkErrorEntity = new SDKErrorEntity();
        sdkErrorEntity.setSystemModel(
                DeviceUtils.getSystemModel());
        sdkErrorEntity.setSystemVersion(
                DeviceUtils.getSystemVersion());
        if (LiveCheckError.BAS_ERROR_PREVIEW_ERROR == error) {
            sdkErrorEntity.setErrorCode("1013");
            sdkErrorEntity.setErrorLog("相机打开失败");
        }
        return sdkErrorEntity;
    }

    /**
     * 上报客户端错误信息
     */
    public static void postError(int error) {
        SDKErrorEntity sdkErrorEntity = getSDKErrorEntity(error);
        LogUtils.LOGI(TAG, "postError sdkErrorEntity json =" + sdkErrorEntity.toString());
        // Both outcomes are only logged; nothing is retried or returned to the caller.
        HttpManager.cwSDKErrorApi(apiServer, sdkErrorEntity,
                new HttpManager.ErrorDataCallBack() {
                    @Override
                    public void requestFailure(String errorMessage) {
                        LogUtils.LOGI(TAG, " requestFailure = " + errorMessage);
                    }

                    @Override
                    public void requestSuccess(String result) {
                        LogUtils.LOGI(TAG, " requestSuccess = " + result);

                    }
                });
    }
}
