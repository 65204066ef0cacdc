/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): an error report about the device.
 */
package cn.cloudwalk.libface.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKErrorEntity {
    private String systemModel;
    private String systemVersion;
    private String errorCode;
    private String errorLog;

    public void setSystemModel(String systemModel) {
        this.systemModel = systemModel;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    /** The report as JSON; unset parts are left out. */
    @Override
    public String toString() {
        try {
            return new JSONObject().putOpt("systemModel", systemModel).putOpt("systemVersion", systemVersion)
                    .putOpt("errorCode", errorCode).putOpt("errorLog", errorLog).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
