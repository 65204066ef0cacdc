/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): sends error reports to the vendor's error server.
 * There is no such server here, so every report fails.
 */
package cn.cloudwalk.libface.net;

import cn.cloudwalk.libface.entity.SDKErrorEntity;

public class HttpManager {
    public interface ErrorDataCallBack {
        void requestFailure(String errorMessage);

        void requestSuccess(String result);
    }

    public static void cwSDKErrorApi(String apiServer, SDKErrorEntity entity, ErrorDataCallBack callBack) {
        callBack.requestFailure("no error server: " + entity + " not sent");
    }
}
