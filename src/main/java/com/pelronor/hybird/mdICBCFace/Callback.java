/*
 * Holds the result sent back to the page as an int code and a message string, with plain getters
 * and setters and no logic.
 */
package com.pelronor.hybird.mdICBCFace;

/**
 * 回给页面的检测结果：code 0 成功（msg 为人脸图片的 Base64 JPEG），其余为错误码及其说明
 */
public class Callback {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
